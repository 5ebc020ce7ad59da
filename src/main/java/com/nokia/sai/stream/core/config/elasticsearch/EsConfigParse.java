/*
 * Reads esConfig.xml with XStream into a map from service name to EsConfig. getConfig loads the
 * file under Constants.CONFIG_PATH once and caches it in a volatile static field, checking before
 * and after taking a lock so that only the first caller parses it. reloadConfig parses the file
 * under a given root on each call and never touches the cache.
 */
package com.nokia.sai.stream.core.config.elasticsearch;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EsConfigParse {

	private static final AppLogger logger = AppLoggerFactory.getLogger(EsConfigParse.class);
	
	private static final Lock lock = new ReentrantLock();

	private static volatile Map<String, EsConfig> esConfigMap;

	public static Map<String, EsConfig> getConfig() throws AppException {

		// This fast path skips locking; the volatile field makes a map published by another thread
		// visible here.
		if (esConfigMap != null) {
			return esConfigMap;
		}
		lock.lock();
		// Rechecks after locking, since another thread may have loaded the map while this one
		// waited. This early return must release the lock itself because the try/finally below has
		// not been entered.
		if(esConfigMap!=null){
			lock.unlock();
			return esConfigMap;
		}
		File file = new File(new StringBuilder(Constants.CONFIG_PATH).append(
				"commons/esConfig.xml").toString());
		FileInputStream input = null;
		try {
			XStream xstream = new XStream(new Dom4JDriver());
			input = new FileInputStream(file);
			// The aliases bind XML names to types: the root esConfig becomes a Map, each es
			// element an entry keyed by a serviceName string, config an EsConfig, and ips a list
			// of ip strings.
			xstream.alias("esConfig", Map.class);
			xstream.alias("serviceName", String.class);
			xstream.alias("es", Map.Entry.class);
			xstream.alias("config", EsConfig.class);
			xstream.alias("ips", List.class);
			xstream.alias("ip", String.class);

			esConfigMap = (Map<String, EsConfig>) xstream.fromXML(input);
		} catch (FileNotFoundException e) {
			throw new AppException("Translate esConfig.xml config file error :",
					e);
		} finally {
			if(input!=null){
				try {
					input.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
			lock.unlock();
		}
		logger.info("Read config esConfig.xml file success : "
				+ file);
		return esConfigMap;
	}
	
	
	/**
	 * Reads rootPath + "/config/commons/esConfig.xml" without the lock and without the cached map.
	 * Each call returns a newly parsed map that is not stored anywhere here.
	 */
	public static Map<String, EsConfig> reloadConfig(String rootPath) throws AppException {

		File file = new File(rootPath + "/config/commons/esConfig.xml");
		FileInputStream input = null;
		Map<String, EsConfig> resConfigMap = null;
		try {
			XStream xstream = new XStream(new Dom4JDriver());
			input = new FileInputStream(file);
			xstream.alias("esConfig", Map.class);
			xstream.alias("serviceName", String.class);
			xstream.alias("es", Map.Entry.class);
			xstream.alias("config", EsConfig.class);
			xstream.alias("ips", List.class);
			xstream.alias("ip", String.class);

			resConfigMap = (Map<String, EsConfig>) xstream.fromXML(input);
		} catch (FileNotFoundException e) {
			throw new AppException("Translate esConfig.xml config file error :" + file,
					e);
		} finally {
			if(input!=null){
				try {
					input.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
		}
		logger.info("Read config esConfig.xml file success : "
				+ file);
		return resConfigMap;
	}


	/**
	 * Prints each service name and its config to standard error, loading through the cached
	 * getConfig.
	 */
	public static void main(String[] args) throws AppException {

		Map<String, EsConfig> map = EsConfigParse.getConfig();
		for (String key : map.keySet()) {
			System.err.println("service:" + key);
			EsConfig config = map.get(key);
			System.err.println(config.toString());
		}

	}

}
