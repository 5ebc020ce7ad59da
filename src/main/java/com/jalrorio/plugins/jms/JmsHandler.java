/*
 * Reads JMS producer and consumer settings from the XML file named by jmsConfigFile and uses them
 * to start consumer threads or to send single messages. getConfig runs the parser and then
 * convertConfig, which indexes producers by id so the key-based sendMessage overloads can find
 * their settings. The overloads taking a ConfigEntity never touch the configuration file. Each
 * send opens a fresh JmsProducer, closes it in a finally block, and reports the outcome as a
 * boolean instead of throwing.
 */
package com.jalrorio.plugins.jms;

import com.jalrorio.plugins.jms.config.JmsConfig;
import com.jalrorio.plugins.jms.config.JmsConfigParser;
import com.jalrorio.plugins.jms.entity.ConfigEntity;
import com.nokia.sai.stream.core.support.jms.entity.MessageEntity;
import com.jalrorio.plugins.jms.process.JmsConsumer;
import com.jalrorio.plugins.jms.process.JmsProducer;
import com.jalrorio.plugins.jms.service.IMessageParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

public class JmsHandler {
	
	private static final Logger logger = Logger.getLogger(JmsHandler.class);
	
	/**
	 * Must be set through setJmsConfigFile before startConsumer or a key-based sendMessage,
	 * because getConfig hands this path to the parser.
	 */
	private String jmsConfigFile;
	
	private JmsConfig config;
	
	/**
	 * When the config field is null, parses the file with JmsConfigParser (setXmlFile, then init,
	 * then getConfig) and returns the result with its producer map filled in.
	 */
	private JmsConfig getConfig() throws Exception {
		if(config == null) {
			JmsConfigParser parser = new JmsConfigParser();
			parser.setXmlFile(jmsConfigFile);
			parser.init();
			JmsConfig jmsConfig = parser.getConfig();
			return convertConfig(jmsConfig);
		} else {
			return config;
		}
	}
	
	/**
	 * If two producers share an id, the later one in the list replaces the earlier one in the map.
	 */
	private JmsConfig convertConfig(JmsConfig jmsConfig) {
		List<ConfigEntity> producerList = jmsConfig.getProducerList();
		Map<String, ConfigEntity> producerMap = new HashMap<String, ConfigEntity>();
		for(ConfigEntity config : producerList) {
			producerMap.put(config.getId(), config);
		}
		jmsConfig.setProducerMap(producerMap);
		return jmsConfig;
	}
	
	public void startConsumer() {
		try {
			List<ConfigEntity> configList = getConfig().getConsumerList();
			for(ConfigEntity config : configList) {
				// The parser class is created reflectively, so it needs an accessible no-argument
				// constructor and must implement IMessageParser.
				Class<?> parserClass = Class.forName(config.getParserClass());
				IMessageParser parser = (IMessageParser)parserClass.newInstance();
				JmsConsumer consumer = new JmsConsumer();
				consumer.setConfig(config);
				consumer.setParser(parser);
				Thread consumerThread = new Thread(consumer);
				consumerThread.setName(config.getSubject());
				consumerThread.start();
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	public boolean sendMessage(String key, MessageEntity message) {
		try {
			ConfigEntity config = getConfig().getProducerMap().get(key);
			JmsProducer producer = new JmsProducer();
			producer.setConfigEntity(config);
			// close runs whether or not the send throws. An exception from either the send or the
			// close is logged, and the method returns false.
			try {
				producer.sendMessage(message);
			} finally {
				producer.close();
			}
			return true;
		} catch (JMSException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		}
		return false;
	}
	
	public boolean sendMessage(ConfigEntity config, MessageEntity message) {
		try {
			JmsProducer producer = new JmsProducer();
			producer.setConfigEntity(config);
			try {
				producer.sendMessage(message);
			} finally {
				producer.close();
			}
			return true;
		} catch (JMSException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		}
		return false;
	}
	
	public boolean sendMessage(String key, String message) {
		try {
			ConfigEntity config = getConfig().getProducerMap().get(key);
			JmsProducer producer = new JmsProducer();
			producer.setConfigEntity(config);
			try {
				producer.sendMessage(message);
			} finally {
				producer.close();
			}
			return true;
		} catch (JMSException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		}
		return false;
	}
	
	public boolean sendMessage(ConfigEntity config, String message) {
		try {
			JmsProducer producer = new JmsProducer();
			producer.setConfigEntity(config);
			try {
				producer.sendMessage(message);
			} finally {
				producer.close();
			}
			return true;
		} catch (JMSException e) {
			logger.error(e);
		} catch (Exception e) {
			logger.error(e);
		}
		return false;
	}

	public String getJmsConfigFile() {
		return jmsConfigFile;
	}

	public void setJmsConfigFile(String jmsConfigFile) {
		this.jmsConfigFile = jmsConfigFile;
	}
	
}
