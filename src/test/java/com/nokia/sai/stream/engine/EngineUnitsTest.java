/*
 * Builds the engine sample's units one at a time against a copied app and checks what each one
 * makes of sample records. start copies the rule cache and the app, writes a metadata file that
 * adds version 7 of TERRACE_HTTP, serves it and opens the metaData resource; every helper builds
 * units against the static app it sets. The usual path runs xdrs(), which turns CSV lines into one
 * BatchXdrEntity, then an engine unit, then Xdr2CounterUnit, then Counter2InoutEntityConverter,
 * giving sorted text lines that are compared with COUNTERS. Tests that change the handler file,
 * GlobalConfig or system properties restore them in finally blocks, because later tests build
 * units from the same app and settings.
 */
package com.nokia.sai.stream.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.dimension.commons.exception.AppException;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionService;
import com.nokia.sai.dimension.model.Ecell;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.entity.BatchXdrEntity;
import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.entity.KafkaInputEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.entity.ParquetInOutEntity;
import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.unit.IUnit;
import com.nokia.sai.stream.demo.terrace.dimension.DimensionServiceDemo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine units of the sample, each built from a one-unit component by the framework's
 * builders, with the sample's metadata served by the stand-in and its metadata resource opened.
 */
public class EngineUnitsTest {

	/**
	 * The sorted counter lines for the three lines of the sample's http.csv. subList(0, 2) covers
	 * the first two sample lines.
	 */
	static final List<String> COUNTERS = Arrays.asList("2026121710|CELL_A|1|0.5|0", "2026121710|CELL_A|1|1|1",
			"2026121710|CELL_B|1|2|1");
	/**
	 * Set once in start; unit() and the file-editing tests work on this copy.
	 */
	static File app;
	static MetaWebServer meta;

	@BeforeClass
	public static void start() throws Exception {
		File sample = TestApp.sample("samples/engine");
		FileUtils.copyDirectory(new File(sample, "ruleCache"), new File("ruleCache"));
		app = TestApp.use(TestApp.copy("samples/engine"));
		// Version 7 of TERRACE_HTTP, for ex-counter messages from Kafka.
		File metadata = new File(app, "metadata.json");
		// The replace takes effect only if the metadata holds exactly "verSchemas": []. Otherwise
		// the file is written unchanged, and version 7 stays unknown to the Kafka converter.
		FileUtils.write(metadata, FileUtils.readFileToString(new File(sample, "meta/metadata.json"), "UTF-8").replace(
				"\"verSchemas\": []", "\"verSchemas\": [{\"verId\": 7, \"bizCode\": \"TERRACE_HTTP\", \"bizType\": 0}]"), "UTF-8");
		meta = TestApp.serveMeta(app, metadata);
		// Opened once for the class, after the metadata server is running.
		TestApp.openResources(app, "metaData");
	}

	@AfterClass
	public static void stop() {
		meta.stop();
	}

	static IUnit unit(Class<?> unitClass, String params) throws Exception {
		return TestApp.unit(app, unitClass, params);
	}

	/**
	 * Builds one param element. Several params are passed by concatenating calls, as the
	 * DataSpritConverter set-up does.
	 */
	static String param(String name, String value) {
		return "<param><paramName>" + name + "</paramName><paramValue>" + value + "</paramValue></param>";
	}

	static List<Object> run(IUnit unit, Object... records) throws Exception {
		// Copies the unit's output so that tests can index it. All records go to the unit in one
		// execute call.
		return new ArrayList<Object>((Collection<?>) unit.execute(Arrays.asList(records)));
	}

	static BatchXdrEntity xdrs(String... lines) throws Exception {
		InOutEntity in = new InOutEntity();
		in.setBizCode("TERRACE_HTTP");
		in.getDatas().addAll(Arrays.asList(lines));
		// A fresh converter for every call. All lines share one InOutEntity, so the first output
		// is one batch that holds every line.
		return (BatchXdrEntity) run(unit(com.nokia.sai.stream.engine.converter.InoutEntity2RawCounterConverter.class, ""), in)
				.get(0);
	}

