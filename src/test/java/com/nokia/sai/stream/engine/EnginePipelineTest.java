package com.nokia.sai.stream.engine;

import static org.junit.Assert.assertEquals;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.framework.StreamTopology;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The engine sample: lines of a file dropped into data/input go through the access chain to its
 * engine dispatch and come out as counters of F_HTTP_CELL_H, computed by the sample's Drools rules,
 * in a local file.
 */
public class EnginePipelineTest {

	@Test
	public void droppedLinesComeOutAsCounters() throws Exception {
		TestApp.createTables();
		File sample = TestApp.sample("samples/engine");
		MetaWebServer meta = new MetaWebServer(new File(sample, "meta/metadata.json"), 18931);
		meta.start();
		FileUtils.copyDirectory(new File(sample, "ruleCache"), new File("ruleCache"));
		File app = TestApp.use(TestApp.copy("samples/engine"));
		FileUtils.copyFile(new File(sample, "data/sample/http.csv"), new File(app, "data/input/http.csv"));
		// Neither name has a number for sortReg, yet both files are read; a BYTES not a number or empty
		// gives no counter.
		FileUtils.write(new File(app, "data/input/bad.csv"), "20261217103000,13800000004,CELL_C,abc\n"
				+ "20261217103000,13800000005,CELL_C,\n", "UTF-8");

		StreamTopology.root("topology.xml");

		File out = new File(app, "data/output/F_HTTP_CELL_H");
		for (int i = 0; i < 600 && (out.list() == null || out.list().length == 0 || !out.list()[0].endsWith(".csv")); i++) {
			Thread.sleep(100);
		}
		List<String> lines = Files.readAllLines(out.listFiles()[0].toPath());
		Collections.sort(lines);
		assertEquals(Arrays.asList("2026121710|CELL_A|1|0.5|0", "2026121710|CELL_A|1|1|1", "2026121710|CELL_B|1|2|1"), lines);
		String[] read = new File(app, "data/bak/HTTP_RAW/CITY_0").list();
		Arrays.sort(read);
		assertEquals("[bad.csv, http.csv]", Arrays.toString(read));
		meta.stop();
	}
}
