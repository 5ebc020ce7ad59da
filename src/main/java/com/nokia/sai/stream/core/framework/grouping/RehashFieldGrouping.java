/*
 * Variant of FieldGrouping that passes each item's hash code through HashUtil.rehash before
 * picking the queue. Batching, caching and flushing stay as in the parent; only the index
 * computation differs.
 */
package com.nokia.sai.stream.core.framework.grouping;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.HashUtil;

import java.util.Arrays;

public class RehashFieldGrouping extends FieldGrouping {
    private final static AppLogger logger = AppLoggerFactory.getLogger(RehashFieldGrouping.class);

    public RehashFieldGrouping() {
    }

    @Override
    public void send(Object data) {
        try {
            lock.lock();
            
            // Same double-abs guard as the parent, applied to the rehashed value. It takes the
            // parent's protected lock, so it excludes trigger as well.
            int index = Math.abs(Math.abs(HashUtil.rehash(data.hashCode())) % queueList.size());
            
            sendCache(index, data);
        } catch (Exception e) {
            logger.error("RehashFieldGrouping send error ! ", e);
        } finally{
            lock.unlock();
        }
    }
    
    @Override
    public boolean nonBlockingSend(Object data) {
    	try {
			lock.lock();
			
			 int index = Math.abs(Math.abs(HashUtil.rehash(data.hashCode())) % queueList.size());
			 return sendNonBlockingCache(index, data);
		} catch (Exception e) {
			logger.error("RehashFieldGrouping nonBlockingSend error ! ", e);
			return false;
		} finally{
			lock.unlock();
		}
    }
    
    /**
     * Prints HashUtil.rehash of hashCode1 for the same fixed two-element Long array on each of 100
     * iterations.
     */
    public static void main(String[] args) {
        for(int i = 0; i < 100; i++){
            Object[] dims = new Object[2];  
            dims[0] = 201903011510l;
            dims[1] = 123l;
            System.out.println(HashUtil.rehash(hashCode1(dims))); 
        }
    }

    /**
     * With prime 31 and result starting at 1, this returns 31 + Arrays.hashCode(dims), wrapping on
     * int overflow.
     */
    private static int hashCode1(Object[] dims) {
        final int prime = 31;  
        int result = 1;  
        result = prime * result + Arrays.hashCode(dims);  
        return result;
    }

}