	/**
	 * The XDRs through the engine unit to CounterEntity objects.
	 */
	static List<Object> counterEntities(IUnit engine, BatchXdrEntity batch) throws Exception {
		// One Xdr2CounterUnit serves every engine output. Each output may yield several counters,
		// and all of them are collected in order.
		IUnit toCounter = unit(Xdr2CounterUnit.class, "");
		List<Object> counters = new ArrayList<Object>();
		for (Object xdr : run(engine, batch)) {
			counters.addAll(run(toCounter, xdr));
		}
		return counters;
	}

	/**
	 * The XDRs through the engine unit (by default one of the app's current config), to counter
	 * lines.
	 */
	static List<String> counters(IUnit engine, BatchXdrEntity batch) throws Exception {
		IUnit toLine = unit(com.nokia.sai.stream.engine.converter.Counter2InoutEntityConverter.class, "");
		List<String> lines = new ArrayList<String>();
		for (Object counter : counterEntities(engine, batch)) {
			// Each counter becomes one InOutEntity whose data is trimmed before comparison.
			// Sorting afterwards makes the result independent of the order the rules emit
			// counters.
			lines.add(((InOutEntity) run(toLine, counter).get(0)).getData().trim());
		}
		Collections.sort(lines);
		return lines;
	}

	static List<String> counters(BatchXdrEntity batch) throws Exception {
		// Builds a new EngineUnit on each call, so it picks up the current handler file and
		// GlobalConfig. The formula test depends on this.
		return counters(unit(EngineUnit.class, ""), batch);
	}

	static String[] sampleLines() throws Exception {
		// Read from the sample folder, not the app copy, so edits to the copy never change these
		// lines.
		return FileUtils.readLines(new File(TestApp.sample("samples/engine"), "data/sample/http.csv"), "UTF-8")
				.toArray(new String[0]);
	}

	@Test
	public void rulesFromRuleCacheAndFormulaFromMetadataComputeTheSameCounters() throws Exception {
		assertEquals(COUNTERS, counters(xdrs(sampleLines())));

		File handler = new File(app, "config/engine/handler/TERRACE_HTTP.xml");
		String handlerText = FileUtils.readFileToString(handler, "UTF-8");
		// Switches to processor implementation 2 and turns every >false< in the handler into
		// >true<. The counters must stay the same, and ruleCache/TERRACE_HTTP must then hold only
		// the formula file. The finally block puts back implementation 1, the handler text and the
		// copied rules, so later tests see the original rules.
		GlobalConfig.getConfigs().put("engine.processor.impl", "2");
		FileUtils.write(handler, handlerText.replace(">false<", ">true<"), "UTF-8");
		try {
			assertEquals(COUNTERS, counters(xdrs(sampleLines())));
			assertEquals("[TERRACE_HTTP.formula]", Arrays.toString(new File("ruleCache/TERRACE_HTTP").list()));
		} finally {
			GlobalConfig.getConfigs().put("engine.processor.impl", "1");
			FileUtils.write(handler, handlerText, "UTF-8");
			FileUtils.copyDirectory(new File(TestApp.sample("samples/engine"), "ruleCache"), new File("ruleCache"));
		}
	}

	@Test
	public void badFieldTypeGivesNullSlotAndCounterWithoutCountsIsDropped() throws Exception {
		// A non-numeric bytes value leaves that attribute null, but the cell is still set. A
		// counter with no counts is then dropped, giving an empty list.
		BatchXdrEntity batch = xdrs("20261217100000,13800000009,CELL_C,abc");
		XdrEntity xdr = batch.getXdrList().get(0);
		assertNull(xdr.getAttr("bytes"));
		assertEquals("CELL_C", xdr.getAttr("ecellEciCode"));
		assertEquals(Collections.emptyList(), counters(batch));
	}

	@Test
	public void weekSliceIsTheMondayOfTheRecordsWeek() throws Exception {
		XdrEntity xdr = xdrs("20261217100000,13800000009,CELL_C,1").getXdrList().get(0);
		// Sets the report time to minute precision; initSlice("W") must then give the Monday of
		// that week in yyyyMMdd form.
		xdr.setReportTime(202612171000L);
		xdr.initSlice("W");
		assertEquals(20261214L, xdr.getSliceTime());
	}

