/*
 * Stops one cached device's gateway as a DeviceConfigAction worker, logging the outcome.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.Service;
import cn.alvarex.helper.AGatewayHelper;

class StopDeviceTask extends DeviceConfigAction.GatewayWorker {
    DeviceInfoCache.DeviceBean device;
    final DeviceConfigAction action;

    public StopDeviceTask(DeviceConfigAction action, DeviceInfoCache.DeviceBean device) {
        action.super();
        this.action = action;
        this.device = device;
    }

    @Override
    public void doWork() {
        try {
            // The gateway is unregistered before it is stopped, so it leaves the Service even when
            // stopping throws; in that case its status is forced to STOPPED.
            Service.getInstance().getGateways().remove(device.getGateway());
            device.getGateway().stopGateway();
        } catch (Exception e) {
            device.getGateway().setStatus(AGatewayHelper.GatewayStatuses.STOPPED);
            action.log.info("停止设备[" + device.getGateway().getGatewayId() + "]过程中出现异常");
            return;
        }
        action.log.info("停止设备[" + device.getGateway().getGatewayId() + "]成功");
    }

}
