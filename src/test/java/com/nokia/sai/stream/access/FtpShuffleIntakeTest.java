package com.nokia.sai.stream.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.nokia.sai.stream.core.framework.StreamTopology;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * FTP intake spread over bolt tasks (samples/intake, ftpShuffle.xml): FtpScanShuffleConverter and
 * ShuffleSenderUnit send each scanned file to one task of each of two bolts, where FTPFileReadUnit
 * reads it on the server into the processing chain and FtpDownloadUnit keeps a local copy.
 */
public class FtpShuffleIntakeTest {

	@Test
	public void filesAreReadOnTheServerAndDownloaded() throws Exception {
		IntakeHosts.zookeeper(2181);
		File remote = IntakeHosts.remoteRoot();
		IntakeHosts.ftp(remote, 2121);
		File app = IntakeHosts.app();

		StreamTopology.root("ftpShuffle.xml");

		assertEquals(IntakeHosts.EXPECTED, IntakeHosts.output(app));
		for (String name : new String[] { "demo_1.csv", "demo_2.csv" }) {
			assertArrayEquals(name, Files.readAllBytes(new File(remote, "http/" + name).toPath()),
					Files.readAllBytes(new File(app, "data/download/" + name).toPath()));
		}
		assertEquals(2, new File(app, "data/download").list().length);
	}
}
