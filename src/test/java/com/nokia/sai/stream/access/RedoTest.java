package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.framework.StreamTopology;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Test;

/**
 * The redo sample (samples/redo): the hdfs dispatch of the dropped files is held back into an
 * overflow file registered in l_gf_error_log; AccessRedoInput finds the row, RedoFileReadUnit
 * reads the file, RedoDataSelector rebuilds the records and Hdfs4AccessOutputUnit writes them to
 * HDFS; the row moves to l_gf_error_log_hi and the file is deleted.
 */
public class RedoTest {

	/** The rows of the table, each as "status dispatch", for the files of the folder. */
	static String registered(String table, File dir) throws Exception {
		StringBuilder rows = new StringBuilder();
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
				ResultSet row = conn.createStatement().executeQuery("select STATUS, DISPATCH_NAME, FULL_NAME from " + table)) {
			while (row.next()) {
				if (row.getString(3).startsWith(dir.getPath())) {
					rows.append(rows.length() > 0 ? "," : "").append(row.getInt(1) + " " + row.getString(2));
				}
			}
		}
		return rows.toString();
	}

	/** The tables of mysql.sql without the redo rows that other runs left. */
	static void tables() throws Exception {
		TestApp.createTables();
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "")) {
			conn.createStatement().execute("delete from l_gf_error_log");
		}
	}

	@Test
	public void overflowIsReplayedToHdfs() throws Exception {
		MiniDFSCluster dfs = new MiniDFSCluster.Builder(new Configuration()).numDataNodes(1).build();
		try {
			tables();
			new MetaWebServer(new File(TestApp.sample("app"), "meta/metadata.json"), 18931).start();
			File app = TestApp.use(TestApp.copy("samples/redo"));
			TestApp.edit(app, "commons/hdfsConfig.xml", "127.0.0.1:9000", "127.0.0.1:" + dfs.getNameNodePort());
			TestApp.dropSamples(app);

			StreamTopology.root("topology.xml");

			FileSystem fs = dfs.getFileSystem();
			for (int i = 0; i < 900 && HdfsOutputTest.rows(fs, "/demo").size() < 3; i++) {
				Thread.sleep(100);
			}
			assertEquals(HdfsOutputTest.ROWS, HdfsOutputTest.rows(fs, "/demo"));
			File overflow = new File(app, "data/overflow");
			assertEquals("the replayed file is deleted", 0, overflow.list().length);
			assertEquals("", registered("l_gf_error_log", overflow));
			assertEquals("1 toHdfs", registered("l_gf_error_log_hi", overflow));
		} finally {
			dfs.shutdown();
		}
	}
}
