/*
 * Builds units of the exchange sample against a copied app and checks window summing, KPI
 * calculation and counter deserialization. start copies the app, serves the metadata, opens
 * metaData and builds one ExchangeUnit that every test shares. counter() makes F_HTTP_CELL_H
 * counters stamped with an hour slice counted back from now, text() renders them for comparison,
 * and trigger() fires a window's trigger into a node that captures its output.
 * TerraceOutputsPipelineTest reuses unit, run, counter and trigger after pointing app at its own
 * copy.
 */
package com.nokia.sai.stream.exchange;

import static org.junit.Assert.assertEquals;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.entity.KeyValueEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.IUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.shuffle.entity.CacheKeyEntity;
import com.nokia.sai.stream.core.shuffle.entity.ShuffleSerializeEntity;
import com.nokia.sai.stream.core.util.JavassistUtil;
import com.nokia.sai.stream.exchange.unit.ExchangeUnit;
import com.nokia.sai.stream.exchange.unit.KpiCalculateUnit;
import com.nokia.sai.stream.exchange.unit.ReduceUnit;
import com.nokia.sai.stream.inout.converter.CounterSerializeStringConverter;
import com.nokia.sai.stream.inout.unit.CounterDeserializeStringUnit;
import com.nokia.sai.stream.inout.unit.CounterDeserializeUnit;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The window, KPI and deserializing units of the exchange sample, each built from a one-unit
 * component by the framework's builders, fed counters of F_HTTP_CELL_H directly.
 */
public class ExchangeUnitsTest {

	/**
	 * Assigned in start and also by TerraceOutputsPipelineTest, so unit() builds against whichever
	 * app was assigned last.
	 */
	static File app;
	static MetaWebServer meta;
	static IUnit exchange;

	@BeforeClass
	public static void start() throws Exception {
		app = TestApp.use(TestApp.copy("samples/exchange"));
		meta = TestApp.serveMeta(app, new File(TestApp.sample("samples/exchange"), "meta/metadata.json"));
		TestApp.openResources(app, "metaData");
		// Its prepare lets the deserializers start.
		exchange = unit(ExchangeUnit.class, "");
	}

	@AfterClass
	public static void stop() {
		meta.stop();
	}

	static IUnit unit(Class<?> unitClass, String params) throws Exception {
		return TestApp.unit(app, unitClass, params);
	}

	static List<Object> run(IUnit unit, Object... records) throws Exception {
		Collection<?> out = unit.execute(Arrays.asList(records));
		// A null result passes through as null; any other result is copied into a list.
		return out == null ? null : new ArrayList<Object>(out);
	}

	/**
	 * A counter of F_HTTP_CELL_H of the hour slice the given hours before now.
	 */
	static CounterEntity counter(int hoursAgo, String cell, long all, double kb, long big) {
		CounterEntity counter = JavassistUtil.getCounterInstance("F_HTTP_CELL_H");
		// Formats with the JVM's default time zone. Multiplying by a long literal keeps hoursAgo *
		// 3600000 in long arithmetic.
		long slice = Long.parseLong(new SimpleDateFormat("yyyyMMddHH").format(new Date(System.currentTimeMillis()
				- hoursAgo * 3600000L)));
		counter.setSliceType("H");
		counter.setSliceTime(slice);
		// Dims are (slice time, cell) and counts are (all, kb, big), in the order text() prints
		// them.
		counter.setDims(new Object[] { slice, cell });
		counter.setCounts(new Object[] { all, kb, big });
		return counter;
	}

	static String text(Object one) {
		CounterEntity counter = (CounterEntity) one;
		// Rendered as "slice cell [counts]", which the expected strings of the window and
		// deserializer tests follow.
		return counter.getSliceTime() + " " + counter.getDims()[1] + " " + Arrays.toString(counter.getCounts());
	}

	/**
	 * What one trigger call of the window passes on, as text.
	 */
	static List<String> trigger(IUnit window) throws Exception {
		final List<String> out = new ArrayList<String>();
		// The window is the current unit, and its only next node is an anonymous UnitNode. That
		// node overrides execute to record what the trigger passes on instead of forwarding it.
		UnitNode node = new UnitNode();
		node.setCurrent(window);
		node.setNextList(Collections.<UnitNode>singletonList(new UnitNode() {
			public void execute(Collection<?> datas) {
				for (Object one : datas) {
					out.add(text(one));
				}
			}
		}));
		((Trigger) window).trigger(node);
		Collections.sort(out);
		return out;
	}

