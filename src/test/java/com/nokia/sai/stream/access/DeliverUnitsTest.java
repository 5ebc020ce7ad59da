package com.nokia.sai.stream.access;

import static com.nokia.sai.stream.access.AccessUnits.bolt;
import static com.nokia.sai.stream.access.AccessUnits.component;
import static com.nokia.sai.stream.access.AccessUnits.execute;
import static com.nokia.sai.stream.access.AccessUnits.param;
import static com.nokia.sai.stream.access.AccessUnits.taken;
import static org.junit.Assert.assertEquals;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.unit.DeliverMultiGroupingUnit;
import com.nokia.sai.stream.access.unit.LocalWriteUnit;
import com.nokia.sai.stream.core.entity.AccessHdfsInOutEntity;
import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.message.MessageService;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The delivery units of the hdfs dispatch toHdfs, built with their groupings as a bolt builds
 * them: DeliverMultiGroupingUnit routing by the city segment of addPath and overflowing when the
 * grouping's queue is full, and DeliverUnit with writeSendFlag handing overflow to
 * LocalWriteUnit in component accessLocalWriteComponent. Each overflow file is registered in
 * l_gf_error_log when a close message arrives.
 */
public class DeliverUnitsTest {

	@BeforeClass
	public static void build() throws Exception {
		AccessUnits.copy();
		AccessUnits.start();
		AccessUnits.define("multiDeliver", DeliverMultiGroupingUnit.class);
		AccessUnits.define("localWrite", LocalWriteUnit.class);
		for (String sink : new String[] { "sinkA", "sinkB" }) {
			component(sink, 1, "print", "", "");
		}
	}

	@AfterClass
	public static void stop() {
		AccessUnits.stop();
	}

	private static AccessHdfsInOutEntity record(String slice, String addPath, String data) {
		AccessHdfsInOutEntity record = new AccessHdfsInOutEntity();
		record.setBizCode("DEMO_HTTP");
		record.setDispatherName("toHdfs");
		record.setSliceTime(slice);
		record.setAddPath(addPath);
		// A converter's row ends with the dispatch's line separator.
		record.setData(data + "\n");
		return record;
	}

	private static List<String> data(List<Object> records) {
		List<String> data = new ArrayList<String>();
		for (Object one : records) {
			data.add(one instanceof QueueEntity ? ((QueueEntity) one).getData() : ((AccessHdfsInOutEntity) one).getData().trim());
		}
		return data;
	}

	/**
	 * Closes the open overflow files as the close message does, and returns the overflow file of
	 * the slice with its lines and its l_gf_error_log row.
	 */
	private static String closeAndRegister(BoltContext context, String component, String slice) throws Exception {
		MessageService.getInstance().dealMessage("stream.outputer.closefile", "close");
		execute(context, component);
		File[] files = new File(AccessUnits.app, "data/overflow").listFiles((dir, name) -> name.contains("#" + slice + "#"));
		assertEquals(1, files.length);
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
				PreparedStatement query = conn.prepareStatement("select DES_TYPE, DISPATCH_NAME,"
						+ " l_gf_error_log.ROW_NUMBER from l_gf_error_log where FULL_NAME = ?")) {
			query.setString(1, files[0].getPath());
			ResultSet row = query.executeQuery();
			String registered = row.next() ? row.getString(1) + " " + row.getString(2) + " " + row.getLong(3) : null;
			return Files.readAllLines(files[0].toPath()).size() + " lines, " + registered;
		}
	}

	@Test
	public void multiGroupingRoutesByCityAndOverflowsWhenTheQueueIsFull() throws Exception {
		TestApp.write(AccessUnits.app, "accessDeliver.properties", "");
		component("multi", 10, "multiDeliver", param("groupA", "DEMO_HTTP:toHdfs@A") + param("groupB",
				"DEMO_HTTP:toHdfs@B|C"), "<grouping>RandomGrouping</grouping><groupingCacheSize>1</groupingCacheSize>"
				+ "<multiGroupingTarget>" + param("groupA", "sinkA") + param("groupB", "sinkB") + "</multiGroupingTarget>");
		BoltContext context = bolt("multi", "sinkA", "sinkB");
		String slice = "2026121710";
		// a1 waits in the one-record cache, a2 pushes it into sinkA's one-place queue, a3 finds
		// the queue full and goes to the overflow file; x has no grouping and is dropped.
		execute(context, "multi", record(slice, "/o/A/", "a1"), record(slice, "/o/A/", "a2"),
				record(slice, "/o/A/", "a3"), record(slice, "/o/C/", "c1"), record(slice, "/o/X/", "x"));
		assertEquals(Arrays.asList("a1"), data(taken(context, "sinkA", 1)));
		assertEquals("the grouping's timer flushes the cache", Arrays.asList("c1"), data(taken(context, "sinkB", 10)));
		assertEquals("1 lines, hdfs toHdfs 1", closeAndRegister(context, "multi", slice));
	}

	@Test
	public void deliverHandsOverflowToLocalWriteUnit() throws Exception {
		TestApp.write(AccessUnits.app, "accessDeliver.properties", "DEMO_HTTP.hdfs.hdfs1.toHdfs=2\n");
		component("deliver", 10, "deliver", param("writeSendFlag", "true"),
				"<grouping>RandomGrouping</grouping><groupingTarget>sinkA</groupingTarget>");
		component("accessLocalWriteComponent", 10, "localWrite", "", "");
		BoltContext context = bolt("deliver", "accessLocalWriteComponent", "sinkA");
		String slice = "2026121711";
		execute(context, "deliver", record(slice, "/o/A/", "h1"), record(slice, "/o/A/", "h2"));
		List<Object> queued = taken(context, "accessLocalWriteComponent", 10);
		assertEquals(2, queued.size());
		assertEquals(Arrays.asList(record(slice, "/o/A/", "h1").obj2Str(), record(slice, "/o/A/", "h2").obj2Str()),
				data(queued));
		assertEquals("nothing goes to the hdfs grouping", 0, taken(context, "sinkA", 1).size());
		execute(context, "accessLocalWriteComponent", queued.toArray());
		assertEquals("2 lines, hdfs toHdfs 2", closeAndRegister(context, "accessLocalWriteComponent", slice));
	}
}
