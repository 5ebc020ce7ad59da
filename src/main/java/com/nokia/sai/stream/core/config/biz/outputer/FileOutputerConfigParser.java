/*
 * Reads file-outputer settings from every .xml file under Constants.OUTPUTER_CONFIG_PATH,
 * including subfolders. For each file, a fresh FileOutputerConfig first takes values from
 * GlobalConfig, then the XML is bound into it, and convert decodes its separators. getConfigList
 * builds the list once and shares it across all instances through a static field guarded by a
 * static lock. getKafkaConfigList and getHdfsConfigList re-read the files on each call and filter
 * by which service name is set. Unlike InputConfigParser, a file that fails to parse aborts the
 * whole load with an AppException.
 */
package com.nokia.sai.stream.core.config.biz.outputer;

import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.XmlUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.xml.DOMConfigurator;

public class FileOutputerConfigParser {
	
	private final AppLogger logger = AppLoggerFactory.getLogger(FileOutputerConfigParser.class);

	/**
	 * Shared by every parser instance. It stays null until the first successful getConfigList, and
	 * a failed load leaves it null, so the next call tries again.
	 */
	private static List<FileOutputerConfig> configList = null;
	static final Lock lock = new ReentrantLock();

	public List<FileOutputerConfig> getConfigList() throws AppException {
		try {
			// The null check and the load both run under the lock, so threads racing on the first
			// call load the files only once. Later calls get the same list.
			lock.lock();
			if (configList == null) {
				configList = getConfigList(Constants.OUTPUTER_CONFIG_PATH);
			}
		} finally {
			lock.unlock();
		}

		return configList;
	}
	
	public List<FileOutputerConfig> getKafkaConfigList() throws AppException {
		List<FileOutputerConfig> allConfigList = null;
		List<FileOutputerConfig> configList = new ArrayList<FileOutputerConfig>();
		// Reads from disk on every call instead of using the cached list, so each call returns new
		// config objects.
		allConfigList = getConfigList(Constants.OUTPUTER_CONFIG_PATH);
		for(FileOutputerConfig config : allConfigList){
			if(config.getKafkaServiceName()!=null){
				configList.add(config);
			}
		}
		return configList;
	}
	
	public List<FileOutputerConfig> getHdfsConfigList() throws AppException {
		List<FileOutputerConfig> allConfigList = null;
		List<FileOutputerConfig> configList = new ArrayList<FileOutputerConfig>();
		allConfigList = getConfigList(Constants.OUTPUTER_CONFIG_PATH);
		for(FileOutputerConfig config : allConfigList){
			// An outputer counts as HDFS when writerServiceName is set. One that sets both service
			// names appears in both this list and the Kafka list.
			if(config.getWriterServiceName()!=null){
				configList.add(config);
			}
		}
		return configList;
	}

	private List<FileOutputerConfig> getConfigList(String filePath) throws AppException {
		List<FileOutputerConfig> configList = new ArrayList<FileOutputerConfig>();
		File configFileDir = new File(filePath);
		// A path that does not exist also fails this check, so that case throws here as well.
		if(!configFileDir.isDirectory()){
			throw new AppException("Config file path is not exist : " + filePath);
		}
		List<File> configFiles = new ArrayList<File>();
		listFiles(configFileDir, configFiles);
		if(configFiles==null || configFiles.size()==0){
			throw new AppException("Config file is not exist : " + filePath);
		}
		configList = new ArrayList<FileOutputerConfig>();
		for(File configFile : configFiles){
			FileOutputerConfig config = new FileOutputerConfig();
			// Global properties go into the object before the XML is bound into that same object.
			// convert runs last, and only once, on the bound result.
			config = getGlobalConfig(config);
			config = getConfig(configFile,config).convert();
			configList.add(config);
		}
		return configList;
	}
	
	public boolean exists(){
		File configFileDir = new File(Constants.OUTPUTER_CONFIG_PATH);
		if(!configFileDir.exists()){
			return false;
		}
		if(!configFileDir.isDirectory()){
			return false;
		}
		return true;
	}
	
