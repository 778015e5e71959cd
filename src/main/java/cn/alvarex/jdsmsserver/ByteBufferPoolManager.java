/*
 * Pool manager for ByteBuffer objects: the shared SINGLETON is built with 30 buffers from
 * createObject. setClearObject empties a buffer by calling its clear method.
 */
package cn.alvarex.jdsmsserver;
import cn.alvarex.util.ByteBuffer;

public class ByteBufferPoolManager extends PoolManager {

    public final static ByteBufferPoolManager SINGLETON = 
            new ByteBufferPoolManager(30); // 实例化类的一个实例  

    /** Creates a new instance of ByteBufferPoolManager with the given 
     * pool size 
     */  
    public ByteBufferPoolManager(int initialPoolSize) {  
        super(initialPoolSize);  
    }
    
    @Override
    protected Object createObject() {  
        return (Object)(new ByteBuffer());  
    } 

    @Override
    protected void setClearObject(Object obj) {  
        ByteBuffer bb = (ByteBuffer) obj;  
        bb.clear();  
    } 
    
}
