/*
 * Sends a service's messages to every broker endpoint in its config and connects lazily on the
 * first send. Each send first calls init, which connects only while no endpoint is held, and then
 * sends the message to each held endpoint in turn. close empties the held endpoints so that the
 * next send connects again.
 */
package com.nokia.sai.stream.core.support.jms.handler;

import com.nokia.sai.stream.core.constants.TransModeEnum;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.jms.JmsSenderServiceImpl;
import com.nokia.sai.stream.core.support.jms.entity.MqInfoEntity;
import com.nokia.sai.stream.core.support.jms.entity.MqResourceEntity;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
* <p>JmsProducer</p>
* <p>Producer消息发送者</p>
*/
public class JmsProducer {
	private static final AppLogger logger = AppLoggerFactory.getLogger(JmsSenderServiceImpl.class);
	private MqThemeEntity config = null;
	/**
	 * Filled by init and emptied by close. While it holds at least one endpoint, init does not
	 * retry the endpoints that failed.
	 */
	private Map<MqInfoEntity,MqResourceEntity> mqResourceMap = Collections.synchronizedMap(new HashMap<MqInfoEntity,MqResourceEntity>());
	
	public JmsProducer(MqThemeEntity config){
		this.config = config;
	}
	
	/**
	 * Marked synchronized so that concurrent first sends do not both connect every endpoint. If
	 * every endpoint fails, the map stays empty, nothing is sent, and each later send tries all
	 * endpoints again.
	 */
	private synchronized void init() throws JMSException, Exception{
		if(mqResourceMap.values().size() == 0){
			for(MqInfoEntity mqInfo : config.getMqList()){
				Connection connection = null;
				try {
					logger.info("JmsProducer:->Try to connect:[URL=]"+ mqInfo.getUrl()
							+ ",[SUBJECT=]" + mqInfo.getSubject());
					ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
							mqInfo.getUser(), mqInfo.getPassword(), mqInfo.getUrl());

					connection = connectionFactory.createConnection();
					Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					Destination destination = null;
					// Here the config value is the receiver, so a null transMode throws
					// NullPointerException, which the catch below logs before skipping that
					// endpoint.
					if(mqInfo.getTransMode().equalsIgnoreCase(TransModeEnum.QUEUE.getValue())){
						destination = session.createQueue(mqInfo.getSubject());
					}else if(mqInfo.getTransMode().equalsIgnoreCase(TransModeEnum.TOPIC.getValue())){
						destination = session.createTopic(mqInfo.getSubject());
					}
					MessageProducer producer = session.createProducer(destination);
					// 设置不持久化
					producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
					MqResourceEntity mqResource = new MqResourceEntity(mqInfo);
					mqResource.setConnection(connection);
					mqResource.setConnFactory(connectionFactory);
					mqResource.setDestination(destination);
					mqResource.setProducer(producer);
					mqResource.setSession(session);

					mqResource.getConnection().start();
					// An endpoint is stored only after every earlier step succeeds, so the send
					// methods never see a half-built one.
					mqResourceMap.put(mqInfo, mqResource);
					logger.info("JmsProducer:->Success to connect:[URL=]"+ mqInfo.getUrl()
							+ ",[SUBJECT=]" + mqInfo.getSubject());
				} catch (Exception e) {
					logger.error("JmsProducer:->Fail to connect:[URL=]"+ mqInfo.getUrl()
							+ ",[SUBJECT=]" + mqInfo.getSubject() + "; error = ", e);
					if(connection != null){
						try {
							connection.close();
						} catch (JMSException ce) {
							logger.error("JmsProducer:->Fail to close connection:[URL=]" + mqInfo.getUrl() + "; error = ", ce);
						}
					}
				}
			}
		}
	}
	
	public void sendMessage(String message) throws JMSException, Exception {
		init();
		// If the send to one endpoint throws, the loop stops and the exception goes to the caller,
		// so the remaining endpoints do not get this message.
		for(MqResourceEntity mqResource : mqResourceMap.values()){
			TextMessage msg = mqResource.getSession().createTextMessage(message);
			mqResource.getProducer().send(msg);
			if(logger.isDebugEnabled()){
				logger.debug("Producer:->Message sent:" + mqResource.getMqInfo().getSubject() + " complete!" + message);
			}
		}
	}
	
	public void sendMessage(Serializable message) throws JMSException, Exception {
		init();
		for(MqResourceEntity mqResource : mqResourceMap.values()){
			// Uses the same fan-out as the text overload but sends an ObjectMessage, so the
			// payload is serialized and each receiver needs its class to read it.
			ObjectMessage msg = mqResource.getSession().createObjectMessage(message);
			mqResource.getProducer().send(msg);
			if(logger.isDebugEnabled()){
				logger.debug("Producer:->Message sent:" + mqResource.getMqInfo().getSubject() + " complete!" + message);
			}
		}
	}
	
	/**
	 * Calls closeProducer on each held endpoint, then clears the map so that the next send runs a
	 * full reconnect through init.
	 */
	public void close() throws JMSException {
		for(MqResourceEntity mqResource : mqResourceMap.values()){
			mqResource.closeProducer();
		}
		mqResourceMap.clear();
	}
}
