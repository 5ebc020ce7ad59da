/*
 * Loads the Storm properties file at Constants.STORM_CONFIG_PATH into a string map once and serves
 * it to all callers. getConfigMap reads a volatile field and checks it again after taking the
 * shared lock, so only the first caller reads the file. getConfigByKey always takes the lock and
 * loads the map if it is still missing.
 */
package com.nokia.sai.stream.core.config.storm;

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

public class StormPropertiesConfig {

	private final AppLogger logger = AppLoggerFactory.getLogger(StormPropertiesConfig.class);

	private static volatile Map<String, String> config;

    static final Lock lock = new ReentrantLock();

    public static Map<String, String> getConfigMap() throws Exception {
    	 if(config == null){
    		 try{
    			 lock.lock();
    			 // The second check catches a map that another thread set while this one waited
    			 // for the lock.
    			 if(config == null){
    				 config = getConfig();
    			 }
    		 }finally{
        		 lock.unlock();
        	 }
    	 }

    	 return config;
    }


    private static Map<String, String> getConfig() throws Exception{

		Properties prop = new Properties();

		File file = new File(Constants.STORM_CONFIG_PATH);
		// The file does not exist
		if (!file.isFile())
		{
			throw new Exception("File : " + Constants.STORM_CONFIG_PATH + " does not exist!!!");
		}
		try (FileReader reader = new FileReader(file)) {
			prop.load(reader);
		}


		// Every key and value is turned into a String with toString, copying the Properties
		// entries into a plain HashMap.
		Enumeration<Object> keys = prop.keys();

		Map<String, String> res = new HashMap<String, String>();
		while (keys.hasMoreElements()) {
			Object item = keys.nextElement();
			res.put(item.toString(), prop.get(item).toString());

		}

		return res;
    }
    public static String getConfigByKey(String key) throws Exception{
    	 try{
			 lock.lock();
			 if(config == null){
				 config = getConfig();
			 }
		 }finally{
    		 lock.unlock();
    	 }
    	// Returns null for a key the file does not define.
    	return  config.get(key);
    }

    public static void main(String arg[]) throws Exception{
    	System.out.println("storm.cluster.mode");

        Map<String, String> m = getConfigMap();
    	for(String key:m.keySet()){
    		System.out.println(key+":"+getConfigByKey(key));
    	}

    }

}
