/*
 * Base for object pools. The constructor fills a fixed array with initialPoolSize objects from the
 * subclass's createObject and marks each one free. getObject and returnObject serve callers
 * without touching that array.
 */
package cn.alvarex.jdsmsserver;

public abstract class PoolManager {  

    Object objects[];  
    boolean inUse[];  

    public PoolManager(int initialPoolSize) {  
        objects = new Object[initialPoolSize];  
        inUse = new boolean[initialPoolSize];  
        for (int i = objects.length - 1; i >= 0; i--) {  
            objects[i] = this.createObject();  
            inUse[i] = false;  
        }  
    }  

    /**
     * Runs from this constructor, before subclass fields are initialised, so implementations must
     * not rely on their own instance fields.
     */
    protected abstract Object createObject();  

	protected abstract void setClearObject(Object obj); 

    // Always hands out a fresh object; the preallocated pool is not used
    public Object getObject() {  
    	
    	return this.createObject();
    }  
      
    public void returnObject(Object obj) {
    } 
    
    
}
