/*
 * Runnable wrapper that starts one asynchronous JMS listener from a ConfigEntity and a message
 * parser; set both before the thread runs it.
 */
package com.jalrorio.plugins.jms.process;

import com.jalrorio.plugins.jms.entity.ConfigEntity;
import com.jalrorio.plugins.jms.service.IMessageParser;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

public class JmsConsumer implements Runnable {
	private static final Logger logger = Logger.getLogger(JmsConsumer.class);
	private ConfigEntity config;
	private IMessageParser parser;

	@Override
	public void run() {
		// A fresh listener is built on each run. consumeMessage only registers callbacks and
		// returns, so run ends once listening has begun, while delivery goes on in JMS threads.
		JmsListener listener = new JmsListener();
		listener.setConfigEntity(config);
		listener.setMessageParser(parser);
		try {
			listener.consumeMessage();
		} catch (JMSException e1) {
			logger.error(e1);
		} catch (Exception e1) {
			logger.error(e1);
		}
	}
	/**
	 * @return the config
	 */
	public ConfigEntity getConfig() {
		return config;
	}
	/**
	 * @param config the config to set
	 */
	public void setConfig(ConfigEntity config) {
		this.config = config;
	}
	/**
	 * @return the parser
	 */
	public IMessageParser getParser() {
		return parser;
	}
	/**
	 * @param parser the parser to set
	 */
	public void setParser(IMessageParser parser) {
		this.parser = parser;
	}
}
