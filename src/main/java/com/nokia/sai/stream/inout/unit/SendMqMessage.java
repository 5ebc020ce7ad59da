/*
 * Command-line sender that publishes one message to a JMS destination chosen by service name. It
 * loads the consumer entries from commons/jmsConfig.xml into a map by service name, builds a
 * producer from the matching entry for one of four accepted names, sends args[1], and closes the
 * producer whenever one was built.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.jms.JmsConfig;
import com.nokia.sai.stream.core.config.jms.JmsConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;
import com.nokia.sai.stream.core.support.jms.handler.JmsProducer;

import java.util.HashMap;
import java.util.Map;

public class SendMqMessage {
	
	private static final AppLogger logger = AppLoggerFactory.getLogger(SendMqMessage.class);
	
	/**
	 * Expects the service name in args[0] and the message in args[1]; missing arguments land in
	 * the catch as an error log. Any other service name sends and prints nothing.
	 */
	public static void main(String[] args)  {

		JmsProducer producer = null;
		try {
			Map<String, MqThemeEntity> serverMqMap = initMessage();
			String serviceName = args[0];
			String msg = args[1];
			if (serviceName.equals("stream.inputer.scan")){
				MqThemeEntity sender = serverMqMap.get(serviceName);
				producer = new JmsProducer(sender);
				producer.sendMessage(msg);
				System.out.println("send mq message success,serviceName:"+serviceName+",message:"+msg);
			} else if (serviceName.equals("stream.inputer.handle")){
				MqThemeEntity sender = serverMqMap.get(serviceName);
				producer = new JmsProducer(sender);
				producer.sendMessage(msg);
				System.out.println("send mq message success,serviceName:"+serviceName+",message:"+msg);
			} else if (serviceName.equals("stream.config.reload")){
				MqThemeEntity sender = serverMqMap.get(serviceName);
				producer = new JmsProducer(sender);
				producer.sendMessage(msg);
				System.out.println("send mq message success,serviceName:"+serviceName+",message:"+msg);
			} else if (serviceName.equals("stream.outputer.closefile")){
				MqThemeEntity sender = serverMqMap.get(serviceName);
				producer = new JmsProducer(sender);
				producer.sendMessage(msg);
				System.out.println("send mq message success,serviceName:"+serviceName+",message:"+msg);
			}
	
		} catch (Exception e) {
			logger.error("send message is error,",e);
		} finally {
			if (producer != null) {
				try {
					producer.close();
				} catch (Exception e) {
					logger.error("close producer is error,",e);
				}
			}
		}
	}
	
	/**
	 * Uses the consumer entries, so the message goes to the destination the consuming side is
	 * configured for. Returns an empty map when there are none, and a duplicate service name keeps
	 * the last entry.
	 */
	private static Map<String, MqThemeEntity> initMessage() throws AppException {
		JmsConfigParser parser = new JmsConfigParser();
		Map<String, MqThemeEntity> jmsSenderMap = new HashMap<String, MqThemeEntity>();
		JmsConfig jmsConfig = parser.getConfig(Constants.CONFIG_PATH
				+ "commons/jmsConfig.xml");
		// init consumer
		if (jmsConfig.getConsumerList() != null
				&& jmsConfig.getConsumerList().size() > 0) {
			for (MqThemeEntity conf : jmsConfig.getConsumerList()) {
				jmsSenderMap.put(conf.getServiceName(), conf);
			}
		}
		return jmsSenderMap;
	}
}
