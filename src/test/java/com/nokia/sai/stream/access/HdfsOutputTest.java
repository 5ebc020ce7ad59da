/*
 * Starts a one-datanode MiniDFSCluster and the sample topology, with the sample files plus one
 * extra line in the input folder. It then polls HDFS until ten rows are out and checks each output
 * folder. rows() turns the finished files of a folder into sorted bar-joined lines, whatever the
 * format, so one expected list serves text, ORC and Parquet. The cluster is shut down in the
 * finally block even when an assertion fails.
 */
package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.framework.StreamTopology;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.orc.OrcFile;
import org.apache.orc.RecordReader;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.junit.Test;

/**
 * The HDFS sample (samples/outputs-hdfs): the sample files dropped into the input folder come out
 * on HDFS through HdfsInOutputEntityConverter, DeliverUnit and the chain HdfsParquet4AccessOutputUnit
 * (toParquet) -> HdfsOrc4AccessOutputUnit (toOrc) -> Hdfs4AccessOutputUnit (toHdfs, text).
 */
public class HdfsOutputTest {

	/**
	 * The rows as rows() renders them, already sorted.
	 */
	static final List<String> ROWS = Arrays.asList("20261217100000|13800000001|http://a.example/x|1024",
			"20261217100500|13800000002|http://b.example/y|2048", "20261217110000|13800000003|http://c.example/z|512");

	/** The rows of the finished (not .tmp) files under dir, each as "a|b|c|d". */
	static List<String> rows(FileSystem fs, String dir) throws Exception {
		List<String> rows = new ArrayList<String>();
		// A folder that does not exist yet gives an empty list, so the polling loop can run before
		// any output appears.
		if (!fs.exists(new Path(dir))) {
			return rows;
		}
		RemoteIterator<LocatedFileStatus> files = fs.listFiles(new Path(dir), true);
		while (files.hasNext()) {
			Path path = files.next().getPath();
			String name = path.getName();
			// Only names ending in .txt, .orc or .parquet are read; other files, such as .tmp
			// files, add nothing.
			if (name.endsWith(".txt")) {
				rows.addAll(Arrays.asList(new String(org.apache.commons.io.IOUtils.toByteArray(fs.open(path)), "UTF-8")
						.split("\n")));
			} else if (name.endsWith(".orc")) {
				RecordReader reader = OrcFile.createReader(path, OrcFile.readerOptions(fs.getConf()).filesystem(fs)).rows();
				VectorizedRowBatch batch = new VectorizedRowBatch(4);
				batch = OrcFile.createReader(path, OrcFile.readerOptions(fs.getConf()).filesystem(fs)).getSchema()
						.createRowBatch();
				// Rows come in batches; each row's columns are stringified in order and joined
				// with bars.
				while (reader.nextBatch(batch)) {
					for (int r = 0; r < batch.size; r++) {
						StringBuilder row = new StringBuilder();
						for (int c = 0; c < batch.numCols; c++) {
							batch.cols[c].stringifyValue(row.append(c > 0 ? "|" : ""), r);
						}
						// Removes the quote marks that stringifyValue puts around text values, so
						// ORC rows match the text rows.
						rows.add(row.toString().replace("\"", ""));
					}
				}
			} else if (name.endsWith(".parquet")) {
				ParquetReader<Group> reader = ParquetReader.builder(new GroupReadSupport(), path).withConf(fs.getConf())
						.build();
				// read() returns null at the end of the file; each field's first value is taken.
				for (Group group = reader.read(); group != null; group = reader.read()) {
					StringBuilder row = new StringBuilder();
					for (int c = 0; c < group.getType().getFieldCount(); c++) {
						row.append(c > 0 ? "|" : "").append(group.getValueToString(c, 0));
					}
					rows.add(row.toString());
				}
			}
		}
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void droppedFilesComeOutOnHdfsAsTextOrcAndParquet() throws Exception {
		MiniDFSCluster dfs = new MiniDFSCluster.Builder(new Configuration()).numDataNodes(1).build();
		try {
			TestApp.createTables();
			File sample = TestApp.sample("samples/outputs-hdfs");
			new MetaWebServer(new File(sample, "meta/metadata.json"), 18931).start();
			File app = TestApp.use(TestApp.copy("samples/outputs-hdfs"));
			TestApp.edit(app, "commons/hdfsConfig.xml", "127.0.0.1:9000", "127.0.0.1:" + dfs.getNameNodePort());
			TestApp.dropSamples(app);
			// BYTES is a long column in ORC, so this row cannot be written there.
			Files.write(new File(app, "data/input/demo_3.csv").toPath(),
					"20261217100000,13800000009,460001234567899,http://d.example/w,many\n".getBytes());

			StreamTopology.root("topology.xml");

			FileSystem fs = dfs.getFileSystem();
			// Ten is the total expected: 3 ORC rows, 4 text rows and 3 Parquet rows. The loop
			// gives up after about a minute.
			for (int i = 0; i < 600 && rows(fs, "/demo_parquet").size() + rows(fs, "/demo_orc").size()
					+ rows(fs, "/demo").size() < 10; i++) {
				Thread.sleep(100);
			}
			assertEquals(ROWS, rows(fs, "/demo_orc"));
			List<String> text = new ArrayList<String>(ROWS);
			// The extra row shares the first row's time but has a higher second field, so it sorts
			// into position 1.
			text.add(1, "20261217100000|13800000009|http://d.example/w|many");
			assertEquals(text, rows(fs, "/demo"));
			// Parquet, like ORC, lacks the extra row; only the text output has it.
			assertEquals(ROWS, rows(fs, "/demo_parquet"));
			// listStatus is not recursive: it counts the two entries directly under the folder,
			// while rows() walks all levels.
			assertEquals("one file a slice", 2, fs.listStatus(new Path("/demo_parquet")).length);
		} finally {
			dfs.shutdown();
		}
	}
}
