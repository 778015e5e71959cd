/*
 * Starts one cached device's gateway as a DeviceConfigAction worker and registers it with the
 * Service, first removing any gateway already registered under the same ID. A failed start sets
 * the gateway to FAILURE for a GatewayException and STOPPED for any other error; otherwise the
 * result is judged from the device's own status.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.GatewayException;
import cn.alvarex.Service;
import cn.alvarex.helper.AGatewayHelper;

import java.io.IOException;

class StartDeviceTask extends DeviceConfigAction.GatewayWorker {
    private DeviceInfoCache.DeviceBean device;
    final DeviceConfigAction action;

    public StartDeviceTask(DeviceConfigAction action, DeviceInfoCache.DeviceBean device) {
        // GatewayWorker is an inner class of DeviceConfigAction, so an enclosing instance must be
        // given to its constructor.
        action.super();
        this.action = action;
        this.device = device;
    }

    @Override
    public void doWork() throws IOException {
        try {
            device.startGateway();
            // Replacing by ID keeps the Service from holding two gateways with one ID after a
            // device is restarted.
            if (!Service.getInstance().getGateways().contains(device.getGateway()) && device.getGateway() != null) {
                Service.getInstance().getGateways().remove(Service.getInstance().getGateway(device.getGateway().getGatewayId()));
                Service.getInstance().getGateways().add(device.getGateway());
            }
        } catch (Exception e) {
            if (e instanceof GatewayException) {
                device.getGateway().setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
            } else {
                device.getGateway().setStatus(AGatewayHelper.GatewayStatuses.STOPPED);
            }
            action.log.error("启动设备[" + device.getGateway().getGatewayId() + "]失败", e);
            return;
        }
        // Success is read from the device bean's status, not from the gateway, so the log can say
        // the start failed even though no exception was thrown.
        if (device.getDeviceInfo().getStatus() == AGatewayHelper.GatewayStatuses.STARTED) {
            action.log.info("启动设备[" + device.getGateway().getGatewayId() + "]成功");
        } else {
            action.log.info("启动设备[" + device.getGateway().getGatewayId() + "]失败");
        }
    }
}
