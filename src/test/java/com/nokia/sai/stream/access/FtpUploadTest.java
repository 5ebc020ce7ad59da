package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.framework.StreamTopology;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.Test;

/**
 * The two-stage FTP output of samples/outputs-ftp (local2ftp.xml): FtpInOutEntityConverter and
 * DeliverUnit hand the dispatches toFtp and toSftp to Ftp2Local4AccessUnit, which writes local files
 * under their relative localPaths with sqlldr control files and hands them on when they close to
 * Local2Ftp4AccessUnit: each service's files go to its own server, toFtp to Apache FtpServer and
 * toSftp through SftpService to Apache SSHD. A finished file left by an earlier run goes up too.
 */
public class FtpUploadTest {

	static final String LEFT = "20261217090000|13800000009|http://left.example/|1";

	/**
	 * Runs the sample's topology against FtpServer and SSHD on free ports, with the sample files in
	 * the input folder and a finished file left in data/local/ftp; returns the servers' home.
	 */
	static File run(String topology) throws Exception {
		File home = Files.createTempDirectory("ftp").toFile();
		new File(home, "demo").mkdir();
		new File(home, "demo_sftp").mkdir();
		FtpServer ftp = FtpOutputTest.ftpServer(home);
		SshServer sftp = IntakeHosts.sftp(home, 0);
		TestApp.createTables();
		new MetaWebServer(new File(TestApp.sample("app"), "meta/metadata.json"), 18931).start();
		File app = TestApp.use(TestApp.copy("samples/outputs-ftp"));
		TestApp.edit(app, "commons/ftpConfig.xml", ">2121<", ">" + FtpOutputTest.port(ftp) + "<");
		TestApp.edit(app, "commons/ftpConfig.xml", ">2222<", ">" + sftp.getPort() + "<");
		IntakeHosts.trust(app, sftp);
		// The localPaths as the sample has them, relative to the working directory.
		TestApp.edit(app, "access/output/DEMO_HTTP.xml", app + "/data/local/", "data/local/");
		FileUtils.deleteDirectory(new File("data/local"));
		new File("data/local/ftp").mkdirs();
		Files.write(new File("data/local/ftp/DEMO_HTTP_OUT_2026121709_20261217090000_127.0.0.1_host_1.txt").toPath(),
				(LEFT + "\n").getBytes("UTF-8"));
		TestApp.dropSamples(app);

		StreamTopology.root(topology);

		for (int i = 0; i < 600 && (local() > 0 || AccessPipelineTest.lines(new File(home, "demo"), ".txt").size()
				+ AccessPipelineTest.lines(new File(home, "demo_sftp"), ".txt").size() < 7); i++) {
			Thread.sleep(100);
		}
		return home;
	}

	/** Each server holds its service's rows with their control files; no data file is left locally. */
	static void uploaded(File home) throws Exception {
		List<String> rows = new ArrayList<String>(Arrays.asList(LEFT));
		rows.addAll(HdfsOutputTest.ROWS);
		assertEquals(rows, AccessPipelineTest.lines(new File(home, "demo"), ".txt"));
		assertEquals(HdfsOutputTest.ROWS, AccessPipelineTest.lines(new File(home, "demo_sftp"), ".txt"));
		assertTrue(AccessPipelineTest.lines(new File(home, "demo_sftp"), ".ctl").contains("INTO TABLE DEMO_HTTP_OUT APPEND"));
		assertEquals("data and control files", 6, new File(home, "demo").list().length);
		assertEquals(0, local());
	}

	/** The data files under the sample's local paths. */
	static int local() {
		return FileUtils.listFiles(new File("data/local"), new String[] { "txt" }, true).size();
	}

	@Test
	public void localFilesGoUpToEachServiceInTwoStages() throws Exception {
		uploaded(run("local2ftp.xml"));
	}
}
