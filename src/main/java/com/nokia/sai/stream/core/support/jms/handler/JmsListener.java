/*
 * Subscribes one service to messages on every broker endpoint in its config and forwards each
 * received payload to a consumer service under the service name. The constructor connects to each
 * endpoint and keeps a session and consumer for each one that succeeds. consumeMessage must then
 * be called to attach this object as message and exception listener and to start the connections,
 * since no message is delivered before start. Endpoints that fail to connect are logged and left
 * out, and are not retried later.
 */
package com.nokia.sai.stream.core.support.jms.handler;

import com.nokia.sai.stream.core.constants.TransModeEnum;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.JmsConsumerService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.jms.entity.MessageEntity;
import com.nokia.sai.stream.core.support.jms.entity.MqInfoEntity;
import com.nokia.sai.stream.core.support.jms.entity.MqResourceEntity;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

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

import org.apache.activemq.ActiveMQConnectionFactory;

/**
* <p>JmsListener</p>
* <p>消息监听</p>
*/
public class JmsListener implements MessageListener, ExceptionListener {

	private static final AppLogger logger = AppLoggerFactory.getLogger(JmsListener.class);
	
	private MqThemeEntity config;
	private JmsConsumerService jmsConsumerService;
	
	/**
	 * Holds only the endpoints whose connection, session and consumer were all created.
	 */
	private Map<MqInfoEntity,MqResourceEntity> mqResourceMap = Collections.synchronizedMap(new HashMap<MqInfoEntity,MqResourceEntity>());
	
	public JmsListener(MqThemeEntity config,JmsConsumerService jmsConsumerService) throws Exception {
		this.config = config;
		this.jmsConsumerService = jmsConsumerService;
		init();
	}
	
	private void init() throws JMSException, Exception{
		// init runs only from the constructor, so the map is always empty here and each endpoint
		// is tried exactly once.
		if(mqResourceMap.values().size() == 0){
			for(MqInfoEntity mqInfo : config.getMqList()){
				Connection connection = null;
				try {
					logger.info("JmsConsumer:->Try to connect:[URL=]"+ mqInfo.getUrl()
							+ ",[SUBJECT=]" + mqInfo.getSubject());
					ConnectionFactory connFactory = new ActiveMQConnectionFactory(
							mqInfo.getUser(), mqInfo.getPassword(), mqInfo.getUrl());

					connection = connFactory.createConnection();
					// The session is non-transacted with AUTO_ACKNOWLEDGE, so each message is
					// acknowledged once onMessage returns. Because onMessage catches every
					// exception, a message whose handling fails is still acknowledged and is not
					// redelivered.
					Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					Destination destination = null;
					// The constant is the receiver, so a null transMode matches neither mode
					// instead of throwing.
					if(TransModeEnum.QUEUE.getValue().equalsIgnoreCase(mqInfo.getTransMode())){
						destination = session.createQueue(mqInfo.getSubject());
					}else if(TransModeEnum.TOPIC.getValue().equalsIgnoreCase(mqInfo.getTransMode())){
						destination = session.createTopic(mqInfo.getSubject());
					}
					MessageConsumer msgConsumer = session.createConsumer(destination);
					logger.info("JmsConsumer:->Success to connect:[URL=]"+ mqInfo.getUrl()
							+ ",[SUBJECT=]" + mqInfo.getSubject());
					
					MqResourceEntity mqResource = new MqResourceEntity(mqInfo);
					mqResource.setConnection(connection);
					mqResource.setConnFactory(connFactory);
					mqResource.setDestination(destination);
					mqResource.setMsgConsumer(msgConsumer);
					mqResource.setSession(session);
					
					mqResourceMap.put(mqInfo, mqResource);
				} catch (Exception e) {
					logger.error("JmsConsumer:->Fail to connect:[URL=]"+ mqInfo.getUrl()
							+ ",[SUBJECT=]" + mqInfo.getSubject() + "; error = ", e);
					// Closes a connection that was opened before a later step failed, so a failed
					// endpoint leaves no open connection behind.
					if(connection != null){
						try {
							connection.close();
						} catch (JMSException closeEx) {
							logger.error("JmsConsumer:->Fail to close connection: ", closeEx);
						}
					}
				}
			}
			
		}
	}
	
	public void consumeMessage() throws JMSException, Exception {
		for(MqResourceEntity mqResource : mqResourceMap.values()){
			mqResource.getMsgConsumer().setMessageListener(this);
			mqResource.getConnection().setExceptionListener(this);
			mqResource.getConnection().start();
			logger.info("JmsListener:->Begin listening:[URL=]"+ mqResource.getMqInfo().getUrl()
					+ ",[SUBJECT=]" + mqResource.getMqInfo().getSubject());
		}
	}

	@Override
	public void onMessage(Message message) {
		try {
			if(logger.isDebugEnabled()){
				logger.debug("JmsListener:->Received: " + message);
			}
			String payload = (message instanceof TextMessage) ? ((TextMessage) message).getText() : null;
			// Text payloads that start with D_ or d_ are also logged at info level before the
			// normal handling below.
			if(payload != null && (payload.startsWith("D_") || payload.startsWith("d_"))){
				logger.info("JmsListener:->Received dimension tableName MQ message : " + message);
			}
			if (message instanceof TextMessage) {
				TextMessage txtMsg = (TextMessage) message;
				String msg = txtMsg.getText();
				jmsConsumerService.dealMessage(config.getServiceName(),msg);
			} else {
				// Anything that is not a TextMessage is taken to be an ObjectMessage carrying a
				// MessageEntity; any other type fails a cast and is only logged by the catch
				// below.
				ObjectMessage objMsg = (ObjectMessage)message;
				Serializable msg = (MessageEntity)objMsg.getObject();
				jmsConsumerService.dealMessage(config.getServiceName(),msg);
			}
		} catch (Exception e) {
			logger.error("JmsListener:->Receive message type error! ", e);
		}
	}

	@Override
	public void onException(JMSException exception) {
		logger.error("JmsListener error : ",exception);
	}

}
