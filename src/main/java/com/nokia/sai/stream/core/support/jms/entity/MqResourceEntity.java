/*
 * Holds the JMS objects opened for one destination, tied to its MqInfoEntity for life. Callers
 * fill the objects in through the setters and read back the connection, session, consumer and
 * producer. closeProducer tears down the producer, then the session, then the connection.
 */
package com.nokia.sai.stream.core.support.jms.entity;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * The open JMS objects of one destination.
 */
public class MqResourceEntity {

	/**
	 * Fixed at construction, it identifies the destination these objects belong to.
	 */
	private final MqInfoEntity mqInfo;
	private ConnectionFactory connFactory;
	private Connection connection;
	private Session session;
	private Destination destination;
	/**
	 * closeProducer does not touch this consumer.
	 */
	private MessageConsumer msgConsumer;
	private MessageProducer producer;

	public MqResourceEntity(MqInfoEntity mqInfo) {
		this.mqInfo = mqInfo;
	}

	public MqInfoEntity getMqInfo() {
		return mqInfo;
	}

	public void setConnFactory(ConnectionFactory connFactory) {
		this.connFactory = connFactory;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public void setDestination(Destination destination) {
		this.destination = destination;
	}

	public MessageConsumer getMsgConsumer() {
		return msgConsumer;
	}

	public void setMsgConsumer(MessageConsumer msgConsumer) {
		this.msgConsumer = msgConsumer;
	}

	public MessageProducer getProducer() {
		return producer;
	}

	public void setProducer(MessageProducer producer) {
		this.producer = producer;
	}

	/**
	 * Closes the producer, its session and its connection.
	 */
	public void closeProducer() throws JMSException {
		// The nested finally blocks make the session and connection closes run even when an
		// earlier close throws. An exception from a later close replaces the earlier one. A null
		// field throws NullPointerException at its own step, and the remaining closes still run.
		try {
			producer.close();
		} finally {
			try {
				session.close();
			} finally {
				connection.close();
			}
		}
	}
}
