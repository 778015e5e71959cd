/*
 * Pool of mail header key/value pairs, with a shared SINGLETON that creates 100 up front;
 * setClearObject casts its argument to HeaderPair and calls clear on it.
 */
package cn.alvarex.util.cache;

/**
 * <p>Description: </p>
 *    此类提供缓存邮件头中键值对对象的功能
 */
public class HeaderPairPoolManager extends PoolManager {

    public final static HeaderPairPoolManager SINGLETON = new HeaderPairPoolManager(100);
    public HeaderPairPoolManager(int initialPoolSize) {
        super(initialPoolSize);
    }

    protected Object createObject() {
        return new cn.alvarex.mime.HeaderPair();
    }

    protected void setClearObject(Object v) {
        cn.alvarex.mime.HeaderPair hp = (cn.alvarex.mime.HeaderPair) v;
        hp.clear();
    }

}
