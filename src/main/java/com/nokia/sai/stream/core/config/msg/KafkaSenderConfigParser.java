/*
 * Loads commons/kafkaSenderConfig.xml under the shared config path into a map from service name to
 * KafkaSenderConfig, using XStream with a Dom4J driver and element aliases. The first successful
 * parse is kept in a static field and returned on every later call without rereading the file. A
 * failed parse leaves the field null, so the next call tries again. main prints each loaded
 * entry's brokers and parameters.
 */
package com.nokia.sai.stream.core.config.msg;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

public class KafkaSenderConfigParser {

	private static final AppLogger logger = AppLoggerFactory.getLogger(KafkaSenderConfigParser.class);

	private static Map<String, KafkaSenderConfig> kafkaMsgConfigs;

	public static Map<String, KafkaSenderConfig> getConfig() throws AppException {

		File file = new File(Constants.CONFIG_PATH + "commons/kafkaSenderConfig.xml");

		if(kafkaMsgConfigs != null){
		    	return kafkaMsgConfigs;
		}
		try (FileInputStream in = new FileInputStream(file)) {
			XStream xstream = new XStream(new Dom4JDriver());

			// The root kafkas element becomes a Map whose kafka children are entries, each keyed
			// by a serviceName string and valued by a config element.
			xstream.alias("kafkas",Map.class);
			xstream.alias("kafka", Map.Entry.class);
			xstream.alias("serviceName",String.class);
			xstream.alias("config", KafkaSenderConfig.class);
			xstream.alias("properties",List.class);
			// prop and sys elements both become ParamDefConfig, with their name and value children
			// read into paramName and paramValue.
			xstream.alias("prop", ParamDefConfig.class);
			xstream.aliasField("name",ParamDefConfig.class,"paramName");
			xstream.aliasField("value",ParamDefConfig.class,"paramValue");
			xstream.alias("systems",List.class);
			xstream.alias("sys", ParamDefConfig.class);
			xstream.aliasField("name",ParamDefConfig.class,"paramName");
			xstream.aliasField("value",ParamDefConfig.class,"paramValue");
			kafkaMsgConfigs = (Map<String,KafkaSenderConfig>)xstream.fromXML(in);
		}
		catch (Exception e) {
			throw new AppException("Translate config file error :" + file, e);
		}
		return kafkaMsgConfigs;
	}

	public static void main(String[] args) throws AppException {

		Map<String, KafkaSenderConfig> kafkaSenderConfigs = KafkaSenderConfigParser.getConfig();
		for(KafkaSenderConfig config : kafkaSenderConfigs.values()){
			System.out.println(config.getBrokerList());
			if(config.getProperties() != null){
				for(ParamDefConfig paramDefConfig : config.getProperties()){
					System.out.println(paramDefConfig.getParamName()+"   :   "+paramDefConfig.getParamValue());
				}
			}
			if(config.getSystems() != null){
				for(ParamDefConfig paramDefConfig : config.getSystems()){
					System.out.println(paramDefConfig.getParamName()+"   :   "+paramDefConfig.getParamValue());
				}
			}


		}
	}


}
