package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * HDFS read on the server (samples/intake, hdfsRead.xml): AccessHDFSFileInput lists /http and
 * HdfsFileReadUnit reads the files on HDFS straight into the processing chain.
 */
public class HdfsReadIntakeTest {

	@Test
	public void hdfsFilesAreReadOnTheServer() throws Exception {
		File app = HdfsIntakeTest.start("hdfsRead.xml");

		assertEquals(IntakeHosts.EXPECTED, IntakeHosts.output(app));
	}
}
