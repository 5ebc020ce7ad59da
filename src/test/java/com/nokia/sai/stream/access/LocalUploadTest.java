package com.nokia.sai.stream.access;

import static com.nokia.sai.stream.access.OutputBranchesTest.*;
import static org.junit.Assert.assertEquals;

import com.nokia.sai.stream.access.converter.HdfsInOutputEntityConverter;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.framework.unit.IUnit;
import com.nokia.sai.stream.inout.unit.Local2Hdfs4AccessUnit;
import com.nokia.sai.stream.inout.unit.Local2HdfsParquet4AccessOutputUnit;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local-first HDFS outputs, built from config by the framework's builders and fed by
 * HdfsInOutputEntityConverter, against a MiniDFSCluster: Local2HdfsParquet4AccessOutputUnit writes
 * Parquet under localPath and uploads it on the close message; Local2Hdfs4AccessUnit rolls files by
 * time and keeps a failed upload for retry.
 */
public class LocalUploadTest {

	@BeforeClass
	public static void build() throws Exception {
		hdfsService();
		// d1 Parquet, d3 (made hdfs) rolling after 1 s, d4 (made hdfs) for the failed upload.
		for (int n = 1; n <= 4; n++) {
			edit(n, ">" + AccessUnits.TYPES[n - 1] + "<", ">hdfs<");
			edit(n, "<hdfsPath>/OUT<", "<hdfsPath>/OUT_" + n + "<");
			edit(n, "<localPath>" + app + "/data/output<", "<localPath>" + app + "/data/OUT_" + n + "<");
		}
		edit(1, "<dataFileExtName>.txt<", "<fileType>parquet</fileType><dataFileExtName>.parquet<");
		edit(3, "<timeout>5<", "<timeout>1<");
		AccessUnits.start();
		converter = (BaseConverter) AccessUnits.unit(HdfsInOutputEntityConverter.class, "");
	}

	@AfterClass
	public static void stop() {
		OutputBranchesTest.stop();
	}

	@Test
	public void parquetWrittenLocallyGoesUpToHdfsOnTheCloseMessage() throws Exception {
		IUnit unit = AccessUnits.unit(Local2HdfsParquet4AccessOutputUnit.class, "");
		unit.execute(Arrays.asList(record("d1", "13800000001"), record("d1", "13800000002")));
		File local = new File(app, "data/OUT_1");
		assertEquals("open under localPath", 1, local.list((dir, name) -> name.endsWith(".parquet.tmp")).length);
		close(unit);
		unit.execute(null);
		assertEquals(Arrays.asList("2.02612171E13|1.3800000001E10|21.0|7.0|1.3800000001E10",
				"2.02612171E13|1.3800000002E10|21.0|7.0|1.3800000002E10"), HdfsOutputTest.rows(dfs.getFileSystem(), "/OUT_1"));
		assertEquals("uploaded and deleted locally", 0, local.list((dir, name) -> name.endsWith("parquet")).length);
	}

	@Test
	public void filesRollByTime() throws Exception {
		IUnit unit = AccessUnits.unit(Local2Hdfs4AccessUnit.class, "");
		unit.execute(Arrays.asList(record("d3", "13800000001")));
		assertEquals(0, HdfsOutputTest.rows(dfs.getFileSystem(), "/OUT_3").size());
		Thread.sleep(2100);
		unit.execute(Collections.emptyList());
		assertEquals(Arrays.asList("20261217100000|13800000001|21|7|13800000001"),
				HdfsOutputTest.rows(dfs.getFileSystem(), "/OUT_3"));
	}

	/**
	 * A plain file where the upload folder should be makes the upload fail with the local file
	 * kept; on close the retry thread persists the message (after its 60 s pause), and a unit
	 * prepared later loads and uploads it.
	 */
	@Test
	public void failedUploadIsKeptForRetry() throws Exception {
		FileSystem fs = dfs.getFileSystem();
		fs.create(new Path("/OUT_4")).close();
		IUnit unit = AccessUnits.unit(Local2Hdfs4AccessUnit.class, "");
		unit.execute(Arrays.asList(record("d4", "13800000001")));
		close(unit);
		unit.execute(Collections.emptyList());
		File local = new File(app, "data/OUT_4");
		assertEquals("kept locally", 1, local.list((dir, name) -> name.startsWith("STEP_OUT")).length);
		for (int i = 0; i < 700 && local.list((dir, name) -> name.startsWith("upload_fail_file_message_")).length == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, local.list((dir, name) -> name.startsWith("upload_fail_file_message_")).length);
		fs.delete(new Path("/OUT_4"), false);
		AccessUnits.unit(Local2Hdfs4AccessUnit.class, "");
		for (int i = 0; i < 100 && local.list((dir, name) -> name.startsWith("STEP_OUT")).length > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("uploaded and deleted locally", 0, local.list((dir, name) -> name.startsWith("STEP_OUT")).length);
		assertEquals(Arrays.asList("20261217100000|13800000001|21|7|13800000001"), HdfsOutputTest.rows(fs, "/OUT_4"));
	}
}