	private FileOutputerConfig getConfig(File file,FileOutputerConfig config) throws AppException{
		Map<String,Class<?>> aliasMap = new HashMap<String,Class<?>>();
		aliasMap.put("outputer", FileOutputerConfig.class);
		aliasMap.put("params", List.class);
		aliasMap.put("param", ParamDefConfig.class);
		try{
			config = (FileOutputerConfig)XmlUtil.xmlToObject(file, aliasMap, config);
		}catch(Exception e){
			throw new AppException("Read config file error :" + file, e);
		}
		logger.info("Read config file success : " + config);
		return config;
	}
	
	/**
	 * A key that is absent leaves the class default in place. A non-numeric value, e.g. "10s",
	 * makes the method log the error and return the config with the values applied so far. Boolean keys never fail: anything but "true"
	 * (any case) gives false.
	 */
	private FileOutputerConfig getGlobalConfig(FileOutputerConfig config){
		try{
			/**Exchange global config **/
			String delayOutSeconds = GlobalConfig.getConfigByKey("exchange.outputer.delayOutSeconds");;
			if(delayOutSeconds!=null){
				config.setDelayOutSeconds(Integer.parseInt(delayOutSeconds));
			}
			String delayOutRandomSeconds = GlobalConfig.getConfigByKey("exchange.outputer.delayOutRandomSeconds");;
			if(delayOutRandomSeconds!=null){
				config.setDelayOutRandomSeconds(Integer.parseInt(delayOutRandomSeconds));
			}
			/**File global config **/
			String outFileLines = GlobalConfig.getConfigByKey("file.outputer.outFileLines");;
			// If this value were "10s", both delay values above would stay set, while this key and
			// every key below it would be skipped.
			if(outFileLines!=null){
				config.setOutFileLines(Integer.parseInt(outFileLines));
			}
			String closeFileSeconds = GlobalConfig.getConfigByKey("file.outputer.closeFileSeconds");;
			if(closeFileSeconds!=null){
				config.setCloseFileSeconds(Integer.parseInt(closeFileSeconds));
			}
			String closeFileMode = GlobalConfig.getConfigByKey("file.outputer.closeFileMode");;
			if(closeFileMode!=null){
				config.setCloseFileMode(Integer.parseInt(closeFileMode));
			}
			String isDebugOut = GlobalConfig.getConfigByKey("exchange.outputer.isDebugOut");;
			if(isDebugOut!=null){
				config.setDebugOut(Boolean.parseBoolean(isDebugOut));
			}
			String isOutPut = GlobalConfig.getConfigByKey("file.outputer.isOutPut");;
			if(isOutPut!=null){
				config.setOutPut(Boolean.parseBoolean(isOutPut));
			}
			return config;
		}catch(Exception e){
			logger.error("Get global config in global.properties error . ", e);
			return config;
		}
	}

	private void listFiles(File dir, List<File> all) {
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Directories pass the filter whatever their name, so the loop can descend into
				// them. File.listFiles guarantees no order, so the order of the resulting list can
				// differ between systems.
				if (file.getName().endsWith(".xml") || file.isDirectory()) {
					return true;
				}
				return false;
			}
		});
		for (File file : files) {
			if (file.isDirectory()) {
				listFiles(file, all);
			} else {
				all.add(file);
			}
		}
	}

	/**
	 * Test Utils Method
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// Configures log4j from Constants.LOG4J_CONFIG_PATH, then prints the first directory
		// dimension of the first HDFS outputer. It needs at least one such file with directoryDims
		// set.
		DOMConfigurator.configure(Constants.LOG4J_CONFIG_PATH);
		FileOutputerConfigParser parser = new FileOutputerConfigParser();
		List<FileOutputerConfig> list = parser.getHdfsConfigList();
		System.out.println(list.get(0).getDirectoryDimsArray()[0]);
	}

}
