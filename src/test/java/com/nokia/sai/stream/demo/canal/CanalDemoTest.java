/*
 * Runs the samples/demo topology once for the class against a local metadata server and collects
 * the sorted lines of the .txt files in data/output. It then builds single units of its components
 * to test them alone. The setup polls up to 600 times at 100 ms until three lines appear, and the
 * first test compares them. The other tests feed hand-made QueueEntity or InOutEntity records
 * through units looked up by name.
 */
package com.nokia.sai.stream.demo.canal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.framework.StreamTopology;
import com.nokia.sai.stream.core.framework.config.StormBoltConfig;
import com.nokia.sai.stream.core.framework.config.UnitConfig;
import com.nokia.sai.stream.core.framework.unit.IUnit;
import com.nokia.sai.stream.core.util.SerializeUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The demo sample (samples/demo): the access pipeline with the canal pretreat, converters, filter
 * and flat unit and the terrace ChangeOutConverter. The topology runs the sample files; units of its
 * components, built from the sample config by the framework's builders, are then fed directly.
 */
public class CanalDemoTest {

	private static MetaWebServer server;
	/**
	 * Filled by the setup and read by pretreatAndConverterRewriteTheLocalOutput.
	 */
	private static List<String> output;

	@BeforeClass
	public static void runSample() throws Exception {
		TestApp.createTables();
		File app = TestApp.use(TestApp.copy("samples/demo"));
		server = TestApp.serveMeta(app, new File(TestApp.sample("app"), "meta/metadata.json"));
		TestApp.dropSamples(app);

		StreamTopology.root("topology.xml");

		// Creating the folder first keeps listFiles from returning null, which would throw in the
		// loop before the topology writes there.
		new File(app, "data/output").mkdirs();
		output = new ArrayList<String>();
		for (int i = 0; i < 600 && output.size() < 3; i++) {
			Thread.sleep(100);
			// Every file is re-read each round, so lines are replaced rather than counted twice.
			output.clear();
			for (File file : new File(app, "data/output").listFiles(f -> f.getName().endsWith(".txt"))) {
				output.addAll(Files.readAllLines(file.toPath()));
			}
		}
		Collections.sort(output);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * Builds a one-component bolt context and finds the unit by name. It deserialises the unit's
	 * stored object and prepares it before returning. An unknown name fails with AssertionError.
	 */
	public static IUnit unit(String component, String name) throws Exception {
		StreamTopology.initComponentConfig();
		StormBoltConfig bolt = new StormBoltConfig();
		bolt.setName("bolt1");
		bolt.setComponents(Arrays.asList(component));
		for (UnitConfig config : StreamTopology.buildStreamInitContext(bolt).getComponentConfigs().get(0).getUnits()) {
			if (config.getName().equals(name)) {
				IUnit unit = (IUnit) SerializeUtil.bytes2Obj(config.getSerializeObject());
				unit.prepare();
				return unit;
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * Wraps the fields in one QueueEntity and returns a mutable copy of what the unit emits.
	 */
	private static List<Object> run(IUnit unit, String service, String dispatch, String... fields) {
		QueueEntity record = new QueueEntity();
		record.setServiceName(service);
		record.setDispatherName(dispatch);
		record.setDataSplit(fields);
		return new ArrayList<Object>(unit.execute(Arrays.asList(record)));
	}

	@Test
	public void pretreatAndConverterRewriteTheLocalOutput() {
		// HttpPretreatService puts IMSI in place of MSISDN; ConverterDemo would mark the attrName
		// field, and leaves the records as they are since the service's ex-counters lack it.
		assertEquals(Arrays.asList("20261217100000|460001234567890|http://a.example/x|1024",
				"20261217100500|460001234567891|http://b.example/y|2048", "20261217110000|460001234567892|http://c.example/z|512"),
				output);
	}

	@Test
	public void serviceConverterMovesRecordsOfTheListedValues() throws Exception {
		IUnit reroute = unit("process", "reroute");
		// First field YYY is a listed value, so the service becomes yyy; x is not listed, so the
		// service stays DEMO_HTTP.
		assertEquals("yyy", ((QueueEntity) run(reroute, "DEMO_HTTP", "toLocal", "YYY", "1").get(0)).getServiceName());
		assertEquals("DEMO_HTTP", ((QueueEntity) run(reroute, "DEMO_HTTP", "toLocal", "x", "1").get(0)).getServiceName());
	}

	@Test
	public void filterKeepsOnlyTheNamedServiceDispatchAndValue() throws Exception {
		IUnit keep = unit("process", "keep");
		// A record is kept only when service serviceName, dispatch dispathName and value XYZ all
		// match. abc and the DEMO_HTTP record are dropped.
		assertEquals(1, run(keep, "serviceName", "dispathName", "XYZ").size());
		assertEquals(0, run(keep, "serviceName", "dispathName", "abc").size());
		assertEquals(0, run(keep, "DEMO_HTTP", "toHdfs", "xyz").size());
	}

	@Test
	public void flatUnitYieldsFiveEmptyRecords() throws Exception {
		IUnit flat = unit("process", "flat");
		List<Object> records = run(flat, "DEMO_HTTP", "toHdfs", "a");
		// One input gives five records, the fifth without split fields, and a plain string input
		// gives none.
		assertEquals(5, records.size());
		assertNull(((QueueEntity) records.get(4)).getDataSplit());
		assertEquals("not a QueueEntity", 0, flat.execute(Arrays.asList("line")).size());
	}

	@Test
	public void changeOutConverterEmptiesField12OfTheNamedOutput() throws Exception {
		IUnit change = unit("localOut", "change");
		// The fields below are joined with this separator string.
		String separator = "\u5217\u5206\u9694\u7b26";
		InOutEntity out = new InOutEntity();
		out.setBizCode("DESTCODE");
		out.setData(String.join(separator, "0,1,2,3,4,5,6,7,8,9,10,11,12,13".split(",")));
		// execute changes the entity in place and its return value is not used. For bizCode
		// DESTCODE, field 12 ends up empty and all other fields stay as they were.
		change.execute(Arrays.asList(out));
		assertEquals(String.join(separator, "0,1,2,3,4,5,6,7,8,9,10,11,,13".split(",")), out.getData());
	}
}
