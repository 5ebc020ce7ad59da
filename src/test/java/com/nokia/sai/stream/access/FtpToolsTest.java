package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.tools.ftp.FtpFileAllPrinter;
import com.nokia.sai.stream.access.tools.ftp.FtpFileAllPrinterOnce;
import com.nokia.sai.stream.access.tools.ftp.FtpFileListPrinter;

import java.util.List;

import org.junit.Test;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The FTP listing tools on the config of samples/intake: each prints the files of the folders of
 * ftpInputer.xml; FtpFileListPrinter prints only files new since its last run.
 */
public class FtpToolsTest {

	static long count(List<String> lines, String text) {
		return lines.stream().filter(line -> line.contains(text)).count();
	}

	@Test
	public void toolsPrintTheRemoteFiles() throws Exception {
		IntakeHosts.ftp(IntakeHosts.remoteRoot(), 2121);
		TestApp.use(TestApp.copy("samples/intake"));
		List<String> once = TestApp.capture(FtpFileAllPrinterOnce.class);
		List<String> all = TestApp.capture(FtpFileAllPrinter.class);
		List<String> list = TestApp.capture(FtpFileListPrinter.class);

		FtpFileAllPrinterOnce.main(new String[0]);
		assertTrue(once.toString(), TestApp.await(once, "File=/http/demo_2.csv", 1));
		assertEquals(3, count(once, "---> Host=127.0.0.1, Port=2121"));

		// Both schedule the same job name on the default scheduler: one at a time.
		FtpFileAllPrinter.main(new String[0]);
		StdSchedulerFactory.getDefaultScheduler().shutdown();
		FtpFileListPrinter.main(new String[0]);
		StdSchedulerFactory.getDefaultScheduler().shutdown();
		new FtpFileAllPrinter().execute(null);
		new FtpFileListPrinter().execute(null);
		new FtpFileListPrinter().execute(null);
		assertEquals(3, count(all, "---> Host=127.0.0.1, Port=2121"));
		assertEquals("a second run lists nothing new", 3, count(list, "---> Host=127.0.0.1, Port=2121"));
		assertEquals(2, count(list, "End scan ftp file list"));
	}
}
