/*
 * Pool of 4096-byte heap java.nio.ByteBuffer objects; clear resets position to zero and limit to
 * capacity without erasing the bytes.
 */
package cn.alvarex.util.cache;

/**
 * <p>Description: </p>
 *  提供缓存使用nio‘java.nio.ByteBuffer’类创建的缓存字节缓冲区的类
 */
public class NioByteBufferPoolManager extends PoolManager {

    public final static NioByteBufferPoolManager SINGLETON = new NioByteBufferPoolManager(30);
    public NioByteBufferPoolManager(int initialPoolSize) {
        super(initialPoolSize);
    }

    protected Object createObject() {
        return java.nio.ByteBuffer.allocate(4096); // 4 K byte buffer
    }

    protected void setClearObject(Object v) {
        java.nio.ByteBuffer bb = (java.nio.ByteBuffer) v;
        bb.clear();
    }
}
