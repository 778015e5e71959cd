package cn.alvarex.jdsmsserver;

public class ByteArrayPoolManager extends PoolManager {

    /**
     * Shared pool; the PoolManager constructor builds 30 arrays of 1024 bytes up front.
     */
    public final static ByteArrayPoolManager SINGLETON = 
            new ByteArrayPoolManager(30); // 实例化类的一个实例  

    /** Creates a new instance of ByteArrayPoolManager with the given 
     * pool size 
     */  
    public ByteArrayPoolManager(int initialPoolSize) {  
        super(initialPoolSize);  
    }
    
    @Override
    protected Object createObject() {  
        return (Object)(new byte[1024]);  
    } 

    /**
     * Arrays are handed on unchanged; their old contents are not zeroed.
     */
    @Override
    protected void setClearObject(Object obj) {  
    } 
    
}
