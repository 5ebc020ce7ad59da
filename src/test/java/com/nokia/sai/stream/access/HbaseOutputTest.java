/*
 * Runs one HBase mini cluster and a metadata server for the whole class, creates four day tables,
 * and starts the sample topology with the sample files already in its input folder. The first test
 * only polls the day table that the topology fills. The other two tests build units through
 * AccessUnits, feed them records made by record(), and read the tables back with rows(). start()
 * must finish its steps in order: cluster, tables, metadata, then the edited config, and only then
 * the topology.
 */
package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.converter.HbaseInOutEntityConverter;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.framework.StreamTopology;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.IUnit;
import com.nokia.sai.stream.inout.unit.Hbase4AccessOutputUnit;
import com.nokia.sai.stream.inout.unit.Hbase4CanalOutputUnit;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HBase sample (samples/outputs-hbase) against an HBase mini cluster on 127.0.0.1: the sample
 * files go through HbaseInOutEntityConverter to Hbase4AccessOutputUnit; then Hbase4CanalOutputUnit
 * and the close message, on units built from the same config.
 */
public class HbaseOutputTest {

	/*
	 * The ZooKeeper 3.4.14 client looks a server up by the text of its unresolved address, which Java
	 * 14 and later write as "127.0.0.1/<unresolved>": a hosts file, set before the JVM's first name
	 * lookup, resolves that text and this machine's name to 127.0.0.1.
	 */
	static {
		try {
			File hosts = File.createTempFile("hosts", "");
			// The machine name is read from the kernel's hostname file, so this setup needs Linux;
			// any failure stops the class from loading.
			String name = new String(Files.readAllBytes(new File("/proc/sys/kernel/hostname").toPath()), "UTF-8").trim();
			Files.write(hosts.toPath(), ("127.0.0.1 localhost " + name + " 127.0.0.1/<unresolved>\n").getBytes("UTF-8"));
			System.setProperty("jdk.net.hosts.file", hosts.getPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Shared by every test: set in start(), used by rows() and closed in stop().
	 */
	static HBaseTestingUtility hbase;
	static MetaWebServer meta;

	@BeforeClass
	public static void start() throws Exception {
		hbase = new HBaseTestingUtility();
		hbase.getConfiguration().set("hbase.zookeeper.quorum", "127.0.0.1");
		hbase.startMiniCluster();
		// One table per day the tests write, each with the single family C that rows() scans. They
		// must exist before the topology or any unit writes to them.
		for (String day : new String[] { "20261217", "20261218", "20261219", "20261220" }) {
			hbase.createTable(TableName.valueOf("DEMO_HTTP_" + day), "C");
		}
		TestApp.createTables();
		meta = new MetaWebServer(new File(TestApp.sample("app"), "meta/metadata.json"), 18931);
		meta.start();
		File app = AccessUnits.app = TestApp.use(TestApp.copy("samples/outputs-hbase"));
		// The copied config names the sample's ZooKeeper port; it is replaced by the client port
		// the mini cluster picked at startup.
		TestApp.edit(app, "commons/zkConfig.xml", "127.0.0.1:2181", "127.0.0.1:" + hbase.getZkCluster().getClientPort());
		// The samples go in before the topology is rooted, so the first test only waits for
		// output.
		TestApp.dropSamples(app);
		StreamTopology.root("topology.xml");
	}

	@AfterClass
	public static void stop() throws Exception {
		meta.stop();
		hbase.shutdownMiniCluster();
	}

	/** The rows of the table as "rowKey=C:VALUES", sorted. */
	static List<String> rows(String table) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Table t = hbase.getConnection().getTable(TableName.valueOf(table)); ResultScanner scanner = t.getScanner(
				Bytes.toBytes("C"))) {
			for (Result row : scanner) {
				// Each row becomes its key, "=", and the value of C:VALUES; sorting makes the list
				// comparable with the expected list.
				rows.add(Bytes.toString(row.getRow()) + "=" + Bytes.toString(row.getValue(Bytes.toBytes("C"),
						Bytes.toBytes("VALUES"))));
			}
		}
		Collections.sort(rows);
		return rows;
	}

	/** A record of the toHbase dispatch as DataSelector hands it on. */
	static QueueEntity record(String reportTime, String msisdn) throws Exception {
		QueueEntity record = AccessUnits.line("DEMO_HTTP", null);
		record.setDispatherName("toHbase");
		// The expected stored values join the first, second, fourth and fifth fields with bars, so
		// the third field is not stored.
		record.setDataSplit(new String[] { reportTime, msisdn, "460000000000000", "http://d.example/", "1" });
		// This is the report time as epoch milliseconds, parsed in the JVM's default time zone.
		record.setSliceTime(String.valueOf(new SimpleDateFormat("yyyyMMddHHmmss").parse(reportTime).getTime()));
		return record;
	}

	@Test
	public void droppedFilesComeOutAsRowsOfTheDayTable() throws Exception {
		// Polls every 100 ms, at most 600 times (about a minute), until three rows are in the
		// table.
		for (int i = 0; i < 600 && rows("DEMO_HTTP_20261217").size() < 3; i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList("13800000001=20261217100000|13800000001|http://a.example/x|1024",
				"13800000002=20261217100500|13800000002|http://b.example/y|2048",
				"13800000003=20261217110000|13800000003|http://c.example/z|512"), rows("DEMO_HTTP_20261217"));
	}

	@Test
	public void canalUnitPutsEachRecordIntoTheTableOfItsDayUnderItsKeyColumn() throws Exception {
		IUnit convert = AccessUnits.unit(HbaseInOutEntityConverter.class, "");
		IUnit canal = AccessUnits.unit(Hbase4CanalOutputUnit.class, "");
		// The two records fall on either side of midnight, so each must reach a different day
		// table.
		canal.execute(convert.execute(Arrays.asList(record("20261218235900", "13900000001"), record("20261219000000",
				"13900000002"))));
		// The operators flush when trigger closes them, at most once a minute.
		for (int i = 0; i < 700 && rows("DEMO_HTTP_20261219").isEmpty(); i++) {
			((Trigger) canal).trigger(null);
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList("13900000001=20261218235900|13900000001|http://d.example/|1"), rows("DEMO_HTTP_20261218"));
		assertEquals(Arrays.asList("13900000002=20261219000000|13900000002|http://d.example/|1"), rows("DEMO_HTTP_20261219"));
	}

	@Test
	public void closeMessageWritesTheBufferedRows() throws Exception {
		IUnit convert = AccessUnits.unit(HbaseInOutEntityConverter.class, "");
		IUnit out = AccessUnits.unit(Hbase4AccessOutputUnit.class, "");
		out.execute(convert.execute(Arrays.asList(record("20261220080000", "13900000003"))));
		// Right after execute, the table is still empty.
		assertEquals("buffered until the table closes", 0, rows("DEMO_HTTP_20261220").size());
		MessageEntity close = new MessageEntity();
		close.setTopicName("stream.outputer.closefile");
		close.setMessage("close");
		((MessageHandler) out).doMessage(close);
		// An empty batch follows the close message, so any row found afterwards comes from the
		// buffer, not from new input.
		out.execute(Collections.emptyList());
		assertEquals(Arrays.asList("13900000003=20261220080000|13900000003|http://d.example/|1"), rows("DEMO_HTTP_20261220"));
	}
}
