/*
 * Runs the Elasticsearch output against an embedded node and reads the indexed documents back
 * through that node's client. start builds the node on a free loopback port, starts the metadata
 * server, copies the sample and points its esConfig at the node's real port, then starts the
 * topology. The first test waits for the topology's own output to show up. The other tests build
 * their own Es4AccessOutputUnit through AccessUnits, using the same copied app, and drive it with
 * execute and the close message.
 */
package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.entity.AccessEsInOutEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.framework.StreamTopology;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.unit.IUnit;
import com.nokia.sai.stream.inout.unit.Es4AccessOutputUnit;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;
import org.elasticsearch.transport.TransportService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Elasticsearch sample (samples/outputs-es) against an embedded Elasticsearch 5.6 node with
 * the netty4 transport on 127.0.0.1: the sample files go through EsInOutEntityConverter to
 * Es4AccessOutputUnit; then the close message and a bulk failure (to the error file, or kept for
 * the next bulk), on a unit built from the same config.
 */
public class EsOutputTest {

	/**
	 * The node is shared by every test; doc and the assertions query it through es.client().
	 */
	static Node es;
	static MetaWebServer meta;
	static File app;

	@BeforeClass
	public static void start() throws Exception {
		// The node's cgroup probe asserts a layout that this machine's /sys does not have.
		ClassLoader.getSystemClassLoader().setPackageAssertionStatus("org.elasticsearch", false);
		// The settings ask for port 0 and turn HTTP off, so only the netty4 transport listens. The
		// empty anonymous subclass is what lets the Netty4Plugin class list reach Node's protected
		// plugin constructor.
		es = new Node(InternalSettingsPreparer.prepareEnvironment(Settings.builder().put("path.home", Files
				.createTempDirectory("es").toString()).put("cluster.name", "demo").put("network.host", "127.0.0.1").put(
				"transport.tcp.port", "0").put("http.enabled", false).put("transport.type", "netty4").build(), null),
				Arrays.asList(Netty4Plugin.class)) {
		};
		es.start();
		// Port 0 was requested, so the port the transport actually bound is read back here for the
		// config edit.
		int port = es.injector().getInstance(TransportService.class).boundAddress().publishAddress().getPort();
		TestApp.createTables();
		meta = new MetaWebServer(new File(TestApp.sample("app"), "meta/metadata.json"), 18931);
		meta.start();
		// AccessUnits.app gets the same folder, so units built in the tests read this copied
		// config.
		app = AccessUnits.app = TestApp.use(TestApp.copy("samples/outputs-es"));
		// This edit must come before StreamTopology.root, or the topology would connect to port
		// 9300 and not to the embedded node.
		TestApp.edit(app, "commons/esConfig.xml", "<port>9300</port>", "<port>" + port + "</port>");
		TestApp.dropSamples(app);
		StreamTopology.root("topology.xml");
	}

	@AfterClass
	public static void stop() throws Exception {
		meta.stop();
		es.close();
	}

	/** The document's fields in key order, or "" when there is none. */
	static String doc(String index, String id) {
		// A missing index is reported as "" before any get is sent to it.
		if (!es.client().admin().indices().prepareExists(index).get().isExists()) {
			return "";
		}
		GetResponse response = es.client().prepareGet(index, "http", id).get();
		// The TreeMap sorts the source by key, so the string is stable, for example {BYTES=1,
		// MSISDN=13900000001}.
		return response.isExists() ? new TreeMap<String, Object>(response.getSourceAsMap()).toString() : "";
	}

	/**
	 * MSISDN in the data always equals the id. BYTES is written as a JSON string, so a value such
	 * as "many" only fails where the index maps BYTES as an integer.
	 */
	static AccessEsInOutEntity entity(String index, String id, String bytes) {
		AccessEsInOutEntity entity = new AccessEsInOutEntity();
		entity.setBizCode("DEMO_HTTP");
		entity.setDispatherName("toEs");
		entity.setSliceTimeStr("2026121710");
		entity.setIndex(index);
		entity.setType("http");
		entity.setId(id);
		entity.setData("{\"MSISDN\":\"" + id + "\",\"BYTES\":\"" + bytes + "\"}");
		return entity;
	}

