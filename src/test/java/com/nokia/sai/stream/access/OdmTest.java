/*
 * Runs the ODM sample end to end against local MariaDB, a MiniDFSCluster, a broker and a metadata
 * server. Setup clears reused odm files, loads odm.sql and rewrites the copy's HDFS address, root,
 * ODM path and db-reload mq option. It then starts the topology. Each test changes database rows,
 * then reloads through a message, a Quartz job or mq.txt, and checks the effect by dropping an
 * input file and reading its output line. Tests run in name order and share state: table contents,
 * the active data source and DB_STATUS carry over, and h empties the lookup table last.
 */
package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.unit.ConfigReloadUnit;
import com.nokia.sai.stream.access.unit.OdmLoad2MemUnit;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.framework.StreamTopology;
import com.nokia.sai.stream.core.support.durid.DataSourceResource;
import com.nokia.sai.stream.core.support.durid.DruidOperator;
import com.nokia.sai.stream.inout.unit.SendMqMessage;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.activemq.broker.BrokerService;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.quartz.JobKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The ODM sample (samples/odm) against MariaDB, a MiniDFSCluster and a broker: the derive step
 * fills CITY_NAME from the lookup table DEMO_CITY and MSISDN_KEY with the key of the database;
 * the lookup table reaches memory through HDFS, by reload:odm, by the Quartz jobs; reload:key
 * and reload:db (message or mq.txt) take effect in the running topology. Runs in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OdmTest {

	static File app;
	static BrokerService broker;
	static MiniDFSCluster dfs;
	static MetaWebServer meta;
	/**
	 * Numbers the input files, so each through call writes a new odm_<n>.csv and never overwrites
	 * an earlier one.
	 */
	static int files;

	static void sql(String... statements) throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
				Statement statement = conn.createStatement()) {
			for (String one : statements) {
				// Pieces that are blank once "--" comment lines are removed are skipped; splitting
				// odm.sql on ";" leaves such pieces, for example after the last statement.
				if (one.replaceAll("(?m)^--.*$", "").trim().length() > 0) {
					statement.execute(one);
				}
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// DimloadHandle keeps its files in odm/ of the working directory and reuses them at start.
		for (File old : new File("odm").listFiles() == null ? new File[0] : new File("odm").listFiles()) {
			old.delete();
		}
		TestApp.createTables();
		sql(new String(Files.readAllBytes(new File(TestApp.sample("samples/odm"), "odm.sql").toPath()), "UTF-8")
				.split(";"));
		broker = TestApp.startBroker();
		dfs = new MiniDFSCluster.Builder(new Configuration()).numDataNodes(1).build();
		meta = new MetaWebServer(new File(TestApp.sample("samples/odm"), "meta/metadata.json"), 18931);
		meta.start();
		app = TestApp.use(TestApp.copy("samples/odm"));
		edit("commons/hdfsConfig.xml", "127.0.0.1:9000", "127.0.0.1:" + dfs.getNameNodePort());
		// Root and ODM path become absolute under the copy, so the running topology does not
		// resolve them against the working directory.
		edit("global.properties", "conf.rootPath=.", "conf.rootPath=" + app);
		edit("global.properties", "access.odm.local.path=data/odm", "access.odm.local.path=" + app + "/data/odm");
		edit("global.properties", "access.reload.db.mq=1", "access.reload.db.mq=0");
		new File(app, "data/input").mkdirs();
		// The topology starts only after every config edit is written.
		StreamTopology.root("topology.xml");
	}

	@AfterClass
	public static void stop() throws Exception {
		meta.stop();
		dfs.shutdown();
		broker.stop();
	}

	static void edit(String file, String from, String to) throws Exception {
		TestApp.edit(app, file, from, to);
	}

	/** Drops a one-line file and returns its output line "time|msisdn|city|name|key", or null. */
	static String through(String msisdn, String city) throws Exception {
		// Matching on time and msisdn finds only this call's line, since each test uses an msisdn
		// no other test uses.
		String prefix = "20261217100000|" + msisdn + "|";
		Files.write(new File(app, "data/input/odm_" + (++files) + ".csv").toPath(),
				("20261217100000," + msisdn + "," + city + "\n").getBytes("UTF-8"));
		// Polls every 100 ms for up to about 60 s, then returns null.
		for (int i = 0; i < 600; i++) {
			for (String line : AccessPipelineTest.lines(new File(app, "data/output"), ".txt")) {
				if (line.startsWith(prefix)) {
					return line;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** AES of the text under the first 16 bytes of the key, in hex, as the KEY step writes it. */
	static String aes(String key, String text) throws Exception {
		// Plain "AES" on the standard providers means ECB with PKCS5 padding. Arrays.copyOf
		// truncates or zero-pads the key to 16 bytes; "demo-key-2026|||" is exactly 16 characters
		// and is used as is. An 11-digit msisdn fits one block, giving 32 uppercase hex digits.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 16), "AES"));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	static void send(String message) {
		// Sends through SendMqMessage's main on the topic stream.config.reload, the same way as
		// from the command line.
		SendMqMessage.main(new String[] { "stream.config.reload", message });
	}

	@Test
	public void a_lookupTableAndKeyOfTheDatabaseAreAppliedInTheOutput() throws Exception {
		String key = aes("demo-key-2026|||", "13800000001");
		assertEquals("20261217100000|13800000001|021|Shanghai|" + key, through("13800000001", "021"));
		// City 999 is expected to get UNKNOWN in the name field, index 3.
		assertEquals("the default row", "UNKNOWN", through("13800000002", "999").split("\\|")[3]);
		assertTrue("the hour slice names the file", new File(app, "data/output").list()[0].startsWith("DEMO_ODM_OUT_2026121710_"));
		assertTrue("OdmLoad2HdfsInputer wrote the table to HDFS", dfs.getFileSystem().exists(new Path("/odm/1.csv")));
	}

	@Test
	public void b_lookupTableGoesThroughHdfsIntoMemory() throws Exception {
		// Only the database changes here; the new name is expected in output only after
		// odm.reload:hdfs brings the table back through HDFS into the local copy.
		sql("update demo_city_odm set CITY_NAME = 'Shanghai-hdfs' where CITY_CODE = '021'");
		send("odm.reload:hdfs");
		File local = new File(app, "data/odm/1.csv");
		// Waits up to 30 s for the local file to exist and contain the new text.
		for (int i = 0; i < 300 && !(local.exists() && new String(Files.readAllBytes(local.toPath())).contains("hdfs")); i++) {
			Thread.sleep(100);
		}
		assertTrue("OdmLoad2LocalUnit copied the new file", Files.readAllLines(local.toPath()).contains("021|Shanghai-hdfs"));
		assertEquals("Shanghai-hdfs", through("13800000011", "021").split("\\|")[3]);
		assertTrue(StaticGlobalControl.odmLoadStatus);
	}

	@Test
	public void c_reloadMessagesReloadTableAndKey() throws Exception {
		// key_str is stored as aes of demo-key-2027 under Constants.CRYPT_KEY, and the output is
		// expected under demo-key-2027 padded with "|||" to 16 characters.
		sql("update demo_city_odm set CITY_NAME = 'Beijing-2' where CITY_CODE = '010'",
				"update meta_datasource_key_field set key_str = '" + aes(Constants.CRYPT_KEY, "demo-key-2027")
						+ "' where oid = 1");
		List<String> reload = TestApp.capture(ConfigReloadUnit.class);
		send("reload:odm,DEMO_CITY");
		send("reload:key");
		// Only the table reload has a log line to wait for; the 2 s sleep covers the key reload.
		assertTrue(TestApp.await(reload, "ConfigReloadUnit reload odm:DEMO_CITY", 20));
		Thread.sleep(2000);
		assertEquals("20261217100000|13800000021|010|Beijing-2|" + aes("demo-key-2027|||", "13800000021"),
				through("13800000021", "010"));
	}

	@Test
	public void d_quartzJobsReloadTableAndKey() throws Exception {
		sql("replace into demo_city_odm values ('020', 'Guangzhou')", "update meta_datasource_key_field set key_str = '"
				+ aes(Constants.CRYPT_KEY, "demo-key-2028") + "' where oid = 1");
		// Fires both jobs by key in group "access" instead of waiting for their schedule, then
		// allows 3 s for them to finish.
		StdSchedulerFactory.getDefaultScheduler().triggerJob(new JobKey("odmJob", "access"));
		StdSchedulerFactory.getDefaultScheduler().triggerJob(new JobKey("keyJob", "access"));
		Thread.sleep(3000);
		assertEquals("20261217100000|13800000031|020|Guangzhou|" + aes("demo-key-2028|||", "13800000031"),
				through("13800000031", "020"));
	}

	static String url() throws Exception {
		// The pool's URL shows which data source is active: the test expects connectTimeout=5000
		// on the slave and none on the master.
		try (Connection conn = DruidOperator.getConnection()) {
			return conn.getMetaData().getURL();
		}
	}

	@Test
	public void e_reloadDbSwitchesToTheSlaveAndMqTxtBack() throws Exception {
		List<String> switches = TestApp.capture(DataSourceResource.class);
		// START then END on A-B is expected to switch master to slave and set DB_STATUS to 1.
		send("reload:db:A-B:START");
		send("reload:db:A-B:END");
		assertTrue(TestApp.await(switches, "dbConverter from master to slave", 20));
		assertEquals(1, StaticGlobalControl.DB_STATUS);
		assertTrue(url(), url().contains("connectTimeout=5000"));
		sql("update demo_city_odm set CITY_NAME = 'Shanghai-slave' where CITY_CODE = '021'");
		send("reload:odm");
		Thread.sleep(2000);
		assertEquals("the slave pool serves the reload", "Shanghai-slave", through("13800000041", "021").split("\\|")[3]);

		File mq = new File(app, "mq.txt");
		// Writing B-A:END to mq.txt is expected to switch back, delete the file and set DB_STATUS
		// to 2.
		Files.write(mq.toPath(), "reload:db:B-A:END\n".getBytes("UTF-8"));
		assertTrue(TestApp.await(switches, "dbConverter from slave to master", 20));
		assertFalse("mq.txt is taken once", mq.exists());
		assertEquals(2, StaticGlobalControl.DB_STATUS);
		assertFalse(url(), url().contains("connectTimeout"));
	}

	@Test
	public void f_badSwitchCodesAndAnEmptyMqTxtChangeNothing() throws Exception {
		List<String> reload = TestApp.capture(ConfigReloadUnit.class);
		// Kept to show that neither the bad code C-D nor an empty mq.txt changes the status.
		int status = StaticGlobalControl.DB_STATUS;
		send("reload:db:C-D:END");
		assertTrue(TestApp.await(reload, "error msg code=reload:db:C-D:END", 20));
		File mq = new File(app, "mq.txt");
		Files.write(mq.toPath(), new byte[0]);
		// Waits up to 10 s for the empty mq.txt to be taken and deleted.
		for (int i = 0; i < 100 && mq.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(mq.exists());
		assertEquals(status, StaticGlobalControl.DB_STATUS);
	}

	@Test
	public void g_missingFileIsNotLoaded() throws Exception {
		// Reset first so the later assertion shows the failed load did not set the flag; the test
		// passes only when execute throws a RuntimeException.
		StaticGlobalControl.odmLoadStatus = false;
		try {
			new OdmLoad2MemUnit().execute(Arrays.asList(new File(app, "data/odm/9.csv")));
		} catch (RuntimeException e) {
			assertFalse(StaticGlobalControl.odmLoadStatus);
			return;
		}
		throw new AssertionError("a missing file loads");
	}

	@Test
	public void h_emptyTableEmptiesTheLookup() throws Exception {
		sql("delete from demo_city_odm");
		send("reload:odm");
		Thread.sleep(2000);
		// The -1 limit keeps trailing empty fields, so index 3 exists even when the city name and
		// every later field are empty.
		assertEquals("", through("13800000051", "021").split("\\|", -1)[3]);
	}
}