	@Test
	public void missingRuleFileFailsTheEngineInit() throws Exception {
		// A handler for a source that has no folder in ruleCache. Building the unit must throw,
		// and finally deletes the handler so later engine units ignore it.
		TestApp.write(app, "engine/handler/TERRACE_NONE.xml", "<engine><sourceCode>TERRACE_NONE</sourceCode>"
				+ "<isUpdateRuleOnline>false</isUpdateRuleOnline></engine>");
		try {
			unit(EngineUnit.class, "");
			// fail throws an AssertionError, which is not an Exception, so the catch below does
			// not swallow it.
			fail("built without rules");
		} catch (Exception e) {
			// ruleCache/TERRACE_NONE does not exist
		} finally {
			new File(app, "config/engine/handler/TERRACE_NONE.xml").delete();
		}
	}

	/** The records the unit makes of the lines, as "cell/msisdn". */
	static List<Object> cells(IUnit unit, String... lines) throws Exception {
		List<Object> cells = new ArrayList<Object>();
		// The unit's first output is the batch; each record is shown as cell/msisdn.
		for (XdrEntity xdr : ((BatchXdrEntity) run(unit, xdrs(lines)).get(0)).getXdrList()) {
			cells.add(xdr.getAttr("ecellEciCode") + "/" + xdr.getAttr("msisdn"));
		}
		return cells;
	}

	@Test
	public void splitConvertersKeepBatchesApart() throws Exception {
		// Both converters split ecellEciCode on '#', configured through their different parameter
		// names.
		IUnit split = unit(com.nokia.sai.stream.engine.converter.DataSplitConverter.class, param("ecellEciCode-1", "#"));
		IUnit sprit = unit(com.nokia.sai.stream.engine.converter.DataSpritConverter.class, param("dataSprit", "#")
				+ param("1", "ecellEciCode"));
		for (IUnit unit : Arrays.asList(split, sprit)) {
			// The result of this first call is discarded. The next call must return only C and D,
			// showing that pieces of an earlier batch are not carried over.
			cells(unit, "20261217100000,13800000001,A#B,100");
			assertEquals(Arrays.asList("C/13800000002", "D/13800000002"), cells(unit, "20261217100000,13800000002,C#D,100"));
			// A record of one piece is kept, and the records after it are still split.
			assertEquals(Arrays.asList("A/13800000001", "B/13800000001", "C/13800000002", "D/13800000003",
					"E/13800000003"), cells(unit, "20261217100000,13800000001,A#B,100", "20261217100000,13800000002,C,100",
					"20261217100000,13800000003,D#E,100"));
		}
	}

	@Test
	public void batchXdrDistributeUnitMergesBatchesOfOneSource() throws Exception {
		// Two batches of TERRACE_HTTP, with 1 and 2 records, merge into one batch of 3.
		List<Object> merged = run(unit(com.nokia.sai.stream.inout.unit.BatchXdrDistributeUnit.class, ""),
				xdrs(sampleLines()[0]), xdrs(sampleLines()[1], sampleLines()[2]));
		assertEquals(1, merged.size());
		assertEquals(3, ((BatchXdrEntity) merged.get(0)).getXdrList().size());
	}

	@Test
	public void exCounterMessageFromKafkaBecomesXdrs() throws Exception {
		KafkaInputEntity in = new KafkaInputEntity(StandardCharsets.UTF_8);
		// A version number before '@', records separated by "~^" and fields by "`^". Version 7 is
		// known only because start added it to the metadata.
		in.setMsgBytes(("7@" + sampleLines()[0] + "~^" + sampleLines()[1]).replace(",", "`^").getBytes("UTF-8"));
		Object batch = run(unit(com.nokia.sai.stream.engine.converter.ExCounter2RawCounterConverter.class, ""), in).get(0);
		assertEquals(COUNTERS.subList(0, 2), counters((BatchXdrEntity) batch));
	}

