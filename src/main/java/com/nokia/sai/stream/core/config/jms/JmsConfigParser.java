/*
 * Loads a JmsConfig from an XML file path. getConfig checks that the file exists, builds a table
 * from XML element names to the classes they become, and passes both to XmlUtil.xmlToObject. main
 * is a demo that reads the shared commons file and prints each consumer's MQ urls.
 */
package com.nokia.sai.stream.core.config.jms;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.jms.entity.MqInfoEntity;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;
import com.nokia.sai.stream.core.util.XmlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JmsConfigParser {
	private static final AppLogger logger = AppLoggerFactory.getLogger(JmsConfigParser.class);

	public JmsConfig getConfig(String xmlFile) throws AppException {
		File file = new File(xmlFile);

		// Failing here gives a message that names the path, before any parsing starts.
		if (!file.exists()) {
			throw new AppException("Jms config file is not exists . file : " + xmlFile);
		}

		// producerList and consumerList become Lists whose producer and consumer children are
		// MqThemeEntity, and each mqList holds mqInfo elements read as MqInfoEntity.
		Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();
		aliasMap.put("jmsConfig", JmsConfig.class);
		aliasMap.put("producerList", List.class);
		aliasMap.put("producer", MqThemeEntity.class);
		
		aliasMap.put("consumerList", List.class);
		aliasMap.put("consumer", MqThemeEntity.class);
		
		aliasMap.put("mqList", List.class);
		aliasMap.put("mqInfo", MqInfoEntity.class);

		// The cast assumes the file's root element is jmsConfig.
		JmsConfig jmsConfig = (JmsConfig) XmlUtil.xmlToObject(file, aliasMap);
		return jmsConfig;
	}
	public static void main(String[] args) throws Exception {
		JmsConfigParser parser = new JmsConfigParser();
		// Demo only: reads commons/jmsConfig.xml under Constants.CONFIG_PATH and prints the url of
		// every MQ entry of every consumer.
		JmsConfig config = parser.getConfig(Constants.CONFIG_PATH+"commons/jmsConfig.xml");
		
		List<MqThemeEntity> consumerList = config.getConsumerList();
		for(MqThemeEntity conf : consumerList) {
			List<MqInfoEntity> mqInfoList = conf.getMqList();
			for(MqInfoEntity mq : mqInfoList) {
				System.out.println(mq.getUrl());
			}
		}
	}
}
