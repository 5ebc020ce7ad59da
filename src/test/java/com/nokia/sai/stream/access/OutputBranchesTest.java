package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.converter.HdfsInOutputEntityConverter;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.unit.IUnit;
import com.nokia.sai.stream.inout.unit.Local2Hdfs4AccessUnit;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Local2Hdfs4AccessUnit, built from config by the framework's builders and fed by
 * HdfsInOutputEntityConverter, against a MiniDFSCluster: files written locally go up to HDFS when
 * they close on the JMS "close" message or roll by size.
 */
public class OutputBranchesTest {

	static MiniDFSCluster dfs;
	static BaseConverter converter;
	static File app;

	/** Replaces text in the n-th dispatch (d<n>) of the service OUT. */
	static void edit(int n, String from, String to) throws Exception {
		File file = new File(app, "config/access/output/OUT.xml");
		String[] dispatchs = new String(Files.readAllBytes(file.toPath()), "UTF-8").split("</dispatch>", -1);
		dispatchs[n - 1] = dispatchs[n - 1].replace(from, to);
		TestApp.write(app, "access/output/OUT.xml", String.join("</dispatch>", dispatchs));
	}

	/** A MiniDFSCluster and a copy of the sample with the service OUT writing to it. */
	static void hdfsService() throws Exception {
		dfs = new MiniDFSCluster.Builder(new Configuration()).numDataNodes(1).build();
		app = AccessUnits.copy();
		TestApp.write(app, "commons/hdfsConfig.xml", "<hdfs><service><name>hdfs1</name><config><fs>fs.defaultFS</fs>"
				+ "<url>hdfs://127.0.0.1:" + dfs.getNameNodePort() + "</url><hdfsHA>false</hdfsHA><isKerberos>false"
				+ "</isKerberos></config></service></hdfs>");
		AccessUnits.service("OUT", "", "<hdfsService>hdfs1</hdfsService><hdfsPath>/OUT</hdfsPath>"
				+ "<autoCreatePath>true</autoCreatePath><pathPermission></pathPermission>");
	}

	@BeforeClass
	public static void build() throws Exception {
		hdfsService();
		// d1 text, d2 (made hdfs) with check files, d3 (made hdfs) rolling by size, each with its own
		// folders.
		for (int n = 1; n <= 3; n++) {
			edit(n, ">" + AccessUnits.TYPES[n - 1] + "<", ">hdfs<");
			edit(n, "<hdfsPath>/OUT<", "<hdfsPath>/OUT_" + n + "<");
			edit(n, "<localPath>" + app + "/data/output<", "<localPath>" + app + "/data/OUT_" + n + "<");
		}
		edit(2, "<hdfsPath>", "<sendCheckFile>true</sendCheckFile><checkFileExtName>.chk</checkFileExtName><hdfsPath>");
		edit(3, "<fileMaxDatasize>1048576<", "<fileMaxDatasize>10<");
		AccessUnits.start();
		converter = (BaseConverter) AccessUnits.unit(HdfsInOutputEntityConverter.class, "");
	}

	@AfterClass
	public static void stop() {
		AccessUnits.stop();
		dfs.shutdown();
	}

	/** A processed record of the dispatch of OUT, converted. */
	static Object record(String dispatch, String msisdn) {
		QueueEntity record = AccessUnits.line("OUT", null);
		record.setDispatherName(dispatch);
		record.setDataSplit(new String[] { "20261217100000", msisdn, "21", "7", msisdn });
		record.setSliceTime("1797508800000");
		return converter.convert(record);
	}

	static void close(IUnit unit) throws Exception {
		MessageEntity close = new MessageEntity();
		close.setTopicName("stream.outputer.closefile");
		close.setMessage("close");
		((MessageHandler) unit).doMessage(close);
	}

	@Test
	public void localFilesGoUpToHdfsOnTheCloseMessage() throws Exception {
		IUnit unit = AccessUnits.unit(Local2Hdfs4AccessUnit.class, "");
		unit.execute(Arrays.asList(record("d1", "13800000001"), record("d1", "13800000002")));
		FileSystem fs = dfs.getFileSystem();
		assertEquals("open until closed", 0, HdfsOutputTest.rows(fs, "/OUT_1").size());
		close(unit);
		unit.execute(Collections.emptyList());
		assertEquals(Arrays.asList("20261217100000|13800000001|21|7|13800000001",
				"20261217100000|13800000002|21|7|13800000002"), HdfsOutputTest.rows(fs, "/OUT_1"));
	}

	@Test
	public void aCheckFileDispatchUploadsItsDataFile() throws Exception {
		IUnit unit = AccessUnits.unit(Local2Hdfs4AccessUnit.class, "");
		unit.execute(Arrays.asList(record("d2", "13800000003")));
		close(unit);
		unit.execute(Collections.emptyList());
		assertEquals(Arrays.asList("20261217100000|13800000003|21|7|13800000003"), HdfsOutputTest.rows(dfs
				.getFileSystem(), "/OUT_2"));
	}

	@Test
	public void filesRollBySize() throws Exception {
		IUnit unit = AccessUnits.unit(Local2Hdfs4AccessUnit.class, "");
		unit.execute(Arrays.asList(record("d3", "13800000001")));
		// File names carry the time to the second.
		Thread.sleep(1100);
		unit.execute(Arrays.asList(record("d3", "13800000002")));
		assertEquals(2, HdfsOutputTest.rows(dfs.getFileSystem(), "/OUT_3").size());
		assertEquals("a file a record", 2, dfs.getFileSystem().listStatus(new org.apache.hadoop.fs.Path("/OUT_3"))
				.length);
	}
}
