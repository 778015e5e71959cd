/*
 * Adds nothing to StartDeviceTask; its only constructor passes the action and device to the
 * parent.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * DeviceConfigAction 启动设备的工作线程，即 StartDeviceTask
 */
class StartWorker extends StartDeviceTask {

	public StartWorker(DeviceConfigAction action, DeviceInfoCache.DeviceBean device) {
		super(action, device);
	}
}
