/*
 * Puts a lazily created singleton over a log4j logger named jdsmsserver. The constructor sets up
 * log4j's root logger once, and only when that logger has no appenders yet. Each log call adds the
 * gateway id as a prefix when one is given.
 */
package cn.alvarex.helper;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * The server's log: log4j's root logger, set up from <user.dir>/conf/debug.conf (whose level the
 * console's settings page changes) or else writing to <user.dir>/logs/jdsmsserver.log (rolled
 * daily), the folder that the console's LogAction lists, and to the console. The classes that log
 * through log4j directly write there too.
 */
public class Logger {
	private static Logger instance;

	private final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("jdsmsserver");

	private Logger() {
		org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
		File conf = new File(System.getProperty("user.dir"), "conf" + File.separator + "debug.conf");
		// Setup runs only while the root logger has no appenders, so a second configuration never
		// doubles the output.
		if (!root.getAllAppenders().hasMoreElements() && conf.isFile()) {
			// The logs folder is created before the conf file is applied.
			new File(System.getProperty("user.dir"), "logs").mkdirs();
			PropertyConfigurator.configure(conf.getPath());
		} else if (!root.getAllAppenders().hasMoreElements()) {
			PatternLayout layout = new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p %m%n");
			try {
				File dir = new File(System.getProperty("user.dir"), "logs");
				dir.mkdirs();
				// The "'.'yyyy-MM-dd" pattern closes the file once a day and renames it with a dot
				// and the day appended.
				DailyRollingFileAppender file = new DailyRollingFileAppender(layout,
						new File(dir, "jdsmsserver.log").getPath(), "'.'yyyy-MM-dd");
				root.addAppender(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			root.addAppender(new org.apache.log4j.ConsoleAppender(layout));
			root.setLevel(Level.INFO);
		}
	}

	public static synchronized Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	private static String text(String msg, String gatewayId) {
		// text("started", "m1") gives "GTW: m1: started"; a null gateway id gives the message
		// alone, and a null message prints as "null".
		return gatewayId == null ? String.valueOf(msg) : "GTW: " + gatewayId + ": " + msg;
	}

	public void logInfo(String msg, Throwable e, String gatewayId) {
		// e may be null, in which case log4j writes the line without a stack trace; the same holds
		// for error and debug.
		log.info(text(msg, gatewayId), e);
	}

	public void logError(String msg, Throwable e, String gatewayId) {
		log.error(text(msg, gatewayId), e);
	}

	public void logDebug(String msg, Throwable e, String gatewayId) {
		log.debug(text(msg, gatewayId), e);
	}
}
