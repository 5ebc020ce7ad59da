/*
 * Checks the FTP scan rules by running ScanFtpFileThread synchronously on a deep copy of the
 * sample's inputer. A stub grouping collects the names each scan sends. hosts() runs once: it adds
 * test files to the remote root, then starts FTP and ZooKeeper and puts the sample config in use.
 * Each scan gets a new znode, so no position stored by an earlier scan applies. The remaining
 * tests call FtpService, or the FtpFileSortedMap queue, directly.
 */
package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.entity.AccessFtpFileEntity;
import com.nokia.sai.stream.access.inputer.ScanFtpFileThread;
import com.nokia.sai.stream.access.util.FtpFileSortedMap;
import com.nokia.sai.stream.core.config.ftp.FtpConfigParser;
import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.config.ftp.FtpInputer;
import com.nokia.sai.stream.core.config.ftp.FtpInputerParser;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfigParser;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.support.ftp.FtpService;
import com.nokia.sai.stream.core.support.zookeeper.ZookeeperService;
import com.nokia.sai.stream.core.util.DateTimeUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.SerializationUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the FTP scan rests on, through ScanFtpFileThread on the sample's ftpInputer (scan once,
 * mode 2, unless a test says otherwise): the name and suffix filters, check files, the scan window
 * and the file end time, a refused login or connection, a refused store or append, and the
 * FtpService calls on names and paths: a relative upload path, a directory check, a refused
 * rename and a name that is not ASCII.
 */
public class IntakeBranchesTest {

	/**
	 * Counts scans, giving each one its own znode path: /branch0, /branch1 and so on.
	 */
	static int znodes;
	static File root;

	@BeforeClass
	public static void hosts() throws Exception {
		root = IntakeHosts.remoteRoot();
		// demo_3.txt fails the suffix filter, demo_1.chk is the check file for demo_1.csv, and the
		// non-ASCII name is read back in namesAndPathsOnTheServer. The folder up/ is the existing
		// first folder of the relative upload path.
		Files.write(new File(root, "http/demo_3.txt").toPath(), "x\n".getBytes());
		Files.write(new File(root, "http/demo_1.chk").toPath(), "".getBytes());
		Files.write(new File(root, "\u00e9t\u00e9.csv").toPath(), "n\n".getBytes());
		new File(root, "up").mkdir();
		IntakeHosts.ftp(root, 2121);
		IntakeHosts.zookeeper(2181);
		TestApp.use(TestApp.copy("samples/intake"));
	}

	/** The names one scan sends, with a fresh znode so that no earlier position applies. */
	static List<String> scan(FtpInputer inputer) throws Exception {
		final List<String> names = new ArrayList<String>();
		inputer.setZnode("/branch" + znodes++);
		FtpGroup group = FtpConfigParser.getFtpGroupListMap().get("ftp1").get(0);
		// run() is called directly, not start(), so the scan has finished and all names are
		// collected when scan() returns.
		new ScanFtpFileThread(new FtpService(group), "DEMO_HTTP", inputer, new ZookeeperService(ZkConfigParser
				.getInstance().getConfig().get("zk1"), 30000), Collections.<IGrouping>singletonList(new IGrouping() {
					public void send(Object data) {
						names.add(((AccessFtpFileEntity) data).getFtpFileName());
					}

					public boolean nonBlockingSend(Object data) {
						send(data);
						return true;
					}
				}), false).run();
		Collections.sort(names);
		return names;
	}

	static FtpInputer inputer(int mode) throws Exception {
		// The deep copy through serialization keeps each test's setters off the shared parsed
		// config.
		FtpInputer inputer = (FtpInputer) SerializationUtils.clone(FtpInputerParser.getConfig().get("DEMO_HTTP"));
		inputer.setFtpAccessMode(mode);
		return inputer;
	}

	@Test
	public void nameSuffixAndCheckFileFilters() throws Exception {
		// Of the http folder's files, only these two pass the name and suffix filters.
		assertEquals(Arrays.asList("demo_1.csv", "demo_2.csv"), scan(inputer(2)));
		FtpInputer checked = inputer(2);
		checked.setUseCheckFile(true);
		// With check files required, only demo_1.csv has its .chk beside it.
		assertEquals(Arrays.asList("demo_1.csv"), scan(checked));
		checked.setCheckFileSuffix(".none");
		// No file has a check file with this suffix, so nothing is sent.
		assertEquals(Collections.emptyList(), scan(checked));
	}

