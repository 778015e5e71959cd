/*
 * Adds nothing to StopDeviceTask; its only constructor passes the action and device to the parent.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * DeviceConfigAction 停止设备的工作线程，即 StopDeviceTask
 */
class StopWorker extends StopDeviceTask {

	public StopWorker(DeviceConfigAction action, DeviceInfoCache.DeviceBean device) {
		super(action, device);
	}
}
