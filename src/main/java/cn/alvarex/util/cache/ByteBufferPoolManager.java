/*
 * Pool of cn.alvarex.util.ByteBuffer objects. The constructor is private, so getInstance returns
 * the one 30-object SINGLETON. setClearObject empties a buffer through its clear method.
 */
package cn.alvarex.util.cache;

/**
 * <p>Description: </p>
 *  该类提供了缓存Mail字节字符缓冲区对象的功能
 */
public class ByteBufferPoolManager extends PoolManager {

    private final static ByteBufferPoolManager SINGLETON = new ByteBufferPoolManager(30);
    private ByteBufferPoolManager(int initialPoolSize) {
        super(initialPoolSize);
    }

    public static ByteBufferPoolManager getInstance(){
        return SINGLETON;
    }

    protected Object createObject() {
        return new cn.alvarex.util.ByteBuffer();
    }

    protected void setClearObject(Object v) {
        cn.alvarex.util.ByteBuffer bb = (cn.alvarex.util.ByteBuffer) v;
        bb.clear();
    }

}
