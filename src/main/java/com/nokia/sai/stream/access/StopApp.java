/*
 * Sends control messages over JMS to running stream services, using consumer definitions read from
 * commons/jmsConfig.xml under the configured path. With two or more arguments it sends one message
 * to one named service; otherwise it runs a fixed shutdown sequence: stop the scanner, stop input
 * handling, then close output files, pausing between steps.
 */
package com.nokia.sai.stream.access;

import com.nokia.sai.stream.core.config.jms.JmsConfig;
import com.nokia.sai.stream.core.config.jms.JmsConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;
import com.nokia.sai.stream.core.support.jms.handler.JmsProducer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

public class StopApp {
	private static final AppLogger logger = AppLoggerFactory.getLogger(StopApp.class);
	
	public static void main(String[] args) {
		Map<String,MqThemeEntity> jmsConfMap;
		try {
			JmsConfigParser parser = new JmsConfigParser();
			JmsConfig jmsConfig = parser.getConfig(Constants.CONFIG_PATH+"commons/jmsConfig.xml");
			List<MqThemeEntity> consumerList = jmsConfig.getConsumerList();
			
			// Keyed by service name; if two consumers share a name, the later one in the list
			// wins.
			jmsConfMap = new HashMap<String,MqThemeEntity>();
			for(MqThemeEntity conf:consumerList) {
				jmsConfMap.put(conf.getServiceName(), conf);
			}
		} catch (AppException e1) {
			System.err.println("stop error,");
			e1.printStackTrace();
			return;
		}
		
		// Only args[0] and args[1] are used; a single argument falls through to the shutdown
		// sequence.
		if (args!=null && args.length>1) {
			System.out.println("-----params="+Arrays.toString(args));
			String mqTopic = args[0];
			String msg = args[1];
			
			JmsProducer producer = null;
			try {
				// An unknown service name sends nothing and prints nothing.
				if (jmsConfMap.containsKey(mqTopic)) {
					MqThemeEntity conf = jmsConfMap.get(mqTopic);
					producer = new JmsProducer(conf);
					producer.sendMessage(msg);
					System.err.println("send to:"+mqTopic+",msg="+msg+",success");
				}
			}catch (Exception e) {
				System.err.println("send to:"+mqTopic+",msg="+msg+",fail");
				e.printStackTrace();
			}finally {
				if ( producer != null ) {
					try {
						producer.close();
					} catch (JMSException e) {
						e.printStackTrace();
					}
				}
			}
			
		} else {
			System.out.println("----stop app----start----");
			JmsProducer scanProducer = null;
			JmsProducer inProducer = null;
			JmsProducer outProducer = null;
			// All three producers are created before any message goes out, so a failure building
			// one aborts the sequence before anything is stopped.
			try {
				
				MqThemeEntity scanStopConf = jmsConfMap.get("stream.inputer.scan");
				scanProducer = new JmsProducer(scanStopConf);
				
				MqThemeEntity inputStopConf = jmsConfMap.get("stream.inputer.handle");
				inProducer = new JmsProducer(inputStopConf);
				
				MqThemeEntity outputStopConf = jmsConfMap.get("stream.outputer.closefile");
				outProducer = new JmsProducer(outputStopConf);
				
				scanProducer.sendMessage("stop");
				System.out.println("----stop app----send msg to stream.inputer.scan stop");
				
				// The fixed pauses give each stage time to act before the next one is told: 10 s
				// after stopping the scanner, 10 s after stopping input handling, and 5 s between
				// the two close messages.
				Thread.sleep(10000);
				
				inProducer.sendMessage("stop");
				System.out.println("----stop app----send msg to stream.inputer.handle stop");
				
				Thread.sleep(10000);
				
				outProducer.sendMessage("close");
				System.out.println("----stop app----send msg to stream.outputer.closefile close");
				
				Thread.sleep(5000);
				
				outProducer.sendMessage("close:kafka");
				System.out.println("----stop app----send msg to stream.outputer.closefile close:kafka");
				
				System.out.println("----stop app----success----");
				
			} catch (Exception e) {
				logger.error("StopApp error,", e);
				e.printStackTrace();
			} finally {
				if ( scanProducer != null ) {
					try {
						scanProducer.close();
					} catch (JMSException e) {
						logger.error("StopApp error,", e);
						e.printStackTrace();
					}
				}
				if ( inProducer != null ) {
					try {
						inProducer.close();
					} catch (JMSException e) {
						logger.error("StopApp error,", e);
						e.printStackTrace();
					}
				}
				if ( outProducer != null ) {
					try {
						outProducer.close();
					} catch (JMSException e) {
						logger.error("StopApp error,", e);
						e.printStackTrace();
					}
				}
			}
		}
		
	}

}
