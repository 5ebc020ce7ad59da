package com.nokia.sai.stream.inout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.framework.StreamTopology;
import com.nokia.sai.stream.core.framework.config.StormBoltConfig;
import com.nokia.sai.stream.core.framework.config.StormConfigParser;
import com.nokia.sai.stream.core.framework.config.UnitConfig;
import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.resource.Resourcebuilder;
import com.nokia.sai.stream.core.framework.unit.IUnit;
import com.nokia.sai.stream.core.support.jms.entity.MessageEntity;
import com.nokia.sai.stream.core.util.SerializeUtil;
import com.nokia.sai.stream.inout.unit.HdfsUploadUnit;
import com.nokia.sai.stream.inout.unit.LocalOutputUnit;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Test;

/**
 * The terrace file output of the exchange sample's counter table: LocalOutputUnit rolls a local
 * file when its seconds are up, HdfsUploadUnit moves it to a MiniDFSCluster and announces it over
 * JMS; both units built from a one-unit component by the framework's builders.
 */
public class TerraceFileOutputTest {

	static File app;
	static int units;

	static IUnit unit(Class<?> unitClass) throws Exception {
		String name = "u" + (++units);
		File define = new File(app, "config/topology/define/unit_define.xml");
		FileUtils.write(define, FileUtils.readFileToString(define, "UTF-8").replace("</units>", "<unit><name>" + name
				+ "</name><unitClass>" + unitClass.getName() + "</unitClass></unit></units>"), "UTF-8");
		TestApp.write(app, "topology/component/" + name + ".xml", "<component><componentName>" + name
				+ "</componentName><start>true</start><threadNum>1</threadNum><queueSize>10</queueSize><units><unit>"
				+ "<name>" + name + "</name><ref>" + name + "</ref><params/></unit></units></component>");
		StreamTopology.initComponentConfig();
		StormBoltConfig bolt = new StormBoltConfig();
		bolt.setName("bolt1");
		bolt.setComponents(Arrays.asList(name));
		UnitConfig config = StreamTopology.buildStreamInitContext(bolt).getComponentConfigs().get(0).getUnits().get(0);
		IUnit unit = (IUnit) SerializeUtil.bytes2Obj(config.getSerializeObject());
		unit.prepare();
		return unit;
	}

	static InOutEntity line(String data) {
		InOutEntity line = new InOutEntity();
		line.setBizCode("F_HTTP_CELL_H");
		line.setSliceTime(2026121710L);
		line.setData(data + "\n");
		return line;
	}

	@Test
	public void rolledFileIsUploadedAndAnnounced() throws Exception {
		MiniDFSCluster dfs = new MiniDFSCluster.Builder(new Configuration()).numDataNodes(1).build();
		BrokerService broker = TestApp.startBroker();
		app = TestApp.use(TestApp.copy("samples/exchange"));
		// The upload units need counter tables only.
		new File(app, "config/engine/outputer/F_HTTP_CELL_KPI_H.xml").delete();
		String hdfsUrl = "hdfs://127.0.0.1:" + dfs.getNameNodePort() + "/";
		File hdfsConfig = new File(app, "config/commons/hdfsConfig.xml");
		FileUtils.write(hdfsConfig, FileUtils.readFileToString(hdfsConfig, "UTF-8").replace("file:///tmp/exchange-hdfs/",
				hdfsUrl), "UTF-8");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File ws = new File(app, "config/commons/wsConfig.xml");
		FileUtils.write(ws, FileUtils.readFileToString(ws, "UTF-8").replace(":18931/", ":" + port + "/"), "UTF-8");
		MetaWebServer meta = new MetaWebServer(new File(TestApp.sample("samples/exchange"), "meta/metadata.json"), port);
		meta.start();
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://127.0.0.1:61616");
		factory.setTrustAllPackages(true);
		Connection jms = factory.createConnection();
		jms.start();
		MessageConsumer notices = jms.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(
				new org.apache.activemq.command.ActiveMQQueue("stream.outputer.notice"));
		try {
			TestApp.write(app, "topology/units.xml", "<storm><topologyName>units</topologyName><workers>1</workers><bolts/>"
					+ "<resources><resource>metaData</resource><resource>jmsSender</resource></resources></storm>");
			StreamTopology.initResourceConfig();
			BoltContext boltContext = new BoltContext();
			boltContext.setResourceConfigs(StreamTopology.buildResources(StormConfigParser.getConfig(new File(
					Constants.TOPOLOGY_PATH + "units.xml"))));
			Resourcebuilder resources = new Resourcebuilder(boltContext);
			resources.build();
			resources.start();
			IUnit local = unit(LocalOutputUnit.class);
			IUnit upload = unit(HdfsUploadUnit.class);

			assertEquals(0, local.execute(Arrays.asList(line("2026121710|CELL_A|3|3.5|2"), line("2026121710|CELL_B|3|3.25|2")))
					.size());
			// closeFileSeconds is 3.
			Thread.sleep(4000);
			List<Object> rolled = new ArrayList<Object>((Collection<?>) local.execute(null));
			assertEquals(1, rolled.size());
			@SuppressWarnings("unchecked")
			Map<String, String> file = (Map<String, String>) rolled.get(0);
			String name = file.get("fullName");
			assertEquals("2|21|H", file.get("rowNumber") + "|" + file.get("tableOid") + "|" + file.get("sliceType"));
			File local1 = new File(app, "data/output/" + name);
			assertEquals("2026121710|CELL_A|3|3.5|2\n2026121710|CELL_B|3|3.25|2\n", FileUtils.readFileToString(local1, "UTF-8"));

			upload.execute(rolled);
			assertFalse(local1.exists());
			assertEquals("2026121710|CELL_A|3|3.5|2\n2026121710|CELL_B|3|3.25|2\n", IOUtils.toString(dfs.getFileSystem().open(
					new Path("/" + name)), "UTF-8"));
			Map<String, String> notice = ((MessageEntity) ((ObjectMessage) notices.receive(20000)).getObject()).getMessageMap();
			assertEquals(hdfsUrl + name, notice.get("fullName"));
		} finally {
			jms.close();
			meta.stop();
			broker.stop();
			dfs.shutdown();
		}
	}
}
