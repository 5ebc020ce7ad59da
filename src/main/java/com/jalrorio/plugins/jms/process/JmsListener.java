/*
 * Connects to an ActiveMQ broker with the credentials and url of a ConfigEntity, subscribes to one
 * queue or topic, and hands each received message to an IMessageParser. consumeMessage drives the
 * setup: init builds the factory, connection, session and consumer, then the connection is started
 * and this object is registered as both message listener and exception listener. isConnection
 * turns true after registration and false on any connection exception. close tears the resources
 * down.
 */
package com.jalrorio.plugins.jms.process;

import com.jalrorio.plugins.jms.common.TransModeEnum;
import com.jalrorio.plugins.jms.entity.ConfigEntity;
import com.nokia.sai.stream.core.support.jms.entity.MessageEntity;
import com.jalrorio.plugins.jms.service.IMessageParser;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class JmsListener implements MessageListener, ExceptionListener {
	private static final Logger logger = Logger.getLogger(JmsListener.class);

	private Connection connection = null;
	private Session session = null;
	private MessageConsumer msgConsumer = null;
	private ConnectionFactory connFactory = null;
	Destination destination = null;
	private ConfigEntity configEntity;
	private IMessageParser messageParser;
	public Boolean isConnection = false;

	public void init() throws JMSException, Exception {
		ActiveMQConnectionFactory activeMQConnFactory = new ActiveMQConnectionFactory(configEntity.getUser(),
				configEntity.getPassword(), configEntity.getUrl());
		// ActiveMQ only deserializes ObjectMessage payloads from trusted packages, so the
		// MessageEntity package is added to the defaults; without it, getObject in onMessage would
		// fail for those messages.
		List<String> trustedPackages = new ArrayList<String>(activeMQConnFactory.getTrustedPackages());
		trustedPackages.add(MessageEntity.class.getPackage().getName());
		activeMQConnFactory.setTrustedPackages(trustedPackages);
		activeMQConnFactory.setTrustAllPackages(false);
		connFactory = activeMQConnFactory;
		connection = connFactory.createConnection();
		// The session is not transacted, and each message is acknowledged automatically once
		// onMessage returns.
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

		// Calling equalsIgnoreCase on the constant lets "queue" or "TOPIC" match, and a null mode
		// matches neither, leaving destination null.
		if (TransModeEnum.QUEUE.getValue().equalsIgnoreCase(configEntity.getTransMode())) {
			destination = session.createQueue(configEntity.getSubject());
		} else if (TransModeEnum.TOPIC.getValue().equalsIgnoreCase(configEntity.getTransMode())) {
			destination = session.createTopic(configEntity.getSubject());
		}

		msgConsumer = session.createConsumer(destination);
	}

	public void consumeMessage() throws JMSException, Exception {
		init();
		connection.start();
		msgConsumer.setMessageListener(this);
		connection.setExceptionListener(this);
		isConnection = true;
		logger.info("Consumer:->Begin listening...");
	}

	public void close() throws JMSException {
		logger.info("Consumer:->Closing connection");
		// Resources are closed in reverse order of creation; the null checks let close run before
		// init or after a failed init.
		if (msgConsumer != null) {
			msgConsumer.close();
		}
		if (session != null) {
			session.close();
		}
		if (connection != null) {
			connection.close();
		}
	}

	public void onMessage(Message message) {
		try {
			if (message instanceof TextMessage) {
				TextMessage txtMsg = (TextMessage) message;
				String msg = txtMsg.getText();
				messageParser.dealMessage(msg);
				logger.debug("Consumer:->Received: " + msg);
			} else {
				ObjectMessage objMsg = (ObjectMessage) message;
				MessageEntity msg = (MessageEntity) objMsg.getObject();
				messageParser.dealMessage(msg);
				logger.debug("Consumer:->Received: " + msg);
			}
		} catch (JMSException e) {
			logger.error("Consumer:->Receive message type error! ", e);
		}
	}

	@Override
	public void onException(JMSException exception) {
		// Only the flag is cleared here; no reconnect is attempted.
		isConnection = false;
	}

	/**
	 * @return the messageParser
	 */
	public IMessageParser getMessageParser() {
		return messageParser;
	}

	/**
	 * @param messageParser
	 *            the messageParser to set
	 */
	public void setMessageParser(IMessageParser messageParser) {
		this.messageParser = messageParser;
	}

	/**
	 * @return the configEntity
	 */
	public ConfigEntity getConfigEntity() {
		return configEntity;
	}

	/**
	 * @param configEntity
	 *            the configEntity to set
	 */
	public void setConfigEntity(ConfigEntity configEntity) {
		this.configEntity = configEntity;
	}
}
