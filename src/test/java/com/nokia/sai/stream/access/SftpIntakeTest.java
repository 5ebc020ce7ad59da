package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.config.ftp.FtpConfigParser;
import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.framework.StreamTopology;
import com.nokia.sai.stream.core.support.ftp.SftpService;

import java.io.File;

import org.apache.sshd.server.SshServer;
import org.junit.Test;

/**
 * SFTP intake (samples/intake with ftpService sftp1): ScanSftpFileThread lists the folder over
 * SftpService (jsch), FTPFileGetUnit downloads the matching files and they reach the output folder.
 * SftpService connects only once the server's host key stands in config/commons/known_hosts.
 */
public class SftpIntakeTest {

	@Test
	public void sftpFilesComeOut() throws Exception {
		IntakeHosts.zookeeper(2181);
		SshServer sftp = IntakeHosts.sftp(IntakeHosts.remoteRoot(), 2222);
		File app = IntakeHosts.app();
		TestApp.edit(app, "inputer/ftpInputer.xml", ">ftp1<", ">sftp1<");
		FtpGroup group = FtpConfigParser.getFtpGroupListMap().get("sftp1").get(0);
		assertFalse("a host key not in known_hosts is refused", new SftpService(group).connect());
		IntakeHosts.trust(app, sftp);

		StreamTopology.root("topology.xml");

		assertEquals(IntakeHosts.EXPECTED, IntakeHosts.output(app));
	}
}
