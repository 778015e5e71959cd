/*
 * Pool of one-byte arrays built on PoolManager; its SINGLETON creates 30 up front, and
 * setClearObject leaves array contents unchanged.
 */
package cn.alvarex.util.cache;

/**
 * <p>Description: </p>
 *  缓存字节数组。
 */
public class ByteArray1PoolManager extends PoolManager {

    public final static ByteArray1PoolManager SINGLETON =
            new ByteArray1PoolManager(30);
    public ByteArray1PoolManager(int initialPoolSize) {
        super(initialPoolSize);
    }

    protected Object createObject() {
        return new byte [1];
    }

    protected void setClearObject(Object obj) {
        // do nothing
    }
}
