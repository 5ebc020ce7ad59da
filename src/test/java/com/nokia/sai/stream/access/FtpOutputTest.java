package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.framework.StreamTopology;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;

/**
 * The FTP sample (samples/outputs-ftp): the sample files dropped into the input folder come out on
 * an FTP server through FtpInOutEntityConverter, DeliverUnit and Ftp4AccessOutputUnit, one data file
 * a slice with its sqlldr control file.
 */
public class FtpOutputTest {

	/** Apache FtpServer on 127.0.0.1, a free port, user demo/demo writing to home. */
	static FtpServer ftpServer(File home) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("demo");
		user.setPassword("demo");
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(Arrays.asList(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	static int port(FtpServer server) {
		return ((DefaultFtpServer) server).getListener("default").getPort();
	}

	/**
	 * Runs the sample against FtpServer on a free port whose home holds the folder demo, with the
	 * dispatch's autoCreatePath as given; returns that folder once its files are there.
	 */
	static File run(boolean autoCreatePath) throws Exception {
		File home = Files.createTempDirectory("ftp").toFile();
		File out = new File(home, "demo");
		out.mkdir();
		FtpServer ftp = ftpServer(home);
		TestApp.createTables();
		new MetaWebServer(new File(TestApp.sample("app"), "meta/metadata.json"), 18931).start();
		File app = TestApp.use(TestApp.copy("samples/outputs-ftp"));
		TestApp.edit(app, "commons/ftpConfig.xml", ">2121<", ">" + port(ftp) + "<");
		TestApp.edit(app, "access/output/DEMO_HTTP.xml", "<autoCreatePath>true<", "<autoCreatePath>" + autoCreatePath + "<");
		TestApp.dropSamples(app);

		StreamTopology.root("topology.xml");

		for (int i = 0; i < 600 && AccessPipelineTest.lines(out, ".ctl").size() < 2 * 11; i++) {
			Thread.sleep(100);
		}
		return out;
	}

	@Test
	public void droppedFilesComeOutOnFtpWithControlFiles() throws Exception {
		File out = run(true);
		assertEquals(HdfsOutputTest.ROWS, AccessPipelineTest.lines(out, ".txt"));
		assertEquals("two slices, each a data and a control file", 4, out.list().length);
		assertTrue(AccessPipelineTest.lines(out, ".ctl").toString(), AccessPipelineTest.lines(out, ".ctl")
				.contains("INTO TABLE DEMO_HTTP_OUT APPEND"));
	}
}
