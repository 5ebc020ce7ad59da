package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.converter.HdfsInOutputEntityConverter;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.framework.StreamTopology;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.framework.unit.IUnit;
import com.nokia.sai.stream.inout.unit.Local2Hdfs4AccessUnit;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The local-first HDFS outputs of samples/outputs-hdfs (local2hdfs.xml) against a MiniDFSCluster:
 * Local2HdfsParquet4AccessOutputUnit (toParquet) and Local2Hdfs4AccessUnit (toHdfs) write under
 * their relative localPaths and upload when the files time out, HdfsOrc4AccessOutputUnit (toOrc)
 * writes to HDFS directly; a failed upload is kept for retry. Runs in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocalUploadTest {

	static MiniDFSCluster dfs;
	static File app;

	@BeforeClass
	public static void start() throws Exception {
		dfs = new MiniDFSCluster.Builder(new Configuration()).numDataNodes(1).build();
		TestApp.createTables();
		new MetaWebServer(new File(TestApp.sample("samples/outputs-hdfs"), "meta/metadata.json"), 18931).start();
		app = TestApp.use(TestApp.copy("samples/outputs-hdfs"));
		TestApp.edit(app, "commons/hdfsConfig.xml", "127.0.0.1:9000", "127.0.0.1:" + dfs.getNameNodePort());
		// The localPaths as the sample has them, relative to the working directory.
		TestApp.edit(app, "access/output/DEMO_HTTP.xml", app + "/data/local/", "data/local/");
		FileUtils.deleteDirectory(new File("data/local"));
		new File("data/local").mkdirs();
		TestApp.dropSamples(app);
		StreamTopology.root("local2hdfs.xml");
	}

	@AfterClass
	public static void stop() {
		dfs.shutdown();
	}

	/** The data files (text, Parquet, open or finished) under the sample's local paths. */
	static int local() {
		return FileUtils.listFiles(new File("data/local"), new String[] { "txt", "parquet", "tmp" }, true).size();
	}

	@Test
	public void a_sampleFilesGoUpToHdfsThroughLocalFiles() throws Exception {
		FileSystem fs = dfs.getFileSystem();
		for (int i = 0; i < 600 && (local() > 0 || HdfsOutputTest.rows(fs, "/demo_parquet").size() + HdfsOutputTest
				.rows(fs, "/demo_orc").size() + HdfsOutputTest.rows(fs, "/demo").size() < 9); i++) {
			Thread.sleep(100);
		}
		assertEquals(HdfsOutputTest.ROWS, HdfsOutputTest.rows(fs, "/demo"));
		assertEquals(HdfsOutputTest.ROWS, HdfsOutputTest.rows(fs, "/demo_orc"));
		assertEquals(HdfsOutputTest.ROWS, HdfsOutputTest.rows(fs, "/demo_parquet"));
		assertEquals("uploaded and deleted locally", 0, local());
	}

	/**
	 * A plain file where the upload folder should be makes the upload fail with the local file
	 * kept; on close the retry thread persists the message (after its 60 s pause), and a unit
	 * prepared later loads and uploads it.
	 */
	@Test
	public void b_failedUploadIsKeptForRetry() throws Exception {
		FileSystem fs = dfs.getFileSystem();
		fs.delete(new Path("/demo"), true);
		fs.create(new Path("/demo")).close();
		QueueEntity record = AccessUnits.line("DEMO_HTTP", null);
		record.setDispatherName("toHdfs");
		record.setDataSplit(new String[] { "20261217100000", "13800000009", "460001234567899", "http://r.example/", "9" });
		record.setSliceTime("1797508800000");
		IUnit unit = TestApp.unit(app, Local2Hdfs4AccessUnit.class, "");
		unit.execute(Arrays.asList(((BaseConverter) TestApp.unit(app, HdfsInOutputEntityConverter.class, "")).convert(record)));
		OutputBranchesTest.close(unit);
		unit.execute(Collections.emptyList());
		File local = new File("data/local/demo");
		assertEquals("kept locally", 1, local.list((dir, name) -> name.startsWith("DEMO_HTTP_OUT")).length);
		for (int i = 0; i < 700 && local.list((dir, name) -> name.startsWith("upload_fail_file_message_")).length == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, local.list((dir, name) -> name.startsWith("upload_fail_file_message_")).length);
		fs.delete(new Path("/demo"), false);
		TestApp.unit(app, Local2Hdfs4AccessUnit.class, "");
		for (int i = 0; i < 100 && local.list((dir, name) -> name.startsWith("DEMO_HTTP_OUT")).length > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("uploaded and deleted locally", 0, local.list((dir, name) -> name.startsWith("DEMO_HTTP_OUT")).length);
		assertEquals(Arrays.asList("20261217100000|13800000009|http://r.example/|9"), HdfsOutputTest.rows(fs, "/demo"));
	}
}
