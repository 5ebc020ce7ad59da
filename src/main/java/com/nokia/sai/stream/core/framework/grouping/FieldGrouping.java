/*
 * Routes each item to one of several downstream queues picked from its hash code, so while the
 * queue list is unchanged equal hashes land in the same queue. It batches items per queue index in
 * a ComponentPackage before handing the batch over. send and nonBlockingSend fill the per-index
 * cache. trigger, called periodically from outside, flushes packages that have waited at least
 * cacheTimeMs. Each of these three takes lock before touching the cache map.
 */
package com.nokia.sai.stream.core.framework.grouping;

import com.nokia.sai.stream.core.framework.grouping.abs.BlockingQueueGrouping;
import com.nokia.sai.stream.core.framework.grouping.entity.ComponentPackage;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FieldGrouping extends BlockingQueueGrouping {
	private final static AppLogger logger = AppLoggerFactory.getLogger(FieldGrouping.class);
	private Map<Integer, ComponentPackage> cache = new HashMap<Integer, ComponentPackage>();

    protected final Lock lock = new ReentrantLock();

	@Override
	public void send(Object data) {
		try {
			lock.lock();
			
			// Double abs keeps the index non-negative. For hashCode Integer.MIN_VALUE the inner
			// abs stays negative, and with 3 queues -2147483648 % 3 is -2, which the outer abs
			// turns into index 2. An empty queue list makes % throw ArithmeticException, which is
			// caught and logged.
			int index = Math.abs(Math.abs(data.hashCode()) % queueList.size());
			sendCache(index, data);
		} catch (Exception e) {
			logger.error("FieldGrouping send error ! ", e);
		} finally{
			lock.unlock();
		}
	}
	
	@Override
	public boolean nonBlockingSend(Object data) {
		try {
			lock.lock();
			
			int index = Math.abs(Math.abs(data.hashCode()) % queueList.size());
			return sendNonBlockingCache(index, data);
		} catch (Exception e) {
			logger.error("FieldGrouping nonBlockingSend error ! ", e);
			return false;
		} finally{
			lock.unlock();
		}
	}

	/**
	 * A failed offer leaves the package cached and still growing, so a slow queue is only blocked
	 * on once the package exceeds cacheSize + overSize.
	 */
	protected void sendCache(int index, Object data) {
        try {
            ComponentPackage pkg = handleCache(index, data);
            
            if(pkg == null){
                return;
            }
            
            BlockingQueue<Object> queue = queueList.get(index);

            // within the overflow margin only try to hand off; beyond it block until accepted
            if(pkg.getList().size() <= cacheSize + overSize){
            	if(queue.offer(pkg))
                {
            		cache.put(index, new ComponentPackage());
                }
            }else{
            	queue.put(pkg);
            	cache.put(index, new ComponentPackage());
            }
            
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

	/**
	 * Never blocks and never lets a package exceed cacheSize. A full package is offered once; on
	 * success data starts the fresh package, and on failure data is not stored and false is
	 * returned.
	 */
	protected boolean sendNonBlockingCache(int index, Object data) {
		ComponentPackage pkg = handleNonBlockingCache(index, data);
		if (pkg != null) {
			boolean isSended = queueList.get(index).offer(pkg);
			if (isSended) {
				cache.put(index, new ComponentPackage());
				cache.get(index).getList().add(data);
				return true;
			}
			return false;
		}
		return true;
	}
	
	@Override
	public void trigger() {
		try {
			if (!lock.tryLock(tryLockTimeMs, TimeUnit.MILLISECONDS)) {
				return;
			}
			try {
				ComponentPackage pkg;
				if(cache != null){
					// Putting a value for an existing key is not a structural change to the
					// HashMap, so the put inside this loop does not break the key iteration.
					for (int index : cache.keySet()) {
						pkg = cache.get(index);
						if(((TimerUtil.currentTimeMillis - pkg.getUpdateTime()) >= cacheTimeMs)){
							if(pkg.getList().size() > 0){
								try {
									queueList.get(index).put(pkg);
									cache.put(index, new ComponentPackage());
								} catch (InterruptedException e) {
									logger.error("FieldGrouping trigger error ! ", e);
									Thread.currentThread().interrupt();
								}
							}else{
								// An empty package only gets its timestamp refreshed, so it is
								// checked again after another cacheTimeMs.
								pkg.setUpdateTime(TimerUtil.currentTimeMillis);
							}
						}
					}
				}
				
			} catch (Exception e) {
				logger.error("FieldGrouping trigger error ! ", e);
			} finally {
				lock.unlock();
			}
		} catch (Exception e) {
			logger.error("FieldGrouping trigger(tryLock) error ! ", e);
		}
	}
	
	/**
	 * The item is added before the size check, so the count includes it, and the full package is
	 * returned once it reaches cacheSize.
	 */
	protected ComponentPackage handleCache(int key, Object data){
		ComponentPackage pkg = cache.get(key);
		if(pkg == null){
			pkg = new ComponentPackage();
			cache.put(key, pkg);
		}
		
		List<Object> list = pkg.getList();
		list.add(data);
		if(list.size() >= cacheSize){
			return pkg;
		}
		
		return null;
	}
	
	/**
	 * Checks size before adding. With cacheSize 2, the first two items are stored, and the third
	 * returns the full package without being stored.
	 */
	protected ComponentPackage handleNonBlockingCache(int key, Object data) {
		ComponentPackage pkg = cache.get(key);
		if(pkg == null){
			pkg = new ComponentPackage();
			cache.put(key, pkg);
		}
		
		List<Object> list = pkg.getList();
		int listSize = list.size();
		if(listSize < cacheSize){
			list.add(data);
			return null;
		}
		return pkg;
	}
}
