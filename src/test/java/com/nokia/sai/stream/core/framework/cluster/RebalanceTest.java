/*
 * Writes a topology with two spouts and two bolts plus two isolation hosts, runs Rebalance.main,
 * and reads _rebalance.yaml back with SnakeYAML. The YAML must give workers 4, the parallelism of
 * each spout and bolt from its executerNum, and the hosts in file order.
 */
package com.nokia.sai.stream.core.framework.cluster;

import static org.junit.Assert.assertEquals;

import com.nokia.sai.stream.TestApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * Rebalance writes _rebalance.yaml from topology.xml and isolationHosts.xml: two spouts and two bolts.
 */
public class RebalanceTest {

	@Test
	public void yamlListsEachSpoutAndBolt() throws Exception {
		File app = TestApp.use(TestApp.copy("app"));
		// The template takes name, executerNum and an optional inputers block; every entry reads
		// the component read.
		String bolt = "<bolt><name>%s</name><executerNum>%d</executerNum>%s<components><component>read</component>"
				+ "</components></bolt>";
		// spout1 and spout2 list an inputer while bolt1 and bolt2 do not, and their executerNum
		// values 1, 5, 2 and 3 must reappear as parallelism.
		TestApp.write(app, "topology/topology.xml", "<storm><topologyName>t</topologyName><workers>4</workers><bolts>"
				+ String.format(bolt, "spout1", 1, "<inputers><inputer>demoHttpFiles</inputer></inputers>")
				+ String.format(bolt, "spout2", 5, "<inputers><inputer>demoHttpFiles</inputer></inputers>")
				+ String.format(bolt, "bolt1", 2, "") + String.format(bolt, "bolt2", 3, "") + "</bolts></storm>");
		TestApp.write(app, "isolationHosts.xml", "<hosts><host>h1</host><host>h2</host></hosts>");

		Rebalance.main(new String[0]);

		Map<?, ?> yaml;
		try (InputStream in = new FileInputStream(new File(app, "_rebalance.yaml"))) {
			// The top-level mapping loads as a Map. Integer values come back boxed, so
			// assertEquals(4, ...) compares equal objects.
			yaml = (Map<?, ?>) new Yaml().load(in);
		}
		assertEquals(4, yaml.get("topology.workers"));
		assertEquals("{spout1=1, spout2=5}", yaml.get("topology.spout.parallelism").toString());
		assertEquals("{bolt1=2, bolt2=3}", yaml.get("topology.bolt.parallelism").toString());
		assertEquals(Arrays.asList("h1", "h2"), yaml.get("isolation.scheduler.machines"));
	}
}
