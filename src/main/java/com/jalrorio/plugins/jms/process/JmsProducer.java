/*
 * Sends text or serializable object messages to the queue or topic named in its ConfigEntity on an
 * ActiveMQ broker. Each sendMessage call first runs init, which opens a new connection, session
 * and producer and stores them in the fields; it then starts the connection and sends one message.
 * close releases whatever the last init created, and setConfigEntity must come before any send.
 */
package com.jalrorio.plugins.jms.process;

import com.jalrorio.plugins.jms.common.TransModeEnum;
import com.jalrorio.plugins.jms.entity.ConfigEntity;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class JmsProducer {
	private static final Logger logger = Logger.getLogger(JmsProducer.class);
	
	private Connection connection = null;
	private Session session = null;
	private Destination destination = null;
	private MessageProducer producer = null;
	private ConfigEntity configEntity = null;

	private void init(String messageType, String subject) throws JMSException, Exception {
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(configEntity.getUser(), configEntity.getPassword(),
				configEntity.getUrl());
		connection = connectionFactory.createConnection();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

		// The mode is matched ignoring case, so "queue" selects a queue; a mode that matches
		// neither leaves destination as it was.
		if (messageType.equalsIgnoreCase(TransModeEnum.QUEUE.getValue())) {
			destination = session.createQueue(subject);
		} else if (messageType.equalsIgnoreCase(TransModeEnum.TOPIC.getValue())) {
			destination = session.createTopic(subject);
		}

		producer = session.createProducer(destination);
		// Messages are sent non-persistent, so the broker does not store them to survive a
		// restart.
		producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		logger.info("Connect jms server succeed!" + connection);
	}

	public void sendMessage(String message) throws JMSException, Exception {
		init(configEntity.getTransMode(), configEntity.getSubject());
		TextMessage msg = session.createTextMessage(message);
		connection.start();
		producer.send(msg);
		logger.debug("Producer:->Message sent complete!" + message);
	}

	/**
	 * Follows the same path as the text overload but wraps the payload in an ObjectMessage; a
	 * consumer reading it needs the payload's package trusted.
	 */
	public void sendMessage(Serializable message) throws JMSException, Exception {
		init(configEntity.getTransMode(), configEntity.getSubject());
		ObjectMessage msg = session.createObjectMessage(message);
		connection.start();
		producer.send(msg);
		logger.debug("Producer:->Message sent complete!" + message);
	}

	public void close() throws JMSException {
		if (producer != null) {
			producer.close();
		}
		if (session != null) {
			session.close();
		}
		if (connection != null) {
			connection.close();
		}
	}
	/**
	 * @return the configEntity
	 */
	public ConfigEntity getConfigEntity() {
		return configEntity;
	}
	/**
	 * @param configEntity the configEntity to set
	 */
	public void setConfigEntity(ConfigEntity configEntity) {
		this.configEntity = configEntity;
	}
}