	@Test
	public void scanWindowAndFileEndTime() throws Exception {
		FtpInputer window = inputer(3);
		long now = System.currentTimeMillis();
		// In mode 3 the scan repeats while the window is open: from an hour ago until 3 seconds
		// ahead. The assertion checks that repeated scans still send each file once.
		window.setScanStartTime(DateTimeUtil.day14_format.get().format(new Date(now - 3600000)));
		window.setScanEndTime(DateTimeUtil.day14_format.get().format(new Date(now + 3000)));
		assertEquals("scans until the window ends, each file once", Arrays.asList("demo_1.csv", "demo_2.csv"),
				scan(window));
		window.setScanEndTime(DateTimeUtil.day14_format.get().format(new Date(now - 60000)));
		// A window that ended a minute ago gives no scan.
		assertEquals(Collections.emptyList(), scan(window));
		FtpInputer ended = inputer(2);
		// An end time far in the past excludes every file.
		ended.setScanFileEndTime("20000101000000");
		assertEquals(Collections.emptyList(), scan(ended));
	}

	/** A file of the same folder and minute queued while the downloader holds a batch stays queued. */
	@Test
	public void sameMinuteFileQueuedDuringABatch() {
		FtpFileSortedMap map = new FtpFileSortedMap();
		AccessFtpFileEntity first = new AccessFtpFileEntity();
		AccessFtpFileEntity second = new AccessFtpFileEntity();
		for (AccessFtpFileEntity file : Arrays.asList(first, second)) {
			file.setFtpDir("/http");
			file.setFileModifyTime(1000);
		}
		map.putFileByTime(first);
		// The first file is taken as a batch while still in the map.
		assertEquals(1, map.takeBatchFile("asc", 100).size());
		map.putFileByTime(second);
		// Removing the first file must leave the second in place, even though both have the same
		// folder and modify time.
		map.removeFileByTime(first);
		List<AccessFtpFileEntity> left = map.takeBatchFile("asc", 100);
		// Compared by identity, so the file left must be the second entity itself, not an equal
		// one.
		assertTrue("the later file is still queued", left.size() == 1 && left.get(0) == second);
	}

	@Test
	public void refusedLoginOrConnection() throws Exception {
		// A copy, so the wrong password and port stay out of the shared group.
		FtpGroup group = (FtpGroup) SerializationUtils.clone(FtpConfigParser.getFtpGroupListMap().get("ftp1").get(0));
		group.setPassword("wrong");
		assertFalse(new FtpService(group).checkFtp4retryNum(1));
		// With the login refused, rename also returns false.
		assertFalse(new FtpService(group).rename("demo_1.csv", "x.csv", "/http"));
		try (ServerSocket socket = new ServerSocket(0)) {
			group.setPort(socket.getLocalPort());
		}
		assertFalse("nothing listens on the port", new FtpService(group).checkFtp());
	}

	@Test
	public void namesAndPathsOnTheServer() throws Exception {
		FtpService ftp = new FtpService(FtpConfigParser.getFtpGroupListMap().get("ftp1").get(0));
		File local = File.createTempFile("upload", ".txt");
		// up/ exists but up/day does not; the upload still succeeds and the file lands under the
		// root.
		assertTrue("a relative path whose first folder exists", ftp.uploadFile(local.getPath(), "up/day", "f.txt"));
		assertTrue(new File(root, "up/day/f.txt").exists());
		assertTrue(ftp.existDirectory("/http"));
		assertFalse("the server refuses to rename a missing file", ftp.renamebByCmd("missing.csv", "x.csv", "/http"));
		try (InputStream in = ftp.getInputStreamByName("/", "\u00e9t\u00e9.csv")) {
			// The file was written in hosts() with the single line n.
			assertEquals("n", new BufferedReader(new InputStreamReader(in)).readLine());
		}
	}

	@Test
	public void refusedStoreAndAppend() throws Exception {
		FtpService ftp = new FtpService(FtpConfigParser.getFtpGroupListMap().get("ftp1").get(0));
		// The parent folder does not exist, so both the store and the append are refused and
		// return false.
		assertFalse(ftp.uploadFile("/missing/x.txt", new ByteArrayInputStream("x".getBytes())));
		assertFalse(ftp.uploadAppend("/missing/x.txt", new ByteArrayInputStream("x".getBytes())));
	}
}