	@Test
	public void blendMessageBecomesXdrs() throws Exception {
		// The blend form is a plain String: the bizCode, a backquote, then records separated by
		// CRLF.
		Object batch = run(unit(com.nokia.sai.stream.engine.converter.BlendExCounter2RawCounterConverter.class, ""),
				"TERRACE_HTTP`" + sampleLines()[0] + "\r\n" + sampleLines()[1]).get(0);
		assertEquals(COUNTERS.subList(0, 2), counters((BatchXdrEntity) batch));
	}

	@Test
	public void parquetEntityHasTypedDimsAndRoundedCounts() throws Exception {
		// One sample line with a bytes value of 1000. The first counter goes to the Parquet
		// converter, where the fractional count shows up as 0.98, with two decimals.
		Object counter = counterEntities(unit(EngineUnit.class, ""), xdrs("20261217100000,13800000001,CELL_A,1000")).get(0);
		ParquetInOutEntity out = (ParquetInOutEntity) run(unit(
				com.nokia.sai.stream.engine.converter.Counter2ParquetInoutEntityConverter.class, ""), counter).get(0);
		assertEquals("F_HTTP_CELL_H [2026121710, CELL_A] [1, 0.98, 0]", out.getBizCode() + " " + Arrays.toString(out.getDims())
				+ " " + Arrays.toString(out.getCounts()));
	}

	/**
	 * A dimension handler that puts the oid of the record's cell in the Ecell table in place of
	 * the cell.
	 */
	public static class CellOid implements DimensionService {
		/**
		 * Looks up the Ecell for the record's ecellEciCode through the given service and writes
		 * its oid back as a string. It returns the same record.
		 */
		public <T> Object handleDimension(T t, DimensionModelService service) throws AppException {
			Ecell ecell = (Ecell) Ecell.getInstance(Ecell.class);
			ecell.setEcellEciCode(((XdrEntity) t).getAttr2String("ecellEciCode"), true);
			((XdrEntity) t).addAttr("ecellEciCode", String.valueOf(((Ecell) service.handleDimension(ecell)).getOid()));
			return t;
		}
	}

	@Test
	public void dimensionReloadMessageRereadsTheTables() throws Exception {
		File table = new File(app, "dimension/Ecell.csv");
		// The table gives CELL_A oid 1. The properties file points dimension.data.dir at the
		// table's folder, and the dimension.config system property points at that properties file.
		FileUtils.write(table, "oid,ecellEciCode\n1,CELL_A\n", "UTF-8");
		File properties = new File(app, "dimension.properties");
		FileUtils.write(properties, "dimension.data.dir=" + table.getParent(), "UTF-8");
		File handler = new File(app, "config/engine/handler/TERRACE_HTTP.xml");
		String handlerText = FileUtils.readFileToString(handler, "UTF-8");
		// Puts CellOid in place of DimensionServiceDemo in the handler, so the engine's counters
		// carry the oid instead of the cell.
		FileUtils.write(handler, handlerText.replace(DimensionServiceDemo.class.getName(), CellOid.class.getName()), "UTF-8");
		System.setProperty("dimension.config", properties.getPath());
		try {
			IUnit engine = unit(EngineUnit.class, "");
			assertEquals("[2026121710|1|1|1|1]", counters(engine, xdrs(sampleLines()[0])).toString());
			// Rewriting the table alone changes nothing: the same engine unit keeps the rows it
			// already loaded.
			FileUtils.write(table, "oid,ecellEciCode\n2,CELL_A\n", "UTF-8");
			assertEquals("[2026121710|1|1|1|1]", counters(engine, xdrs(sampleLines()[0])).toString());
			MessageEntity message = new MessageEntity();
			message.setTopicName("stream.dimension.reload");
			message.setMessage("reload");
			((MessageHandler) engine).doMessage(message);
			assertEquals("[2026121710|2|1|1|1]", counters(engine, xdrs(sampleLines()[0])).toString());
		} finally {
			// Clears the property and restores the handler; Ecell.csv and dimension.properties
			// stay in the app copy.
			System.clearProperty("dimension.config");
			FileUtils.write(handler, handlerText, "UTF-8");
		}
	}
}
