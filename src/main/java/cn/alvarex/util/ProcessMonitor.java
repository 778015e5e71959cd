/*
 * Meant to run on its own thread: copies each line read from a stream to standard output as
 * serverName:type>line until the stream ends.
 */
package cn.alvarex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
　　* 监听进程外部返回的数据的类
　　* The class to monitor the inputStream of the EXECute method.
　　*/
public class ProcessMonitor implements Runnable {
    InputStream stream;
    String type;
    String serverName;

    /**
     * 构造函数
     *
     * @param input
     * @param label
     * @param name
     */
    ProcessMonitor(InputStream input, String label, String name) {
        stream = input;
        type = label;
        serverName = name;
    }

    /**
     * 线程执行
     */
    @Override
    public void run() {
        try {
            // Reads with the platform default charset; an IOException ends the loop after its
            // trace is printed.
            InputStreamReader isr = new InputStreamReader(stream);
            BufferedReader br = new BufferedReader(isr);
            String line = null;

            while ((line = br.readLine()) != null) {
                System.out.println(serverName + ":" + type + ">" + line);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
