/*
 * Wraps one JmsProducer per configured service and keeps send failures from reaching the caller,
 * because every exception is logged instead. Maps go out as a MessageEntity tagged sqlldr, Strings
 * as text messages and other objects as object messages. A failed send closes the producer, which
 * empties its connections so the next send reconnects.
 */
package com.nokia.sai.stream.core.support.jms;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.JmsSenderService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;
import com.nokia.sai.stream.core.support.jms.handler.JmsProducer;
import com.nokia.sai.stream.core.support.jms.entity.MessageEntity;

import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSException;

/**
*<p>JmsSenderServiceImpl</p>
*<p>发送消息接口实现</p>
*/
public class JmsSenderServiceImpl implements JmsSenderService {
	
	private static final AppLogger logger = AppLoggerFactory.getLogger(JmsSenderServiceImpl.class);
	private JmsProducer producer;
	
	public JmsSenderServiceImpl(MqThemeEntity config){
		producer = new JmsProducer(config);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void sendMessage(Object msg) {
		try{
			// A null message goes to the catch block below, so it is logged rather than thrown.
			if(msg == null) throw new Exception("msg is null!!!");
			if(msg instanceof Map){
				MessageEntity message = new MessageEntity();
				message.setMessageType("sqlldr");
				message.setMessageMap((Map)msg);
				sendObjMessage(message);
			}else{
				sendObjMessage(msg);
			}
		}catch(Exception e){
			logger.error("Send message error : ",e);
		}
	}

	/**
	 * 发送消息对象，失败时关闭Producer
	 * @param message
	 * @return 是否发送成功
	 */
	private boolean sendObjMessage(Object message) {
		try{
			if(message instanceof String){
				producer.sendMessage((String)message);
			}else{
				// Any other object must be Serializable; if it is not, the cast fails and is
				// handled like a send error, which closes the producer.
				producer.sendMessage((Serializable)message);
			}
			return true;
		}catch (Exception e) {
			logger.error("Send message error : ",e);
			try {
				if (producer != null)
					producer.close();
			} catch (JMSException ex) {
				logger.error("JmsProducer close error : ",ex);
			}
			return false;
		}
	}
}
