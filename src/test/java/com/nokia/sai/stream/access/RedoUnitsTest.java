/*
 * Drives the redo path from rows in l_gf_error_log to replayed hdfs records, and checks
 * DataCopyUnit. The class setup creates the tables, starts the copied app, installs the global
 * configs and defines the refs redoScan and redoRead. The first test wires those refs into a scan,
 * read and sink bolt. It registers three overflow files and replays them by hand, then feeds the
 * emitted lines to RedoDataSelector to rebuild the records. The copy tests build DataCopyUnit from
 * a rule parameter and check either its rows or its failure at build time.
 */
package com.nokia.sai.stream.access;

import static com.nokia.sai.stream.access.AccessUnits.bolt;
import static com.nokia.sai.stream.access.AccessUnits.component;
import static com.nokia.sai.stream.access.AccessUnits.execute;
import static com.nokia.sai.stream.access.AccessUnits.param;
import static com.nokia.sai.stream.access.AccessUnits.run;
import static com.nokia.sai.stream.access.AccessUnits.taken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.entity.ErrorFileEntity;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.selector.RedoDataSelector;
import com.nokia.sai.stream.access.service.RedoTaskDBOperator;
import com.nokia.sai.stream.access.unit.DataCopyUnit;
import com.nokia.sai.stream.access.unit.RedoFileReadUnit;
import com.nokia.sai.stream.access.unit.RedoInputUnit;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.entity.AccessHdfsInOutEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.StaticGlobalConfig;
import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.grouping.entity.SelectedEntity;
import com.nokia.sai.stream.core.framework.unit.IUnit;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The redo units built from the sample config by the framework's builders: RedoInputUnit's scan
 * of l_gf_error_log, RedoFileReadUnit replaying an overflow file (a missing file, an unknown
 * dispatch), RedoDataSelector rebuilding the hdfs records (a broken line), and DataCopyUnit (a field
 * the metadata lacks).
 */
public class RedoUnitsTest {

	/**
	 * Order matters: the tables come first so register can insert rows. Then the app is copied and
	 * started and its configs are copied into StaticGlobalConfig. Last, the two refs that the
	 * component() calls name are defined.
	 */
	@BeforeClass
	public static void build() throws Exception {
		RedoTest.tables();
		AccessUnits.copy();
		AccessUnits.start();
		StaticGlobalConfig.setGlobalConfigs(GlobalConfig.getConfigs());
		AccessUnits.define("redoScan", RedoInputUnit.class);
		AccessUnits.define("redoRead", RedoFileReadUnit.class);
	}

	/**
	 * Stops what AccessUnits.start began, once after every test has run.
	 */
	@AfterClass
	public static void stop() {
		AccessUnits.stop();
	}

	/** An overflow line as DeliverUnit writes it for the hdfs dispatch toHdfs (the record's data ends it). */
	static String overflowLine(String data) throws Exception {
		AccessHdfsInOutEntity record = new AccessHdfsInOutEntity();
		record.setBizCode("DEMO_HTTP");
		record.setDispatherName("toHdfs");
		record.setSliceTime("2026121710");
		record.setAddPath("/o/");
		// The trailing newline is the only separator between lines, since register joins them with
		// an empty delimiter.
		record.setData(data + "\n");
		// obj2Str gives the serialized form that the replay parses back. The end of the first test
		// checks that dispatch, slice time and data survive the round trip.
		return record.obj2Str();
	}

	/** Registers the file as DeliverUnit does when it closes it; a missing file counts no lines. */
	static File register(String name, String dispatch, String... lines) throws Exception {
		File file = new File(AccessUnits.app, "data/overflow/" + name);
		// With no lines the file is never written, so the row records 0 lines and file.length()
		// gives 0; this is the gone.dat case.
		if (lines.length > 0) {
			file.getParentFile().mkdirs();
			// Each line ends with the data's own line separator.
			Files.write(file.toPath(), String.join("", lines).getBytes("UTF-8"));
		}
		// Each row carries the hdfs type, the given dispatch, the line count, the byte size and
		// this host's IP, which the scan's host filter relies on.
		new RedoTaskDBOperator().insertErrorLog("DEMO_HTTP", file.getPath(), "hdfs", dispatch, "20261217", lines.length,
				file.length(), StaticGlobalControl.IP_STR);
		return file;
	}

