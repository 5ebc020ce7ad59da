/*
 * Runs the terrace sample's topology once for the class, gathers every line it writes for counter
 * class F_1 into a shared sorted set, and then also feeds single engine units directly. runSample
 * copies the rule cache and the app, serves the metadata, captures the print unit, roots the
 * topology and polls the output folder until both expected line shapes appear. The first test
 * reads the gathered lines through has(). The other tests build F_1 counters with counter() and
 * pass them to units looked up by name through run().
 */
package com.nokia.sai.stream.demo.terrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.framework.StreamTopology;
import com.nokia.sai.stream.core.framework.grouping.entity.ISelectedEntity;
import com.nokia.sai.stream.core.util.JavassistUtil;
import com.nokia.sai.stream.demo.canal.CanalDemoTest;
import com.nokia.sai.stream.demo.terrace.unit.TestPrintUnit;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The terrace sample (samples/terrace): the demo inputers feed the engine and the print unit; the
 * counters of F_1 run through the terrace filters, batch, item and flat units and the canal
 * selectors to a local file. Units of the sample's engine component, built from its config, are
 * then fed directly.
 */
public class TerraceDemoTest {

	/**
	 * Started in runSample and stopped in stop, so it serves the metadata to every test of the
	 * class.
	 */
	private static MetaWebServer meta;
	/**
	 * Filled by TestApp.capture for TestPrintUnit; only the first test waits on it.
	 */
	private static List<String> printed;
	/**
	 * A TreeSet, because each polling round re-reads whole files, and the set absorbs the repeated
	 * lines.
	 */
	private static final Set<String> lines = new TreeSet<String>();

	@BeforeClass
	public static void runSample() throws Exception {
		File sample = TestApp.sample("samples/terrace");
		// Copied to the relative ruleCache folder before the topology starts.
		FileUtils.copyDirectory(new File(sample, "ruleCache"), new File("ruleCache"));
		File app = TestApp.use(TestApp.copy("samples/terrace"));
		meta = TestApp.serveMeta(app, new File(sample, "meta/metadata.json"));
		printed = TestApp.capture(TestPrintUnit.class);

		StreamTopology.root("topology.xml");

		File out = new File(app, "data/output/F_1");
		// Runs at most 600 rounds of 100 ms, about a minute, and stops early once a "test" line
		// and a flat-unit line are both seen. A timeout does not fail here; the assertions of the
		// tests report it.
		for (int i = 0; i < 600 && !(has("\\d{10}\\|test\\|.*") && has("0\\|{4}\\d+\\|{4}13800000000")); i++) {
			Thread.sleep(100);
			// listFiles returns null until the output folder exists, and the inner loop guards
			// against that.
			File[] files = out.listFiles();
			for (int f = 0; files != null && f < files.length; f++) {
				try {
					lines.addAll(Files.readAllLines(files[f].toPath()));
				} catch (NoSuchFileException renamed) {
					// A .tmp file closed meanwhile: read under its new name next round.
				}
			}
		}
	}

	@AfterClass
	public static void stop() {
		meta.stop();
	}

