/*
 * Runs one device script from stubs/otherModem as a child process and gives the device tests its
 * port paths and a line-based command channel. The constructor starts the script with a fresh temp
 * folder and the device specs, then blocks until stdout says READY. Each command writes one line
 * and consumes one reply, which keeps requests and replies in step. close sends quit and waits for
 * the process. The static helpers load the shared server configuration once, turn read messages
 * into temp-table rows and poll for a condition.
 */
package cn.alvarex.otherModem;

import cn.alvarex.InboundMessage;
import cn.alvarex.TmpMsg;
import cn.alvarex.jdsmsserver.JDSMSServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Test support: the server's configuration, and one device stand-in of stubs/otherModem run as a
 * child process (its devices are pseudo-terminals under a temp folder, controlled through stdin).
 */
public class StandIn implements AutoCloseable {
    private final Process process;
    /**
     * Writes to the script's stdin; every write is flushed at once so the script sees whole lines.
     */
    private final Writer control;
    /**
     * Reads the script's stdout: first the READY line, then one reply per command.
     */
    private final BufferedReader replies;
    /**
     * Temp folder in which the script creates one entry per device; port() resolves names against
     * it.
     */
    private final Path dir;

    /** The configuration of JDSMSServer, loaded by the server itself (in a temp user.dir) if not yet. */
    public static PropertiesConfiguration config() throws Exception {
        JDSMSServer server = JDSMSServer.getInstance();
        // A null configuration means it has not been loaded yet. Loading happens once, and later
        // callers share the same object, so settings one test class sets stay in place for the
        // next unless reset.
        if (server.getProperties() == null) {
            Path home = Files.createTempDirectory("jdsms-devices");
            Files.createDirectories(home.resolve("conf"));
            System.setProperty("user.dir", home.toString());
            // Also points the embedded Derby database home at the temp folder, so its files are
            // created there.
            System.setProperty("derby.system.home", home.toString());
            // loadConfiguration is not public, so it is called by reflection; renaming it breaks
            // this lookup.
            Method load = JDSMSServer.class.getDeclaredMethod("loadConfiguration");
            load.setAccessible(true);
            load.invoke(server);
        }
        return server.getProperties();
    }

    /** Starts stubs/otherModem/SCRIPT with the given device specs, e.g. "lora1:0001:17". */
    public StandIn(String script, String... devices) throws Exception {
        dir = Files.createTempDirectory("standin");
        List<String> cmd = new ArrayList<>();
        cmd.add("python3");
        // Resolved against the basedir property when it is set, otherwise against the current
        // directory.
        cmd.add(new File(System.getProperty("basedir", "."), "stubs/otherModem/" + script).getAbsolutePath());
        cmd.add(dir.toString());
        for (String d : devices) {
            cmd.add(d);
        }
        // stderr is inherited so script errors appear in the test output, while stdout stays free
        // for replies.
        process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        control = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
        replies = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        // Any other first line throws, including null if the script exits before printing.
        if (!"READY".equals(replies.readLine())) {
            throw new IllegalStateException(script + " did not start");
        }
    }

    public String port(String device) {
        return dir.resolve(device).toString();
    }

    /** "down NAME", "up NAME", "put NAME TEXT": see stubs/otherModem/ptydev.py. */
    public void command(String line) throws Exception {
        control.write(line + "\n");
        control.flush();
        // The reply is read and discarded; skipping it would leave it to be taken as the answer to
        // the next command.
        replies.readLine();
    }

    @Override
    public void close() throws Exception {
        control.write("quit\n");
        control.flush();
        // Blocks until the script has exited after quit.
        process.waitFor();
        Files.deleteIfExists(dir);
    }

    /** Inbound messages as the server's polling threads hand them on: through the temporary table. */
    public static List<TmpMsg> asTmpMsgs(List<InboundMessage> list, String mark) {
        // Only the text (into pdustring) and the mark (into memlocation) are copied; an empty list
        // gives an empty list.
        List<TmpMsg> rows = new ArrayList<>();
        for (InboundMessage msg : list) {
            TmpMsg row = new TmpMsg();
            row.setPdustring(msg.getText());
            row.setMemlocation(mark);
            rows.add(row);
        }
        return rows;
    }

    /** Waits until the condition holds, at most the given seconds. */
    public static boolean await(java.util.function.BooleanSupplier condition, int seconds) throws InterruptedException {
        // Checks every 100 ms, then once more after the loop. For 3 seconds that is 30 timed
        // checks plus a final one, and 0 seconds gives a single check.
        for (int i = 0; i < seconds * 10; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
