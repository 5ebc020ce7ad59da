/*
 * Batches items into one shared ComponentPackage and spreads full batches across downstream queues
 * in round-robin order, ignoring item content. send keeps retrying queues until one accepts or the
 * thread is interrupted. nonBlockingSend makes a single no-wait offer and reports failure instead.
 * trigger flushes a partly filled batch after cacheTimeMs without blocking. One lock guards both
 * the cache and the round-robin index.
 */
package com.nokia.sai.stream.core.framework.grouping;

import com.nokia.sai.stream.core.framework.grouping.abs.BlockingQueueGrouping;
import com.nokia.sai.stream.core.framework.grouping.entity.ComponentPackage;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RandomGrouping extends BlockingQueueGrouping {
	private final static AppLogger logger = AppLoggerFactory.getLogger(RandomGrouping.class);
	private int index = 0;
	private ComponentPackage cache = new ComponentPackage();
	private final Lock lock = new ReentrantLock();

	@Override
	public void send(Object data) {
		try {
			lock.lock();
			                                      
			List<Object> list = cache.getList();
			list.add(data);
			if (list.size() >= cacheSize) {
				sendCache(cache);
				cache = new ComponentPackage();
			}
		} catch (Exception e) {
			logger.error("RandomGrouping send error ! ", e);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean nonBlockingSend(Object data) {
		try {
			lock.lock();
			
			List<Object> list = cache.getList();
			if(list.size() < cacheSize){
				list.add(data);
				return true;
			}else{
				// A full cache gets one no-wait offer to the next queue in turn. If it is refused,
				// data is not stored and the caller sees false.
				if(!send(cache, 0)){
					return false;
				}else{
					cache = new ComponentPackage();
					cache.getList().add(data);
					return true;
				}
			}
		} catch (Exception e) {
			logger.error("RandomGrouping nonBlockingSend error ! ", e);
			return false;
		} finally{
			lock.unlock();
		}
	}

	@Override
	public void trigger() {
		try {
			// If the lock is not free within tryLockTimeMs, this round is skipped and the batch
			// waits for the next trigger.
			if (!lock.tryLock(tryLockTimeMs, TimeUnit.MILLISECONDS)) {
				return;
			}
			try {
				if(cache != null){
					if(((TimerUtil.currentTimeMillis - cache.getUpdateTime()) >= cacheTimeMs)){
						List<Object> list = cache.getList();
						// An empty package is never sent. Both a refused send and an empty package
						// only refresh the timestamp, which delays the next flush attempt by
						// another cacheTimeMs.
						if(list.size() > 0 && nonBlockingSendCache(cache)){
							cache = new ComponentPackage();
						}else{
							cache.setUpdateTime(TimerUtil.currentTimeMillis);
						}
					}
				}
			} catch (Exception e) {
				logger.error("RandomGrouping trigger error ! ", e);
			} finally {
				lock.unlock();
			}
		} catch (Exception e) {
			logger.error("RandomGrouping trigger(tryLock) error ! ", e);
		}
	}

	// keeps trying (round-robin over the queues) until some queue accepts the package
	private void sendCache(ComponentPackage cache){
		while(true){
			if(Thread.currentThread().isInterrupted()){
				throw new IllegalStateException("RandomGrouping sendCache interrupted");
			}
			// Each round makes three no-wait offers, moving through the queues, then one offer
			// that waits up to 1 ms, and then repeats.
			if(send(cache, 0, 3)){
				return;
			}else{
				if(send(cache, 1)){
					return;
				}
			}
		}
	}
	
	private boolean nonBlockingSendCache(ComponentPackage cache){
		if(send(cache, 0, 3)){
			return true;
		}else{
			if(send(cache, 1)){
				return true;
			}else{
				return false;
			}
		}
	}
	
	private boolean send(Object data, int waittime, int attempts){
		for(int i = 0; i < attempts; i++ ){
			if(send(data,waittime)){
				return true;
			}
		}
		return false;
	}
	
	private boolean send(Object data, int waittime){
		try {
			// index wraps to 0 only when it equals the queue count and is then post-incremented,
			// so with 3 queues successive calls use 0, 1, 2, 0. Because index persists, each retry
			// moves on to the next queue.
			if(index == queueList.size()){
				index = 0;
			}
			if(waittime == 0){
				return queueList.get(index++).offer(data);
			}
			return queueList.get(index++).offer(data, waittime, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
