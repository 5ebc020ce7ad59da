/*
 * Reads the inputer Kafka settings from inputer/kafkaInputerConfig.xml under Constants.CONFIG_PATH
 * into a list of KafkaInputerConfig, each holding its topics. The list is cached in a static
 * field, so later calls return the same list without reading the file again. main prints each
 * service name with its topics' names and thread counts.
 */
package com.nokia.sai.stream.core.config.kafka;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.XmlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KafkaInputerConfigParser {

	private static final AppLogger logger = AppLoggerFactory.getLogger(KafkaInputerConfigParser.class);
	
	private static List<KafkaInputerConfig> kafkaInputerConfigs;
	
	public static List<KafkaInputerConfig> getConfigs() throws AppException {
		File file = new File(Constants.CONFIG_PATH+"inputer/kafkaInputerConfig.xml");
		
		// On a cache hit the file is not read again, so later edits to it are not seen by this
		// class.
		if(kafkaInputerConfigs!=null) return kafkaInputerConfigs;
		
		KafkaInputerConfig config = null;
		
		// kafkas maps to the outer List, each kafka element to a KafkaInputerConfig, and nested
		// topics/topic to a List of Topic.
		Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();
		aliasMap.put("kafkas", List.class);
		aliasMap.put("kafka", KafkaInputerConfig.class);
		aliasMap.put("topics", List.class);
		aliasMap.put("topic", Topic.class);
		try {
			kafkaInputerConfigs = (List<KafkaInputerConfig>) XmlUtil.xmlToObject(file, aliasMap);
		} catch (Exception e) {
			throw new AppException("Translate config file error :" + file , e);
		}
		logger.info("Read config file success : " + config);
		return kafkaInputerConfigs;
	}
	public static void main(String[] args) throws AppException {
		List<KafkaInputerConfig> kafkaInputerConfigs = getConfigs();
		
		for(KafkaInputerConfig config : kafkaInputerConfigs) {
			System.out.println(config.getServiceName());
			for(Topic topic : config.getTopics()) {
				System.out.println(topic.getName());
				System.out.println(topic.getThreadNum());
			}
		}
	}
}
