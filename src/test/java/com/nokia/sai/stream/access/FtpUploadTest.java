package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.converter.FtpInOutEntityConverter;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.unit.IUnit;
import com.nokia.sai.stream.inout.unit.Ftp2Local4AccessUnit;
import com.nokia.sai.stream.inout.unit.Local2Ftp4AccessUnit;
import com.nokia.sai.stream.inout.unit.Local2FtpUnit;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The two-stage FTP output, built from config by the framework's builders and fed by
 * FtpInOutEntityConverter: Ftp2Local4AccessUnit writes local files with sqlldr control files and
 * hands them on close to Local2Ftp4AccessUnit or Local2FtpUnit, which upload them to Apache
 * FtpServer (d6, d8) or, for an SFTP group, through SftpService to Apache SSHD (d7).
 */
public class FtpUploadTest {

	private static final List<String> ROWS = Arrays.asList("20261217100000|13800000001|21|7|13800000001",
			"20261217100000|13800000002|21|7|13800000002");
	private static File app;
	private static File home;
	private static FtpServer ftp;
	private static SshServer sftp;
	private static BaseConverter converter;

	private static void edit(int n, String from, String to) throws Exception {
		File file = new File(app, "config/access/output/OUT.xml");
		String[] dispatchs = new String(Files.readAllBytes(file.toPath()), "UTF-8").split("</dispatch>", -1);
		dispatchs[n - 1] = dispatchs[n - 1].replace(from, to);
		TestApp.write(app, "access/output/OUT.xml", String.join("</dispatch>", dispatchs));
	}

	private static String group(String name, int port, String user, boolean isFtp) {
		return "<ftp><ftpName>" + name + "</ftpName><config><isCrypt>false</isCrypt><groups><group><host>127.0.0.1"
				+ "</host><port>" + port + "</port><user>" + user + "</user><password>" + user + "</password><timeOut>10"
				+ "</timeOut><charset>UTF-8</charset><model>passive</model><dataShares>1</dataShares><isFtp>" + isFtp
				+ "</isFtp><maxConnectSize>-1</maxConnectSize></group></groups></config></ftp>";
	}

	@BeforeClass
	public static void build() throws Exception {
		home = Files.createTempDirectory("ftp").toFile();
		for (String dir : new String[] { "out6", "out7", "out8" }) {
			new File(home, dir).mkdir();
		}
		ftp = FtpOutputTest.ftpServer(home);
		sftp = IntakeHosts.sftp(home, 0);
		app = AccessUnits.copy();
		TestApp.write(app, "commons/ftpConfig.xml", "<ftps>" + group("ftp1", FtpOutputTest.port(ftp), "demo", true)
				+ group("sftp1", sftp.getPort(), IntakeHosts.USER, false) + "</ftps>");
		AccessUnits.service("OUT", "", "<ftpService>ftp1</ftpService><ftpPath>/out</ftpPath><sendCheckFile>true"
				+ "</sendCheckFile><checkFileExtName>.ctl</checkFileExtName><timeoutModel>0</timeoutModel>");
		for (int n = 6; n <= 8; n++) {
			edit(n, ">" + AccessUnits.TYPES[n - 1] + "<", ">ftp<");
			edit(n, "<ftpPath>/out<", "<ftpPath>/out" + n + "<");
			edit(n, "<localPath>" + app + "/data/output<", "<localPath>" + app + "/data/OUT_" + n + "<");
		}
		edit(7, "<ftpService>ftp1<", "<ftpService>sftp1<");
		AccessUnits.start();
		converter = (BaseConverter) AccessUnits.unit(FtpInOutEntityConverter.class, "");
	}

	@AfterClass
	public static void stop() throws Exception {
		AccessUnits.stop();
		ftp.stop();
		sftp.stop();
	}

	private static Object record(String dispatch, String msisdn) {
		QueueEntity record = AccessUnits.line("OUT", null);
		record.setDispatherName(dispatch);
		record.setDataSplit(new String[] { "20261217100000", msisdn, "21", "7", msisdn });
		record.setSliceTime("1797508800000");
		return converter.convert(record);
	}

	/** Stage 1: the two records in a local file of the dispatch, handed on by the close message. */
	private static Collection<?> stage1(String dispatch) throws Exception {
		IUnit unit = AccessUnits.unit(Ftp2Local4AccessUnit.class, "");
		unit.execute(Arrays.asList(record(dispatch, "13800000001"), record(dispatch, "13800000002")));
		MessageEntity close = new MessageEntity();
		close.setTopicName("stream.outputer.closefile");
		close.setMessage("close");
		((MessageHandler) unit).doMessage(close);
		Collection<?> files = unit.execute(null);
		assertEquals(1, files.size());
		return files;
	}

	/** The remote folder holds the data file with the rows and its control file; nothing is left locally. */
	private static void uploaded(int n) throws Exception {
		File out = new File(home, "out" + n);
		assertEquals(ROWS, AccessPipelineTest.lines(out, ".txt"));
		assertTrue(AccessPipelineTest.lines(out, ".ctl").contains("INTO TABLE STEP_OUT APPEND"));
		assertEquals(2, out.list().length);
		assertEquals(0, new File(app, "data/OUT_" + n).list((dir, name) -> name.startsWith("STEP_OUT")).length);
	}

	@Test
	public void localFilesGoUpToFtpInTwoStages() throws Exception {
		AccessUnits.unit(Local2Ftp4AccessUnit.class, "").execute(stage1("d6"));
		uploaded(6);
	}

	@Test
	public void local2FtpUnitUploadsToFtp() throws Exception {
		AccessUnits.unit(Local2FtpUnit.class, "").execute(stage1("d8"));
		uploaded(8);
	}

	@Test
	public void sftpGroupUploadsThroughSftpService() throws Exception {
		AccessUnits.unit(Local2Ftp4AccessUnit.class, "").execute(stage1("d7"));
		uploaded(7);
	}
}