	@Test
	public void scannedRowsAreReplayedAndMovedToHistory() throws Exception {
		// good.dat holds two records, gone.dat has no file, and unknown.dat names the dispatch
		// nope, which matches no output.
		File good = register("good.dat", "toHdfs", overflowLine("a|1"), overflowLine("b|2"));
		File gone = register("gone.dat", "toHdfs");
		File unknown = register("unknown.dat", "nope", overflowLine("c|3"));
		// The scan hands each row to read by RandomGrouping, and read hands its lines on to sink.
		component("scan", 10, "redoScan", "", "<grouping>RandomGrouping</grouping><groupingTarget>read</groupingTarget>");
		component("read", 10, "redoRead", "", "<grouping>RandomGrouping</grouping><groupingTarget>sink</groupingTarget>");
		component("sink", 10, "print", "", "");
		BoltContext context = bolt("scan", "read", "sink");

		// These are the ErrorFileEntity rows the scan queued for read, expected in the order they
		// were registered.
		List<Object> found = taken(context, "read", 10);
		List<String> names = new ArrayList<String>();
		for (Object one : found) {
			names.add(new File(((ErrorFileEntity) one).getFullName()).getName());
		}
		assertEquals("the rows of this host", Arrays.asList("good.dat", "gone.dat", "unknown.dat"), names);
		// Feeding the rows to read replays them: only good.dat's two lines reach sink, and
		// gone.dat and unknown.dat add none.
		execute(context, "read", found.toArray());
		List<Object> lines = taken(context, "sink", 5);
		assertEquals(2, lines.size());
		// The service name joins bizCode and dispatch with a bar.
		assertEquals("DEMO_HTTP|toHdfs", ((QueueEntity) lines.get(0)).getServiceName());
		assertFalse("a replayed file is deleted", good.exists());
		assertTrue("the file of an unknown dispatch stays", unknown.exists());
		File dir = good.getParentFile();
		// good.dat's and gone.dat's rows move to l_gf_error_log_hi, shown as RedoTest.registered
		// formats them, while unknown.dat's row stays in l_gf_error_log.
		assertEquals("1 toHdfs,-1 toHdfs", RedoTest.registered("l_gf_error_log_hi", dir));
		assertEquals("being redone", "2 nope", RedoTest.registered("l_gf_error_log", dir));

		// A line that is no serialized record is dropped.
		lines.add(AccessUnits.line("DEMO_HTTP|toHdfs", "broken"));
		List<String> replayed = new ArrayList<String>();
		// The selector rebuilds an AccessHdfsInOutEntity from each line and selects route 1. The
		// added broken line yields nothing, so only the two good records come back.
		for (Object one : run(AccessUnits.unit(RedoDataSelector.class, ""), lines.toArray())) {
			AccessHdfsInOutEntity record = (AccessHdfsInOutEntity) ((SelectedEntity) one).getData();
			assertTrue(((SelectedEntity) one).isSelected(1));
			// trim drops the newline that overflowLine appended to the data.
			replayed.add(record.getDispatherName() + " " + record.getSliceTimeStr() + " " + record.getData().trim());
		}
		assertEquals(Arrays.asList("toHdfs 2026121710 a|1", "toHdfs 2026121710 b|2"), replayed);
	}

	/**
	 * Builds a five-field record whose order matches the columns the copy rules name, so copies
	 * can be traced by position.
	 */
	static QueueEntity record(String dispatch) {
		QueueEntity record = AccessUnits.line("DEMO_HTTP", null);
		record.setDispatherName(dispatch);
		record.setDataSplit(new String[] { "20261217100000", "13800000001", "460001", "http://a.example/x", "1024" });
		return record;
	}

	@Test
	public void dataCopyUnitCopiesFieldsOnceForEachRuleGroup() throws Exception {
		// The rule applies to dispatch toLocal and has two groups split by #. Each pair copies the
		// first field into the second, and a group's pairs run in order.
		IUnit copy = AccessUnits.unit(DataCopyUnit.class, param("DEMO_HTTP", "toLocal#MSISDN:IMSI#URL:MSISDN,MSISDN:IMSI"));
		List<String> rows = new ArrayList<String>();
		// toLocal yields one row per group. In group one, MSISDN 13800000001 goes into IMSI. In
		// group two, URL goes into MSISDN and that new MSISDN into IMSI, so both hold the URL.
		// toHdfs matches no rule and passes once unchanged.
		for (Object one : run(copy, record("toLocal"), record("toHdfs"))) {
			rows.add(((QueueEntity) one).getDispatherName() + " " + String.join(",", ((QueueEntity) one).getDataSplit()));
		}
		assertEquals(Arrays.asList("toLocal 20261217100000,13800000001,13800000001,http://a.example/x,1024",
				"toLocal 20261217100000,http://a.example/x,http://a.example/x,http://a.example/x,1024",
				"toHdfs 20261217100000,13800000001,460001,http://a.example/x,1024"), rows);
	}

	@Test(expected = AppException.class)
	public void dataCopyUnitFailsOnAFieldTheMetadataLacks() throws Exception {
		// NOPE is no field of DEMO_HTTP's metadata, so building the unit throws before any
		// execute.
		AccessUnits.unit(DataCopyUnit.class, param("DEMO_HTTP", "toLocal#NOPE:IMSI"));
	}
}
