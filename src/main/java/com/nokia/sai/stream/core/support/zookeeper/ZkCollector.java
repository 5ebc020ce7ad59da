/*
 * Gives each calling thread its own background collector, started on first use. The collector
 * keeps the newest record for each key and, once a minute, hands the whole batch to the shared
 * ZkUpdateThread queue. collect buffers the value and registers the key's service with the
 * updater, which later writes the batch to ZooKeeper. The collector stops after the first cycle
 * that finds its owner thread dead.
 */
package com.nokia.sai.stream.core.support.zookeeper;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZkCollector extends Thread {
	private static final AppLogger logger = AppLoggerFactory.getLogger(ZkCollector.class);
	private ZkUpdateThread zkUpdateThread = ZkUpdateThread.getInstance();
	private ConcurrentHashMap<String,String> zkInfoMap = new ConcurrentHashMap<String,String>(); 
	private Thread owner;

        /**
         * Runs on the first get() from a thread: the collector is named after that thread's id,
         * records it as owner and starts at once.
         */
        private static final ThreadLocal<ZkCollector> collector = new ThreadLocal<ZkCollector>(){
        @Override
        protected ZkCollector initialValue(){
            ZkCollector collector = new ZkCollector();
            collector.setName("ZkCollectorThread-"+Thread.currentThread().getId());
            collector.owner = Thread.currentThread();
            collector.start();
            return collector;
        }
    };

	
	public static ZkCollector get(){
        return collector.get();
    }
	
	@Override
	public void run() {
		while (true) {
			try {
                Thread.sleep(1*60*1000);
                // Liveness is read before draining, so records added before the owner died still
                // go out in the final batch.
                boolean ownerAlive = owner == null || owner.isAlive();
                Map<String, String> result = getResult();
				if(result != null && result.size() > 0){
	        		zkUpdateThread.getQueue().put(result);
	        	}
				if (!ownerAlive) {
					return;
				}
			} catch (Exception e) {
                logger.error("ZkCollector error, threadName:{},error:{}", Thread.currentThread().getName(), e);
			} 
		}
	}

	public void collect(ZookeeperService service, String key, String value) {
		cacheZkInfo(key, value);
		zkUpdateThread.cacheZkService(service, key);
	}
	
	private void cacheZkInfo(String key, String value) {
		if (zkInfoMap.containsKey(key)) {
			String[] zkInfo = StringUtil.split(zkInfoMap.get(key), ",");
			String[] data = StringUtil.split(value, ",");
			// Values are comma-separated, with a 13-digit millisecond modifyTime in field 3 and a
			// file name in field 2. A newer time wins, and on equal times the larger name wins, so
			// "x,y,b,T" replaces "x,y,a,T". A value with a bad field 3 is logged and dropped.
			if (data[3].length() == 13) {// 确保modifyTime毫秒数位数是13位
				if (Long.parseLong(data[3]) > Long.parseLong(zkInfo[3])
						|| (Long.parseLong(data[3]) == Long.parseLong(zkInfo[3]) && data[2]
								.compareTo(zkInfo[2]) > 0)) {
					zkInfoMap.put(key, value);
				}
			} else {
				logger.error(
						"ZkCollector cacheZkInfo error,key:{},value:{},error:{}",
						key,
						value,
						"modifyTime length != " + "13");
			}
		} else
			zkInfoMap.put(key, value);
	}
	
	private Map<String,String> getResult(){
		Map<String, String> result = new HashMap<String, String>();
		if(zkInfoMap != null && zkInfoMap.size() > 0){
			for (String key : zkInfoMap.keySet()) {
				// Each key is removed on its own rather than by clearing the map, so a value
				// stored after its key is taken waits for the next cycle.
				String value = zkInfoMap.remove(key);
				if (value != null) {
					result.put(key, value);
				}
			}
			return result;
		}
		else{
			return null;
		}					
	}
}
