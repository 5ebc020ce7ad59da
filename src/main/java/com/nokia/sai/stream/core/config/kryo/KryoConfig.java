/*
 * Loads the properties file at Constants.KRYO_CONFIG_PATH once into a String-to-String map and
 * shares it through getConfigMap. The static field is volatile, so readers skip the lock once the
 * map exists, and the lock lets only one thread read the file.
 */
package com.nokia.sai.stream.core.config.kryo;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class KryoConfig {

	private final AppLogger logger = AppLoggerFactory.getLogger(KryoConfig.class);
	
	private static volatile Map<String,String> config;
	
	final static Lock lock = new ReentrantLock();
	
	public static Map<String,String> getConfigMap() throws Exception{
		if(config == null){
			try{
				lock.lock();
				// Checked again under the lock because another thread may have loaded the map
				// while this one waited.
				if(config == null){
					// If getConfig throws, config stays null and the next call tries again.
					config = getConfig();
				}
			}finally{
				lock.unlock();
			}
		}
		return config;
	}
	
	private static Map<String, String> getConfig() throws Exception {
		Properties prop = new Properties();
		File file = new File(Constants.KRYO_CONFIG_PATH);
		// isFile rejects both a missing path and a directory.
		if(!file.isFile()){
			throw new Exception("File : " + Constants.KRYO_CONFIG_PATH + " does not exist!!!");
		}
		// try-with-resources closes the reader even when load fails.
		try(FileReader reader = new FileReader(file)){
			prop.load(reader);
		}
		Enumeration<Object> keys = prop.keys();
		Map<String,String> res = new HashMap<String,String>();
		// Every key and value is converted with toString and copied into a separate HashMap, which
		// is what callers receive.
		while(keys.hasMoreElements()){
			Object item = keys.nextElement();
			res.put(item.toString(), prop.get(item).toString());
		}
		return res;
	}	
}
