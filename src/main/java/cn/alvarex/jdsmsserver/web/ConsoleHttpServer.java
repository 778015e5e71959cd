/*
 * Runs the console as an embedded Tomcat, held in one static instance. start builds the server
 * once, maps each action servlet to its paths and starts it. stop shuts Tomcat down and deletes
 * the temporary base directory. Both methods are synchronized and check tomcat first, so a
 * repeated start or stop does nothing and a stopped console can be started again.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.jdsmsserver.JDSMSServer;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.Servlet;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * 控制台 Web 服务：内嵌 Tomcat，端口 console.port（默认 8090），
 * 文档根目录为工作目录下的 webapp，每个 Action 类一个 Servlet 实例
 */
public class ConsoleHttpServer {

	private static final ConsoleHttpServer instance = new ConsoleHttpServer();

	Tomcat tomcat;

	Context context;

	private File baseDir;

	public static ConsoleHttpServer getInstance() {
		return instance;
	}

	public synchronized void start() throws Exception {
		if (tomcat != null) {
			return;
		}
		int port = JDSMSServer.getInstance().getProperties().getInt("console.port", 8090);
		File docBase = new File(System.getProperty("user.dir"), "webapp");
		tomcat = new Tomcat();
		// Tomcat's working files go to a new temporary directory on each start, and stop deletes
		// it.
		baseDir = Files.createTempDirectory("console").toFile();
		tomcat.setBaseDir(baseDir.getAbsolutePath());
		tomcat.setPort(port);
		// 动作类按请求体的编码（gb2312）解码参数，查询串也按此编码
		tomcat.getConnector().setUseBodyEncodingForURI(true);
		context = tomcat.addContext("", docBase.getAbsolutePath());
		// initWebappDefaults adds Tomcat's default and JSP servlets, so the pages under webapp,
		// logon.jsp included, can be served.
		Tomcat.initWebappDefaults(context);
		// JasperInitializer sets up the JSP engine for this context.
		context.addServletContainerInitializer(new JasperInitializer(), null);
		// 视图不用标签库：不扫描类路径上的 jar
		((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
		context.addWelcomeFile("logon.jsp");

		add("/smsAction", new SmsAction());
		add("/systemManager", new SystemManagerAction());
		add("/address", new AddressBookAction());
		// DeviceConfigAction also answers the four device info pages.
		add("/device-config", new DeviceConfigAction(), "/loraInfoPage", "/nbiotInfoPage", "/bigdipperInfo", "/phoneInfoPage");
		add("/database-config", new DataSourceAction());
		add("/serviceManager", new SystemAction());
		add("/chargeUp", new GatewayAction());
		add("/systemlog", new LogAction());
		add("/userInfo", new UserInfoAction());
		add("/modify-password", new SecurityAction());
		add("/language", new LanguageAction());
		add("/smsActionServlet", new SmsActionServlet());
		add("/login", new LoginServlet());
		add("/validateCode", new ValidateCodeCreater());
		tomcat.start();
	}

	private void add(String path, Servlet servlet, String... morePaths) {
		// The servlet name is its simple class name, so each class must be added only once.
		String name = servlet.getClass().getSimpleName();
		Tomcat.addServlet(context, name, servlet);
		context.addServletMappingDecoded(path, name);
		for (String more : morePaths) {
			context.addServletMappingDecoded(more, name);
		}
	}

	public synchronized void stop() throws Exception {
		if (tomcat == null) {
			return;
		}
		tomcat.stop();
		tomcat.destroy();
		// Clearing tomcat lets a later start build a new server.
		tomcat = null;
		FileUtils.deleteQuietly(baseDir);
	}
}
