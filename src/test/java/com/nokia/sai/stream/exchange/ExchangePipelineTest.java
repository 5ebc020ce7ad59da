package com.nokia.sai.stream.exchange;

import static org.junit.Assert.assertEquals;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.support.jms.entity.MessageEntity;
import com.nokia.sai.stream.core.framework.StreamTopology;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The exchange sample: counters of the dropped lines are shuffled by key from the engine bolt to
 * the two tasks of the window bolt, summed per slice and cell, turned into KPIs for the cells the
 * distribute rule names, written as files and announced over JMS.
 */
public class ExchangePipelineTest {

	@Test
	public void droppedLinesComeOutAsWindowSumsAndKpis() throws Exception {
		TestApp.createTables();
		BrokerService broker = TestApp.startBroker();
		File sample = TestApp.sample("samples/exchange");
		MetaWebServer meta = new MetaWebServer(new File(sample, "meta/metadata.json"), 18931);
		meta.start();
		FileUtils.copyDirectory(new File(sample, "ruleCache"), new File("ruleCache"));
		File app = TestApp.use(TestApp.copy("samples/exchange"));
		File hdfs = new File(app, "hdfs");
		TestApp.write(app, "commons/hdfsConfig.xml", FileUtils.readFileToString(new File(app,
				"config/commons/hdfsConfig.xml"), "UTF-8").replace("file:///tmp/exchange-hdfs/", "file://" + hdfs + "/"));
		// The sample's lines moved to the hour of five hours ago in the project's zone, older than
		// the window on any day.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHH");
		format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		String hour = format.format(new Date(System.currentTimeMillis() - 5 * 3600000L));
		FileUtils.write(new File(app, "data/input/http.csv"), FileUtils.readFileToString(new File(sample,
				"data/sample/http.csv"), "UTF-8").replace("2026121710", hour), "UTF-8");
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://127.0.0.1:61616");
		factory.setTrustAllPackages(true);
		Connection jms = factory.createConnection();
		jms.start();
		Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer notices = session.createConsumer(session.createQueue("stream.outputer.notice"));

		StreamTopology.root("topology.xml");

		assertEquals(Arrays.asList(hour + "|CELL_A|3|3.5|2", hour + "|CELL_B|3|3.25|2", hour + "|CELL_C|2|1|0"),
				lines(new File(hdfs, "output/F_HTTP_CELL_H"), 3));
		assertEquals(Arrays.asList(hour + "|CELL_A|3|3.5|1.17", hour + "|CELL_B|3|3.25|1.08"),
				lines(new File(hdfs, "output/F_HTTP_CELL_KPI_H"), 2));
		Set<String> announced = new TreeSet<String>();
		for (javax.jms.Message one; announced.size() < 2 && (one = notices.receive(20000)) != null;) {
			announced.add(((MessageEntity) ((ObjectMessage) one).getObject()).getMessageMap().get("fullName")
					.replaceAll(".*/output/([A-Z_]*)/.*", "$1"));
		}
		assertEquals("[F_HTTP_CELL_H, F_HTTP_CELL_KPI_H]", announced.toString());
		jms.close();
		meta.stop();
		broker.stop();
	}

	/**
	 * The sorted lines of the finished files of the folder, once they hold the given number.
	 */
	static List<String> lines(File dir, int count) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 900 && lines.size() < count; i++) {
			Thread.sleep(100);
			lines.clear();
			for (File one : dir.listFiles() == null ? new File[0] : dir.listFiles()) {
				if (one.getName().endsWith(".csv")) {
					lines.addAll(Files.readAllLines(one.toPath()));
				}
			}
		}
		Collections.sort(lines);
		return lines;
	}
}
