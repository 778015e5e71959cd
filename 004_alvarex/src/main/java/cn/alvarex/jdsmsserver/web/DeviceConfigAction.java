/*
 * Serves the web pages that manage serial modem devices: listing cached device state, registering
 * a device by serial number and registration code, probing devices, editing and saving their
 * settings, and starting, stopping and deleting them. Each public action reads request parameters
 * and checks the device's gateway status in DeviceInfoCache. It then sets request attributes and
 * forwards either to a JSP or back to the refresh action. Setting changes go into the shared
 * JDSMSServer properties, which saveToConfig and deleteConfiguration write out whole to
 * conf/JDSMSServer.conf under the working directory. Start and stop run per-device work on Worker
 * threads, and WorkerManager polls them until they finish.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.AGateway;
import cn.alvarex.GatewayException;
import cn.alvarex.Service;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.DeviceInfoCache.DeviceBean;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * 设备管理Action
 * 
 */
public class DeviceConfigAction extends JDWebAction {
	private static final long serialVersionUID = -7617843582936702460L;

	/**
	 * Holds the SerialModemBean that details loads from the cache; save reads and writes this same
	 * object, so it must be set before save runs.
	 */
	SerialModemBean device;

	/**
	 * 刷新设备信息
	 * 
	 */
	public void refresh(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			// getAll can throw CloneNotSupportedException; the error is only logged, so the page
			// still renders, just without the devices attribute.
			req.setAttribute("devices", DeviceInfoCache.getInstance().getAll());
		} catch (CloneNotSupportedException e) {
			log.error("get device list failed", e);
		}
		findForward("device-config.jsp", true, req, resp);
	}

	/**
	 * 注册设备初始化
	 * 
	 * @param req
	 * @param resp
	 * @throws Exception
	 */
	public void regDeviceInit(HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		// The id is used as the cache key and, in the stopped branch, as the serial port name, so
		// device ids here are port names.
		String gatewayid = req.getParameter("id");
		String serialnum = "";
		String error = "获取设备编号失败";
		// 耗时计算
		long begin = System.currentTimeMillis();
		try {
			//设备未处于启动状态时不允许注册
			if (DeviceInfoCache.getInstance().get(gatewayid).getStatus()!= AGatewayHelper.GatewayStatuses.STARTED) {
				req.setAttribute( "message","设备处于" + DeviceInfoCache.getInstance().get(gatewayid).getDescription()+ "状态下，" + "不允许注册，" + "请在设备处于启动状态时进行注册！");
				refresh(req,resp);
				return;
			}
			//设备启动状态，通过gateway获取序列号
			if (DeviceInfoCache.getInstance().findDevice(gatewayid).getGateway() != null 
					&& DeviceInfoCache.getInstance().get(gatewayid).getStatus() == AGatewayHelper.GatewayStatuses.STARTED) {
				serialnum = DeviceInfoCache.getInstance().findDevice(gatewayid).getGateway().getSerialNumber();
				// If the first serial-number read is null or contains "ERROR" or "N/A", the second
				// read method is tried instead.
				if (serialnum == null || serialnum.indexOf("ERROR") >= 0|| serialnum.indexOf("N/A") >= 0) {
					serialnum = DeviceInfoCache.getInstance().findDevice(gatewayid).getGateway().getSerialNumber1();
				}
			}
			//停止状态下直接通过串口获取序列号
			else if (DeviceInfoCache.getInstance().get(gatewayid).getStatus()== AGatewayHelper.GatewayStatuses.STOPPED){
				// Passes the port name and the cached baud rate to GetSerialPortInfoByGateway,
				// which reads the serial number straight from the port.
				Properties options = new Properties();
				options.setProperty("portname", gatewayid);
				options.setProperty("baudrate", "" + DeviceInfoCache.getInstance().get(gatewayid).getBaudrate());
				GetSerialPortInfoByGateway hanlder = new GetSerialPortInfoByGateway(
						options);
				hanlder.handler();
				serialnum = hanlder.serialmodem.getSerialnum();
			}
			else
			{
				req.setAttribute("message","设备处于" + DeviceInfoCache.getInstance().get(gatewayid).getDescription()+ "状态下，" + "不允许注册，" + "请在设备处于启动或停止状态时进行注册！");
				refresh(req,resp);
				return;
			}
			// Any unusable serial (null, empty, or containing ERROR or N/A) becomes the empty
			// string and raises the error attribute; the checks below treat "" as no serial.
			if (serialnum == null || serialnum.indexOf("ERROR") >= 0 || serialnum.equals("")
					|| serialnum.indexOf("N/A") >= 0) {
				serialnum = "";
				req.setAttribute("error", error);
			}
			log.info("注册设备"+ gatewayid + "序列号" + serialnum);
		} catch (Exception e) {
			log.error("获取设备注册信息失败！", e);
			// On any exception the serial is cleared and the error is set, so the register page
			// still renders.
			serialnum = "";
			req.setAttribute("error", error);
		}
		// 耗时计算
		long end = System.currentTimeMillis();
		// Converts elapsed milliseconds to seconds as a double; for example, 2350 ms is logged as
		// 2.35.
		double time = end - begin;
		time = time / 1000;
		log.info("获取设备"+ gatewayid + "序列号耗时" + time + "秒");

		req.setAttribute("serialnum", serialnum);
		req.setAttribute("gatewayid", gatewayid);
		String regcode = Authorize1.getAuthorizeInfo(serialnum, "regcode");
		// A stored code that is null, or that contains the text "null", counts as no registration
		// code.
		if(regcode == null || regcode.indexOf("null")!=-1){
			regcode = "";
		}
		req.setAttribute("regcode", regcode);
		// The stored code is validated only when both a serial and a code exist, by comparing it
		// with RegCodeGen's code for the serial. A mismatch sets "授权无效" only if no earlier error
		// is already present.
		if (!serialnum.equals("") && !regcode.equals("")) {
			String str = RegCodeGen.getRegCode(serialnum);
			// 判断注册码是否合法
			if (str.equals(regcode)) {
				req.setAttribute("info", (Authorize1.getAuthorizeInfo(
						serialnum, "authorize_time") != null ? "授权有效，授权时间为："
						+ Authorize1.getAuthorizeInfo(serialnum,
								"authorize_time") : ""));
			} else {
				if (req.getAttribute("error") == null) {
					req.setAttribute("error", "授权无效");
				}
			}
			// Both the validated and the unvalidated paths end on the same register page.
			findForward("device-register.jsp", true, req, resp);
			return;
		}
		findForward("device-register.jsp", true, req, resp);
	}

	/**
	 * 注册设备
	 * 
	 * @param req
	 * @param resp
	 * @throws IOException
	 * @throws ServletException
	 */
	public void regDevice(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		Integer isAuthorize = 0;
		try {
			String serialnum = req.getParameter("serialnum");
			String regCode = req.getParameter("regcode");
			String gatewayid = req.getParameter("gatewayid");
			// The submitted values are echoed back as attributes so the form shows them again.
			req.setAttribute("serialnum", serialnum);
			req.setAttribute("regcode", regCode);
			req.setAttribute("gatewayid", gatewayid);

			String str = RegCodeGen.getRegCode(serialnum);
			// 判断注册码是否合法
			if (str.equals(regCode)) {
				isAuthorize = 1;
				req.setAttribute("message", "恭喜您设备注册成功！");
				req.setAttribute("info", (Authorize1.getAuthorizeInfo(
						serialnum, "authorize_time") != null ? "授权有效，授权时间为："
						+ Authorize1.getAuthorizeInfo(serialnum,
								"authorize_time") : ""));
				//设置设备可用状态
				DeviceInfoCache.getInstance().get(gatewayid).setValidate(true);
			} else {
				isAuthorize = 0;
				req.setAttribute("message", "注册码无效！");
				req.setAttribute("error", "授权无效");
				//设置设备不可用状态
				DeviceInfoCache.getInstance().get(gatewayid).setValidate(false);
			}
			// The attempt is saved whether it passed or not, with isAuthorize set to 1 or 0.
			Authorize1.saveAuthorize(gatewayid, serialnum, regCode, isAuthorize);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the echoed fields are blanked and both the message and the error report
			// the failure.
			req.setAttribute("serialnum", "");
			req.setAttribute("regcode", "");
			req.setAttribute("gatewayid", "");
			req.setAttribute("message", "注册设备失败！");
			req.setAttribute("error", "注册设备失败！");
		}
		findForward("device-register.jsp", true, req, resp);
	}
	/**
	 * 设备检测
	 * 
	 * @param req
	 * @param resp
	 * @throws IOException
	 * @throws ServletException
	 */
	public void checkDevice(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			// If the cache reports that a check is already RUNNING, this request only shows the
			// list and starts no new check.
			if (DeviceInfoCache.getInstance().getStatus().equals(
					DeviceInfoCache.CheckStatus.RUNNING)) {
				req.setAttribute("message", "设备检测任务已在后台运行，请稍候片刻！");
				req.setAttribute("devices", DeviceInfoCache.getInstance()
						.getAll());
				findForward("device-config.jsp", true, req, resp);
				return;
			}
			// 检测设备时，设备配置列表中的所有设备必须都处于停止、未识别、被占用、不存在中的一种
			boolean flag = false;
			// Every gateway known to Service must be STOPPED, FAILURE, NOPORT or OCCUPY; a single
			// gateway in any other state blocks the check.
			for (AGateway gateway : Service.getInstance().getGateways()) {
				if (gateway.getStatus() != AGatewayHelper.GatewayStatuses.STOPPED
						&& gateway.getStatus() != AGatewayHelper.GatewayStatuses.FAILURE
						&& gateway.getStatus() != AGatewayHelper.GatewayStatuses.NOPORT
						&& gateway.getStatus() != AGatewayHelper.GatewayStatuses.OCCUPY) {
					flag = true;
					break;
				}
			}
			if (flag) {
				req.setAttribute("message", "请确保所有设备都处于停止状态，再使用设备检测功能！");
				req.setAttribute("devices", DeviceInfoCache.getInstance()
						.getAll());
				findForward("device-config.jsp", true, req, resp);
				return;
			}
			// Re-probes the devices; the fresh list and a needSaveConfig attribute go to the page.
			DeviceInfoCache.getInstance().updateDeviceInfo();
			req.setAttribute("devices", DeviceInfoCache.getInstance().getAll());
			req.setAttribute("needSaveConfig", new String());
		} catch (CloneNotSupportedException e) {
			log.error("get device list failed", e);
		} finally {
			// The finally block runs on every exit from the try, including both early returns, so
			// the cache's check status is always left STOPPED.
			DeviceInfoCache.getInstance().setStatus(
					DeviceInfoCache.CheckStatus.STOPPED);
		}
		findForward("device-config.jsp", true, req, resp);
	}

	/**
	 * 设备详情
	 * 
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	public void details(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// The trimmed id keys the cache lookup; the bean is kept in the device field for a later
		// save.
		device = DeviceInfoCache.getInstance().get(req.getParameter("id").trim());
		findForward("device-details.jsp", true, req, resp);
	}

	/**
	 * 保存设备配置信息
	 * 
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	public void save(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			//判断设备状态
			if (DeviceInfoCache.getInstance().get(device.getPort()).getStatus().equals(AGatewayHelper.GatewayStatuses.FAILURE)) {
				req.setAttribute("global_info","保存设备配置信息失败！原因：未识别设备！");
				findForward("/device-details.jsp", true, req, resp);
				return;
			} else if (DeviceInfoCache.getInstance().get(device.getPort()).getStatus().equals(AGatewayHelper.GatewayStatuses.OCCUPY)) {
				req.setAttribute("global_info","保存设备配置信息失败！原因：设备被占用！");
				findForward("/device-details.jsp", true, req, resp);
				return;
			} else if (DeviceInfoCache.getInstance().get(device.getPort()).getStatus().equals(AGatewayHelper.GatewayStatuses.NOPORT)) {
				req.setAttribute("global_info","保存设备配置信息失败！原因：设备不存在！");
				findForward("/device-details.jsp", true, req, resp);
				return;
			}
			//保存设备配置信息
			saveToConfig(device);
			//更新设备缓存数据
			DeviceInfoCache.getInstance().put(device);
			// After the file and cache are updated, a live gateway takes the gateway ID, which
			// saveToConfig may just have assigned.
			if (DeviceInfoCache.getInstance().findDevice(device).getGateway() != null) {
				DeviceInfoCache.getInstance().findDevice(device).getGateway().setGatewayId(device.getGatewayID());
			}
		} catch (Exception e) {
			log.error("保存配置信息出错！ ---" + device.getGatewayID(), e);
			req.setAttribute("global_info", "保存配置信息出错！");
			findForward("/device-details.jsp", true, req, resp);
			return;
		}
		// The running gateway is not restarted here, which is why the message says a restart is
		// needed for the settings to take effect.
		req.setAttribute("global_info", "保存配置信息成功！须重启设备使配置生效。");
		findForward("/device-details.jsp", true, req, resp);
	}

	/**
	 * 启动设备
	 * 
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 * @throws CloneNotSupportedException
	 */
	public void start(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException, CloneNotSupportedException {
		// ids is a comma-separated list of device ids taken from the selection.
		String[] ids = req.getParameter("ids").split(",");
		// 要启动的设备不能包含处于未识别、被占用、不存在、启动、启动中、重启的状态
		boolean flag = false;
		// First pass: if any selected device is in FAILURE, NOPORT, OCCUPY, STARTED, RESTART or
		// STARTING, the whole request is rejected and nothing starts.
		for (String id : ids) {
			SerialModemBean gateway = DeviceInfoCache.getInstance().findDevice(id).getDeviceInfo();
			if (gateway.getStatus() == AGatewayHelper.GatewayStatuses.FAILURE
					|| gateway.getStatus() == AGatewayHelper.GatewayStatuses.NOPORT
					|| gateway.getStatus() == AGatewayHelper.GatewayStatuses.OCCUPY
					|| gateway.getStatus() == AGatewayHelper.GatewayStatuses.STARTED
					|| gateway.getStatus() == AGatewayHelper.GatewayStatuses.RESTART
					|| gateway.getStatus() == AGatewayHelper.GatewayStatuses.STARTING) {
				flag = true;
				break;
			}
		}
		if (flag) {
			req.setAttribute("message", "请不要选中处于未识别、被占用、不存在、启动、启动中、重启状态下的设备！");
			req.setAttribute("devices", DeviceInfoCache.getInstance().getAll());
			findForward("device-config.jsp", true, req, resp);
			return;
		}
		WorkerManager manager = new WorkerManager();
		for (String id : ids) {
			DeviceBean d = DeviceInfoCache.getInstance().findDevice(id);
			// Second pass: the status is checked again for each device, and devices missing from
			// the cache are skipped.
			if (d != null
					&& (d.getDeviceInfo().getStatus() != AGatewayHelper.GatewayStatuses.STARTED
							&& d.getDeviceInfo().getStatus() != AGatewayHelper.GatewayStatuses.STARTING && d
							.getDeviceInfo().getStatus() != AGatewayHelper.GatewayStatuses.RESTART)) {
				class Starter extends Worker {
					private DeviceBean device;

					public Starter(DeviceBean device) {
						this.device = device;
					}

					public void process() throws IOException {
						try {
							// 启动当前设备
							device.startGateway();
							// After a start, the gateway is added to Service's list if it is not
							// already there. Any entry with the same gateway ID is removed first,
							// so the list keeps one gateway per ID.
							if (!Service.getInstance().getGateways().contains(device.getGateway())
									&& device.getGateway() != null) {
								Service.getInstance().getGateways()
										.remove(Service.getInstance().getGateway(device.getGateway().getGatewayId()));
								Service.getInstance().getGateways().add(device.getGateway());
							}
						} catch (Exception e) {
							// A GatewayException marks the gateway FAILURE; any other exception
							// leaves it STOPPED.
							if (e instanceof GatewayException) {
								device.getGateway().setStatus(AGatewayHelper.GatewayStatuses.FAILURE);
							} else {
								device.getGateway().setStatus(AGatewayHelper.GatewayStatuses.STOPPED);
							}
							log.error("启动设备[" + device.getGateway().getGatewayId() + "]失败", e);
							return;
						}
						// Success is judged from the device info status after startGateway
						// returns, not from the absence of an exception.
						if (device.getDeviceInfo().getStatus() == AGatewayHelper.GatewayStatuses.STARTED) {
							log.info("启动设备[" + device.getGateway().getGatewayId() + "]成功");
						} else {
							log.info("启动设备[" + device.getGateway().getGatewayId() + "]失败");
						}
					}
				}
				Starter s = new Starter(d);
				// CONCURRENT_GATEWAY_START chooses between starting each Starter on its own thread
				// and calling run on this request thread, one device after another.
				if (Service.getInstance().getSettings().CONCURRENT_GATEWAY_START) {
					manager.addWorker(s);
				} else {
					// 同步
					s.run();
				}
			}
		}
		if (Service.getInstance().getSettings().CONCURRENT_GATEWAY_START) {
			// Waits for the threaded starts, but for about 30 seconds at most, then forwards
			// whether or not they finished.
			manager.watchWorker();
		}
		findForward("/device-config?action=refresh", true, req, resp);
	}

	/**
	 * 停止设备
	 * 
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 * @throws CloneNotSupportedException
	 */
	public void stop(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException, CloneNotSupportedException {
		String[] ids = req.getParameter("ids").split(",");
		// 要停止的设备不能包含处于未识别、被占用、不存在、停止、停止中的状态
		boolean flag = false;
		for (String id : ids) {
			SerialModemBean gateway = DeviceInfoCache.getInstance().findDevice(id).getDeviceInfo();
			// The whole request is rejected if any selected device is in FAILURE, NOPORT, OCCUPY,
			// STOPPED or STOPPING.
			if (gateway.getStatus() == AGatewayHelper.GatewayStatuses.FAILURE
					|| gateway.getStatus() == AGatewayHelper.GatewayStatuses.NOPORT
					|| gateway.getStatus() == AGatewayHelper.GatewayStatuses.OCCUPY
					|| gateway.getStatus() == AGatewayHelper.GatewayStatuses.STOPPED
					|| gateway.getStatus() == AGatewayHelper.GatewayStatuses.STOPPING) {
				flag = true;
				break;
			}
		}
		if (flag) {
			req.setAttribute("message", "请不要选中处于未识别、被占用、不存在、停止、停止中状态下的设备！");
			req.setAttribute("devices", DeviceInfoCache.getInstance().getAll());
			findForward("device-config.jsp", true, req, resp);
			return;
		}
		WorkerManager manager = new WorkerManager();
		for (String id : ids) {
			DeviceBean d = DeviceInfoCache.getInstance().findDevice(id);

			if (d != null
					&& (d.getDeviceInfo().getStatus() != AGatewayHelper.GatewayStatuses.STOPPED && d
							.getDeviceInfo().getStatus() != AGatewayHelper.GatewayStatuses.STOPPING)) {
				class Stopper extends Worker {
					DeviceBean device;

					public Stopper(DeviceBean device) {
						this.device = device;
					}

					public void process() {
						try {
							// The gateway is removed from Service's list before it is stopped, so
							// it stays out even if stopGateway throws. In that case its status is
							// forced to STOPPED.
							Service.getInstance().getGateways().remove(device.getGateway());
							// 停止当前设备
							device.getGateway().stopGateway();
						} catch (Exception e) {
							// 异常停止设备
							device.getGateway().setStatus(AGatewayHelper.GatewayStatuses.STOPPED);
							log.info("停止设备[" + device.getGateway().getGatewayId() + "]过程中出现异常");
							return;
						}
						log.info("停止设备[" + device.getGateway().getGatewayId() + "]成功");
					}
				}
				// Stoppers always run on their own threads, whatever the concurrency setting, and
				// watchWorker below blocks until they finish or time out.
				manager.addWorker(new Stopper(d));
			}
		}
		// 停止设备时，采用同步方式
		manager.watchWorker();
		findForward("/device-config?action=refresh", true, req, resp);
	}

	/**
	 * 删除设备配置信息
	 * 
	 * @param req
	 * @param resp
	 */
	public void deleteConfig(HttpServletRequest req, HttpServletResponse resp) {
		String[] ids = req.getParameter("ids").split(",");
		// 设备列表中有处于启动或正在启动状态的设备，则不允许删除
		for (int i = 0; i < ids.length; i++) {
			DeviceBean d = DeviceInfoCache.getInstance().findDevice(ids[i]);
			if (d != null
					&& (d.getDeviceInfo().getStatus() == AGatewayHelper.GatewayStatuses.STARTED || d
							.getDeviceInfo().getStatus() == AGatewayHelper.GatewayStatuses.STARTING)) {
				req.setAttribute("message", "选中的设备包含已启动或正在启动的设备，请将其停止，再做删除处理");
				findForward("/device-config?action=refresh", true, req, resp);
				return;
			}
		}
		// 删除设备配置信息
		for (int i = ids.length - 1; i > -1; i--) {
			DeviceBean d = DeviceInfoCache.getInstance().findDevice(ids[i]);
			if (d != null
					&& (d.getDeviceInfo().getStatus() != AGatewayHelper.GatewayStatuses.STARTED && d
							.getDeviceInfo().getStatus() != AGatewayHelper.GatewayStatuses.STARTING)) {
				try {
					deleteConfiguration(d.getDeviceInfo());
					log.info("删除设备[" + d.getDeviceInfo().getGatewayID() + "]信息成功");
				} catch (Exception e) {
					log.error("删除设备[" + d.getDeviceInfo().getGatewayID() + "]信息失败", e);
				}
				DeviceInfoCache.getInstance().remove(d);
				Service.getInstance().getGateways().remove(d.getGateway());
			}
		}
		findForward("/device-config?action=refresh", true, req, resp);
	}

	/**
	 * 批量保存设备配置信息
	 * 
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	public void saveConfig(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String[] ids = req.getParameter("ids").split(",");
		// Collects the ports of devices that were not saved, whether skipped for their status or
		// failed with an exception.
		ArrayList<String> unknowlist = new ArrayList<String>();
		for (String id : ids) {
			DeviceBean d = DeviceInfoCache.getInstance().findDevice(id);
			if (d != null) {
				try {
					// 判断设备状态
					if (d.getDeviceInfo().getStatus().equals(AGatewayHelper.GatewayStatuses.FAILURE)
							|| d.getDeviceInfo().getStatus().equals(AGatewayHelper.GatewayStatuses.NOPORT)
							|| d.getDeviceInfo().getStatus().equals(AGatewayHelper.GatewayStatuses.OCCUPY)) {
						// FAILURE, NOPORT and OCCUPY devices are skipped; every other device is
						// written to the config, and its live gateway gets the resulting ID.
						unknowlist.add(d.getDeviceInfo().getPort());
					} else {
						// 保存设备配置信息
						saveToConfig(d.getDeviceInfo());
						if (d.getGateway() != null) {
							d.getGateway().setGatewayId(d.getDeviceInfo().getGatewayID());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					unknowlist.add(d.getDeviceInfo().getPort());
					log.info("保存配置失败");
					req.setAttribute("message", "保存配置失败");
				}
			}
		}
		log.info("保存配置成功");
		// The final message either reports full success or lists the unsaved ports, for example
		// "下列设备[COM3]…".
		if (unknowlist.size() == 0) {
			req.setAttribute("message", "保存配置成功");
		} else {
			req.setAttribute("message", "下列设备" + unknowlist + "配置信息没有保存，其余设备配置保存成功");
		}
		findForward("/device-config?action=refresh", true, req, resp);
	}

	/**
	 * Thread wrapper: run calls process, prints any IOException, and then sets isFinished, which
	 * WorkerManager polls.
	 */
	abstract class Worker extends Thread {
		public abstract void process() throws IOException;

		public void run() {
			try {
				process();
			} catch (IOException e) {
				e.printStackTrace();
			}
			isFinished = true;
		}

		boolean isFinished = false;
	}

	/**
	 * Starts each worker as soon as it is added and tracks it, so watchWorker can wait for the
	 * whole batch.
	 */
	class WorkerManager {
		ArrayList<Worker> workers = new ArrayList<Worker>();

		void addWorker(Worker worker) {
			workers.add(worker);
			worker.start();
		}

		void watchWorker() {
			int count = 30;
			int internal = 1;
			// Checks once per second, up to 30 times, and returns when every worker is finished.
			// For example, with three workers and two finished, num is 2, not 3, so it sleeps and
			// checks again. With no workers it returns at once, because 0 equals 0. Workers still
			// running after the last check are left running.
			while (count > 0) {
				int num = 0;
				for (int i = 0; i < workers.size(); i++) {
					if (workers.get(i).isFinished)
						num++;
				}
				if (num == workers.size()) {
					return;
				}
				count = count - 1;
				try {
					Thread.sleep(internal * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 保存配置信息
	 * 
	 * @param bean
	 * @throws Exception
	 */
	protected void saveToConfig(SerialModemBean bean) throws Exception {
		int count1 = 0;

		boolean flag = false;
		// A gateway counts as already configured if any property value starts with its gateway ID.
		for (Object value : JDSMSServer.getInstance().getProperties().values()) {
			String v = (String) value;
			if (v.startsWith(bean.getGatewayID())) {
				flag = true;
				break;
			}
		}
		if (!flag) {
			// A new gateway takes the first empty gateway.N slot from 0 to 63 and the ID
			// "modem"+(N+1). For example, with slots 0 and 1 filled, it gets slot 2 and the value
			// "modem3 ,SerialModem". If all 64 slots are filled, count1 ends at 64 and the bean
			// keeps its current ID.
			for (count1 = 0; count1 < 64; count1++) {
				if (JDSMSServer.getInstance().getProperties()
						.getProperty("gateway." + count1, "").length() == 0) {
					bean.setGatewayID("modem" + (count1 + 1));
					break;
				}
			}
			JDSMSServer.getInstance().getProperties()
					.setProperty("gateway." + count1,
							bean.getGatewayID() + " ,SerialModem");
		}
		// Each setting is stored under the gateway ID as a prefix, for example modem3.port and
		// modem3.baudrate; the protocol is stored by its enum name.
		JDSMSServer.getInstance().getProperties()
				.setProperty(bean.getGatewayID() + ".port", bean.getPort());
		JDSMSServer
				.getInstance()
				.getProperties()
				.setProperty(bean.getGatewayID() + ".baudrate",
						bean.getBaudrate() + "");
		JDSMSServer
				.getInstance()
				.getProperties()
				.setProperty(bean.getGatewayID() + ".manufacturer",
						bean.getManufacturer());
		JDSMSServer.getInstance().getProperties()
				.setProperty(bean.getGatewayID() + ".model", bean.getModel());
		JDSMSServer
				.getInstance()
				.getProperties()
				.setProperty(bean.getGatewayID() + ".protocol",
						bean.getProtocol().name());
		JDSMSServer.getInstance().getProperties()
				.setProperty(bean.getGatewayID() + ".pin", bean.getPin());
		JDSMSServer
				.getInstance()
				.getProperties()
				.setProperty(bean.getGatewayID() + ".inbound",
						bean.getInbound());
		JDSMSServer
				.getInstance()
				.getProperties()
				.setProperty(bean.getGatewayID() + ".outbound",
						bean.getOutbound());
		JDSMSServer
				.getInstance()
				.getProperties()
				.setProperty(bean.getGatewayID() + ".smsc_number",
						bean.getSmsc_number());
		JDSMSServer
				.getInstance()
				.getProperties()
				.setProperty(bean.getGatewayID() + ".init_string",
						bean.getInit_string());
		// The whole shared property set is rewritten to conf/JDSMSServer.conf in user.dir, and the
		// stream is closed in finally even if store fails.
		FileOutputStream f = FileUtils.openOutputStream(FileUtils.getFile(
				System.getProperty("user.dir"), "conf", "JDSMSServer.conf"));
		try {
			JDSMSServer.getInstance().getProperties().store(f, "");
			f.flush();
		} finally {
			f.close();
		}
	}

	/**
	 * 删除配置信息
	 * 
	 * @param bean
	 * @throws IOException
	 */
	public void deleteConfiguration(SerialModemBean bean) throws IOException {
		// Opening a FileOutputStream truncates the file, so the properties are always stored back
		// below, whether or not a slot was removed.
		FileOutputStream f = FileUtils.openOutputStream(FileUtils.getFile(
				System.getProperty("user.dir"), "conf", "JDSMSServer.conf"));
		Properties props = JDSMSServer.getInstance().getProperties();
		boolean del = false;
		int i = 0;
		for (i = 0; i < 64; i++) {
			if (props.getProperty("gateway." + i, "").trim().length() != 0) {
				// Matches on "ID ," as saveToConfig writes it, so "modem1 ," does not match a slot
				// holding "modem11 ,SerialModem".
				if (props.getProperty("gateway." + i, "").indexOf( bean.getGatewayID() + " ,") != -1) {
					del = true;
					props.remove("gateway." + i);
					break;
				}
			}
		}
		// The ten per-gateway keys are removed only when a gateway.N slot was found and removed.
		if (del) {
			props.remove(bean.getGatewayID() + ".port");
			props.remove(bean.getGatewayID() + ".baudrate");
			props.remove(bean.getGatewayID() + ".manufacturer");
			props.remove(bean.getGatewayID() + ".model");
			props.remove(bean.getGatewayID() + ".protocol");
			props.remove(bean.getGatewayID() + ".pin");
			props.remove(bean.getGatewayID() + ".inbound");
			props.remove(bean.getGatewayID() + ".outbound");
			props.remove(bean.getGatewayID() + ".smsc_number");
			props.remove(bean.getGatewayID() + ".init_string");
		}
		props.store(f, "");
		f.flush();
		f.close();
	}
}
