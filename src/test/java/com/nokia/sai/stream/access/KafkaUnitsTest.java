/*
 * Tests Kafka input and output units against a broker on this machine. The class setup starts the
 * broker and points the copied sample's receiver, sender and zk configs at it. It then declares
 * two inputers and opens the "blend" inputer once, so one queue is shared by several tests. Each
 * test either sends messages with KafkaHosts.send or calls a unit's execute directly, then turns
 * the results into strings with taken or reads them back from a topic. Tests on blendQueue rely on
 * earlier tests having drained it, because leftover entries would show up in the next test's
 * results.
 */
package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.converter.KafkaInputConverter;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.entity.KafkaInputEntity;
import com.nokia.sai.stream.core.framework.StreamTopology;
import com.nokia.sai.stream.core.framework.config.StormBoltConfig;
import com.nokia.sai.stream.core.framework.grouping.GroupingHandle;
import com.nokia.sai.stream.core.framework.grouping.RandomGrouping;
import com.nokia.sai.stream.core.framework.grouping.entity.ComponentPackage;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.inputer.IInputer;
import com.nokia.sai.stream.core.framework.message.MessageService;
import com.nokia.sai.stream.core.framework.unit.IUnit;
import com.nokia.sai.stream.core.util.JavassistUtil;
import com.nokia.sai.stream.core.util.SerializeUtil;
import com.nokia.sai.stream.inout.converter.Counter2KafkaDefineEntityConverter;
import com.nokia.sai.stream.inout.converter.Counter2KafkaEntityConverter;
import com.nokia.sai.stream.inout.inputer.KafkaBlendInputer;
import com.nokia.sai.stream.inout.unit.KafkaPackageDefineUnit;
import com.nokia.sai.stream.inout.unit.KafkaPackageUnit;
import com.nokia.sai.stream.inout.unit.KafkaSenderUnit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Kafka jobs built from the config of samples/kafka by the framework's builders and fed
 * directly, against a broker on this machine: KafkaBlendInputer (engine input), the counter
 * outputs through KafkaPackageUnit and KafkaPackageDefineUnit to KafkaSenderUnit, and the rules
 * they rest on (biz codes, pause, reset, package limits, close:kafka).
 */
public class KafkaUnitsTest {

	/**
	 * Filled by the blend inputer opened once in start, so whatever one test leaves here is seen
	 * by the next.
	 */
	private static final BlockingQueue<Object> blendQueue = new LinkedBlockingQueue<Object>();

	@BeforeClass
	public static void start() throws Exception {
		// Order matters: the broker starts, the copied commons configs are rewritten through
		// KafkaHosts.point, and AccessUnits.start runs only after every file is written.
		KafkaHosts.start();
		File app = AccessUnits.copy("samples/kafka");
		// Each config is read from the copy's config folder, passed through KafkaHosts.point and
		// written back under the same name.
		for (String name : new String[] { "commons/kafkaReceiverConfig.xml", "commons/kafkaSenderConfig.xml",
				"commons/zkConfig.xml" }) {
			TestApp.write(app, name, KafkaHosts.point(new String(Files.readAllBytes(new File(app, "config/" + name)
					.toPath()), "UTF-8")));
		}
		// Declares exactly two inputers, "blend" with no params and "files" with
		// KafkaInputerServiceName demoFiles; inputer("blend") and inputer("files") look them up by
		// these names.
		TestApp.write(app, "topology/inputer.xml", "<inputers><inputer><name>blend</name><ref>kafkaBlendInputer</ref>"
				+ "<groupings/><params/></inputer><inputer><name>files</name><ref>hdfsInputer</ref><groupings/><params>"
				+ AccessUnits.param("KafkaInputerServiceName", "demoFiles") + "</params></inputer></inputers>");
		AccessUnits.start();

		StreamTopology.initInputerConfig();
		// open() registers the inputer for its control messages, as after the spout's builder.
		inputer("blend", blendQueue);
	}

	/**
	 * The inputer of the name built from config as a spout builds it, sending to the queue, and
	 * opened.
	 */
	static IInputer inputer(String name, BlockingQueue<Object> queue) throws Exception {
		// The bolt config names only this inputer and no components, so the init context holds one
		// inputer config, which is why get(0) is taken; the inputer is rebuilt from that config's
		// serialized bytes.
		StormBoltConfig bolt = new StormBoltConfig();
		bolt.setInputers(Arrays.asList(name));
		bolt.setComponents(new ArrayList<String>());
		IInputer inputer = (IInputer) SerializeUtil.bytes2Obj(StreamTopology.buildStreamInitContext(bolt)
				.getInputerConfigs().get(0).getSerializeObject());
		// The grouping is set before open, so the test queue is in place when input starts.
		inputer.setGroupings(Arrays.asList(grouping(queue)));
		inputer.open();
		return inputer;
	}

