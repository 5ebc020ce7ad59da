/*
 * Runs the whole sample topology end to end and checks it through files and one database row. The
 * test creates the tables, serves the sample metadata on port 18931, copies the sample app, drops
 * the sample files and then roots the topology. Everything after that polls, because the topology
 * works on its own threads. lines() gathers the sorted lines of all files with a suffix in a
 * folder, so the assertions hold whatever file each line lands in.
 */
package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.framework.StreamTopology;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The sample access pipeline: files dropped into the input folder come out transformed in the
 * output folder, one file per hour slice, a malformed line goes to the error folder, and the
 * dispatch that accessDeliver.properties sends to overflow lands in an overflow file registered in
 * l_gf_error_log.
 */
public class AccessPipelineTest {

	/**
	 * A missing folder gives an empty list, because listFiles returns null for it. Sorting makes
	 * the result independent of listing order and of which file a line went to.
	 */
	static List<String> lines(File dir, String suffix) throws Exception {
		List<String> lines = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().endsWith(suffix)) {
					lines.addAll(Files.readAllLines(file.toPath()));
				}
			}
		}
		Collections.sort(lines);
		return lines;
	}

	@Test
	public void droppedFilesComeOutTransformed() throws Exception {
		TestApp.createTables();
		new MetaWebServer(new File(TestApp.sample("app"), "meta/metadata.json"), 18931).start();
		File app = TestApp.use(TestApp.copy("app"));
		TestApp.dropSamples(app);

		StreamTopology.root("topology.xml");

		File output = new File(app, "data/output");
		// Polls every 100 ms for up to 60 seconds (600 × 100 ms) until three lines appear. On
		// timeout the loop just ends, and the assertions below report the failure.
		for (int i = 0; i < 600 && lines(output, ".txt").size() < 3; i++) {
			Thread.sleep(100);
		}
		// Two entries are expected in the DEMO_HTTP city 0 backup folder. Two output files are
		// expected because the three expected lines span two hours, one file per hour slice.
		assertEquals(2, new File(app, "data/bak/DEMO_HTTP/CITY_0").list().length);
		assertEquals(2, output.list().length);
		assertEquals(Arrays.asList("20261217100000|13800000001|http://a.example/x|1024",
				"20261217100500|13800000002|http://b.example/y|2048", "20261217110000|13800000003|http://c.example/z|512"),
				lines(output, ".txt"));
		// The malformed line is found in a .csv of the error folder for the same service and city,
		// not in the output.
		assertTrue(lines(new File(app, "data/error/DEMO_HTTP/CITY_0"), ".csv").contains("broken-line"));

		File overflow = new File(app, "data/overflow");
		// The overflow folder holds the three lines. listFiles()[0] below takes its only file.
		assertEquals(3, lines(overflow, ".dat").size());
		String overflowFile = overflow.listFiles()[0].getPath();
		String registered = null;
		// Registration arrives later, so this polls for up to 30 seconds with a fresh connection
		// each try. The row is matched on the path exactly as File.getPath gives it.
		for (int i = 0; i < 300 && registered == null; i++) {
			try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
					PreparedStatement query = conn.prepareStatement("select DES_TYPE, DISPATCH_NAME,"
							+ " l_gf_error_log.ROW_NUMBER from l_gf_error_log where FULL_NAME = ?")) {
				query.setString(1, overflowFile);
				ResultSet row = query.executeQuery();
				// Joins DES_TYPE, DISPATCH_NAME and ROW_NUMBER with spaces. The ROW_NUMBER of 3
				// matches the three overflow lines.
				registered = row.next() ? row.getString(1) + " " + row.getString(2) + " " + row.getLong(3) : null;
			}
			Thread.sleep(100);
		}
		assertEquals("the overflow file is registered", "hdfs toHdfs 3", registered);
	}
}
