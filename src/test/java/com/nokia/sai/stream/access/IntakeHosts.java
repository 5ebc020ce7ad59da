package com.nokia.sai.stream.access;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Test support for the intake jobs of samples/intake: its hosts on 127.0.0.1 at the ports its
 * config names (FTP 2121, SFTP 2222, ZooKeeper 2181; user intake, password intake), a remote
 * folder /http holding the sample files of app/data/sample, and a copy of the sample's config.
 */
final class IntakeHosts {

	static final String USER = "intake";

	/** A server root holding http/ with the sample files and a file the name filter refuses. */
	static File remoteRoot() throws Exception {
		Path root = Files.createTempDirectory("remote");
		File http = new File(root.toFile(), "http");
		http.mkdirs();
		for (File sample : new File(TestApp.sample("app"), "data/sample").listFiles()) {
			Files.copy(sample.toPath(), new File(http, sample.getName()).toPath());
		}
		Files.write(new File(http, "other.csv").toPath(), "20261217100000,1,2,u,3\n".getBytes());
		return root.toFile();
	}

	static FtpServer ftp(File root, int port) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(USER);
		user.setHomeDirectory(root.getPath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	/** Serves the folder over FTP on the port: java ... IntakeHosts <root> <port>. */
	public static void main(String[] args) throws Exception {
		ftp(new File(args[0]), Integer.parseInt(args[1]));
	}

	static SshServer sftp(File root, int port) throws Exception {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(port);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && USER.equals(password));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		server.start();
		return server;
	}

	/** Puts the server's host key into the app's config/commons/known_hosts, where SftpService checks it. */
	static void trust(File app, SshServer server) throws Exception {
		Files.write(new File(app, "config/commons/known_hosts").toPath(), ("[127.0.0.1]:" + server.getPort() + " "
				+ PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n")
				.getBytes());
	}

	static ServerCnxnFactory zookeeper(int port) throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 50);
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		return factory;
	}

	/** The tables, the metadata service of wsConfig.xml and a copy of samples/intake in use. */
	static File app() throws Exception {
		TestApp.createTables();
		new MetaWebServer(new File(TestApp.sample("app"), "meta/metadata.json"), 18931).start();
		return TestApp.use(TestApp.copy("samples/intake"));
	}

	static final java.util.List<String> EXPECTED = java.util.Arrays.asList(
			"20261217100000|13800000001|http://a.example/x|1024", "20261217100500|13800000002|http://b.example/y|2048",
			"20261217110000|13800000003|http://c.example/z|512");

	/** Waits up to a minute for the three records of the sample files in the output folder. */
	static java.util.List<String> output(File app) throws Exception {
		File output = new File(app, "data/output");
		for (int i = 0; i < 600 && AccessPipelineTest.lines(output, ".txt").size() < 3; i++) {
			Thread.sleep(100);
		}
		return AccessPipelineTest.lines(output, ".txt");
	}
}
