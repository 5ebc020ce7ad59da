/*
 * Sends stop and control messages through the command-line senders to a local broker and records
 * what the consumer listeners receive. The class setup starts the broker and points the app at the
 * sample directory. It then initialises MessageService from its jmsConfig.xml and adds one handler
 * that appends the topic and message to a shared list. Each test clears the list, calls StopApp or
 * SendMqMessage, and polls until the expected count arrives before comparing in order.
 */
package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.config.jms.JmsConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.message.MessageService;
import com.nokia.sai.stream.inout.unit.SendMqMessage;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command-line senders against a broker, received as the topology receives: through the
 * listeners that MessageService starts for the consumer services of jmsConfig.xml.
 */
public class StopAppTest {

	private static BrokerService broker;
	/**
	 * A CopyOnWriteArrayList because the handler adds from listener threads while the test thread
	 * reads.
	 */
	private static final List<String> received = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void listen() throws Exception {
		broker = TestApp.startBroker();
		TestApp.use(TestApp.sample("app"));
		MessageService.init(new JmsConfigParser().getConfig(Constants.CONFIG_PATH + "commons/jmsConfig.xml"));
		MessageService.getInstance().addMessageHandler(new MessageHandler() {
			public void doMessage(MessageEntity messageEntity) {
				received.add(messageEntity.getTopicName() + " " + messageEntity.getMessage());
			}
		});
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	@Before
	public void clear() {
		// Restores the sample app, since missingJmsConfigSendsNothing switches to an empty
		// directory.
		TestApp.use(TestApp.sample("app"));
		received.clear();
	}

	/**
	 * Polls at most 100 times at 100 ms, about ten seconds, and returns without failing. The
	 * assertion that follows reports any shortfall.
	 */
	private static void awaitCount(int count) throws InterruptedException {
		for (int i = 0; i < 100 && received.size() < count; i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void stopSequenceReachesTheServicesInOrder() throws Exception {
		// No arguments sends the default stop sequence, and the list must match it in exact order.
		StopApp.main(new String[0]);
		awaitCount(4);

		assertEquals(Arrays.asList("stream.inputer.scan stop", "stream.inputer.handle stop",
				"stream.outputer.closefile close", "stream.outputer.closefile close:kafka"), received);
	}

	@Test
	public void oneMessageGoesToItsService() throws Exception {
		StopApp.main(new String[] { "stream.config.reload", "reload:ftp" });
		StopApp.main(new String[] { "no.such.service", "stop" });
		StopApp.main(new String[] { "stream.inputer.handle", "pause" });
		awaitCount(2);
		// The extra wait lets a stray delivery for no.such.service show up, so the equality also
		// proves none arrived.
		Thread.sleep(500);

		assertEquals(Arrays.asList("stream.config.reload reload:ftp", "stream.inputer.handle pause"), received);
	}

	@Test
	public void sendMqMessageReachesItsService() throws Exception {
		SendMqMessage.main(new String[] { "stream.outputer.closefile", "close" });
		awaitCount(1);

		assertEquals(Arrays.asList("stream.outputer.closefile close"), received);
	}

	@Test
	public void missingJmsConfigSendsNothing() throws Exception {
		// An empty temp directory holds no jmsConfig.xml, so nothing is sent and the list stays
		// empty after the wait.
		TestApp.use(Files.createTempDirectory("app").toFile());
		StopApp.main(new String[0]);
		Thread.sleep(500);

		assertTrue(received.isEmpty());
	}
}
