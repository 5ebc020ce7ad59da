package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.inputer.ScanFtp2RedisThread;
import com.nokia.sai.stream.core.framework.StreamTopology;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * FTP intake with its state in Redis (samples/intake, ftp2redis.xml): AccessFtp2RedisInputer lists
 * the folder, FTPFileGet4RedisUnit downloads the files (two of the same minute) into the processing
 * chain, the newest file time and names stay in Redis, the files' entries are cleared, later
 * scans send nothing again, and a file put on the server while it runs comes out, whatever zone
 * the machine is in.
 */
public class FtpRedisIntakeTest {

	static boolean open(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void remoteFilesComeOutOnceAndTheStateIsInRedis() throws Exception {
		String dir = "127.0.0.1:2121:/http";
		try (Jedis redis = new Jedis("127.0.0.1", 6379)) {
			redis.del("FTPTS:" + dir, "FTPCL:" + dir, "FTPFL:" + dir);
			// The server lists file times in its own zone, as one of its own does, whatever zone
			// this JVM is in.
			File root = IntakeHosts.remoteRoot();
			Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.timezone=UTC",
					"-cp", System.getProperty("java.class.path"), IntakeHosts.class.getName(), root.getPath(), "2121")
					.inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			for (int i = 0; i < 200 && !open(2121); i++) {
				Thread.sleep(100);
			}
			File app = IntakeHosts.app();
			List<String> scans = TestApp.capture(ScanFtp2RedisThread.class);
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-5"));

			StreamTopology.root("ftp2redis.xml");

			assertEquals(IntakeHosts.EXPECTED, IntakeHosts.output(app));
			assertTrue(redis.get("FTPCL:" + dir), redis.get("FTPCL:" + dir).contains("demo_"));
			assertEquals(13, redis.get("FTPTS:" + dir).length());
			for (int i = 0; i < 100 && redis.hlen("FTPFL:" + dir) > 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(0L, (long) redis.hlen("FTPFL:" + dir));
			scans.clear();
			for (int i = 0; i < 100 && FtpToolsTest.count(scans, "End scan ftp file list") < 2; i++) {
				Thread.sleep(100);
			}
			assertTrue(FtpToolsTest.count(scans, "End scan ftp file list") >= 2);
			assertFalse(scans.toString(), scans.toString().contains("Scan ftp file ->"));

			Files.write(new File(root, "http/demo_3.csv").toPath(),
					"20261217120000,13800000004,460001234567893,http://d.example/w,256\n".getBytes());
			File output = new File(app, "data/output");
			for (int i = 0; i < 300 && AccessPipelineTest.lines(output, ".txt").size() < 4; i++) {
				Thread.sleep(100);
			}
			assertTrue(AccessPipelineTest.lines(output, ".txt").contains("20261217120000|13800000004|http://d.example/w|256"));
		}
	}
}