	/**
	 * String.matches must match the whole line, so a pattern has to cover all of it. On an empty
	 * set this returns false.
	 */
	private static boolean has(String regex) {
		for (String line : lines) {
			if (line.matches(regex)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Passes all records to the named unit of the "engine" component as one list. It copies the
	 * result so the tests can index and size it.
	 */
	private static List<Object> run(String unit, Object... records) throws Exception {
		return new ArrayList<Object>(CanalDemoTest.unit("engine", unit).execute(Arrays.asList(records)));
	}

	/**
	 * Sets dims id and xxx and counts count, Count and ATTACH_DETACH_001, passing nulls through
	 * unchanged. The filter tests vary one argument at a time: attach, bigCount or xxx.
	 */
	private static CounterEntity counter(String id, Object count, Long bigCount, Long attach, String xxx) {
		CounterEntity counter = JavassistUtil.getCounterInstance("F_1");
		counter.addDim("id", id);
		counter.addDim("xxx", xxx);
		counter.addCount("count", count);
		counter.addCount("Count", bigCount);
		counter.addCount("ATTACH_DETACH_001", attach);
		return counter;
	}

	@Test
	public void demoInputersFeedTheEngineAndThePrintUnit() throws Exception {
		// ItemUnitDemo after SingleSelectorDemo (id 1): dim id "test", count 1.
		assertTrue(lines.toString(), has("\\d{10}\\|test\\|13800000000\\|6\\|1\\|673\\|1\\|1\\|13800000000"));
		// FlatUnitDemo after MultiSelectorDemo (id 1 selects 1 and 2): id and count, name and count.
		assertTrue(lines.toString(), has("0\\|{4}\\d+\\|{3}1\\|"));
		assertTrue(lines.toString(), has("0\\|{4}\\d+\\|{4}13800000000"));
		// Waits for the execute marker that the print unit emits once the FTP demo input reaches
		// it.
		assertTrue("the FTP demo feed reaches the print unit", TestApp.await(printed, "=========execute=========", 30));
	}

	@Test
	public void treatServicesAndConverterDemoOnOneRecord() throws Exception {
		InOutEntity in = new InOutEntity();
		in.setBizCode("MLTE_S1U_HTTP");
		in.getDatas().add("1781690400,673,10301,11,0,6,460028759592150,358353063199526,13800000000,1");
		// The first output of toXdr becomes the input of the engine unit.
		List<Object> xdrs = run("engine", run("toXdr", in).get(0));
		// PretreatServiceDemo, the posttreat, sets ecellEciCode.
		assertEquals("1001", ((XdrEntity) xdrs.get(0)).getAttr("ecellEciCode"));
		// Passes every XDR from the engine to convert in one call, then checks the first counter.
		CounterEntity counter = (CounterEntity) run("convert", xdrs.toArray()).get(0);
		// count is allnum of FtpPretreatService.
		assertEquals(Arrays.asList(1L, null, null, "1", null), Arrays.asList(counter.getCounts()));
	}

	@Test
	public void filtersDropCountersOutsideTheirRule() throws Exception {
		// attach keeps a counter whose ATTACH_DETACH_001 is 1 and drops one whose value is 0.
		assertEquals(1, run("attach", counter("1", 1L, 673L, 1L, "6")).size());
		assertEquals(0, run("attach", counter("1", 1L, 673L, 0L, "6")).size());
		// over100 is strict: a Count of 101 passes and 100 is dropped.
		assertEquals(1, run("over100", counter("1", 1L, 101L, 1L, "6")).size());
		assertEquals(0, run("over100", counter("1", 1L, 100L, 1L, "6")).size());
		assertEquals(1, run("typed", counter("1", 1L, 673L, 1L, "6")).size());
		// typed drops a counter whose xxx dim is null.
		assertEquals(0, run("typed", counter("1", 1L, 673L, 1L, null)).size());
	}

	@Test
	public void batchUnitSumsTheCountsOfOneCounterClass() throws Exception {
		// Counters 1 and 2 of the same class fold into one, with count 3 + 4 = 7.
		List<Object> merged = run("merge", counter("1", 3L, 673L, 1L, "6"), counter("2", 4L, 673L, 1L, "6"));
		assertEquals(1, merged.size());
		assertEquals(7L, ((CounterEntity) merged.get(0)).getCount("count"));
	}

	@Test
	public void selectorsPickTargetsById() throws Exception {
		ISelectedEntity single = (ISelectedEntity) run("single", counter("2", 1L, 673L, 1L, "6")).get(0);
		ISelectedEntity multi = (ISelectedEntity) run("multi", counter("2", 1L, 673L, 1L, "6")).get(0);
		// For id 2, single selects only target 2, while multi selects targets 2 and 3.
		assertEquals(Arrays.asList(false, true, false), Arrays.asList(single.isSelected(1), single.isSelected(2), single.isSelected(3)));
		assertEquals(Arrays.asList(false, true, true), Arrays.asList(multi.isSelected(1), multi.isSelected(2), multi.isSelected(3)));
		// An id that no rule selects (9) gives no output at all.
		assertEquals(0, run("single", counter("9", 1L, 673L, 1L, "6")).size());
	}
}