	@Test
	public void windowSumsASliceWhenOutIsSentAndExchangeMakesItsKpi() throws Exception {
		IUnit window = unit(ReduceUnit.class, "");
		// Dummy counters used only to get the current slice time and the one from two hours ago.
		String now = counter(0, "", 0, 0, 0).getSliceTime() + " ";
		String before = counter(2, "", 0, 0, 0).getSliceTime() + " ";
		// Two CELL_A counters in the current slice and one CELL_B counter two hours back. Once
		// released, CELL_A sums to [2, 1.5, 1].
		run(window, counter(0, "CELL_A", 1, 1.0, 1), counter(2, "CELL_B", 1, 2.0, 1), counter(0, "CELL_A", 1, 0.5, 0));
		// The late slice goes out at once; the current one waits for its delay of an hour.
		assertEquals(Arrays.asList(before + "CELL_B [1, 2.0, 1]"), trigger(window));
		// After 1.1 s a second trigger still releases nothing: the current slice stays held.
		Thread.sleep(1100);
		assertEquals(Collections.emptyList(), trigger(window));
		MessageEntity out = new MessageEntity();
		out.setTopicName("stream.reduce.outdata");
		out.setMessage("out");
		((com.nokia.sai.stream.core.framework.message.MessageHandler) window).doMessage(out);
		assertEquals(Arrays.asList(now + "CELL_A [2, 1.5, 1]"), trigger(window));

		// The exchange output goes on to KpiCalculateUnit. The KPI counter's third count is kb /
		// all = 1.5 / 2 = 0.75.
		List<Object> kpis = run(unit(KpiCalculateUnit.class, ""), run(exchange, counter(0, "CELL_A", 2, 1.5, 1)).toArray());
		assertEquals(1, kpis.size());
		assertEquals(JavassistUtil.getCounterClassName("F_HTTP_CELL_KPI_H"), kpis.get(0).getClass().getName());
		assertEquals(now + "CELL_A [2, 1.5, 0.75]", text(kpis.get(0)));
	}

	@Test
	public void deserializersReadTheirVersionsAndDropUnknownOnes() throws Exception {
		CounterEntity counter = counter(0, "CELL_A", 2, 1.5, 1);
		IUnit objects = unit(CounterDeserializeUnit.class, "");
		// One entry keyed by (slice time, dims) and holding the counts. Wrapped with version 21 it
		// yields the counter again; with version 99 it yields an empty list.
		List<KeyValueEntity<CacheKeyEntity, Object[]>> payload = Arrays.asList(new KeyValueEntity<CacheKeyEntity, Object[]>(
				new CacheKeyEntity(counter.getSliceTime(), counter.getDims()), counter.getCounts()));
		assertEquals(Arrays.asList(text(counter)), texts(run(objects, new KeyValueEntity<Integer, Object>(21, payload))));
		assertEquals(Collections.emptyList(), run(objects, new KeyValueEntity<Integer, Object>(99, payload)));

		// The string variant: the converter's text behind the version, as ShufflePackageStringUnit sends it.
		Object serialized = run(unit(CounterSerializeStringConverter.class, ""), counter).get(0);
		// The serialized text is prefixed with "21@" for the string deserializer, and with "99@"
		// for the unknown version.
		String line = (String) ((ShuffleSerializeEntity<?>) serialized).getData();
		IUnit strings = unit(CounterDeserializeStringUnit.class, "");
		assertEquals(Arrays.asList(text(counter)), texts(run(strings, "21@" + line)));
		assertEquals(Collections.emptyList(), run(strings, "99@" + line));
	}

	/**
	 * Renders each counter with text(), keeping their order.
	 */
	static List<String> texts(List<Object> counters) {
		List<String> texts = new ArrayList<String>();
		for (Object one : counters) {
			texts.add(text(one));
		}
		return texts;
	}
}
