package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.inputer.ScanHdfsFileThread;
import com.nokia.sai.stream.core.framework.StreamTopology;

import java.io.File;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Test;

/**
 * HDFS intake (samples/intake, hdfs.xml): AccessHDFSFileInput lists /http on a MiniDFSCluster,
 * HdfsFileGetUnit downloads the matching files once, FileReadUnit reads them and their records
 * reach the output folder; later scans send nothing again.
 */
public class HdfsIntakeTest {

	/** ZooKeeper, a MiniDFSCluster holding the remote folder /http, and the topology started. */
	static File start(String topology) throws Exception {
		MiniDFSCluster dfs = new MiniDFSCluster.Builder(new Configuration()).numDataNodes(1).build();
		dfs.getFileSystem().copyFromLocalFile(new Path(new File(IntakeHosts.remoteRoot(), "http").getPath()),
				new Path("/http"));
		IntakeHosts.zookeeper(2181);
		File app = IntakeHosts.app();
		TestApp.edit(app, "commons/hdfsConfig.xml", "127.0.0.1:8020", "127.0.0.1:" + dfs.getNameNodePort());
		StreamTopology.root(topology);
		return app;
	}

	@Test
	public void hdfsFilesComeOutOnce() throws Exception {
		File app = start("hdfs.xml");
		List<String> scans = TestApp.capture(ScanHdfsFileThread.class);

		assertEquals(IntakeHosts.EXPECTED, IntakeHosts.output(app));
		assertTrue(TestApp.await(scans, "after ftpFileFilter list files size 0.", 10));
		assertEquals(2, new File(app, "data/bak/DEMO_HTTP/CITY_0").list().length);
		assertEquals(IntakeHosts.EXPECTED, AccessPipelineTest.lines(new File(app, "data/output"), ".txt"));
	}
}
