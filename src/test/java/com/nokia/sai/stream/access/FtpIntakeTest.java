package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.inputer.ScanFtpFileThread;
import com.nokia.sai.stream.core.framework.StreamTopology;

import java.io.File;
import java.util.List;

import org.apache.zookeeper.ZooKeeper;
import org.junit.Test;

/**
 * FTP intake with read positions in ZooKeeper (samples/intake, topology.xml): the files of the
 * FTP folder that pass the name filter are downloaded, read and processed into the output
 * folder; the position of the newest file is saved, and the next scan sends nothing again.
 */
public class FtpIntakeTest {

	@Test
	public void remoteFilesComeOutOnceAndThePositionIsSaved() throws Exception {
		IntakeHosts.zookeeper(2181);
		IntakeHosts.ftp(IntakeHosts.remoteRoot(), 2121);
		File app = IntakeHosts.app();
		List<String> scans = TestApp.capture(ScanFtpFileThread.class);

		StreamTopology.root("topology.xml");

		assertEquals(IntakeHosts.EXPECTED, IntakeHosts.output(app));
		// ZkCollector writes the positions once a minute; the scans of that minute send nothing again.
		ZooKeeper zk = new ZooKeeper("127.0.0.1:2181", 30000, event -> { });
		String position = "";
		for (int i = 0; i < 80 && position.isEmpty(); i++) {
			Thread.sleep(1000);
			position = new String(zk.getData("/intake/DEMO_HTTP#127.0.0.1#2121#1", false, null));
		}
		assertTrue(position, position.startsWith("127.0.0.1,/http,demo_"));
		assertTrue(TestApp.await(scans, "after ftpFileFilter list files size 0.", 1));
		assertEquals(IntakeHosts.EXPECTED, AccessPipelineTest.lines(new File(app, "data/output"), ".txt"));
		assertEquals(2, new File(app, "data/bak/DEMO_HTTP/CITY_0").list().length);
	}
}
