/*
 * Runs serial-port queries in a separate JVM and returns the result over a loopback socket.
 * getSerialPortList and getSerialPortInfo each name a child main class and pass it to execCmd.
 * execCmd starts the child, waits for it to connect, sends an optional request object and reads
 * back one reply object. A watcher thread closes the listener when the child exits, so a child
 * that never connects cannot block the caller. main times one info lookup.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;

public class SerialPortHelper
{

    /**
     * Path of the java launcher of the running JVM, so the child uses the same runtime.
     */
    public static final String name = System.getProperty("java.home") + System.getProperty("file.separator") + "bin" + System.getProperty("file.separator") + "java";

    public static final int SERVER_PORT = 8189;

    @SuppressWarnings("unchecked")
    public static ArrayList<String> getSerialPortList() throws IOException, ClassNotFoundException
    {
        String mainClass = "cn.alvarex.jdsmsserver.web.SearchSerialPort";
        // Null args means nothing is sent to the child, and the cast assumes the reply is a list
        // of strings.
        ArrayList<String> portlist = (ArrayList<String>) execCmd(mainClass, null);
        return portlist;
    }

    public static SerialModemBean getSerialPortInfo(Properties options) throws IOException, ClassNotFoundException
    {
        final String mainClass = "cn.alvarex.jdsmsserver.web.GetSerialPortInfo";
        // The options are serialized to the child as the request, and a reply of any other type
        // fails here with ClassCastException.
        SerialModemBean response = (SerialModemBean) execCmd(mainClass, options);
        return response;
    }

    /**
     * Synchronized because every call binds the same fixed port 8092, so overlapping calls would
     * fail on bind.
     */
    public static synchronized Object execCmd(String mainClass, Object args) throws IOException, ClassNotFoundException
    {
        ProcessBuilder builder = new ProcessBuilder();
        builder.directory(new File(System.getProperty("user.dir")));
        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add(name);
        cmd.add("-Djava.library.path=" + System.getProperty("user.dir") + System.getProperty("file.separator") + "bin");
        cmd.add("-Djava.ext.dirs=" + System.getProperty("user.dir") + System.getProperty("file.separator") + "lib" + System.getProperty("path.separator") + System.getProperty("user.dir") + System.getProperty("file.separator") + "dist");
        cmd.add(mainClass);
        builder.command(cmd);
        builder.redirectErrorStream(true);
        ServerSocket server = null;
        Socket socket = null;
        Object response = null;
        try
        {

            server = new ServerSocket();
            // The port is bound before the child starts, so the listener already exists when the
            // child connects.
            server.bind(new InetSocketAddress("127.0.0.1", 8092));
            final Process process = builder.start();
            final ServerSocket listener = server;
            // Once the child exits, closing the listener makes a pending accept throw, so execCmd
            // fails with an IOException instead of waiting forever.
            Thread watcher = new Thread()
            {
                public void run()
                {
                    try
                    {
                        process.waitFor();
                    }
                    catch (InterruptedException e)
                    {
                    }
                    try
                    {
                        listener.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            };
            // As a daemon, this thread alone never keeps the JVM alive.
            watcher.setDaemon(true);
            watcher.start();

            socket = server.accept();
            process.getInputStream();
            process.getOutputStream();
            response = null;

            // The output stream is created first because its constructor writes the stream header
            // at once, and the peer's ObjectInputStream constructor waits for that header.
            ObjectOutputStream oout = new ObjectOutputStream(socket.getOutputStream());
            if (args != null)
            {
                oout.writeObject(args);
                oout.flush();
            }
            ObjectInputStream oin = new ObjectInputStream(socket.getInputStream());
            // 只接受子进程回写的端口列表或串口信息
            oin.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "java.util.ArrayList;java.lang.*;cn.alvarex.jdsmsserver.web.SerialModemBean;cn.alvarex.helper.AGatewayHelper$*;!*"));
            response = null;
            // A class outside the filter makes this throw InvalidClassException, and the finally
            // block still closes both sockets.
            response =  oin.readObject();
        }
        finally
        {
            if (socket != null)
            {
                socket.close();
            }
            if (server != null)
            {
                server.close();
            }
        }
        return response;

    }

    public static void main(String[] args)
    {

        try
        {
            System.setProperty("test_mode", "");
            java.util.Properties options = new java.util.Properties();

            options.setProperty("portname", "COM11");
            long begin = System.currentTimeMillis();

            getSerialPortInfo(options);
            long end = System.currentTimeMillis();
            // Converting to float before dividing keeps the fraction, so 2500 ms prints as 2.5
            // seconds.
            float time = end - begin;
            time = time / 1000;
            System.out.println("耗时" + (end - begin) + "毫秒");
            System.out.println("耗时" + time + "秒");

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
