/*
 * Runs one process-wide thread that takes batches of key-to-record maps from a bounded queue. It
 * writes each record to the znode named by its key, using the ZookeeperService registered for that
 * key. Collectors fill the queue and register the services. A record is written when the znode is
 * missing, empty, unreadable or malformed, or when the record is newer than the stored one.
 */
package com.nokia.sai.stream.core.support.zookeeper;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.zookeeper.data.Stat;

public class ZkUpdateThread extends Thread {
	private static final AppLogger logger = AppLoggerFactory.getLogger(ZkUpdateThread.class);
	private static ZkUpdateThread instance = null;
	/**
	 * Holds at most 100 batches, and a producer's put blocks while it is full.
	 */
	private BlockingQueue<Map<String,String>> zkInfoQueue = new LinkedBlockingQueue<Map<String,String>>(100);//存储zk更新数据
	private HashMap<String,ZookeeperService> key2zkService = new HashMap<String, ZookeeperService>();
	final static Lock lock = new ReentrantLock();
	
	/**
	 * Creates and starts the single thread under the lock, so concurrent first calls still start
	 * only one.
	 */
	public static ZkUpdateThread getInstance(){
		try {
            lock.lock();
            if (instance == null) {
            	instance = new ZkUpdateThread();
                instance.setName("ZkUpdateThread-Logger");
                instance.start();
            }
        } 
		finally{
            lock.unlock();
        }
        return instance;
	}
	
	@Override
	public void run() {
		try {
			while (true) {
				try{
					// Polls with a 100 ms timeout and loops. An exception from one batch is logged
					// and the loop goes on.
					Map<String,String> zkInfo = zkInfoQueue.poll(100, TimeUnit.MILLISECONDS);
					if(zkInfo == null || zkInfo.size() <= 0){
						continue;
					}
					for (Map.Entry<String, String> entry:zkInfo.entrySet()) {
						recordByZK(entry.getKey(), entry.getValue());
					}
				}catch(Exception e) {
	                  logger.error("ZkUpdateThread run error ! error:{}", e.getMessage());
				}
			}	
		} catch (Exception e) {
			logger.error("ZkUpdateThread run exception,error:{}", e.getMessage());
		}
	}
	
	private void recordByZK(String key, String value) {
		ZookeeperService zkService;
		synchronized (key2zkService) {
			zkService = key2zkService.get(key);
			if (zkService == null) {
				logger.error("Can't get zkService for key:{},zkCacheKeys:{}",key,Arrays.asList(key2zkService.keySet()));
				return;
			}
		}
		String fileName = "";
		Long modifyTime = 0L;
		try {
			// A missing znode is created with the whole value, and nothing is compared.
			if (zkService.isExist(key) == null) {
				try {
					zkService.createZnode(key, value.getBytes());
					return;
				} catch (AppException e) {
					logger.error("Zookeeper service createZnode fail!", e);
					return;
				}
			}
			String[] cacheInfo = StringUtil.split(value, ",");
			fileName = cacheInfo[2];
			modifyTime = Long.parseLong(cacheInfo[3]);
			
			if (modifyTime.toString().length() != 13) {
				logger.error(
						"ZkUpdateThread get record from cache error,key:{},value:{},error:{}",
						key, value,
						"modifyTime length != " + "13");
				return;
			}
			// getData returns an empty string both for a node with no data and for a failed read.
			// Either way the value is written, and a failed write is tried once more.
			String dataString = zkService.getData(key);
			if ("".equals(dataString)) {
				Stat stat = zkService.putData(key, value.getBytes(), -1);
				if (stat == null) {
					Stat restat = zkService.putData(key, value.getBytes(), -1);
					if (restat == null) {
						logger.error("#### zookeeper put data fail,znode:{},data:{}",key, value);
						return;
					}
				} 
				return;
			}

			String[] datas = StringUtil.split(dataString,",");
			try {
				if (datas[3].length() != 13) {
					logger.error(
							"ZkUpdateThread get record from zk error,recover data,key:{},value:{},error:{}",
							key, value,
							"modifyTime length != " + "13");
					// Stored data whose field 3 is not 13 characters long is overwritten with the
					// new value.
					zkService.putData(key, value.getBytes(), -1 );// always
																	// update now,
																	// because err
																	// info
					return;
				}
				// Uses the same rule as the collector: a newer modifyTime wins, then a larger file
				// name when times are equal. An older or equal record leaves the znode as it is.
				if (modifyTime > Long.parseLong(datas[3])
						|| (modifyTime == Long.parseLong(datas[3]) && fileName
								.compareTo(datas[2]) > 0)) {
					Stat stat = zkService.putData(key, value.getBytes(), -1);
					if (stat == null) {
						Stat restat = zkService.putData(key, value.getBytes(), -1);
						if (restat == null) {
							logger.error(
									"#### zookeeper put data fail,znode:{},data:{}",
									key, value);
							return;
						} else{
							logger.info(
									"#### zookeeper put data sucess for 2 times,znode:{},data:{}",
									key, value);
							return;
						}
					}else{
						logger.info("#### zookeeper put data sucess,znode:{},data:{}",key, value);
						return;
					}
						
				}
			} catch (Exception e) {
				logger.error(
						"ZK info transform error,get data for key:{},oldData:{},now set value:{},error:{}",
						key, dataString, value, e);
				// Any failure while parsing the stored data, such as too few fields, also ends in
				// an overwrite.
				zkService.putData(key, value.getBytes(), -1 );// always update now,
																// because err info
				return;
			} 
		} catch (Exception e) {
			logger.error("ZkUpdateThread recordByZK error,key:{},value:{},error:{}",key, value, e);
		}
	}

	/**
	 * The first service registered for a key stays, and later registrations for that key are
	 * ignored.
	 */
	public void cacheZkService(ZookeeperService service, String key) {
		synchronized (key2zkService) {
			if (!key2zkService.containsKey(key)) {
				key2zkService.put(key, service);
			}
		}
	}
	
	public BlockingQueue<Map<String, String>> getQueue() {
		return zkInfoQueue;
	}	
}
