/*
 * Reads commons/hdfsConfig.xml under Constants.CONFIG_PATH with XStream into a map from service
 * name to HdfsConfig, and caches it in the single instance created when the class loads. The first
 * successful getConfig call parses and logs the map. Later calls return that same map object
 * without reading the file again.
 */
package com.nokia.sai.stream.core.config.hdfs;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * HDFS集群配置文件解析类
 *
 */
public class HdfsConfigParser {
	
	private final AppLogger logger = AppLoggerFactory.getLogger(HdfsConfigParser.class);
	
	
	private static HdfsConfigParser oHdfsConfigParser = new HdfsConfigParser();
	
	/**
	 * Stays null until a parse succeeds, so a failed call caches nothing and the next call reads
	 * the file again.
	 */
	private Map<String,HdfsConfig> hdfsConfigs = null;
	
	
	private HdfsConfigParser(){
		;
	}
	
	public static HdfsConfigParser getInstance(){
		return oHdfsConfigParser;
	}
	
	public  Map<String,HdfsConfig> getConfig() throws AppException{
		
		if(hdfsConfigs != null) return hdfsConfigs;
		
		File file = new File(Constants.CONFIG_PATH + "commons/hdfsConfig.xml");
		FileInputStream in = null;
		try {
			   XStream xstream = new XStream(new Dom4JDriver());
			   in = new FileInputStream(file);
			   
			   xstream.alias("hdfs", Map.class);
			   xstream.alias("service", Map.Entry.class);
			   xstream.alias("name", String.class);
			   xstream.alias("config", HdfsConfig.class);
			   xstream.alias("HAProperties", List.class);
			   xstream.alias("property", ParamDefConfig.class);
			   xstream.alias("properties", List.class);
			   xstream.alias("prop", ParamDefConfig.class);
			   // These field aliases apply to ParamDefConfig under both the "property" and "prop"
			   // elements, so each item's name and value children fill paramName and paramValue.
			   xstream.aliasField("name", ParamDefConfig.class, "paramName");
			   xstream.aliasField("value", ParamDefConfig.class, "paramValue");
			   
			   hdfsConfigs= (Map<String,HdfsConfig>)xstream.fromXML(in);
			   
		} catch (Exception e) {
			throw new AppException("Translate config file error :" + file ,e);
		}finally{
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					// A close failure is only logged, so a map that was already parsed is still
					// cached and returned.
					logger.error("", e);
				}
			}
		}
		
		logger.info("Read config file success : " + hdfsConfigs);
		return hdfsConfigs;
	}
	
	
	public static void main(String args[]) throws AppException{
		 System.out.println(HdfsConfigParser.getInstance().getConfig());
	}
	
}
