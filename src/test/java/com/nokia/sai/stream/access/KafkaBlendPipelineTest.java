package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.framework.StreamTopology;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The blend topology of samples/kafka (blend.xml): lines of the topic demo_blend go through
 * KafkaBlendInputer, InoutEntity2RawCounterConverter, EngineUnit (the rule of DEMO_XDR) and
 * Xdr2CounterUnit to counters DEMO_CNT, which come out on demo_cnt_out in both package formats; a
 * line of an unknown biz code gives nothing.
 */
public class KafkaBlendPipelineTest {

	@AfterClass
	public static void stop() {
		KafkaHosts.stop();
	}

	@Test
	public void blendLinesComeOutAsCountersInBothPackageFormats() throws Exception {
		KafkaPipelineTest.app();
		// Rules are read from ruleCache/ under the working directory, where a run starts.
		FileUtils.copyDirectory(new File(TestApp.sample("samples/kafka"), "ruleCache"), new File("ruleCache"));
		KafkaHosts.send("demo_blend", "DEMO`20261217100000,a\n20261217100500,b", "OTHER`20261217100000,x");
		StreamTopology.root("blend.xml");
		assertEquals(Arrays.asList("0:7@2026121710|`^a`^1~^2026121710|`^b`^1"), KafkaHosts.read("demo_cnt_out", "7@", 1, 120));
		assertEquals(Arrays.asList("0:DEMO_CNT#2026121710,a,1\n2026121710,b,1"), KafkaHosts.read("demo_cnt_out", "DEMO_CNT#", 1, 30));
	}
}