	@AfterClass
	public static void stop() {
		AccessUnits.stop();
		KafkaHosts.stop();
	}

	static IGrouping grouping(BlockingQueue<Object> queue) {
		RandomGrouping grouping = new RandomGrouping();
		// The list holds a single queue, so the random grouping has only one place to send each
		// package.
		grouping.setCacheSize(1);
		grouping.setQueueList(Arrays.asList(queue));
		return grouping;
	}

	/**
	 * What reached the queue within the seconds: "bizCode:line" for engine input, "service:line"
	 * for access lines, "topic:message" for raw messages.
	 */
	static List<String> taken(BlockingQueue<Object> queue, int count, int seconds) throws Exception {
		List<String> taken = new ArrayList<String>();
		// The loop ends at count items or at the deadline, whichever comes first. A count higher
		// than what arrives therefore waits the full time and returns what came; the converter
		// test asks for 4 within 1 s but expects 3.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (taken.size() < count && System.currentTimeMillis() < end) {
			// poll gives null after 100 ms without data, which counts as an empty package so the
			// deadline is checked again; one package can hold several entities, so the list can
			// grow past count.
			ComponentPackage pkg = (ComponentPackage) queue.poll(100, TimeUnit.MILLISECONDS);
			for (Object one : pkg == null ? new ArrayList<Object>() : pkg.getList()) {
				// InOutEntity becomes bizCode plus its data joined by "|", and QueueEntity becomes
				// service and data. Anything else is cast to KafkaInputEntity and decoded with its
				// own charset; any other type throws ClassCastException.
				taken.add(one instanceof InOutEntity ? ((InOutEntity) one).getBizCode() + ":"
						+ String.join("|", ((InOutEntity) one).getDatas()) : one instanceof QueueEntity
						? ((QueueEntity) one).getServiceName() + ":" + ((QueueEntity) one).getData()
						: ((KafkaInputEntity) one).getTopic() + ":" + new String(((KafkaInputEntity) one).getMsgBytes(),
								((KafkaInputEntity) one).getCharset()));
			}
		}
		return taken;
	}

	@Test
	public void blendInputerRoutesLinesByBizCode() throws Exception {
		// The DEMO-headed message carries two lines, the OTHER-headed one a single line, and the
		// last has no header. All three expected results are DEMO_XDR, so the OTHER message must
		// yield nothing and the unheaded line must fall to DEMO_XDR.
		KafkaHosts.send("demo_blend", "DEMO`a,1\nb,2", "OTHER`x,9", "c,3");
		assertEquals(Arrays.asList("DEMO_XDR:a,1", "DEMO_XDR:b,2", "DEMO_XDR:c,3"), taken(blendQueue, 3, 30));
	}

	@Test
	public void hdfsInputerStartsAndClosesAsAKafkaInputer() throws Exception {
		BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
		// A separate queue keeps the files inputer's output apart from blendQueue.
		IInputer files = inputer("files", queue);
		KafkaHosts.send("demo_files", "f1", "f2");
		assertEquals(Arrays.asList("demo_files:f1", "demo_files:f2"), taken(queue, 2, 30));
		files.close();
		// The pause gives close time to take effect before f3 is sent; the 5 s drain then must
		// find nothing.
		Thread.sleep(1000);
		KafkaHosts.send("demo_files", "f3");
		assertEquals(0, taken(queue, 1, 5).size());
	}

	@Test
	public void blendInputerPausesStartsAndResets() throws Exception {
		// Control messages go through the MessageService singleton on the topic the inputer
		// registered for in open; the 1 s pause lets pause take hold before p,1 is sent.
		MessageService.getInstance().dealMessage("stream.inputer.handle", "pause");
		Thread.sleep(1000);
		KafkaHosts.send("demo_blend", "DEMO`p,1");
		assertEquals(0, taken(blendQueue, 1, 5).size());
		MessageService.getInstance().dealMessage("stream.inputer.handle", "start");
		// p,1 was held back while paused and is expected only after "start".
		assertEquals(Arrays.asList("DEMO_XDR:p,1"), taken(blendQueue, 1, 30));

		// Capture starts before reset so the "reset success" log line cannot be missed; await
		// gives it up to 90 s.
		List<String> log = TestApp.capture(KafkaBlendInputer.class);
		MessageService.getInstance().dealMessage("stream.inputer.handle", "reset");
		assertTrue(TestApp.await(log, "reset success", 90));
		KafkaHosts.send("demo_blend", "DEMO`r,1");
		assertEquals(Arrays.asList("DEMO_XDR:r,1"), taken(blendQueue, 1, 60));
	}

	/**
	 * A counter DEMO_CNT of the slice time and dimension, with one count.
	 */
	static CounterEntity counter(String dim, long count) {
		// The counter instance comes from JavassistUtil under the name DEMO_CNT; the dimension
		// goes in slot 1 and the count in slot 0.
		CounterEntity counter = JavassistUtil.getCounterInstance("DEMO_CNT");
		counter.setSliceTime(20261217100000L);
		counter.addDim(1, dim);
		counter.addCount(0, count);
		return counter;
	}

	static List<Object> run(IUnit unit, Object... records) {
		Collection<?> out = unit.execute(Arrays.asList(records));
		// execute may return null, which becomes an empty list so callers can use size() and
		// toArray().
		return out == null ? new ArrayList<Object>() : new ArrayList<Object>(out);
	}

	@Test
	public void countersGoOutPackagedWithTheirVersion() throws Exception {
		IUnit convert = AccessUnits.unit(Counter2KafkaEntityConverter.class, "");
		IUnit pack = AccessUnits.unit(KafkaPackageUnit.class, "");
		IUnit send = AccessUnits.unit(KafkaSenderUnit.class, "");
		// Packing the two converted counters returns nothing yet because the package stays open.
		// After the 3.5 s sleep, an empty run of pack releases it. The expected message holds both
		// counters joined by "~^" and starts with "7@", the prefix read filters on.
		assertEquals(0, run(pack, run(convert, counter("a", 1), counter("b", 2)).toArray()).size());
		Thread.sleep(3500);
		send.execute(run(pack));
		assertEquals(Arrays.asList("0:7@20261217100000|`^a`^1~^20261217100000|`^b`^2"),
				KafkaHosts.read("demo_cnt_out", "7@", 1, 30));
	}

	@Test
	public void definedPackagesCloseAtTheirLinesOrTime() throws Exception {
		IUnit convert = AccessUnits.unit(Counter2KafkaDefineEntityConverter.class, "");
		IUnit pack = AccessUnits.unit(KafkaPackageDefineUnit.class, "");
		KafkaSenderUnit send = (KafkaSenderUnit) AccessUnits.unit(KafkaSenderUnit.class, "");
		// Three counters give one finished package at once: per the expected messages it holds a
		// and b, while c stays open. The immediate empty run yields nothing, and c comes out only
		// after the 2.5 s wait.
		List<Object> full = run(pack, run(convert, counter("a", 1), counter("b", 2), counter("c", 3)).toArray());
		assertEquals(1, full.size());
		send.execute(full);
		assertEquals(0, run(pack).size());
		Thread.sleep(2500);
		List<Object> late = run(pack);
		send.execute(late);
		assertEquals(Arrays.asList("0:DEMO_CNT#20261217100000,a,1\n20261217100000,b,2", "0:DEMO_CNT#20261217100000,c,3"),
				KafkaHosts.read("demo_cnt_out", "DEMO_CNT#", 2, 30));

		// The sender must be registered as a handler to receive close:kafka on
		// stream.outputer.closefile. After that, execute is expected to throw
		// IllegalStateException whose message contains "closed".
		MessageService.getInstance().addMessageHandler(send);
		MessageService.getInstance().dealMessage("stream.outputer.closefile", "close:kafka");
		try {
			send.execute(late);
			fail("a closed producer sends");
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("closed"));
		}
	}

	@Test
	public void kafkaInputConverterFindsTheServiceByTopicOrHeader() throws Exception {
		IUnit convert = AccessUnits.unit(KafkaInputConverter.class, "");
		BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
		((GroupingHandle) convert).setGrouping(grouping(queue));
		// Expected results: topic demo_http_in maps to DEMO_HTTP with each line separate, on
		// another topic the DEMO_HTTP header picks the service, and the NOPE record is dropped.
		// taken asks for 4, so a fourth result would fail the equality.
		run(convert, message("demo_http_in", "l1\nl2"), message("other", "DEMO_HTTP`l3"), message("other", "NOPE`l4"));
		assertEquals(Arrays.asList("DEMO_HTTP:l1", "DEMO_HTTP:l2", "DEMO_HTTP:l3"), taken(queue, 4, 1));
	}

	static KafkaInputEntity message(String topic, String text) {
		// taken decodes with the entity's charset, so the bytes are encoded with the same UTF-8.
		KafkaInputEntity message = new KafkaInputEntity(StandardCharsets.UTF_8);
		message.setTopic(topic);
		message.setMsgBytes(text.getBytes(StandardCharsets.UTF_8));
		return message;
	}
}