	/**
	 * Sends the closefile topic message to the unit, then calls execute with an empty list, which
	 * adds no rows.
	 */
	static void close(IUnit out) throws Exception {
		MessageEntity close = new MessageEntity();
		close.setTopicName("stream.outputer.closefile");
		close.setMessage("close");
		((MessageHandler) out).doMessage(close);
		out.execute(Collections.emptyList());
	}

	@Test
	public void droppedFilesComeOutAsDocumentsUnderTheirMsisdn() throws Exception {
		// Polls for up to 600 × 100 ms, about 60 s, waiting for the third document; the first two
		// are then asserted without waiting.
		for (int i = 0; i < 600 && doc("demo_http", "13800000003").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals("{BYTES=1024, MSISDN=13800000001, REPORT_TIME=20261217100000, URL=http://a.example/x}", doc(
				"demo_http", "13800000001"));
		assertEquals("{BYTES=2048, MSISDN=13800000002, REPORT_TIME=20261217100500, URL=http://b.example/y}", doc(
				"demo_http", "13800000002"));
		assertEquals("{BYTES=512, MSISDN=13800000003, REPORT_TIME=20261217110000, URL=http://c.example/z}", doc(
				"demo_http", "13800000003"));
	}

	@Test
	public void closeMessageSendsTheBufferedBulk() throws Exception {
		IUnit out = AccessUnits.unit(Es4AccessOutputUnit.class, "");
		out.execute(Arrays.asList(entity("demo_close", "13900000001", "1")));
		// Right after execute, nothing is indexed yet.
		assertEquals("buffered until bulkrows or the timeout", "", doc("demo_close", "13900000001"));
		close(out);
		assertEquals("{BYTES=1, MSISDN=13900000001}", doc("demo_close", "13900000001"));
	}

	@Test
	public void rowsTheBulkRejectsGoToTheErrorFile() throws Exception {
		// With BYTES mapped as integer, the row with "2" indexes and the row with "many" is
		// rejected, so one bulk has both outcomes.
		es.client().admin().indices().prepareCreate("demo_fail").addMapping("http", "BYTES", "type=integer").get();
		IUnit out = AccessUnits.unit(Es4AccessOutputUnit.class, "");
		out.execute(Arrays.asList(entity("demo_fail", "13900000002", "2"), entity("demo_fail", "13900000003", "many")));
		close(out);
		assertEquals("{BYTES=2, MSISDN=13900000002}", doc("demo_fail", "13900000002"));
		assertFalse(es.client().prepareGet("demo_fail", "http", "13900000003").get().isExists());
		// The error file holds one line per rejected row, in the form id#data.
		assertEquals(Arrays.asList("13900000003#{\"MSISDN\":\"13900000003\",\"BYTES\":\"many\"}"), AccessPipelineTest.lines(
				new File(app, "data/esError"), ".txt"));
	}

	@Test
	public void rowsTheBulkRejectsStayForTheNextBulkInModel2() throws Exception {
		es.client().admin().indices().prepareCreate("demo_keep").addMapping("http", "BYTES", "type=integer").get();
		// The model is set only while the unit is built and is reset at once, so just this unit
		// runs in model 2.
		GlobalConfig.getConfigs().put("canal.output.es.model", "2");
		IUnit out = AccessUnits.unit(Es4AccessOutputUnit.class, "");
		GlobalConfig.getConfigs().put("canal.output.es.model", "0");
		out.execute(Arrays.asList(entity("demo_keep", "13900000004", "many")));
		close(out);
		// The first close sends the row, and the integer mapping rejects it again.
		assertFalse(es.client().prepareGet("demo_keep", "http", "13900000004").get().isExists());
		// Deleting the index removes the integer mapping. On the second close the kept row is sent
		// into a fresh index, where "many" is accepted as it stands.
		es.client().admin().indices().prepareDelete("demo_keep").get();
		close(out);
		assertEquals("{BYTES=many, MSISDN=13900000004}", doc("demo_keep", "13900000004"));
	}
}
