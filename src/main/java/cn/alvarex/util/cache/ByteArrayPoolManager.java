/*
 * Pool of 1024-byte arrays with a shared SINGLETON of 30; PoolManager.getObject still allocates a
 * new array on each call, and setClearObject leaves the bytes as they are.
 */
package cn.alvarex.util.cache;

/**
 * <p>Description: </p>
 *   缓存字节数组，缓存的字节数组的大小为1024字节
 */
public class ByteArrayPoolManager extends PoolManager {

    public final static ByteArrayPoolManager SINGLETON = new ByteArrayPoolManager(30);
    public ByteArrayPoolManager(int initialPoolSize) {
        super(initialPoolSize);
    }

    protected Object createObject() {
        return new byte[1024];
    }

    protected void setClearObject(Object obj) {
        // do nothing
    }
}
