package cn.alvarex.util.cache;

/**
 * <p>Description: 该类提供了缓存对象功能的抽象支持</p>
 *
 *
 */
public abstract class PoolManager {

    Object [] pool;

    /**
     * 对象池中各位置的使用标记
     */
    boolean [] inUse;

    public PoolManager(int initialPoolSize) {
        pool = new Object[initialPoolSize];
        inUse = new boolean[initialPoolSize];
        // The constructor calls the abstract createObject, so subclass fields are not yet set when
        // it runs.
        for (int i = pool.length-1; i >= 0; i--) {
            pool[i] = createObject();
            inUse[i] = false;
        }
    }

    /**
     * 作用： 创建对象实例
     * @return 创建的对象实例
     */
    protected abstract Object createObject();

    /**
     * 清除
     * @param obj 需要还原到默认状态的对象
     */
    protected abstract void setClearObject(Object obj);

    /**
     * 提供给外部，每次创建新的对象实例
     * @return
     */
    public Object getObject() {
    	// Every call allocates a new object. The pre-built pool and inUse flags are not consulted.
    	return createObject();
    }

    /**
     * 交还不再使用的对象，当前不做任何处理
     * @param obj 不再使用的对象
     */
    public void returnObject(Object obj) {
    }

}
