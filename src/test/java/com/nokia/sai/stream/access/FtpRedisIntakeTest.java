package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.inputer.ScanFtp2RedisThread;
import com.nokia.sai.stream.core.framework.StreamTopology;

import java.io.File;
import java.util.List;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * FTP intake with its state in Redis (samples/intake, ftp2redis.xml): AccessFtp2RedisInputer lists
 * the folder, FTPFileGet4RedisUnit downloads the files into the processing chain, the newest file
 * time and names stay in Redis and the files' entries are cleared; later scans send nothing again.
 */
public class FtpRedisIntakeTest {

	@Test
	public void remoteFilesComeOutOnceAndTheStateIsInRedis() throws Exception {
		String dir = "127.0.0.1:2121:/http";
		try (Jedis redis = new Jedis("127.0.0.1", 6379)) {
			redis.del("FTPTS:" + dir, "FTPCL:" + dir, "FTPFL:" + dir);
			IntakeHosts.ftp(IntakeHosts.remoteRoot(), 2121);
			File app = IntakeHosts.app();
			List<String> scans = TestApp.capture(ScanFtp2RedisThread.class);

			StreamTopology.root("ftp2redis.xml");

			assertEquals(IntakeHosts.EXPECTED, IntakeHosts.output(app));
			assertTrue(redis.get("FTPCL:" + dir), redis.get("FTPCL:" + dir).contains("demo_2.csv"));
			assertTrue(redis.get("FTPTS:" + dir).length() == 13);
			for (int i = 0; i < 100 && redis.hlen("FTPFL:" + dir) > 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(0L, (long) redis.hlen("FTPFL:" + dir));
			scans.clear();
			assertTrue(TestApp.await(scans, "End scan ftp file list", 10));
			assertTrue(TestApp.await(scans, "End scan ftp file list", 10));
			Thread.sleep(6000);
			assertEquals(IntakeHosts.EXPECTED, AccessPipelineTest.lines(new File(app, "data/output"), ".txt"));
		}
	}
}
