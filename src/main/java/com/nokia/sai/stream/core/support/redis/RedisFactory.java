/*
 * Keeps one RedisOperator per config name for the whole process, building it on the first request
 * and returning the same one afterwards; it also holds shared separators and key prefixes.
 */
package com.nokia.sai.stream.core.support.redis;

import com.nokia.sai.stream.core.config.redis.RedisConfig;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RedisFactory {
	private static final AppLogger logger = AppLoggerFactory.getLogger(RedisFactory.class);
	
	private static final Map<String,RedisOperator> operatorMap = Collections.synchronizedMap(new HashMap<String,RedisOperator>());
	private static final Lock LOCK = new ReentrantLock();
	
	public static final String REDIS_FILE_INFO_SEPARATOR = "|";
	public static final String REDIS_KEY_SEPARATOR = ":";
	public static final String REDIS_KEY_HEADER_FTP_TIMSTAMP = "FTPTS";
	public static final String REDIS_KEY_HEADER_FTP_FILELIST = "FTPFL";
	public static final String REDIS_KEY_HEADER_FTP_CACHELIST = "FTPCL";
	public static final String REDIS_KEY_HEADER_HDFS_TIMSTAMP = "HDFSTS";
	public static final String REDIS_KEY_HEADER_HDFS_FILELIST = "HDFSFL";
	
	public RedisFactory() {
	}
	
	/**
	 * Double-checked lookup: the unlocked get serves the usual case, and the second get under LOCK
	 * keeps two threads that both missed from building two operators for one name. If construction
	 * throws, the error is logged, null is returned and nothing is cached, so the next call tries
	 * again.
	 */
	public static RedisOperator getRedisOperator(RedisConfig config) {
		RedisOperator redisOperator = operatorMap.get(config.getName());
		if(redisOperator == null) {
			try {
				LOCK.lock();
				redisOperator = operatorMap.get(config.getName());
				if(redisOperator == null) {
					redisOperator = new RedisOperator(config);
					operatorMap.put(config.getName(), redisOperator);
				}
			}catch(Exception e) {
				logger.error("getRedisOperator error... ", e);
			}finally {
				LOCK.unlock();
			}
		}
		
		return redisOperator;
	}
}
