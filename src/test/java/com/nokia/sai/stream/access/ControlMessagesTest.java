/*
 * Steers the running sample topology with control messages and checks the effect through file
 * moves and captured log text. The setup starts a message broker, creates the tables, serves
 * metadata on port 18931 and copies the app. It captures the logs of the scan thread, the file
 * reader and the local output unit before rooting the topology, so the stop lines are caught.
 * drop() copies the sample csv into data/input under a new name. A file the topology has read
 * shows up in the backup folder, and a scanned file leaves the input folder.
 */
package com.nokia.sai.stream.access;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.inputer.ScanFileThread;
import com.nokia.sai.stream.access.unit.FileReadUnit;
import com.nokia.sai.stream.core.framework.StreamTopology;
import com.nokia.sai.stream.inout.unit.Local4AccessOutputUnit;
import com.nokia.sai.stream.inout.unit.SendMqMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * The control messages against the running sample topology: a paused handle leaves dropped files
 * unread until it starts again, and the stop sequence stops the scan and the reading and closes the
 * outputs.
 */
public class ControlMessagesTest {

	/**
	 * Checks every 100 ms, up to seconds × 10 times, and returns whether the file's existence
	 * matches at the end, so false means a timeout.
	 */
	private static boolean await(File file, boolean exists, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10 && file.exists() != exists; i++) {
			Thread.sleep(100);
		}
		return file.exists() == exists;
	}

	private static File drop(File app, String name) throws Exception {
		File sample = new File(TestApp.sample("app"), "data/sample/demo_1.csv");
		// Files.copy fails if the target exists, which is why each drop uses a new name.
		return Files.copy(sample.toPath(), new File(app, "data/input/" + name).toPath()).toFile();
	}

	@Test
	public void messagesSteerTheRunningTopology() throws Exception {
		BrokerService broker = TestApp.startBroker();
		TestApp.createTables();
		new MetaWebServer(new File(TestApp.sample("app"), "meta/metadata.json"), 18931).start();
		File app = TestApp.use(TestApp.copy("app"));
		new File(app, "data/input").mkdirs();
		List<String> scan = TestApp.capture(ScanFileThread.class);
		List<String> read = TestApp.capture(FileReadUnit.class);
		List<String> output = TestApp.capture(Local4AccessOutputUnit.class);
		StreamTopology.root("topology.xml");
		File bak = new File(app, "data/bak/DEMO_HTTP/CITY_0");
		drop(app, "first_1.csv");
		// The first backup, within 60 seconds, shows the topology is running before any message is
		// sent.
		assertTrue("the topology reads files", await(new File(bak, "first_1.csv"), true, 60));

		// The 2 s sleep gives the pause time to arrive before the next file is dropped.
		StopApp.main(new String[] { "stream.inputer.handle", "pause" });
		Thread.sleep(2000);
		drop(app, "paused_2.csv");
		// While paused, the scan still takes the file out of input, but no backup may appear
		// within 5 seconds.
		assertTrue("the scan goes on", await(new File(app, "data/input/paused_2.csv"), false, 10));
		assertFalse("a paused handle sends no file", await(new File(bak, "paused_2.csv"), true, 5));
		SendMqMessage.main(new String[] { "stream.inputer.handle", "start" });
		assertTrue("start sends it", await(new File(bak, "paused_2.csv"), true, 20));

		// With no arguments StopApp sends the stop sequence. The 5 s sleep gives a running scan
		// time to take late_3.csv, which must stay in input.
		StopApp.main(new String[0]);
		File late = drop(app, "late_3.csv");
		Thread.sleep(5000);
		broker.stop();

		// Each captured log must contain its stop or close line within one second.
		assertTrue(TestApp.await(scan, "now stoping local file scan", 1));
		assertTrue(TestApp.await(read, "now stoping local file read", 1));
		assertTrue(TestApp.await(output, "Local4AccessOutputUnit close kafka success!", 1));
		assertTrue("a stopped scan leaves new files", late.exists());
	}
}
