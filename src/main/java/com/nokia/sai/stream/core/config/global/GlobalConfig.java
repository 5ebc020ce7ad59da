/*
 * Loads the properties file at the global config path into a String-to-String map on first use and
 * caches it in a static field. Both lookup methods share that field and take the same lock before
 * checking it for null, so once a load succeeds the file is not read again.
 */
package com.nokia.sai.stream.core.config.global;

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

public class GlobalConfig {
	private final AppLogger logger = AppLoggerFactory
			.getLogger(GlobalConfig.class);
	private static Map<String, String> config;
	final static Lock lock = new ReentrantLock();

	private static Map<String, String> getConfig() throws Exception {
		Properties prop = new Properties();
		File file = new File(Constants.GLOBAL_CONFIG_PATH);
		// A missing path or a directory fails with a plain Exception that names the path.
		if (!file.isFile()) {
			throw new Exception("File : " + Constants.GLOBAL_CONFIG_PATH
					+ " does not exist!!!");
		}
		try (FileReader reader = new FileReader(file)) {
			prop.load(reader);
		}
		Enumeration<Object> keys = prop.keys();
		Map<String, String> res = new HashMap<String, String>();
		// Copies every property into a new HashMap, turning keys and values into strings.
		while (keys.hasMoreElements()) {
			Object item = keys.nextElement();
			res.put(item.toString(), prop.get(item).toString());
		}
		return res;
	}

	public static Map<String, String> getConfigs() throws Exception {
		try {
			lock.lock();
			// If loading throws, config stays null and the next call retries.
			if (config == null) {
				config = getConfig();
			}
		} finally {
			lock.unlock();
		}
		return config;
	}

	public static String getConfigByKey(String key) throws Exception {
		try {
			lock.lock();
			if (config == null) {
				config = getConfig();
			}
		} finally {
			lock.unlock();
		}
		// This read happens after the lock is released, and it returns null for a key that is not
		// in the file.
		return config.get(key);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(getConfigByKey("access.redoScanDB.periodSeconds"));
	}

}
