/*
 * Serves the device-management pages for modem gateways, phones, LoRa, NbIoT and BigDipper
 * devices. Each action reads an id or a comma-separated ids parameter and acts through that kind's
 * singleton (DeviceInfoCache, PhoneInfoCache, LoRaDriver, the NbIoT and BigDipper getters,
 * BDDriver). It then stores the refreshed list and a localized message as request attributes and
 * forwards to a JSP or another action. Start, stop and delete check device states first, then
 * refuse the request or stop at the first failure. Gateway, phone and IP-device settings are kept
 * in the shared JDSMSServer properties as numbered slots that point to per-ID keys, saved after
 * each change. details must run before save, which edits the device that details loaded.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.AGateway;
import cn.alvarex.Service;
import cn.alvarex.helper.AGatewayHelper;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;
import cn.alvarex.otherModem.bean.BigDipperBean;
import cn.alvarex.otherModem.bean.LoraBean;
import cn.alvarex.otherModem.bean.NbIoTBean;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.common.Utils;
import cn.alvarex.otherModem.driver.bigdipperDriver.BDDriver;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.modem.Modem;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;
import cn.alvarex.otherModem.nbiot.authorize.AuthorizeInfo;
import cn.alvarex.otherModem.nbiot.authorize.NbIoTAuthorize;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jssc.SerialPort;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DeviceConfigAction extends JDWebAction 
{
	private static final long serialVersionUID = -7617843582936702460L;

	/**
	 * Set by details and read by save, so save edits whichever device details last loaded on this
	 * instance; save needs details to have run on this instance first.
	 */
	private SerialModemBean device;
	
	//IP设备
	private String    deviceIp;
    /**
     * Together with deviceIp, these are the IP-device values that addNetDevice copies into its
     * NetDeviceBean; delNetDevice uses only deviceIp. This class reads them but never assigns
     * them.
     */
    private int       startPort;
    private int       endPort;

	/**
	 * Singleton getters fetched once at class load and shared by every request; all NbIoT and
	 * BigDipper actions below go through them, so their device lists are process-wide state.
	 */
	private static NbIoTDeviceInfoGetter nbiotDeviceInfoGetter=NbIoTDeviceInfoGetter.getInstance();
	
	private static BDDeviceInfoGetter bdDeviceInfoGetter=BDDeviceInfoGetter.getInstance();
	
	/**
	 * Lists the modem gateways from DeviceInfoCache for device-config.jsp. A
	 * CloneNotSupportedException from getAll is only logged and the page is still shown without
	 * the devices attribute; any other exception is logged and rethrown, so the forward is
	 * skipped.
	 */
	public void refresh(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, Exception
	{
		try
		{
			//设置所有要在页面显示的设备信息
			req.setAttribute("devices", DeviceInfoCache.getInstance().getAll());
		}
		catch (CloneNotSupportedException e)
		{
			log.error("get device list failed", e);			
		}
		catch(Exception e)
		{
			log.error("获取设备时发生异常", e);
			throw e;
		}
		findForward("device-config.jsp", true,req, resp);
	}
	
	/**
	 * Lists the LoRa devices held by LoRaDriver; any exception is logged and rethrown before the
	 * forward.
	 */
	public void refreshLoRa(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, Exception
	{
		try
		{
			req.setAttribute("LoRas",LoRaDriver.getInstance().getAll());
		}
		catch(Exception e)
		{
			log.error("获取设备时发生异常", e);
			throw e;
		}
		findForward("loraInfoPage.jsp", true,req, resp);
	}
	

	
	/**
	 * Re-reads the signal strength of every NbIoT device whose using status is "0" before listing
	 * them. The probe runs while holding the lock on the device's serial port object and only when
	 * that port is not already open, so an open port is left alone. A failed probe stores the
	 * fallback "99.99" rather than keeping the old value. The same bean objects are then placed in
	 * the NbIoTs attribute.
	 */
	public void refreshNbIoT(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, Exception
	{
		try
		{
			List<NbIoTBean> deviceList=nbiotDeviceInfoGetter.getAll();
			for(int i=0;i<deviceList.size();i++)
			{
				NbIoTBean device =deviceList.get(i);
				//检测信号强度
				if("0".equals(device.getUsingStatus()))
				{
					SerialPort serialPort=nbiotDeviceInfoGetter.getSerialPort(device.getPortID());
					synchronized (serialPort) 
					{
						if(!serialPort.isOpened())
						{
							String freshSignal="99.99";
							try 
							{
								freshSignal=Modem.getDriver(device.getDeviceType()).getSignal(nbiotDeviceInfoGetter.getSerialPort(device.getPortID()));
						    } catch(Exception e){log.error("检测nbiot设备信息出现异常。。。",e);} 
							device.setSignal(freshSignal);
						}
					}
				}
			}
			//设置所有要在页面显示的NBIOT设备信息
			req.setAttribute("NbIoTs", deviceList);
		}
		catch(Exception e)
		{
			log.error("获取设备时发生异常", e);
			throw e;
		}
		findForward("nbiotInfoPage.jsp", true,req, resp);
	}

	/**
	 * Same signal probe as refreshNbIoT for BigDipper devices, except that a failed probe stores
	 * an empty signal string. The BDs attribute is filled from a second getAll call rather than
	 * from deviceList.
	 */
	public void refreshBD(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, Exception
	{
		try
		{
			List<BigDipperBean> deviceList=bdDeviceInfoGetter.getAll();
			for(int i=0;i<deviceList.size();i++)
			{
				BigDipperBean device =deviceList.get(i);
				//检测信号强度
				if("0".equals(device.getUsingStatus()))
				{
					SerialPort serialPort=bdDeviceInfoGetter.getSerialPort(device.getPortID());
					synchronized (serialPort) 
					{
						if(!serialPort.isOpened())
						{
							String freshSignal="";
							try 
							{
								freshSignal=Modem.getDriver(device.getDeviceType()).getSignal(bdDeviceInfoGetter.getSerialPort(device.getPortID()));
						    } catch(Exception e){log.error("检测北斗设备信息出现异常。。。",e);} 
							device.setSignal(freshSignal);
						}
					}
				}
			}
			//设置所有要在页面显示的北斗设备信息
			req.setAttribute("BDs",bdDeviceInfoGetter.getAll());
		}
		catch(Exception e)
		{
			log.error("获取设备时发生异常", e);
			throw e;
		}
		findForward("bigdipperInfo.jsp", true,req, resp);
	}

	/**
	 * Clears the phones' show flag through PhoneInfoCache before reading the list for
	 * phoneInfoPage.jsp; exception handling is the same as in refresh.
	 */
	public void refreshTest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, Exception
	{
		try
		{
			/**
			 * 重置手机信息显示标志
			 */
			PhoneInfoCache.getInstance().resetShowFlag();

			List<SerialPhoneBean> list=PhoneInfoCache.getInstance().getAll();

			req.setAttribute("phones", list);
		}
		catch (CloneNotSupportedException e)
		{
			log.error("get device list failed", e);			
		}
		catch(Exception e)
		{
			log.error("获取设备时发生异常", e);
			throw e;
		}
		findForward("phoneInfoPage.jsp", true,req, resp);
	}

	/**
	 * 添加NbIoT虚拟设备
	 */
	public void addVitualNbIoTDevice(HttpServletRequest req, HttpServletResponse resp)
	{
		// Adds a NbIoT device through addVitualDevice only when the configured MQTT server accepts
		// a connection; server and port come from settings.mqtt_server and settings.mqtt_port,
		// with 1883 as the default port. On an unreachable server the localized message gets
		// host:port appended; a failed add sets its own message.
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		String MQTTServer=props.getString("settings.mqtt_server","gateway.example");
		int MQTTPort=props.getInt("settings.mqtt_port", 1883);
		if(!Utils.isConnectionOK(MQTTServer, MQTTPort))
		{
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_mqtt_server_connect_failed")+MQTTServer+":"+MQTTPort);
		}
		else if(!nbiotDeviceInfoGetter.addVitualDevice())
		{
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_vitual_device_add_failed"));
		}
		else
		{
			// needSaveConfig is only ever set to an empty string in this class, so only the
			// presence of the attribute carries information for the page.
			req.setAttribute("needSaveConfig", new String(""));
		}
		//设置所有要在页面显示的NBIOT设备信息
		req.setAttribute("NbIoTs", nbiotDeviceInfoGetter.getAll());
		findForward("nbiotInfoPage?action=refreshNbIoT", true,req, resp);
	}
	
	/**
	 * 获取手机设备注册信息
	 */
	public void regPhoneDeviceInit(HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
		// Looks the phone up by number in PhoneInfoCache and uses its IMEI as the serial number.
		// If no phone matches, or the IMEI is null or empty, serialnum becomes "" and the IMEI
		// error text is set; an exception does the same. For a number not in the cache the method
		// therefore reaches the empty-serial check below and shows the page without calling
		// checkDevRegCode.
		String phoneNo = req.getParameter("phoneNo");
		String serialnum="", regcode="";
		String error=ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_failed_to_get_imei");
		// Timing covers the cache lookup and is logged in seconds; for example 1500 ms is logged
		// as 1.5.
		long begin = System.currentTimeMillis();	// 获取序列号耗费时间计时
		try
		{
			List<SerialPhoneBean> list=PhoneInfoCache.getInstance().getAll();
			int listLen = list.size();
			for(int i = 0; i < listLen; i++)
			{
				if(list.get(i).getPhoneNo().equals(phoneNo))
				{
					serialnum = list.get(i).getPhoneImei();
					break;
				}
			}
			if(serialnum==null||serialnum.equals(""))
			{
				serialnum = ""; 
				req.setAttribute("error", error);
			}
			log.info("注册手机"+phoneNo+"序列号"+serialnum);
		}
		catch(Exception e)
		{
			log.error("获取设备注册信息失败！", e);
			serialnum = ""; 
			req.setAttribute("error", error);
		}
		long end = System.currentTimeMillis();
		double time = end-begin;
		time/=1000;
		log.info("获取手机"+phoneNo+"序列号耗时"+time+"秒");
		req.setAttribute("serialnum", serialnum);
		req.setAttribute("phoneNo", phoneNo);
		regcode = NewAuth.getAuthorizeInfo(serialnum,"regcode");
		// A stored code that is null or contains the text "null" is treated as no code.
		if((regcode==null)||(regcode.indexOf("null")!=-1))
		{
			regcode = "";
		}
		req.setAttribute("regcode", regcode);
		// Without both a serial and a code there is nothing to check, so the page is shown with
		// whatever error was already set.
		if(serialnum.equals("")||regcode.equals(""))
		{
			findForward("phone-register.jsp", true,req, resp);
			return ;
		}
		// checkDevRegCode returns 1 for a valid code; the other actions in this class map 2 to
		// expired, 3 to a system-time problem and anything else to invalid. The generic invalid
		// error is set only when no earlier error exists, so the IMEI error set above is kept.
		int nNewType=NewAuth.checkDevRegCode(serialnum,regcode);
		if(nNewType==1)
		{
			req.setAttribute("info", NewAuth.getAuthorizeInfo(serialnum,"authorize_time")!=null?"授权有效，授权时间为："+NewAuth.getAuthorizeInfo(serialnum,"authorize_time"):"");
		}
		else if(req.getAttribute("error")==null)
		{
			req.setAttribute("error", "授权无效");
		}
		findForward("phone-register.jsp", true,req, resp);
	}
	
	/**
	 * Checks the submitted serial and code; on a valid code it marks the phone as really in use
	 * through setRealUsingPhoneFlag(phoneNo, "1"). The phone configuration and the submitted code
	 * are saved whatever the result, so an invalid code is stored too. Any exception clears
	 * serialnum and regcode on the page and shows the generic failure message.
	 */
	public void regPhoneDevice(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		Integer isAuthorize=0;
		try
		{
			String serialnum = req.getParameter("serialnum");
			String regCode = req.getParameter("regcode");
			String phoneNo = req.getParameter("phoneNo");
			req.setAttribute("serialnum", serialnum);
			req.setAttribute("regcode", regCode);
			req.setAttribute("phoneNo", phoneNo);
			int nNewType=NewAuth.checkDevRegCode(serialnum,regCode);
			if(nNewType==1)
			{
				isAuthorize=1;
				//授权成功
				//授权通过将设备的授权设置为有效
				PhoneInfoCache.getInstance().setRealUsingPhoneFlag(phoneNo,"1");
				req.setAttribute("message", "恭喜您设备注册成功！");
				req.setAttribute("info", "授权有效");
			}
			else
			{
				isAuthorize=0;
				if(nNewType==2)
				{
					req.setAttribute("message", "注册码已过期！");
					req.setAttribute("error", "授权已过期");
				}
				else if(nNewType==3)
				{
					req.setAttribute("message", "系统时间异常,注册无效！");
					req.setAttribute("error", "系统时间异常,授权无效");
				}
				else
				{
					req.setAttribute("message", "注册码无效！");
					req.setAttribute("error", "授权无效");
				}
			}

			savePhoneConfiguration();	// 保存设备信息到配置文件

			NewAuth.saveAuthorize(phoneNo,serialnum, regCode);	// 保存注册码
		}
		catch(Exception e)
		{
			e.printStackTrace();
			req.setAttribute("serialnum", ""); 
			req.setAttribute("regcode", "");
			req.setAttribute("message", "注册设备失败！");
			req.setAttribute("error", "注册设备失败！");
		}
		findForward("phone-register.jsp", true,req, resp);
	}
	
	/**
	 * Starts each selected phone. A failure does not stop the loop, so the other phones are still
	 * started, and for every id the authorization record is refreshed through
	 * NewAuth.updateAuthorizeTemp with the phone's IMEI. Configuration is saved only when every
	 * start succeeded; otherwise the list is shown again with the not-connected-or-already-enabled
	 * message.
	 */
	public void startPhones(HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
		// ids is a comma-separated list from the page; a missing parameter makes split throw
		// before any device is touched.
		String[] ids = req.getParameter("ids").split(",");
		
		//设备忙的标志，设置成false表示正常，否则调用失败的情况
		boolean flag=false;
		
		for (int i=0;i<ids.length;i++)
		{
			String id = ids[i];
			// A return of 0 from PhoneInfoCache.startPhones means this phone could not be started.
			if(0== PhoneInfoCache.getInstance().startPhones(id))
			{
				flag=true;
			}
			String serialnum = PhoneInfoCache.getInstance().getPhoneIMEI(id);
			boolean flagR = NewAuth.checkDeviceAuth(serialnum);

			if (flagR)
			{
			    NewAuth.updateAuthorizeTemp(id, serialnum);	// 设备已授权则更新授权信息
			}
			else
			{
                NewAuth.updateAuthorizeTemp(id, serialnum);// 设备未授权则更新授权信息
			}
		}
		
		
		if(flag)
		{
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.phone_please_do_not_select_the_device_not_connected_or_in_the_enabled_state"));
			req.setAttribute("phones",  PhoneInfoCache.getInstance().getAll());
			findForward("phoneInfoPage.jsp", true,req, resp);
			return;
		}
		savePhoneConfiguration();	// 保存设备信息到配置文件
		req.setAttribute("phones",  PhoneInfoCache.getInstance().getAll());
		findForward("phoneInfoPage.jsp", true,req, resp);
	}
	
	/**
	 * Works in two passes. The first pass checks ids in order: an unvalidated bean sets
	 * hasUnauthorizedDevice, a device for which checkStartLoras is true ends the pass, and
	 * checkDeviceMode on its serial port must answer "OK". If the pass ends early nothing is
	 * started, and the message follows the last answer: ERROR1 gives lora_start_tips1, ERROR2
	 * tips2, anything else tips3. The second pass starts devices one by one and stops at the first
	 * failure, leaving earlier devices started.
	 */
	public void startLoras(HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
		String[] ids = req.getParameter("ids").split(",");
		boolean inWorkMode=true; 
		boolean hasUnauthorizedDevice = false;  //是否包含未授权的设备
		String response="";
		for(int j=0;j<ids.length;j++)
		{
			if (!LoRaDriver.getInstance().findDeviceByPortID(ids[j]).isValidate())
			{
				hasUnauthorizedDevice = true;
			}
			// response is reset for each id, so after a break it holds the answer for the device
			// that ended the pass.
			response="";
			if(LoRaDriver.getInstance().checkStartLoras(ids[j]))
			{
				inWorkMode = false;
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_start_tips1"));
				break;
			}
			response = LoRaDriver.getInstance().checkDeviceMode(LoRaDriver.getInstance().getSerialPort(ids[j]));
			if(!"OK".equals(response))
			{
				inWorkMode = false;
				break;
			}
		}
		if(!inWorkMode)
		{
			if("ERROR1".equals(response))
			{
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_start_tips1"));
			}
			else if("ERROR2".equals(response))
			{
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_start_tips2"));
			}
			else
			{
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_start_tips3"));
			}
			req.setAttribute("LoRas",  LoRaDriver.getInstance().getAll());
			findForward("loraInfoPage.jsp", true,req, resp);
			return;
		}
		//设备忙的标志，设置成false表示正常，否则调用失败的情况
		boolean flag=false;
		List<String> serialNumberList=new ArrayList<String>();
		// The serial-number list is read only when some selected device is unvalidated; otherwise
		// startDevice gets an empty list.
		if(hasUnauthorizedDevice)  //如果有未授权的设备，获取序列号列表，后面用来检查设备授权信息
		{
			serialNumberList=LoRaDriver.getInstance().getSerialNumberList();	
		}
		for (int i=0;i<ids.length;i++)
		{
			flag=false;
			if(LoRaDriver.getInstance().startDevice(ids[i],serialNumberList))
			{
				flag=true;
			}
			
			if(!flag)
			{
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.phone_please_do_not_select_the_device_not_connected_or_in_the_enabled_state"));
				req.setAttribute("LoRas",  LoRaDriver.getInstance().getAll());
				findForward("loraInfoPage.jsp", true,req, resp);
				return;
			}
			
		}
		req.setAttribute("LoRas",  LoRaDriver.getInstance().getAll());
		findForward("loraInfoPage.jsp", true,req, resp);
	}
	
	/**
	 * Starts the selected NbIoT devices one at a time with the driver chosen by each device's type
	 * through Modem.getDriver. If checkStartNbIoT is true for an id, the request is aborted with
	 * nbiot_start_tips2 before that device is touched. A failed start calls stopDevice on the same
	 * id and then aborts with tips3. Devices started earlier in the loop stay started.
	 */
	public void startNbIoTs(HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
		String[] ids = req.getParameter("ids").split(",");

		for (int i=0;i<ids.length;i++)
		{
			if(nbiotDeviceInfoGetter.checkStartNbIoT(ids[i]))
			{
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_start_tips2"));
				req.setAttribute("NbIoTs", NbIoTDeviceInfoGetter.getInstance().getAll());
				findForward("nbiotInfoPage.jsp", true,req, resp);
				return;
			}
			if(!Modem.getDriver(nbiotDeviceInfoGetter.findDeviceByPortID(ids[i]).getDeviceType()).startDevice(ids[i]))
			{
				Modem.getDriver(nbiotDeviceInfoGetter.findDeviceByPortID(ids[i]).getDeviceType()).stopDevice(ids[i]);
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_start_tips3"));
				req.setAttribute("NbIoTs", nbiotDeviceInfoGetter.getAll());
				findForward("nbiotInfoPage.jsp", true,req, resp);
				return;
			}
			
		}
		req.setAttribute("NbIoTs",  nbiotDeviceInfoGetter.getAll());
		findForward("nbiotInfoPage.jsp", true,req, resp);
	}

	/**
	 * Unlike the NbIoT version, every id is checked with checkStartBD before any device is
	 * started, so a rejected selection starts nothing. Starting then goes through BDDriver and
	 * stops at the first id that fails, leaving earlier ones started.
	 */
	public void startBigDippers(HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
		String[] ids = req.getParameter("ids").split(",");
		for(int j=0;j<ids.length;j++)
		{
			if(bdDeviceInfoGetter.checkStartBD(ids[j]))
			{
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.bd_start_tips1"));
				req.setAttribute("BDs", bdDeviceInfoGetter.getAll());
				findForward("bigdipperInfo.jsp", true,req, resp);
				return;
			}
		}
		for (int i=0;i<ids.length;i++)
		{
			if(!BDDriver.getInstance().startDevice(ids[i]))
			{
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.bd_start_tips2"));
				req.setAttribute("BDs", bdDeviceInfoGetter.getAll());
				findForward("bigdipperInfo.jsp", true,req, resp);
				return;
			}
		}
		req.setAttribute("BDs",bdDeviceInfoGetter.getAll());
		findForward("bigdipperInfo.jsp", true,req, resp);
	}
	
	/**
	 * A return of 0 from PhoneInfoCache.stopPhones marks a failure; all ids are still attempted,
	 * and configuration is saved only when none failed.
	 */
	public void stopPhones(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException,
			CloneNotSupportedException, ConfigurationException
    {
		String[] ids = req.getParameter("ids").split(",");
		boolean flag=false;
		for (int i=0;i<ids.length;i++)
		{
			if(0==PhoneInfoCache.getInstance().stopPhones(ids[i]))
			{
				flag=true;
			}
		}
		if(flag)
		{
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.phone_please_do_not_select_the_device_not_in_the_enabled_state"));
			req.setAttribute("phones",  PhoneInfoCache.getInstance().getAll());
			findForward("phoneInfoPage.jsp", true,req, resp);
			return;
		}
		savePhoneConfiguration();	// 保存设备信息到配置文件
		req.setAttribute("phones",  PhoneInfoCache.getInstance().getAll());
		findForward("phoneInfoPage.jsp", true,req, resp);
    }

	/**
	 * Blank ids, such as the middle item of "a,,b", are skipped. If checkStopLoras is true for any
	 * id, the request is aborted with lora_stop_tips1, and devices stopped before it stay stopped.
	 * A failed stopDevice only sets a message and logs, and the loop continues, so the page can
	 * show a failure while other devices did stop.
	 */
	public void stopLoras(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException,
			CloneNotSupportedException, ConfigurationException
	{
		String[] ids = req.getParameter("ids").split(",");
		for (int i=0;i<ids.length;i++)
		{
			if(ids[i]!=null && !ids[i].replace(" ", "").equals(""))
			{
				if(LoRaDriver.getInstance().checkStopLoras(ids[i]))
				{
					req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_stop_tips1"));
					req.setAttribute("LoRas",  LoRaDriver.getInstance().getAll());
					findForward("loraInfoPage.jsp", true,req, resp);
					return;
				}
				boolean deviceStoped=LoRaDriver.getInstance().stopDevice(ids[i]);
				if(deviceStoped)
				{
					log.info("设备"+ids[i]+"已经停止");
				}
				else
				{
					req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_start_tips2"));
					log.error("设备"+ids[i]+"停止失败。。");
				}
			}
		}
		req.setAttribute("LoRas",  LoRaDriver.getInstance().getAll());
		findForward("loraInfoPage.jsp", true,req, resp);
	}
	
	/**
	 * Same flow as stopLoras, using checkStopNbIoT and the driver selected by the device's type;
	 * it reuses the LoRa message keys.
	 */
	public void stopNbIoTs(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException,
			CloneNotSupportedException, ConfigurationException
	{
		String[] ids = req.getParameter("ids").split(",");
		for (int i=0;i<ids.length;i++)
		{
			if(ids[i]!=null && !ids[i].replace(" ", "").equals(""))
			{
				if(nbiotDeviceInfoGetter.checkStopNbIoT(ids[i]))
				{
					req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_stop_tips1"));
					req.setAttribute("NbIoTs",  nbiotDeviceInfoGetter.getAll());
					findForward("nbiotInfoPage.jsp", true,req, resp);
					return;
				}
				boolean deviceStopped=Modem.getDriver(nbiotDeviceInfoGetter.findDeviceByPortID(ids[i]).getDeviceType()).stopDevice(ids[i]);
				if(deviceStopped)
				{
					log.info("设备"+ids[i]+"已经停止");
				}
				else
				{
					req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_start_tips2"));
					log.error("设备"+ids[i]+"停止失败。。");
				}
			}
		}
		req.setAttribute("NbIoTs",  nbiotDeviceInfoGetter.getAll());
		findForward("nbiotInfoPage.jsp", true,req, resp);
	}

	/**
	 * Same checks as the other stop actions, but the result of BDDriver.stopDevice is not
	 * examined, so no stop-failure message is shown.
	 */
	public void stopBigDippers(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException,
			CloneNotSupportedException, ConfigurationException
	{
		String[] ids = req.getParameter("ids").split(",");
		for (int i=0;i<ids.length;i++)
		{
			if(ids[i]!=null && !ids[i].replace(" ", "").equals(""))
			{
				if(bdDeviceInfoGetter.checkStopBD(ids[i]))
				{
					req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.bd_stop_tips1"));
					req.setAttribute("BDs", bdDeviceInfoGetter.getAll());
					findForward("bigdipperInfo.jsp", true,req, resp);
					return;
				}
				BDDriver.getInstance().stopDevice(ids[i]);
			}
		}
		req.setAttribute("BDs", bdDeviceInfoGetter.getAll());
		findForward("bigdipperInfo.jsp", true,req, resp);
	}

	/**
	 * Deletes each selected LoRa device only if its using status is "0". The first device in
	 * another state aborts the request, and devices already deleted stay deleted. Configuration
	 * entries are removed before the driver's in-memory entry, so a ConfigurationException leaves
	 * the device listed. Any other exception, including one raised by a null lookup result, is
	 * swallowed and that id is skipped, so the final success log does not prove every id was
	 * deleted.
	 */
	public void deleteLoraConfig(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, Exception
	{
		String[] ids = req.getParameter("ids").split(",");
		for (int i=0;i<ids.length;i++)
		{
			try
			{
				LoraBean bean=LoRaDriver.getInstance().findDeviceByPortID(ids[i]);
				if(!"0".equals(bean.getUsingStatus()))
				{
					req.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.delete_device_tip_1"));
					findForward("/loraInfoPage?action=refreshLoRa", true,req, resp);
					return;
				}
				try
				{
					LoRaDriver.getInstance().deleteConfiguration(bean);
					LoRaDriver.getInstance().deleteLora(bean.getPortID());
				}
				catch (ConfigurationException e)
				{
					log.error("删除配置失败");
					req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info"));
					findForward("/loraInfoPage?action=refreshLoRa", true,req, resp);
					return;
				}
			}
			catch (Exception e) {}
		}
		log.info("删除配置成功");
		List<LoraBean> list=LoRaDriver.getInstance().getAll();
		req.setAttribute("LoRas",  list);
		findForward("/loraInfoPage?action=refreshLoRa", true,req, resp);
	}

	
	/**
	 * Same flow as deleteLoraConfig, except that deleteNbIoT alone removes the device.
	 */
	public void deleteNbIoTConfig(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, Exception
	{
		String[] ids = req.getParameter("ids").split(",");
		for (int i=0;i<ids.length;i++)
		{
			try
			{
				NbIoTBean bean=nbiotDeviceInfoGetter.findDeviceByPortID(ids[i]);
				if(!"0".equals(bean.getUsingStatus()))
				{
					req.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.delete_device_tip_1"));
					findForward("/nbiotInfoPage?action=refreshNbIoT", true,req, resp);
					return;
				}
				try
				{
					nbiotDeviceInfoGetter.deleteNbIoT(bean.getPortID());
				}
				catch (ConfigurationException e)
				{
					log.error("删除配置失败");
					req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info"));
					findForward("/nbiotInfoPage?action=refreshNbIoT", true,req, resp);
					return;
				}
			}
			catch (Exception e) {}
		}
		log.info("删除配置成功");
		List<NbIoTBean> list=nbiotDeviceInfoGetter.getAll();
		req.setAttribute("NbIoTs",  list);
		findForward("/nbiotInfoPage?action=refreshNbIoT", true,req, resp);
	}

	/**
	 * Same flow as deleteLoraConfig: configuration through deleteConfiguration, then the in-memory
	 * entry through deleteBD.
	 */
	public void deleteBigDipperConfig(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, Exception
	{
		String[] ids = req.getParameter("ids").split(",");
		for (int i=0;i<ids.length;i++)
		{
			try
			{
				BigDipperBean bean=bdDeviceInfoGetter.findDeviceByPortID(ids[i]);
				if(!"0".equals(bean.getUsingStatus()))
				{
					req.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.delete_device_tip_1"));
					findForward("/bigdipperInfo?action=refreshBD", true,req, resp);
					return;
				}
				try
				{
					bdDeviceInfoGetter.deleteConfiguration(bean);
					bdDeviceInfoGetter.deleteBD(bean.getPortID());
				}
				catch (ConfigurationException e)
				{
					log.error("删除配置失败");
					req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info"));
					findForward("/bigdipperInfo?action=refreshBD", true,req, resp);
					return;
				}
			}
			catch (Exception e) {}
		}
		log.info("删除配置成功");
		List<BigDipperBean> list=bdDeviceInfoGetter.getAll();
		req.setAttribute("BDs", list);
		findForward("/bigdipperInfo?action=refreshBD", true,req, resp);
	}
	/**
	 * Removes each phone by number from PhoneInfoCache with no state check, and does not call
	 * savePhoneConfiguration here.
	 */
	public void deletePhoneConfig(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, Exception
	{
		String[] ids = req.getParameter("ids").split(",");
		for (int i=0;i<ids.length;i++)
		{
			String phoneNo = ids[i];
			PhoneInfoCache.getInstance().deletePhone(phoneNo);
		}
		List<SerialPhoneBean> list=PhoneInfoCache.getInstance().getAll();
		req.setAttribute("phones",  list);
		findForward("phoneInfoPage.jsp", true,req, resp);
	}
	

	/**
	 * Renumbers all cached phones and writes them into the shared properties. The phone at list
	 * index i gets slot phoneDevice.i with value phone(i+1), its bean ID is set to match, and its
	 * fields are written under that name. With three phones the slots become phoneDevice.0 =
	 * phone1 up to phoneDevice.2 = phone3, with keys such as phone2.imei. The whole configuration
	 * is then saved, so other pending property changes are written too.
	 */
	public void savePhoneConfiguration() throws ConfigurationException, CloneNotSupportedException
	{
		PropertiesConfiguration phoneprops = JDSMSServer.getInstance().getProperties();
		List<SerialPhoneBean> list = PhoneInfoCache.getInstance().getAll();
		int listLen = list.size();
		int iTmp = 0;
		String[] values = null;
		for(int index = 0; index < listLen; index++)
		{
			iTmp = index+1;
			phoneprops.setProperty("phoneDevice." + index, "phone" + iTmp);
			list.get(index).setPhoneID("phone" + iTmp);

			// values[0] is read back from the slot just set, so it equals "phone" + iTmp.
			values=phoneprops.getStringArray("phoneDevice."+index);
			phoneprops.setProperty(values[0] + ".no", list.get(index).getPhoneNo());
			phoneprops.setProperty(values[0] + ".imei", list.get(index).getPhoneImei());
			phoneprops.setProperty(values[0] + ".battery", list.get(index).getBattery());
			phoneprops.setProperty(values[0] + ".charging", list.get(index).getChargingStatus());
			phoneprops.setProperty(values[0] + ".device_info", list.get(index).getDeviceInfo());	
			phoneprops.setProperty(values[0] + ".using_status", list.get(index).getUsingStatus());
		}
		phoneprops.save();
	}
	
	
	/**
	 * 获取设备注册信息
	 */
	public void regDeviceInit(HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
		// Reads the serial number of one modem gateway in one of two ways. A gateway that has an
		// AGateway and is STARTED is queried with AT commands. A STOPPED one is probed through a
		// temporary GetPortInfo handler: over IP for an IpModem, otherwise over the serial port
		// with the cached baud rate. Any other status shows the failure message on the device list
		// through refresh and returns. The serial is then matched with the stored code as in
		// regPhoneDeviceInit.
		String gatewayid = req.getParameter("id");
		String serialnum="";
		String error=ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_failed_to_get_imei");
		long begin = System.currentTimeMillis();
		try
		{
			// 当设备已启动时可用AT指令直接获取设备序列号
			if(DeviceInfoCache.getInstance().findDevice(gatewayid).getGateway()!=null&&DeviceInfoCache.getInstance().get(gatewayid).getStatus()==AGatewayHelper.GatewayStatuses.STARTED)
			{
				// The ATI3 answer decides which serial-number call is used: answers containing
				// either of two model substrings use getSerialNumber1, all others getSerialNumber.
				// A null, ERROR or N/A result then falls back to getSerialNumber1.
				String deviceType = DeviceInfoCache.getInstance().findDevice(gatewayid).getGateway().sendCustomATCommand("ATI3\r");
				if(deviceType.indexOf("Q2406B")!=-1)
				{
					serialnum = DeviceInfoCache.getInstance().findDevice(gatewayid).getGateway().getSerialNumber1();
				}
				else if(deviceType.indexOf("MH5000-31")!=-1)
				{
					serialnum = DeviceInfoCache.getInstance().findDevice(gatewayid).getGateway().getSerialNumber1();
				}
				else
				{
					serialnum = DeviceInfoCache.getInstance().findDevice(gatewayid).getGateway().getSerialNumber();
				}
				if(serialnum==null||serialnum.indexOf("ERROR")>=0||serialnum.indexOf("N/A")>=0)
				{
					serialnum = DeviceInfoCache.getInstance().findDevice(gatewayid).getGateway().getSerialNumber1();
				}
			}
			else if(DeviceInfoCache.getInstance().get(gatewayid).getStatus()==AGatewayHelper.GatewayStatuses.STOPPED)
			{
				// 根据设备类型实例化获取信息类
				DeviceInfoCache.DeviceBean bean = DeviceInfoCache.getInstance().findDevice(gatewayid);
				GetPortInfo hanlder = null;
				// The IP handler is built from a NetDeviceBean with an empty ID, using the
				// gateway's IP address and its IP port as the checking port; the serial handler
				// gets the gateway ID as the port name.
				if("IpModem".equals(bean.getDeviceInfo().getModemFlag()))
				{
					NetDeviceBean deviceBean=new NetDeviceBean();
					deviceBean.setId("");
					deviceBean.setDeviceIp(bean.getDeviceInfo().getIpAddress());
					deviceBean.setCheckingPort(bean.getDeviceInfo().getIpPort());
					hanlder = new GetIpModemInfo(deviceBean);
				}
				else
				{
					Properties options = new Properties();
					options.setProperty("portname", gatewayid);
					options.setProperty("baudrate", DeviceInfoCache.getInstance().get(gatewayid).getBaudrate()+"");
					hanlder = new GetSerialPortInfoByGateway(options);
				}
				hanlder.handler();
				serialnum = hanlder.serialmodem.getSerialnum();
			}
			else
			{
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_reg_failure_info1")+DeviceInfoCache.getInstance().get(gatewayid).getDescription()+ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_reg_failure_info2"));
				refresh(req, resp);
				return ;
			}
			// Answers containing ERROR or N/A, or empty ones, count as no serial number and set
			// the IMEI error.
			if(serialnum==null||serialnum.indexOf("ERROR")>=0||serialnum.equals("")||serialnum.indexOf("N/A")>=0)
			{
				serialnum = "";
				req.setAttribute("error", error);
			}
			log.info("注册设备"+gatewayid+"序列号"+serialnum);
		}
		catch(Exception e)
		{
			log.error("获取设备注册信息失败！", e);
			serialnum = "";
			req.setAttribute("error", error);
		}
		long end = System.currentTimeMillis();
		double time = end-begin;
		time/=1000;
		log.info("获取设备"+gatewayid+"序列号耗时"+time+"秒");
		req.setAttribute("serialnum", serialnum);
		req.setAttribute("gatewayid", gatewayid);
		String regcode = NewAuth.getAuthorizeInfo(serialnum,"regcode");
		// Unlike the phone version, codes shorter than three characters are also discarded here.
		if((regcode==null)||(regcode.indexOf("null")!=-1)||(regcode.length()<3))
		{
			regcode = "";
		}
		req.setAttribute("regcode", regcode);
		if(serialnum.equals("")||regcode.equals(""))
		{
			findForward("device-register.jsp", true,req, resp);
			return ;
		}
		// Same result handling as regPhoneDeviceInit, with localized texts; the authorize time is
		// appended to the success text when NewAuth has one.
		int nNewType=NewAuth.checkDevRegCode(serialnum,regcode);
		if(nNewType==1)
		{
			req.setAttribute("info", NewAuth.getAuthorizeInfo(serialnum,"authorize_time")!=null?ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_reg_success_info")+NewAuth.getAuthorizeInfo(serialnum,"authorize_time"):"");
		}
		else if(req.getAttribute("error")==null)
		{
			req.setAttribute("error", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_reg_failure_info3"));
		}
		findForward("device-register.jsp", true,req, resp);
	}
	
	/**
	 * 检测注册信息
	 */
	public void regDevice(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// Checks the submitted code and stores the outcome on the cached gateway bean through
		// setValidate, which is true only for result 1. The submitted serial and code are saved
		// with saveAuthorize under the gateway ID whatever the result. An exception, for example
		// from an unknown gateway ID, clears the page fields and shows the generic failure.
		Integer isAuthorize=0;
		try
		{
			String serialnum = req.getParameter("serialnum");
			String regCode = req.getParameter("regcode");
			String gatewayid = req.getParameter("gatewayid");
			req.setAttribute("serialnum", serialnum);
			req.setAttribute("regcode", regCode);
			req.setAttribute("gatewayid", gatewayid);
			int nNewType = NewAuth.checkDevRegCode(serialnum, regCode);
			if (nNewType == 1)
			{
				isAuthorize = 1;
				req.setAttribute("message", "恭喜您设备注册成功！");
				req.setAttribute("info", NewAuth.getAuthorizeInfo(serialnum, "authorize_time") != null ? "授权有效，授权时间为："
						+ NewAuth.getAuthorizeInfo(serialnum, "authorize_time")
						: "");
				DeviceInfoCache.getInstance().get(gatewayid).setValidate(true);
			} 
			else
			{
				isAuthorize = 0;
				if (nNewType == 2)
				{
					req.setAttribute("message", "注册码已过期！");
					req.setAttribute("error", "授权已过期");
				} 
				else if (nNewType == 3)
				{
					req.setAttribute("message", "系统时间异常,注册无效！");
					req.setAttribute("error", "系统时间异常,授权无效");
				} 
				else
				{
					req.setAttribute("message", "注册码无效！");
					req.setAttribute("error", "授权无效");
				}
				DeviceInfoCache.getInstance().get(gatewayid).setValidate(false);
			}
			NewAuth.saveAuthorize(gatewayid,serialnum, regCode);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			req.setAttribute("serialnum", ""); 
			req.setAttribute("regcode", "");
			req.setAttribute("gatewayid", "");
			req.setAttribute("message", "注册设备失败！");
			req.setAttribute("error", "注册设备失败！");
		}
		findForward("device-register.jsp", true,req, resp);
	}
	
	/**
	 * Rescans the modem gateways only when no scan is running and every gateway known to Service
	 * is STOPPED, FAILURE, NOPORT or OCCUPY. A single gateway in any other status, such as
	 * STARTED, blocks the scan. The finally block sets the scan status to STOPPED on every path,
	 * including both early returns.
	 */
	public void checkDevice(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		try
		{
			// 判断设备检测管理类是否在检测设备状态
			if (DeviceInfoCache.getInstance().getStatus().equals(DeviceInfoCache.CheckStatus.RUNNING))
			{
				//提示设备检测进行中
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_check_info1"));
				//设置所有要在页面显示的设备信息
				req.setAttribute("devices", DeviceInfoCache.getInstance().getAll());
				findForward("device-config.jsp", true,req, resp);
				return;
			}
			// 判断是否有设备处于工作状态来区分是否检测设备
			boolean flag = false;
			Iterator<AGateway> iter = Service.getInstance().getGateways().iterator();
			while (iter.hasNext())
			{
				AGateway gateway = iter.next();
				if(gateway.getStatus()!=AGatewayHelper.GatewayStatuses.STOPPED&&
						gateway.getStatus()!=AGatewayHelper.GatewayStatuses.FAILURE&&
						gateway.getStatus()!=AGatewayHelper.GatewayStatuses.NOPORT&&
						gateway.getStatus()!=AGatewayHelper.GatewayStatuses.OCCUPY)
				{
					flag = true;
					break;
				}
			}
			iter = null;
			if (flag)
			{
				//Message设备工作状态提示放入下列字段里
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_check_info2"));
				//设置所有要在页面显示的设备信息
				req.setAttribute("devices", DeviceInfoCache.getInstance().getAll());
				findForward("device-config.jsp", true,req, resp);
				return;
			}

			// needSaveConfig is set only after updateDeviceInfo has returned normally.
			DeviceInfoCache.getInstance().updateDeviceInfo();
			//设置所有要在页面显示的设备信息
			req.setAttribute("devices", DeviceInfoCache.getInstance().getAll());
			req.setAttribute("needSaveConfig", new String(""));
		}
		catch (CloneNotSupportedException e)
		{
			log.error("get device list failed", e);
		}
		finally 
		{
			DeviceInfoCache.getInstance().setStatus(DeviceInfoCache.CheckStatus.STOPPED);
		}
		findForward("device-config.jsp", true,req, resp);
	}
	
	/**
	 * Refuses while any LoRa device is in use. Otherwise it clears the driver's list with
	 * deleteAll before scanning, so a scan that throws leaves the list empty and the page shows
	 * lora_check_tips1. A non-empty result sets needSaveConfig.
	 */
	public void checkDeviceLoRa(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{

		if(!LoRaDriver.getInstance().getUsingLoraList().isEmpty())
		{
			//Message设备工作状态提示放入下列字段里
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_check_info2"));
			//设置所有要在页面显示的设备信息
			req.setAttribute("LoRas",    LoRaDriver.getInstance().getAll());
			findForward("loraInfoPage.jsp", true,req, resp);
			return;
		}
		LoRaDriver.getInstance().deleteAll();
		try
		{
			LoRaDriver.getInstance().getLoRaDeviceInfo();
		}
		catch (Exception e)
		{
			log.error("检测设备出现异常。。。",e);
		}
		//设置所有要在页面显示的设备信息	
		req.setAttribute("LoRas",    LoRaDriver.getInstance().getAll());
		if(LoRaDriver.getInstance().getAll().isEmpty())
		{
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_check_tips1"));
		}
		else
		{
			req.setAttribute("needSaveConfig", new String(""));
		}
		findForward("loraInfoPage.jsp", true,req, resp);
	}
	
	/**
	 * Same as checkDeviceLoRa, except the existing list is not cleared before getNbIoTDeviceInfo,
	 * so a failed scan still shows previously known devices.
	 */
	public void checkDeviceNbIoT(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		if(!nbiotDeviceInfoGetter.getUsingNbIoTList().isEmpty())
		{
			//Message设备工作状态提示放入下列字段里
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_check_info2"));
			//设置所有要在页面显示的设备信息
			req.setAttribute("NbIoTs",    nbiotDeviceInfoGetter.getAll());
			findForward("nbiotInfoPage.jsp", true,req, resp);
			return;
		}
		try
		{
			nbiotDeviceInfoGetter.getNbIoTDeviceInfo();
	    } 
		catch (Exception e)
		{
			log.error("检测设备时出现异常。。。",e);
		}
		//设置所有要在页面显示的NBIOT设备信息
		req.setAttribute("NbIoTs",  nbiotDeviceInfoGetter.getAll());
		if(nbiotDeviceInfoGetter.getAll().isEmpty())
		{
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_check_tips1"));
		}
		else
		{
			req.setAttribute("needSaveConfig", new String(""));
		}
		findForward("nbiotInfoPage.jsp", true,req, resp);
	}

	/**
	 * Same flow as checkDeviceLoRa: the BigDipper list is cleared with deleteAll before
	 * getBDDeviceInfo, and a scan exception is logged without its stack trace.
	 */
	public void checkDeviceBigDipper(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		if(!bdDeviceInfoGetter.getUsingBDList().isEmpty())
		{
			//Message设备工作状态提示放入下列字段里
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_check_info2"));
			//设置所有要在页面显示的设备信息
			req.setAttribute("BDs", bdDeviceInfoGetter.getAll());
			findForward("bigdipperInfo.jsp", true,req, resp);
			return;
		}
		bdDeviceInfoGetter.deleteAll();
		try
		{
			// 检测设备
			bdDeviceInfoGetter.getBDDeviceInfo();
		} 
		catch (Exception e)
		{
			log.error("检测设备出现异常信息");
		}
		//设置所有要在页面显示的设备信息
		req.setAttribute("BDs", bdDeviceInfoGetter.getAll());
		if(bdDeviceInfoGetter.getAll().isEmpty())
		{
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.bd_check_tips1"));
		}
		else
		{
			req.setAttribute("needSaveConfig", new String(""));
		}
		findForward("bigdipperInfo.jsp", true,req, resp);
	}
	
	/**
	 * Loads the gateway whose ID is the trimmed id parameter into the device field and attaches
	 * the alert settings read from database db1 by the device's CCID. save later edits this same
	 * object.
	 */
	public void details(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException, ClassNotFoundException,
			NoSuchMethodException, SecurityException, InstantiationException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, SQLException {
		device = DeviceInfoCache.getInstance().get(
				req.getParameter("id").trim());
		DbHelper helper = DbHelper.getDbHelper(JDSMSServer.getInstance()
				.getProperties(), "db1");
		String strCCID = device.getCcid();
		AlertInfo demo = helper.getAlertInfoFromDB(strCCID);

		device.setAlert(demo);
		findForward("device-details.jsp", true,req, resp);
	}

	/**
	 * Saves the alert settings of the device loaded by details, refusing a device in FAILURE,
	 * OCCUPY or NOPORT status. Both numbers must be zero or more, MaxLimitNumber at most
	 * alert_number, and MaxLimitNumber 0 is allowed only with alert_number 0. The administrator
	 * phone and alert text must not be blank unless both numbers are 0. So max 5 with alert 3 is
	 * rejected, max 3 with alert 5 and blank text is rejected, and 0/0 with blank text passes. A
	 * non-numeric field ends in the generic failure message.
	 */
	public void save(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		try
		{
			
			// The status comes from a fresh cache lookup by the device's port rather than from the
			// device field.
			if(DeviceInfoCache.getInstance().get(device.getPort()).getStatus().equals(AGatewayHelper.GatewayStatuses.FAILURE))
			{
				req.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info1"));
				findForward("/device-details.jsp", true,req, resp);
				return;
			}
			if(DeviceInfoCache.getInstance().get(device.getPort()).getStatus().equals(AGatewayHelper.GatewayStatuses.OCCUPY))
			{
				req.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info2"));
				findForward("/device-details.jsp", true,req, resp);
				return;
			}
			if(DeviceInfoCache.getInstance().get(device.getPort()).getStatus().equals(AGatewayHelper.GatewayStatuses.NOPORT))
			{
				req.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info3"));
				findForward("/device-details.jsp", true,req, resp);
				return;
			}

			int nAlertNumber = Integer.parseInt(req
					.getParameter("device.alert_number"));
			String strCallNumber = req
					.getParameter("device.administrator_phone");
			int nSentNumber = Integer.parseInt(req
					.getParameter("device.sent_number"));
			// The alert text is read through HttpRequestReader with the GBK charset rather than
			// through req.getParameter.
			HttpRequestReader paramReader = new HttpRequestReader(req, "gbk");
			String strAlertMsg = paramReader.getParameter("device.AlertMsg");
			
			// 上限设置
			int nMaxLimitNumber = Integer.parseInt(req.getParameter("device.MaxLimitNumber"));
			String strCCID = device.getCcid();
			
			// 小于0无意义
			if(nMaxLimitNumber<0 || nAlertNumber<0 ){
				req.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info4"));
				findForward("/device-details.jsp", true,req, resp);
				return;
			}
			
			// 上限不能大于报警阈值
			if( nMaxLimitNumber>nAlertNumber ){
				req.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info5"));
				findForward("/device-details.jsp", true,req, resp);
				return;
			}			
			
			// 上限设置为0需要同时报警阈值设置为0
			if( nMaxLimitNumber==0 && nAlertNumber!=0 ){
				req.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info6"));
				findForward("/device-details.jsp", true,req, resp);
				return;
			}
			
			// 设置了报警阈值, 接收手机与报警内容不能为空
			if( (strCallNumber.trim().isEmpty()||strAlertMsg.trim().isEmpty()) ){
				if(!(nMaxLimitNumber==0 && nAlertNumber==0)){
					req.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info7"));
					findForward("/device-details.jsp", true,req, resp);
					return;
				}
			}			
			
			// The settings are applied in this order: device bean, database, properties file
			// through saveToConfig, cache, then the live gateway's ID. An exception midway leaves
			// the earlier steps done.
			AlertInfo demo = new AlertInfo(nAlertNumber, nSentNumber,
					strCallNumber, strCCID, strAlertMsg,nMaxLimitNumber);

			
			device.setAlert(demo);

			//更新到数据库
			DbHelper helper = DbHelper.getDbHelper(JDSMSServer.getInstance()
					.getProperties(), "db1");
			helper.AddAlertInfoToDB(demo);

			//更新到配置文件
			saveToConfig(device);

			//更新到缓存数据
			DeviceInfoCache.getInstance().put(device);
			// saveToConfig may have given the bean a new modemN ID, so a running gateway is set to
			// the bean's current ID.
			if (DeviceInfoCache.getInstance().findDevice(device).getGateway()!=null)
			{
				DeviceInfoCache.getInstance().findDevice(device).getGateway().setGatewayId(device.getGatewayID());
			}
		}
		catch (Exception e)
		{
			log.error("保存配置信息出错！ ---" + device.getGatewayID(), e);
			//记录保存的状态信息
			req.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info8"));
			findForward("/device-details.jsp", true,req, resp);
			return;
		}
		req.setAttribute("global_info", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_success_info"));
		findForward("/device-details.jsp", true,req, resp);
	}

	/**
	 * Starts the selected modem gateways. If any selected device is FAILURE, NOPORT, OCCUPY,
	 * STARTED, RESTART or STARTING, nothing is started and device_start_info is shown. Otherwise
	 * each eligible device gets a StartWorker. With CONCURRENT_GATEWAY_START the workers run as
	 * threads and awaitAll waits up to about 30 seconds. Without it run() is called directly, so
	 * workers run one after another on the request thread.
	 */
	public void start(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException, CloneNotSupportedException
	{
		String[] ids = req.getParameter("ids").split(",");
		boolean flag = false;
		for (int i=0;i<ids.length;i++)
		{
			
			SerialModemBean gateway = DeviceInfoCache.getInstance().findDevice(ids[i]).getDeviceInfo();
			if(gateway.getStatus()==AGatewayHelper.GatewayStatuses.FAILURE||gateway.getStatus()==AGatewayHelper.GatewayStatuses.NOPORT||gateway.getStatus()==AGatewayHelper.GatewayStatuses.OCCUPY||gateway.getStatus()==AGatewayHelper.GatewayStatuses.STARTED||gateway.getStatus()==AGatewayHelper.GatewayStatuses.RESTART||gateway.getStatus()==AGatewayHelper.GatewayStatuses.STARTING)
			{
				flag = true;
				break;
			}
		}
		if(flag)
		{
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_start_info"));
			req.setAttribute("devices",  DeviceInfoCache.getInstance().getAll());
			findForward("device-config.jsp", true,req, resp);
			return;
		}
		WorkerPool manager = new WorkerPool();
		for(int i=0;i<ids.length;i++)
		{
			DeviceInfoCache.DeviceBean deviceBean = DeviceInfoCache.getInstance().findDevice(ids[i]);
			if(deviceBean!=null&&deviceBean.getDeviceInfo().getStatus()!=AGatewayHelper.GatewayStatuses.STARTED&&deviceBean.getDeviceInfo().getStatus()!=AGatewayHelper.GatewayStatuses.STARTING&&deviceBean.getDeviceInfo().getStatus()!=AGatewayHelper.GatewayStatuses.RESTART)
			{
				StartWorker worker = new StartWorker(this,deviceBean);
				if(Service.getInstance().getSettings().CONCURRENT_GATEWAY_START)
				{
					manager.submit(worker);
				}
				else
				{
					worker.run();
				}
			}
		}
		// The setting is read again here, so awaitAll is called only when workers were started as
		// threads.
		if(Service.getInstance().getSettings().CONCURRENT_GATEWAY_START)
		{
			manager.awaitAll();
		}		
		findForward("/device-config?action=refresh", true,req, resp);
	}

	
	/**
	 * Refuses when any selected device is already FAILURE, NOPORT, OCCUPY, STOPPED or STOPPING.
	 * Otherwise every remaining device gets a StopWorker thread regardless of the concurrency
	 * setting, and the request waits in awaitAll before refreshing.
	 */
	public void stop(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException, CloneNotSupportedException
	{
		String[] ids = req.getParameter("ids").split(",");
		boolean flag = false;
		for (int i=0;i<ids.length;i++)
		{
			SerialModemBean gateway = DeviceInfoCache.getInstance().findDevice(ids[i]).getDeviceInfo();
			if(gateway.getStatus()==AGatewayHelper.GatewayStatuses.FAILURE||gateway.getStatus()==AGatewayHelper.GatewayStatuses.NOPORT||gateway.getStatus()==AGatewayHelper.GatewayStatuses.OCCUPY||gateway.getStatus()==AGatewayHelper.GatewayStatuses.STOPPED||gateway.getStatus()==AGatewayHelper.GatewayStatuses.STOPPING)
			{
				flag = true; 
				break;
			}
		}
		if(flag)
		{
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_stop_info"));
			req.setAttribute("devices",  DeviceInfoCache.getInstance().getAll());
			findForward("device-config.jsp", true,req, resp);
			return;
		}
		WorkerPool manager = new WorkerPool();
		for(int i=0;i<ids.length;i++)
		{
			DeviceInfoCache.DeviceBean deviceBean = DeviceInfoCache.getInstance().findDevice(ids[i]);
			if(deviceBean!=null&&deviceBean.getDeviceInfo().getStatus()!=AGatewayHelper.GatewayStatuses.STOPPED&&deviceBean.getDeviceInfo().getStatus()!=AGatewayHelper.GatewayStatuses.STOPPING)
			{
				StopWorker worker = new StopWorker(this,deviceBean);
				manager.submit(worker);
			}
		}
		manager.awaitAll();
		findForward("/device-config?action=refresh", true,req, resp);
	}

	/**
	 * Refuses the whole request when any selected device is STARTED or STARTING. Otherwise it
	 * removes each device's properties, then its cache entry and its gateway in Service. A failure
	 * while removing properties is only logged, and the cache and Service entries are still
	 * removed.
	 */
	public void deleteConfig(HttpServletRequest req, HttpServletResponse resp)
	{
		String[] ids = req.getParameter("ids").split(",");
		for (int i=0;i<ids.length;i++)
		{
			DeviceInfoCache.DeviceBean deviceBean = DeviceInfoCache.getInstance().findDevice(ids[i]);
			if (deviceBean != null && (deviceBean.getDeviceInfo().getStatus()==AGatewayHelper.GatewayStatuses.STARTED || deviceBean.getDeviceInfo().getStatus()==AGatewayHelper.GatewayStatuses.STARTING))
			{
				req.setAttribute("message","选中的设备包含已启动或正在启动的设备，请将其停止，再做删除处理");
				findForward("/device-config?action=refresh", true,req, resp);
				return;
			}
		}
		// Ids are processed from last to first; each is looked up again and its status rechecked
		// before removal.
		for (int i = ids.length - 1; i > -1; i--)
		{
				DeviceInfoCache.DeviceBean deviceBean = DeviceInfoCache.getInstance().findDevice(ids[i]);
				if (deviceBean != null && deviceBean.getDeviceInfo().getStatus()!=AGatewayHelper.GatewayStatuses.STARTED && deviceBean.getDeviceInfo().getStatus()!=AGatewayHelper.GatewayStatuses.STARTING)
				{
					try {
						deleteConfiguration(deviceBean.getDeviceInfo());
						log.info("删除设备["+deviceBean.getDeviceInfo().getGatewayID()+"]信息成功");
					} catch (Exception e) {					
						log.error("删除设备["+deviceBean.getDeviceInfo().getGatewayID()+"]信息失败", e);
					}
					DeviceInfoCache.getInstance().remove(deviceBean);
					Service.getInstance().getGateways().remove(deviceBean.getGateway());
				}
		}
		findForward("/device-config?action=refresh", true,req, resp);
	}

	/**
	 * Writes each selected device to the properties file unless its status is FAILURE, NOPORT or
	 * OCCUPY, and passes a possibly new gateway ID to a running gateway. Ports of skipped devices
	 * and of devices whose save threw are added to unknowlist. The closing message depends only on
	 * unknowlist and replaces the message set in the catch. For example, with ids COM3 and COM4
	 * and COM4 in NOPORT, the message has [COM4] inserted.
	 */
	public void saveConfig(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		String[] ids = req.getParameter("ids").split(",");
		ArrayList<String> unknowlist = new ArrayList<String>();// 存放未知状态的设备
		for (int i = 0; i < ids.length; i++)
		{
			DeviceInfoCache.DeviceBean deviceBean = DeviceInfoCache
					.getInstance().findDevice(ids[i]);
			if (deviceBean != null)
			{
				try
				{
					if (!deviceBean.getDeviceInfo().getStatus().equals(
							AGatewayHelper.GatewayStatuses.FAILURE)
							&& !deviceBean.getDeviceInfo().getStatus().equals(
									AGatewayHelper.GatewayStatuses.NOPORT)
							&& !deviceBean.getDeviceInfo().getStatus().equals(
									AGatewayHelper.GatewayStatuses.OCCUPY))
					{
						saveToConfig(deviceBean.getDeviceInfo());
						if(deviceBean.getGateway()!=null)
							deviceBean.getGateway().setGatewayId(deviceBean.getDeviceInfo().getGatewayID());
					} else
					{
						unknowlist.add(deviceBean.getDeviceInfo().getPort());
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					unknowlist.add(deviceBean.getDeviceInfo().getPort());
					log.info("保存配置失败");
					req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info"));
				}
			}
		}
		log.info("保存配置成功");
		if (unknowlist.size() == 0)
		{
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_success_info1"));
		} else
		{
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_success_info2") + unknowlist + ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_success_info3"));
		}
		findForward("/device-config?action=refresh", true,req, resp);
	}


	/**
	 * Registers a modem gateway in the properties. It searches the gateway.* slots for a value
	 * starting with the bean's ID. If none matches, the first empty slot among gateway.0 to
	 * gateway.63 is taken, the bean is renamed modem(slot+1), and the slot gets "ID ,IPModem" or
	 * "ID ,SerialModem". For example, with slots 0 and 1 used, gateway.2 becomes "modem3
	 * ,SerialModem". Then the per-ID keys are written and the file is saved.
	 */
	protected void saveToConfig(SerialModemBean bean) throws Exception
	{
		int count = 0;
		boolean flag = false;// 是否存在
		boolean isIpModem = false;
		if("IpModem".equals(bean.getModemFlag()))
		{
			isIpModem = true;
		}
		Configuration config = JDSMSServer.getInstance().getProperties().subset("gateway");
		Iterator<String> it=config.getKeys();
		while (it.hasNext())
		{
			String v=config.getString(it.next());
			if(v.startsWith(bean.getGatewayID()))
			{
				flag = true;
				break;
			}
		}
		if (!flag)// 不存在修改配置内容，添加到gateway
		{
			while (count < 64)
			{
				if (JDSMSServer.getInstance().getProperties().getString("gateway."+count,"").length()==0)
				{
					bean.setGatewayID("modem" + (count+1));
					break;
				}
				// If all 64 slots are taken, the loop ends with count at 64 and the bean keeps its
				// current ID.
				count++;
			}
			if(isIpModem)
			{
				JDSMSServer.getInstance().getProperties().setProperty("gateway." + count, bean.getGatewayID() + " ," + "IPModem");
			}
			else
			{
				JDSMSServer.getInstance().getProperties().setProperty("gateway." + count, bean.getGatewayID() + " ," + "SerialModem");
			}
		}
		// An IpModem stores its IP address and IP port under .ip and .port with a fixed binary
		// ipprotocol; a serial modem stores its serial port name under .port.
		if(isIpModem) 
		{
			JDSMSServer.getInstance().getProperties().setProperty(bean.getGatewayID()+".ip",bean.getIpAddress() );
			JDSMSServer.getInstance().getProperties().setProperty(bean.getGatewayID()+".port",bean.getIpPort() );
			JDSMSServer.getInstance().getProperties().setProperty(bean.getGatewayID()+".ipprotocol","binary" );
		}
		else 
		{
			JDSMSServer.getInstance().getProperties().setProperty(bean.getGatewayID()+".port",bean.getPort() );
		}
		// 添加设备配置信息
		JDSMSServer.getInstance().getProperties().setProperty(bean.getGatewayID() + ".baudrate", bean.getBaudrate() + "");
		JDSMSServer.getInstance().getProperties().setProperty(bean.getGatewayID() + ".manufacturer", bean.getManufacturer());
		JDSMSServer.getInstance().getProperties().setProperty(bean.getGatewayID() + ".model", bean.getModel());
		// getProtocol() must be non-null here, since name() is called on it.
		JDSMSServer.getInstance().getProperties().setProperty(bean.getGatewayID() + ".protocol", bean.getProtocol().name());
		JDSMSServer.getInstance().getProperties().setProperty(bean.getGatewayID() + ".pin", bean.getPin());
		JDSMSServer.getInstance().getProperties().setProperty(bean.getGatewayID() + ".inbound", bean.getInbound());
		JDSMSServer.getInstance().getProperties().setProperty(bean.getGatewayID() + ".outbound", bean.getOutbound());
		JDSMSServer.getInstance().getProperties().setProperty(bean.getGatewayID() + ".smsc_number", bean.getSmsc_number());
		JDSMSServer.getInstance().getProperties().setProperty(bean.getGatewayID() + ".init_string", bean.getInit_string());
		JDSMSServer.getInstance().getProperties().save();
	}
	

	/**
	 * Finds the slot among gateway.0 to gateway.63 whose first list item equals the bean's ID,
	 * then clears that slot and every per-ID key either kind of modem may have. When no slot
	 * matches, no key is cleared but the configuration is still saved.
	 */
	public void deleteConfiguration(SerialModemBean bean)	throws ConfigurationException
		{
			PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
			boolean flag=false;
			int i = 0;
			for(i = 0; i < 64; i++)
			{
				// getStringArray is used because the configuration splits the stored "ID ,type"
				// value at the comma into list items.
				String[] values=props.getStringArray("gateway."+i);
				if(!ArrayUtils.isEmpty(values))
				{
					if(values[0].equals(bean.getGatewayID()))
					{
						flag=true;
						//删除内存的配置信息	
						props.clearProperty("gateway."+i);
						break;
					}
				}
			}
			if(flag)
			{
				// 删除内存的设备配置信息		
				props.clearProperty(bean.getGatewayID()+".ip");
				props.clearProperty(bean.getGatewayID()+".ipprotocol");
				props.clearProperty(bean.getGatewayID()+".port");
				props.clearProperty(bean.getGatewayID()+".baudrate");
				props.clearProperty(bean.getGatewayID()+".manufacturer");
				props.clearProperty(bean.getGatewayID()+".model");
				props.clearProperty(bean.getGatewayID()+".protocol");
				props.clearProperty(bean.getGatewayID()+".pin");
				props.clearProperty(bean.getGatewayID()+".inbound");
				props.clearProperty(bean.getGatewayID()+".outbound");
				props.clearProperty(bean.getGatewayID()+".smsc_number");
				props.clearProperty(bean.getGatewayID()+".init_string");
			}
			props.save();
		}
	
	
	//IP设备添加
	public void addNetDevice(HttpServletRequest request,HttpServletResponse response)
	{
		// Saves an IP device and writes an XML result instead of forwarding to a page: a result
		// element holding error 0 or -1 and an errorDesc text. An existing netdevice slot whose IP
		// item starts with deviceIp keeps its ID. Otherwise the first free slot among netdevice.0
		// to netdevice.63 is taken and named device(N+1); for example, with slot 0 free,
		// netdevice.0 becomes "device1,IP". The IP and port range are then written under that ID.
		response.setContentType("text/xml; charset=UTF-8");
		String errorcode="0";
		String errorDesc="成功";
		NetDeviceBean netDevice = new NetDeviceBean();
		netDevice.setDeviceIp(deviceIp);
		netDevice.setStartPort(startPort);
		netDevice.setEndPort(endPort);
		try 
		{
			int count = 0;
			boolean flag = false;// 是否存在
			Configuration config = JDSMSServer.getInstance().getProperties().subset("netdevice");
			Iterator<String> it=config.getKeys();
			while (it.hasNext())
			{
				// The stored "deviceN,IP" value is split at the comma, so v[0] is the ID and v[1]
				// the IP.
				String[] v=config.getStringArray(it.next());
				if(v[1].startsWith(netDevice.getDeviceIp()))
				{
					flag = true;
					netDevice.setId(v[0]);
					break;
				}
			}
			if (!flag)// 不存在修改配置内容
			{
				while (count < 64)
				{
					if (JDSMSServer.getInstance().getProperties().getString("netdevice."+count,"").length()==0)
					{
						netDevice.setId("device" + (count+1));
						break;
					}
					count++;
				}
				//添加配置信息
				JDSMSServer.getInstance().getProperties().setProperty("netdevice." + count, netDevice.getId() + "," + netDevice.getDeviceIp());
			}
			//添加配置信息
			JDSMSServer.getInstance().getProperties().setProperty(netDevice.getId()+".ip", netDevice.getDeviceIp());
			JDSMSServer.getInstance().getProperties().setProperty(netDevice.getId()+".startPort", netDevice.getStartPort());
			JDSMSServer.getInstance().getProperties().setProperty(netDevice.getId()+".endPort", netDevice.getEndPort());
			JDSMSServer.getInstance().getProperties().setProperty(netDevice.getId()+".ip", netDevice.getDeviceIp());
			JDSMSServer.getInstance().getProperties().save();
		}
		catch(Exception e)
		{
			errorcode="-1";
			errorDesc="保存配置信息失败";
			log.error("保存配置信息出现错误: " + e.getMessage());
		}
		Document doc = DocumentHelper.createDocument();
		Element rootElt = doc.addElement("result");   
		rootElt.addElement("error").addText(errorcode);
		rootElt.addElement("errorDesc").addText(errorDesc);
		String xmlString = doc.asXML();
		try {
			response.getWriter().print(xmlString);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public void delNetDevice(HttpServletRequest request,HttpServletResponse response) 
	{
		// Clears the first netdevice slot whose IP starts with deviceIp, along with that ID's ip,
		// startPort and endPort keys, then saves and answers with the same XML result as
		// addNetDevice. When nothing matches it still saves and reports success.
		response.setContentType("text/xml; charset=UTF-8");
		String errorcode="0";
		String errorDesc="成功";
		PropertiesConfiguration props = JDSMSServer.getInstance().getProperties();
		try
		{
			boolean flag=false;
			String deviceId="";
			int i = 0;
			for(i = 0; i < 64; i++)
			{
				String[] values=props.getStringArray("netdevice."+i);
				if(!ArrayUtils.isEmpty(values))
				{
					if(values[1].startsWith(deviceIp))
					{
						flag=true;
						deviceId=values[0];
						props.clearProperty("netdevice."+i);
						break;
					}
				}
			}
			if(flag)
			{
				props.clearProperty(deviceId+".ip");
				props.clearProperty(deviceId+".startPort");
				props.clearProperty(deviceId+".endPort");
			}
			props.save();
		}
		catch(Exception e)
		{
			errorcode="-1";
			errorDesc="删除配置信息失败";
			log.error("删除配置信息出现错误: " + e.getMessage());
		}
		Document doc = DocumentHelper.createDocument();
		Element rootElt = doc.addElement("result");   
		rootElt.addElement("error").addText(errorcode);
		rootElt.addElement("errorDesc").addText(errorDesc);
		String xmlString = doc.asXML();
		try {
			response.getWriter().print(xmlString);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Thread base whose run executes doWork and then sets finished, which WorkerPool.awaitAll
	 * polls. An IOException is printed and still counts as finished; an unchecked exception skips
	 * the assignment, so awaitAll waits its full timeout.
	 */
	abstract class GatewayWorker extends Thread
	{
		boolean finished =false;
		@Override
		public void run() 
		{
			try 
			{
				doWork();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finished = true;
		}
		public abstract void doWork() throws IOException;
	}
	
	/**
	 * Starts each submitted worker at once and keeps it in a list; awaitAll only watches their
	 * finished flags.
	 */
	class WorkerPool
	{
		ArrayList<GatewayWorker> workers = new ArrayList<GatewayWorker>();
		void submit(GatewayWorker worker)
		{
			workers.add(worker);
			worker.start();
		}
		/**
		 * Polls the finished flags once a second, at most 30 times, and returns as soon as all are
		 * set. After about 30 seconds it returns even if workers are still running; they are
		 * neither joined nor stopped. With no workers it returns at once.
		 */
		void awaitAll()
		{
			int count = 30;//等待超时设置 秒
			int internal = 1;//等待间隔时间 秒
			while(count>0)
			{
				int num = 0;
				for(int i=0;i<workers.size();i++) 
				{
					if(workers.get(i).finished)
					{
						num++;
					}
				}
				if(num==workers.size())
				{
					break;
				}
				count--;
				try {
					Thread.sleep(1000*internal);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
			}
		}
		
	}

	/**
	 * Saves each selected LoRa device through LoRaDriver.saveConfigInfo. Ids with no bean are
	 * skipped. The first ConfigurationException aborts with a failure message, leaving earlier
	 * devices saved. Any other exception is swallowed, so the success message can appear even when
	 * some ids were not saved.
	 */
	public void saveLoraConfig(HttpServletRequest req, HttpServletResponse resp)
	{
		String[] ids = req.getParameter("ids").split(",");
			for (int i = 0; i < ids.length; i++)
			{
				try
				{
					LoraBean bean=LoRaDriver.getInstance().findDeviceByPortID(ids[i]);
					if (bean == null)
						continue;
					try {
						LoRaDriver.getInstance().saveConfigInfo(bean);
					} catch (ConfigurationException e) {
						log.error("保存配置失败");
						req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info"));
						findForward("/loraInfoPage?action=refreshLoRa", true,req, resp);
						return;
					}
				} catch (Exception e) {
				}
			}
			log.info("保存配置成功");
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_success_info1"));
			findForward("/loraInfoPage?action=refreshLoRa", true,req, resp);
			return;
	}
	
	/**
	 * Same flow as saveLoraConfig, for NbIoT devices through nbiotDeviceInfoGetter.
	 */
	public void saveNbIoTConfig(HttpServletRequest req, HttpServletResponse resp)
	{
		String[] ids = req.getParameter("ids").split(",");
			for (int i = 0; i < ids.length; i++)
			{
				try
				{
					NbIoTBean bean=nbiotDeviceInfoGetter.findDeviceByPortID(ids[i]);
					if (bean == null)
						continue;
					try {
						nbiotDeviceInfoGetter.saveConfigInfo(bean);
					} catch (ConfigurationException e) {
						log.error("保存配置失败");
						req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info"));
						findForward("/nbiotInfoPage?action=refreshNbIoT", true,req, resp);
						return;
					}
				} catch (Exception e) {
				}
			}
			log.info("保存配置成功");
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_success_info1"));
			findForward("/nbiotInfoPage?action=refreshNbIoT", true,req, resp);
			return;
	}

	/**
	 * Same flow as saveLoraConfig, for BigDipper devices through bdDeviceInfoGetter.
	 */
	public void saveBigDipperConfig(HttpServletRequest req, HttpServletResponse resp)
	{
		String[] ids = req.getParameter("ids").split(",");
			for (int i = 0; i < ids.length; i++)
			{
				try
				{
					BigDipperBean bean=bdDeviceInfoGetter.findDeviceByPortID(ids[i]);
					if (bean == null)
						continue;
					try {
						bdDeviceInfoGetter.saveConfigInfo(bean);
					} catch (ConfigurationException e) {
						log.error("保存配置失败");
						req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_failure_info"));
						findForward("/bigdipperInfo?action=refreshBD", true,req, resp);
						return;
					}
				} catch (Exception e) {
				}
			}
			log.info("保存配置成功");
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_sava_success_info1"));
			findForward("/bigdipperInfo?action=refreshBD", true,req, resp);
			return;
	}

	/**
	 * Opens the LoRa registration page, but not while checkStartLoras reports the device in use.
	 * The serial number comes from the bean when it has one, otherwise from
	 * LoRaDriver.getSerialNumber with the driver's serial-number list. An empty result returns to
	 * the device list with lora_register_tips2.
	 */
	public void regLoraDeviceInit(HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
		String gatewayid = req.getParameter("id");
		boolean isUnderUsing=LoRaDriver.getInstance().checkStartLoras(gatewayid);
		if(isUnderUsing)
		{
			//有设备正在使用
			req.setAttribute("LoRas",LoRaDriver.getInstance().getAll());
			req.setAttribute("message",ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_register_tips1"));
			findForward("loraInfoPage.jsp", true,req, resp);
			return;
		}
		
		String serialnum=LoRaDriver.getInstance().findDeviceByPortID(gatewayid).getSerialNumber();
		if(serialnum==null||serialnum.equals(""))
		{
			List<String> serialNumberList=LoRaDriver.getInstance().getSerialNumberList();
			serialnum = LoRaDriver.getInstance().getSerialNumber(gatewayid, serialNumberList);
		}	

		req.setAttribute("serialnum", serialnum);
		req.setAttribute("gatewayid", gatewayid);
		String regcode = NewAuth.getAuthorizeInfo(serialnum,"regcode");
		if((regcode==null)||(regcode.indexOf("null")!=-1)){
			
			regcode = "";
		}
		if(serialnum.equals(""))
		{
			
			req.setAttribute("LoRas", LoRaDriver.getInstance().getAll());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.lora_register_tips2"));
			findForward("loraInfoPage.jsp", true, req, resp);
			return;
		}
		
		req.setAttribute("regcode", regcode);
		findForward("lora-register.jsp", true,req, resp);
		
	}
	
	/**
	 * Same page flow for NbIoT devices, with the serial number from
	 * nbiotDeviceInfoGetter.getSerialNumber and no in-use check.
	 */
	public void regNbIoTDeviceInit(HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
		String gatewayid = req.getParameter("id");
		
		String serialnum=nbiotDeviceInfoGetter.getSerialNumber(gatewayid);
		req.setAttribute("serialnum", serialnum);
		req.setAttribute("gatewayid", gatewayid);
		String regcode = NewAuth.getAuthorizeInfo(serialnum,"regcode");
		if((regcode==null)||(regcode.indexOf("null")!=-1)){
			regcode = "";
		}
		if(serialnum.equals(""))
		{
			req.setAttribute("NbIoTs", nbiotDeviceInfoGetter.getAll());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_register_tips1"));
			findForward("nbiotInfoPage.jsp", true, req, resp);
			return;
		}
		
		req.setAttribute("regcode", regcode);
		findForward("nbiot-register.jsp", true,req, resp);
		
	}
	

	/**
	 * Same page flow for BigDipper devices; the serial number is taken from the device bean only.
	 */
	public void regBigDipperDeviceInit(HttpServletRequest req, HttpServletResponse resp) throws Exception
	{
		String gatewayid = req.getParameter("id");
		

		String serialnum = bdDeviceInfoGetter.findDeviceByPortID(gatewayid).getSerialNumber();
		req.setAttribute("serialnum", serialnum);
		req.setAttribute("gatewayid", gatewayid);
		String regcode = NewAuth.getAuthorizeInfo(serialnum,"regcode");
		if((regcode==null)||(regcode.indexOf("null")!=-1)){
			regcode = "";
		}
		if(serialnum.equals(""))
		{
			req.setAttribute("BDs", bdDeviceInfoGetter.getAll());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.bd_register_tips1"));
			findForward("bigdipperInfo.jsp", true, req, resp);
			return;
		}
		
		req.setAttribute("regcode", regcode);
		findForward("bigdipper-register.jsp", true,req, resp);
		
	}
	
	/**
	 * 检测注册信息
	 */
	public void regLoraDevice(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// Checks the code like regDevice and sets the validate flag on the bean returned by
		// getPointedSerialLoraBean(portID), true only for result 1. The submitted values are saved
		// under the port ID whatever the result. On an exception only the generic message is set,
		// with no error attribute.
		Integer isAuthorize=0;
		try
		{
			String serialnum = req.getParameter("serialnum");
			String regCode = req.getParameter("regcode");
			String portID = req.getParameter("gatewayid");
			req.setAttribute("serialnum", serialnum);
			req.setAttribute("regcode", regCode);
			req.setAttribute("gatewayid", portID);
			int nNewType=NewAuth.checkDevRegCode(serialnum,regCode);
			if(nNewType == 1)
			{
				isAuthorize=1;
				req.setAttribute("message", "恭喜您设备注册成功！");
				req.setAttribute("info", NewAuth.getAuthorizeInfo(serialnum,"authorize_time")!=null?"授权有效，授权时间为："+NewAuth.getAuthorizeInfo(serialnum,"authorize_time"):"");
				LoRaDriver.getInstance().getPointedSerialLoraBean(portID).setValidate(true);
			} else{
				isAuthorize=0;
				if(nNewType==2)
				{
					req.setAttribute("message", "注册码已过期！");
					req.setAttribute("error", "授权已过期");
				}
				else if(nNewType==3)
				{
					req.setAttribute("message", "系统时间异常,注册无效！");
					req.setAttribute("error", "系统时间异常,授权无效");
				}
				else
				{
					req.setAttribute("message", "注册码无效！");
					req.setAttribute("error", "授权无效");
				}
				LoRaDriver.getInstance().getPointedSerialLoraBean(portID).setValidate(false);
			}
			NewAuth.saveAuthorize(portID,serialnum, regCode);
		}
		catch(Exception e)
		{
			req.setAttribute("serialnum", ""); 
			req.setAttribute("regcode", "");
			req.setAttribute("gatewayid", "");
			req.setAttribute("message", "注册设备失败！");
		}
		findForward("lora-register.jsp", true,req, resp);
	}
	
	/**
	 * 检测NbIoT注册信息
	 */
	public void regNbIoTDevice(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// Registers an NbIoT device. A device whose type is JD-VITUAL-NBIOT-DEVICE may change its
		// communication ID and is authorized through the NbIoTAuthorize server before the local
		// check; any other device gets only the local check. Unless an early return happened, the
		// submitted values are then stored through saveAuthorize.
		Integer isAuthorize=0;
		String portID = req.getParameter("gatewayid");
		/* 注册码 */
		String regCode = req.getParameter("regcode");
		// The serial number is upper-cased before any comparison, and a missing parameter throws
		// here.
		String serialnum = req.getParameter("serialnum").toUpperCase();
		NbIoTBean device=nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		if(device==null)
		{
			req.setAttribute("message", "授权时出现异常！");
			findForward("nbiot-register.jsp", true,req, resp);
			return ;
		}
		if("JD-VITUAL-NBIOT-DEVICE".equals(device.getDeviceType()))
		{
			String telephone = req.getParameter("telephone");//联系人手机号
			String userId = req.getParameter("userId");//用户ID
			String company = req.getParameter("company");//联系人单位
			//当通信ID和设备当前的不一样时，修改设备的通信ID并保存
			if(!serialnum.equals(device.getSerialNumber()))
			{
				//通信ID须为8位字母或数字
				if(8!=serialnum.length()||!serialnum.matches("[0-9a-zA-Z]+"))
				{
					// A new communication ID must be exactly 8 letters or digits: "ab12cd34"
					// becomes "AB12CD34" and passes, while "AB12-CD3" fails and the form is shown
					// again with all inputs kept.
					req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_input_tips2"));
					req.setAttribute("serialnum", serialnum); 
					req.setAttribute("regcode", regCode);
					req.setAttribute("gatewayid", portID);
					req.setAttribute("userId", userId); 
					req.setAttribute("company", company);
					req.setAttribute("telephone", telephone);
					findForward("nbiot-register.jsp", true, req, resp);
					return ;
				}
				// The previous serial is kept so that a failed save can restore both the serial
				// number and the communication ID on the bean.
				String preSerialnum=device.getSerialNumber();
				device.setSerialNumber(serialnum);
				device.setCommunicationID(serialnum);
				try
				{
					nbiotDeviceInfoGetter.saveConfigInfo(device);
				} catch (ConfigurationException e)
				{
					device.setSerialNumber(preSerialnum);
					device.setCommunicationID(preSerialnum);
					req.setAttribute("message", "通信ID" + serialnum + "保存失败！");
					req.setAttribute("serialnum", serialnum);
					req.setAttribute("regcode", regCode);
					req.setAttribute("gatewayid", portID);
					req.setAttribute("userId", userId);
					req.setAttribute("company", company);
					req.setAttribute("telephone", telephone);
					findForward("nbiot-register.jsp", true, req, resp);
					return;
				}
				//本地已有授权信息则无需请求授权服务器
				try
				{
					// If the new ID already has a valid local authorization, the device is marked
					// valid and the server is not contacted.
					if(NewAuth.getAuthorizeInfo(serialnum,"authorize_time")!=null && NewAuth.checkDevRegCode(serialnum,regCode)==1)
					{
						device.setValidate(true);
						findForward("nbiotInfoPage?action=refreshNbIoT", false, req, resp);
						return ;
					}
				}catch(Exception e)
				{
					log.error("获取设备"+device.getGatewayID()+"本地授权信息出错！",e);
				}
			}
			else
			{
				// With an unchanged ID, an already validated device is not registered again.
				if(device.isValidate())//已经注册，且无需更改通信ID
				{
					req.setAttribute("message", "设备已经注册成功！");
					req.setAttribute("serialnum", serialnum);
					req.setAttribute("regcode", regCode);
					req.setAttribute("gatewayid", portID);
					req.setAttribute("userId", userId);
					req.setAttribute("company", company);
					req.setAttribute("telephone", telephone);
					findForward("nbiot-register.jsp", true, req, resp);
					return ;
				}
				
			}
				// The server request carries the serial, code, the device's gateway ID and the
				// contact fields, together with a newly generated token.
				AuthorizeInfo authorizeInfo = new AuthorizeInfo();
				authorizeInfo.setSerialNum(serialnum);
				authorizeInfo.setRegCode(regCode);
				authorizeInfo.setGatewayId(nbiotDeviceInfoGetter.findDeviceByPortID(portID).getGatewayID());//授权时加上网关ID
				authorizeInfo.setTelephone(telephone);
				authorizeInfo.setUseId(userId);
				authorizeInfo.setCompany(company);
				String para=NbIoTAuthorize.generatePara(authorizeInfo);
				String token = NbIoTAuthorize.generateToken();
				String responseFromServer;
				// A company value is required before the server is contacted; without it the
				// device stays unauthorized.
				if(!Utils.isEmptyStr(company))
				{
					try
					{
						// Only an "OK" server answer leads to the local code check, and the device
						// is validated only if that check also returns 1.
						responseFromServer=NbIoTAuthorize.getAuthorizeInfoFromServer(token,"authorizeSucess",para);
						if("OK".equals(responseFromServer))
						{
							int nNewType=NewAuth.checkDevRegCode(serialnum,regCode);
							if(nNewType == 1)
							{
								isAuthorize=1;
								req.setAttribute("message", "恭喜您设备注册成功！");
								req.setAttribute("info", NewAuth.getAuthorizeInfo(serialnum,"authorize_time")!=null?"授权有效，授权时间为："+NewAuth.getAuthorizeInfo(serialnum,"authorize_time"):"");
								nbiotDeviceInfoGetter.findDeviceByPortID(portID).setValidate(true);
							} else{
								isAuthorize=0;
								if(nNewType==2)
								{
									req.setAttribute("message", "注册码已过期！");
									req.setAttribute("error", "授权已过期");
								}
								else if(nNewType==3)
								{
									req.setAttribute("message", "系统时间异常,注册无效！");
									req.setAttribute("error", "系统时间异常,授权无效");
								}
								else
								{
									req.setAttribute("message", "注册码无效！");
									req.setAttribute("error", "授权无效");
								}
								nbiotDeviceInfoGetter.findDeviceByPortID(portID).setValidate(false);
							}
						}
						else
						{
							req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_input_tips3"));
							log.error("授权服务器响应："+responseFromServer);
							isAuthorize=0;
						}
				}
				catch(Exception e)
				{
					req.setAttribute("serialnum", ""); 
					req.setAttribute("regcode", "");
					req.setAttribute("gatewayid", "");
					req.setAttribute("message", "注册设备失败！");
				}
				}
				else{
						req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.device_input_tips1"));
						isAuthorize=0;
				}
				// Every outcome that leaves isAuthorize at 0 sends the cancellSucess request with
				// the same token and parameters: missing company, server refusal, invalid local
				// code or an exception. A non-OK answer to that request is only logged.
				if(isAuthorize==0)
				{
					responseFromServer=NbIoTAuthorize.getAuthorizeInfoFromServer(token,"cancellSucess",para);
					if(!"OK".equals(responseFromServer))
					{
						log.error("设备授权异常...responseFromServer");
					}
				}
				req.setAttribute("serialnum", serialnum); 
				req.setAttribute("regcode", regCode);
				req.setAttribute("gatewayid", portID);
				req.setAttribute("userId", userId); 
				req.setAttribute("company", company);
				req.setAttribute("telephone", telephone);
		}
		else
		{
			// Other device types get only the local code check, with the same result mapping as
			// regDevice; an exception keeps the submitted values on the page without setting a
			// message.
			try 
			{
				int nNewType=NewAuth.checkDevRegCode(serialnum,regCode);
				if(nNewType == 1)
				{
					isAuthorize=1;
					req.setAttribute("message", "恭喜您设备注册成功！");
					req.setAttribute("info", NewAuth.getAuthorizeInfo(serialnum,"authorize_time")!=null?"授权有效，授权时间为："+NewAuth.getAuthorizeInfo(serialnum,"authorize_time"):"");
					device.setValidate(true);
				}
				else
				{
					isAuthorize=0;
					if(nNewType==2)
					{
						req.setAttribute("message", "注册码已过期！");
						req.setAttribute("error", "授权已过期");
					}
					else if(nNewType==3)
					{
						req.setAttribute("message", "系统时间异常,注册无效！");
						req.setAttribute("error", "系统时间异常,授权无效");
					}
					else
					{
						req.setAttribute("message", "注册码无效！");
						req.setAttribute("error", "授权无效");
					}
					device.setValidate(false);
				}
				req.setAttribute("serialnum", serialnum); 
				req.setAttribute("regcode", regCode);
			}
			catch(Exception e)
			{
				req.setAttribute("serialnum", serialnum); 
				req.setAttribute("regcode", regCode);
			}
		}
		try 
		{
			// Runs for both branches; a failure here is only logged and the page is still shown.
			NewAuth.saveAuthorize(portID,serialnum, regCode);
		} catch (Exception e)
		{
			log.error("授权失败2！",e);
		}
		findForward("nbiot-register.jsp", true,req, resp);
	}
	
	
	
	/**
	 * Cancels a device's authorization on the server; here the ids parameter holds a single port
	 * ID. A serial mismatch sets a message, which the next step always replaces. An unvalidated
	 * device gets nbiot_authorize_tips1. A validated one is cancelled on the server and marked
	 * invalid locally only when the server answers "OK".
	 */
	public void cancellNbIoTDevice(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		String portID = req.getParameter("ids");
		String serialnum = req.getParameter("serialnum");
		NbIoTBean device=nbiotDeviceInfoGetter.findDeviceByPortID(portID);
		if(!(device.getSerialNumber().equals(serialnum)))
		{
			log.error("设备"+device.getGatewayID()+"信息异常！");
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_authorize_tips3"));
		}
		
		if(!(device.isValidate()))
		{
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_authorize_tips1"));
		}
		else 
		{
			AuthorizeInfo authorizeInfo = new AuthorizeInfo();
			authorizeInfo.setGatewayId(device.getGatewayID());
			authorizeInfo.setSerialNum(serialnum);
			String para=NbIoTAuthorize.generatePara(authorizeInfo);
			String token = NbIoTAuthorize.generateToken();
			String responseFromServer=NbIoTAuthorize.getAuthorizeInfoFromServer(token,"cancellSucess",para);
			if("OK".equals(responseFromServer))
			{
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_authorize_tips2"));
				device.setValidate(false);
			}
			else
			{
				req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.nbiot_authorize_tips3"));
				log.error("授权服务器响应："+responseFromServer);			
			}
        }
		
		findForward("nbiotInfoPage?action=refreshNbIoT", false, req, resp);
	}

	
	/**
	 * Same flow as regLoraDevice, with the validate flag set on the bean found through
	 * bdDeviceInfoGetter.
	 */
	public void regBigDipperDevice(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		Integer isAuthorize=0;
		try
		{
			String serialnum = req.getParameter("serialnum");
			String regCode = req.getParameter("regcode");
			String portID = req.getParameter("gatewayid");
			req.setAttribute("serialnum", serialnum);
			req.setAttribute("regcode", regCode);
			req.setAttribute("gatewayid", portID);
			int nNewType=NewAuth.checkDevRegCode(serialnum,regCode);
			if(nNewType == 1)
			{
				isAuthorize=1;
				req.setAttribute("message", "恭喜您设备注册成功！");
				req.setAttribute("info", NewAuth.getAuthorizeInfo(serialnum,"authorize_time")!=null?"授权有效，授权时间为："+NewAuth.getAuthorizeInfo(serialnum,"authorize_time"):"");
				bdDeviceInfoGetter.findDeviceByPortID(portID).setValidate(true);
			}else{
			    isAuthorize=0;
			   
			    if(nNewType==2)
				{
					req.setAttribute("message", "注册码已过期！");
					req.setAttribute("error", "授权已过期");
				}
				else if(nNewType==3)
				{
					req.setAttribute("message", "系统时间异常,注册无效！");
					req.setAttribute("error", "系统时间异常,授权无效");
				}
				else
				{
					req.setAttribute("message", "注册码无效！");
					req.setAttribute("error", "授权无效");
				}
			    bdDeviceInfoGetter.findDeviceByPortID(portID).setValidate(false);
			}
			NewAuth.saveAuthorize(portID,serialnum, regCode);
		}
		catch(Exception e)
		{
			req.setAttribute("serialnum", ""); 
			req.setAttribute("regcode", "");
			req.setAttribute("gatewayid", "");
			req.setAttribute("message", "注册设备失败！");
		}
		findForward("bigdipper-register.jsp", true,req, resp);
	}
}
