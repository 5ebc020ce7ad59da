package com.nokia.sai.stream.access;

import org.junit.Test;

/**
 * The two-stage FTP output of samples/outputs-ftp with Local2FtpUnit (local2ftpSingle.xml), which
 * uploads one file at a time: the same files reach the same servers as with Local2Ftp4AccessUnit.
 */
public class FtpSingleUploadTest {

	@Test
	public void local2FtpUnitUploadsToEachService() throws Exception {
		FtpUploadTest.uploaded(FtpUploadTest.run("local2ftpSingle.xml"));
	}
}
