package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The FTP sample with autoCreatePath off: the dispatch's folder already stands on the server, so
 * Ftp4AccessOutputUnit still writes its files there.
 */
public class FtpOutputExistingPathTest {

	@Test
	public void filesComeOutInTheExistingFolder() throws Exception {
		assertEquals(HdfsOutputTest.ROWS, AccessPipelineTest.lines(FtpOutputTest.run(false), ".txt"));
	}
}
