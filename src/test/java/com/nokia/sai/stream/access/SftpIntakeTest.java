package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.framework.StreamTopology;

import java.io.File;

import org.junit.Test;

/**
 * SFTP intake (samples/intake with ftpService sftp1): ScanSftpFileThread lists the folder over
 * SftpService (jsch), FTPFileGetUnit downloads the matching files and they reach the output folder.
 */
public class SftpIntakeTest {

	@Test
	public void sftpFilesComeOut() throws Exception {
		IntakeHosts.zookeeper(2181);
		IntakeHosts.sftp(IntakeHosts.remoteRoot(), 2222);
		File app = IntakeHosts.app();
		TestApp.edit(app, "inputer/ftpInputer.xml", ">ftp1<", ">sftp1<");

		StreamTopology.root("topology.xml");

		assertEquals(IntakeHosts.EXPECTED, IntakeHosts.output(app));
	}
}
