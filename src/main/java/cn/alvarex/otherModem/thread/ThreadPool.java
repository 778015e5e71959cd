/*
 * Keeps one shared ThreadPoolExecutor for message-sending tasks behind a holder-loaded singleton.
 * initThreadPool must run before addTask, which hands a ServiceThread straight to the executor,
 * and all three instance methods synchronize on the single instance.
 */
package cn.alvarex.otherModem.thread;

import cn.alvarex.otherModem.thread.serviceThread.ServiceThread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
    /**
     * Static and null until initThreadPool creates it, so getPoolExecutor returns null before
     * then.
     */
    private static volatile ThreadPoolExecutor poolExecutor;

    /**
     * 使用静态内部类加载来实现单例设计模式
     */
    private static class ThreadPoolHolder {
        private static ThreadPool instance = new ThreadPool();
    }
    public static ThreadPool getInstance(){
        return ThreadPoolHolder.instance;
    }

    /**
     * 初始化线程池
     */
    public synchronized ThreadPoolExecutor initThreadPool(){
        // Repeat calls return the existing executor. Because the deque is unbounded, tasks beyond
        // eight running ones wait in the queue instead of starting extra threads.
        if(poolExecutor == null){
            // 使用双端阻塞队列，在阻塞队列的尾部添加任务线程，也可以在阻塞队列的头部添加任务线程
            BlockingQueue<Runnable> workQueue = new LinkedBlockingDeque<>();
            // 初始化线程池, 核心线程池数，最大线程池数，线程的生命周期，线程的时间单位，工作队列；
            poolExecutor = new ThreadPoolExecutor(8, 10, 60, TimeUnit.SECONDS, workQueue);
        }
        return poolExecutor;
    }

    /**
     * 创建线程任务，并添加到线程池中运行
     * @param thread 具体运行的线程
     */
    public synchronized void addTask(ServiceThread thread){
        poolExecutor.execute(thread);
    }

    /**
     * 获取线程池
     * @return 线程池
     */
    public synchronized  ThreadPoolExecutor getPoolExecutor(){
        return poolExecutor;
    }
}
