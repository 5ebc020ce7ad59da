/*
 * Loads a properties file into a string map. The value under the key password is decrypted with
 * DES through CryptUtils, and every other entry is copied as text. Two static maps are kept, one
 * for slave files and one for the rest, and the chosen map object itself is returned to the
 * caller.
 */
package com.nokia.sai.stream.core.config.druid;

import com.nokia.sai.stream.core.util.CryptUtils;

import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DruidConfig {

	/**
	 * Shared by all calls and not cleared between them, so a key from an earlier file stays unless
	 * a later file with the same flag holds that key.
	 */
	private static Map<String, String> config = new HashMap<String, String>();
	private static Map<String, String> configSlave = new HashMap<String, String>();

	public static Map<String, String> getConfig(String filePath,boolean isSlave) throws Exception {
		Properties prop = new Properties();
		File file = new File(filePath);
		// Both a missing path and a directory fail here, before anything is read.
		if (!file.isFile()) {
			throw new Exception("DruidConfig getConfig file : " + filePath
					+ " does not exist!!!");
		}
		try (FileReader reader = new FileReader(file)) {
			prop.load(reader);
		}
		Enumeration<Object> keys = prop.keys();
		if(isSlave){
			while (keys.hasMoreElements()) {
				Object item = keys.nextElement();
				if (item.toString().equals("password")) {
					configSlave.put(item.toString(), CryptUtils.getInstance(
							"DES").decrypt(prop.get(item).toString(),
							"CHANGE_ME_DES_KEY"));
				} else {
					configSlave.put(item.toString(), prop.get(item).toString());
				}
			}
			return configSlave;
		}else{
			while (keys.hasMoreElements()) {
				Object item = keys.nextElement();
				if (item.toString().equals("password")) {
					config.put(item.toString(), CryptUtils.getInstance(
							"DES").decrypt(prop.get(item).toString(),
							"CHANGE_ME_DES_KEY"));
				} else {
					config.put(item.toString(), prop.get(item).toString());
				}
			}
			return config;
		}
		
	}
}
