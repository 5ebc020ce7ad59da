package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.framework.StreamTopology;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The sample samples/kafka: messages of the topic demo_http_in go through KafkaInputer and
 * KafkaInputConverter into the access chain, and its kafka dispatch comes out on demo_http_out in
 * packages of at most two lines, the last one sent when its time limit passes.
 */
public class KafkaPipelineTest {

	@AfterClass
	public static void stop() {
		KafkaHosts.stop();
	}

	/**
	 * A copy of the sample's config pointed at the hosts of this test, the metadata served on a
	 * free port.
	 */
	static File app() throws Exception {
		KafkaHosts.start();
		TestApp.createTables();
		File app = TestApp.use(TestApp.copy("samples/kafka"));
		int port = KafkaHosts.freePort();
		for (String name : new String[] { "commons/kafkaReceiverConfig.xml", "commons/kafkaSenderConfig.xml",
				"commons/zkConfig.xml", "commons/wsConfig.xml" }) {
			File file = new File(app, "config/" + name);
			TestApp.write(app, name, KafkaHosts.point(new String(Files.readAllBytes(file.toPath()), "UTF-8"))
					.replace(":18931/", ":" + port + "/"));
		}
		new MetaWebServer(new File(TestApp.sample("samples/kafka"), "meta/metadata.json"), port).start();
		return app;
	}

	@Test
	public void topicMessagesComeOutPackagedOnTopic() throws Exception {
		app();
		KafkaHosts.send("demo_http_in",
				"20261217100000,13800000001,460001234567890,http://a.example/x,1024\n"
						+ "20261217100500,13800000002,460001234567891,http://b.example/y,2048",
				"20261217110000,13800000003,460001234567892,http://c.example/z,512");
		StreamTopology.root("topology.xml");
		List<String> out = KafkaHosts.read("demo_http_out", "", 2, 120);
		assertEquals(Arrays.asList("0:DEMO_HTTP_OUT#20261217100000|13800000001|http://a.example/x|1024\n"
				+ "20261217100500|13800000002|http://b.example/y|2048",
				"0:DEMO_HTTP_OUT#20261217110000|13800000003|http://c.example/z|512"), out);
	}
}
