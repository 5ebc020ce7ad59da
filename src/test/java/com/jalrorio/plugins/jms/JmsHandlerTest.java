/*
 * Checks end to end that JmsHandler, configured from a pluginJms.xml written on the spot, sends
 * through its producer entry and hands both messages, in order, to the consumer entry's parser. An
 * in-memory broker from TestApp carries the messages. CollectingParser records text as itself and
 * a MessageEntity by its message type in a shared list, which the test polls.
 */
package com.jalrorio.plugins.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorio.plugins.jms.service.IMessageParser;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.support.jms.entity.MessageEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * The plug-in's handler: a consumer started from its config gets the text and object messages
 * that a producer entry sends.
 */
public class JmsHandlerTest {

	/**
	 * The list is static because the consumer entry names only the parser class. It is
	 * copy-on-write because the test thread reads it while messages arrive.
	 */
	static final List<Object> parsed = new CopyOnWriteArrayList<Object>();

	/**
	 * The parser class the consumer entry names.
	 */
	public static class CollectingParser implements IMessageParser {
		public void dealMessage(String txt) {
			parsed.add(txt);
		}

		public void dealMessage(MessageEntity msg) {
			parsed.add(msg.getMessageType());
		}
	}

	/**
	 * Builds a producer or consumer element with the shared id "notice", the URL of
	 * TestApp.startBroker and the queue subject. The extra argument adds elements such as
	 * parserClass.
	 */
	private static String entry(String tag, String extra) {
		return "<" + tag + "><id>notice</id><url>tcp://127.0.0.1:61616</url><user>admin</user><password>admin</password>"
				+ "<transMode>queue</transMode><subject>plugin.notice</subject>" + extra + "</" + tag + ">";
	}

	@Test
	public void handlerSendsAndReceives() throws Exception {
		BrokerService broker = TestApp.startBroker();
		// The parser reads its file below the application directory, here the tests' working one.
		new File("config").mkdirs();
		Files.write(new File("config/pluginJms.xml").toPath(), ("<JmsConfig><producerList>" + entry("producer", "")
				+ "</producerList><consumerList>"
				+ entry("consumer", "<parserClass>" + CollectingParser.class.getName() + "</parserClass>")
				+ "</consumerList></JmsConfig>").getBytes("UTF-8"));
		JmsHandler handler = new JmsHandler();
		handler.setJmsConfigFile("/config/pluginJms.xml");
		handler.startConsumer();

		MessageEntity message = new MessageEntity();
		message.setMessageType("sqlldr");
		assertTrue(handler.sendMessage("notice", "hello"));
		assertTrue(handler.sendMessage("notice", message));
		// Polls every 100 ms for at most 100 rounds, about ten seconds, and stops once two
		// messages are recorded.
		for (int i = 0; i < 100 && parsed.size() < 2; i++) {
			Thread.sleep(100);
		}
		broker.stop();

		// The index checks rely on the queue delivering in send order: the text first, then the
		// object message reduced to its type.
		assertEquals("hello", parsed.get(0));
		assertEquals("sqlldr", parsed.get(1));
	}
}
