/*
 * Loads input-source settings from the XML files in the engine/inputer folder under
 * Constants.CONFIG_PATH, and keeps each result in a static map keyed by file-name prefix.
 * getConfigList lists the matching files and binds each one through getConfig. It then decodes the
 * hex separators and splits the business codes before caching the list, so later calls with the
 * same prefix return the same already-decoded objects. exists lets a caller check that the folder
 * is there before loading.
 */
package com.nokia.sai.stream.core.config.biz.inputer;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.XmlUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InputConfigParser {
	
	private static final AppLogger logger = AppLoggerFactory.getLogger(InputConfigParser.class);
	/**
	 * Keyed by the prefix given to getConfigList; a HashMap accepts the null key used to mean
	 * "every file". Entries are never removed, so a file changed on disk is not read again for a
	 * prefix already loaded.
	 */
	private static Map<String,List<InputConfig>> inputConfigMap = new HashMap<String,List<InputConfig>>();
	
	public static boolean exists(){
		File configFileDir = new File(Constants.CONFIG_PATH + "engine/inputer");
		if(!configFileDir.exists()){
			return false;
		}
		if(!configFileDir.isDirectory()){
			return false;
		}
		return true;
	}

	public static InputConfig getConfig(File file) throws AppException {
		InputConfig config = null;
		Map<String,Class<?>> aliasMap = new HashMap<String,Class<?>>();
		aliasMap.put("input", InputConfig.class);
		try{
			config = (InputConfig)XmlUtil.xmlToObject(file, aliasMap);
		}catch(Exception e){
			// A parse failure is only logged and null is returned, so getConfigList skips that
			// file instead of aborting the load.
			logger.error("Translate config file error :" + file, e);
		}
		logger.info("Read config file success : " + config);
		return config;
	}
	
	public static List<InputConfig> getConfigList() throws AppException{
		return getConfigList(null);
	}
	
	public static List<InputConfig> getConfigList(String head) throws AppException{
		// A cached list is returned as it is. The decoding below runs only on a fresh load, so no
		// object is decoded twice for the same prefix.
		if(inputConfigMap.get(head)!=null){
			return inputConfigMap.get(head);
		}
		File dir = new File(Constants.CONFIG_PATH + "engine/inputer");
		List<InputConfig> inputConfigs = new ArrayList<InputConfig>();
		for(File file : dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if(!name.endsWith(".xml")){
					return false;
				}
				// With head "kafka", "kafka_a.xml" is kept while "hdfs_a.xml" and "kafka_a.txt"
				// are not. A null head keeps every .xml file.
				if(head == null){
					return true;
				}
				if(name.startsWith(head)){
					return true;
				}
				return false;
			}
		})){
			InputConfig config = getConfig(file);
			if(config != null){
				inputConfigs.add(config);
			}
		}

		for(InputConfig inputConfig : inputConfigs){
			if(inputConfig.getSplitChar()==null) {
				inputConfig.setSplitChar(new String(StringUtil.convertHexStringToByte("2C")));
			}else{
				inputConfig.setSplitChar(new String(StringUtil.convertHexStringToByte(inputConfig.getSplitChar())));
			}
			if(inputConfig.getLineSeparate()==null){
				inputConfig.setLineSeparate(new String(StringUtil.convertHexStringToByte("0D0A")));
			}else{
				inputConfig.setLineSeparate(new String(StringUtil.convertHexStringToByte(inputConfig.getLineSeparate())));
			}
			inputConfig.setKafkaMessageBizCodeList(Arrays.asList(inputConfig.getKafkaMessageBizCode().split(",")));
		}
		
		inputConfigMap.put(head, inputConfigs);
		return inputConfigs;
	}
	
	public static void main(String[] args) throws AppException {
		List<InputConfig> list = InputConfigParser.getConfigList("kafka");
		for(InputConfig config : list){
			System.out.println(config.getSourceCode());
			System.out.println(config.getTopic());
			System.out.println(config.getThreadNum());
			System.out.println(config.getBatchSize());
			System.out.println(config.getKafkaMessageBizCodeList());
		}
	}

}
