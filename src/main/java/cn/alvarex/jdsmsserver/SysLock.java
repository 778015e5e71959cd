/*
 * A single process-wide busy flag: canUse checks and claims it in one synchronized step, and
 * setbusy(false) releases it.
 */
package cn.alvarex.jdsmsserver;

/**
 * 系统锁。
 */
public class SysLock {

    /** 是否被占用 **/
    private static volatile boolean busy = false;

    private SysLock() {
    }

    private final static SysLock sysLock = new SysLock();

    public static SysLock getInstance() {
        return sysLock;
    }

    /**
     * 尝试占用资源
     *
     * @return true 为原先未被占用，现已占用成功；false 为已被占用，不可以操作
     */
    public synchronized boolean canUse() {
        if (!busy) {
            busy = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置资源是否被占用
     *
     * @param status true为被占用 false为未被占用
     */
    public void setbusy(boolean status) {
        // Unsynchronized write; volatile makes the new value visible to the next canUse.
        busy = status;
    }

}
