/*
 * Runs the file output units of a copy of the exchange sample against a one-DataNode
 * MiniDFSCluster, an ActiveMQ broker and a metadata web server, all started once in start() and
 * shared by every test. Each unit comes from unit(), so start() must set app first. Each test
 * writes InOutEntity lines with execute and then calls execute(null) to collect the maps of files
 * that have closed, then checks the file contents and the notices. The notice consumer is shared,
 * so each receive takes the next message queued by whichever test sent it.
 */
package com.nokia.sai.stream.inout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.framework.unit.IUnit;
import com.nokia.sai.stream.core.support.jms.entity.MessageEntity;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.inout.converter.Inout2FileStreamConverter;
import com.nokia.sai.stream.inout.unit.FileStreamOutputerUnit;
import com.nokia.sai.stream.inout.unit.HdfsUploadUnit;
import com.nokia.sai.stream.inout.unit.LocalOutputUnit;
import com.nokia.sai.stream.inout.unit.ParquetUpload4CanalUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The terrace file outputs of the exchange sample's counter table: LocalOutputUnit rolls a local
 * file when its seconds are up, HdfsUploadUnit moves it to a MiniDFSCluster and announces it over
 * JMS; the byte-stream output; the canal Parquet upload. Each unit built from a one-unit component
 * by the framework's builders.
 */
public class TerraceFileOutputTest {

	/**
	 * Root of the copied sample, set in start(); unit() builds from it.
	 */
	static File app;

	static IUnit unit(Class<?> unitClass) throws Exception {
		return TestApp.unit(app, unitClass, "");
	}

	/**
	 * The appended "\n" is why two rows read back as "row1\nrow2\n" from the written files.
	 */
	static InOutEntity line(String data) {
		InOutEntity line = new InOutEntity();
		line.setBizCode("F_HTTP_CELL_H");
		line.setSliceTime(2026121710L);
		line.setData(data + "\n");
		return line;
	}

	/**
	 * Shared by all tests and closed in stop().
	 */
	static MiniDFSCluster dfs;
	static BrokerService broker;
	static MetaWebServer meta;
	static Connection jms;
	static MessageConsumer notices;
	static String hdfsUrl;

	/**
	 * A copy of the exchange sample with its counter table only, HDFS on a MiniDFSCluster (also as
	 * the upload target local[upload]), the metadata and JMS resources open, notices read.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// The NameNode port is read below to build hdfsUrl.
		dfs = new MiniDFSCluster.Builder(new Configuration()).numDataNodes(1).build();
		broker = TestApp.startBroker();
		app = TestApp.use(TestApp.copy("samples/exchange"));
		// The upload units need counter tables only.
		new File(app, "config/engine/outputer/F_HTTP_CELL_KPI_H.xml").delete();
		// The trailing slash lets hdfsUrl + name form a notice's fullName, as checked in the
		// tests.
		hdfsUrl = "hdfs://127.0.0.1:" + dfs.getNameNodePort() + "/";
		File hdfsConfig = new File(app, "config/commons/hdfsConfig.xml");
		String service = FileUtils.readFileToString(hdfsConfig, "UTF-8").replace("file:///tmp/exchange-hdfs/", hdfsUrl);
		// Copies the first <service>…</service> block (the +10 keeps the 10 characters of
		// "</service>"), renames local to local[upload] and inserts it before </hdfs>. The config
		// then holds both services on the cluster.
		FileUtils.write(hdfsConfig, service.replace("</hdfs>", service.substring(service.indexOf("<service>"),
				service.indexOf("</service>") + 10).replace(">local<", ">local[upload]<") + "</hdfs>"), "UTF-8");
		// Metadata is read from the original sample, not from the copy.
		meta = TestApp.serveMeta(app, new File(TestApp.sample("samples/exchange"), "meta/metadata.json"));
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://127.0.0.1:61616");
		// ActiveMQ only deserializes ObjectMessage payloads from trusted packages, and the first
		// test reads a MessageEntity out of one.
		factory.setTrustAllPackages(true);
		jms = factory.createConnection();
		jms.start();
		// Created before any test, so notices sent later wait in the queue for receive.
		notices = jms.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(
				new org.apache.activemq.command.ActiveMQQueue("stream.outputer.notice"));
		// Runs after the broker and the metadata server are up.
		TestApp.openResources(app, "metaData", "jmsSender");
	}

	@AfterClass
	public static void stop() throws Exception {
		jms.close();
		meta.stop();
		broker.stop();
		dfs.shutdown();
	}

	@Test
	public void rolledFileIsUploadedAndAnnounced() throws Exception {
		IUnit local = unit(LocalOutputUnit.class);
		IUnit upload = unit(HdfsUploadUnit.class);

		// Both rows share one slice, so they go to one open file, and nothing is returned until it
		// rolls.
		assertEquals(0, local.execute(Arrays.asList(line("2026121710|CELL_A|3|3.5|2"), line("2026121710|CELL_B|3|3.25|2")))
				.size());
		// closeFileSeconds is 3.
		Thread.sleep(4000);
		// Copied into an ArrayList because names are appended to it below.
		List<Object> rolled = new ArrayList<Object>((Collection<?>) local.execute(null));
		assertEquals(1, rolled.size());
		@SuppressWarnings("unchecked")
		Map<String, String> file = (Map<String, String>) rolled.get(0);
		String name = file.get("fullName");
		// Two rows, table oid 21 and slice type H are what the sample's metadata gives
		// F_HTTP_CELL_H.
		assertEquals("2|21|H", file.get("rowNumber") + "|" + file.get("tableOid") + "|" + file.get("sliceType"));
		// fullName is relative to data/output.
		File local1 = new File(app, "data/output/" + name);
		assertEquals("2026121710|CELL_A|3|3.5|2\n2026121710|CELL_B|3|3.25|2\n", FileUtils.readFileToString(local1, "UTF-8"));

		// The rolled list goes to the upload unit unchanged, so its maps must keep the keys read
		// above.
		upload.execute(rolled);
		assertFalse(local1.exists());
		assertEquals("2026121710|CELL_A|3|3.5|2\n2026121710|CELL_B|3|3.25|2\n", IOUtils.toString(dfs.getFileSystem().open(
				new Path("/" + name)), "UTF-8"));
		// Waits up to 20 s. This notice is an ObjectMessage holding the jms MessageEntity, a
		// different class from the core MessageEntity used for closing.
		Map<String, String> notice = ((MessageEntity) ((ObjectMessage) notices.receive(20000)).getObject()).getMessageMap();
		assertEquals(hdfsUrl + name, notice.get("fullName"));

		// A file closed and the next one of the same slice, opened within the same second, keep
		// their own names.
		com.nokia.sai.stream.core.entity.MessageEntity close = new com.nokia.sai.stream.core.entity.MessageEntity();
		close.setTopicName("stream.outputer.closefile");
		close.setMessage("close");
		// Each pass writes one row, sends close and collects the file, so rolled gets CELL_C's
		// name at 1 and CELL_D's at 2. If CELL_D reused CELL_C's name, the check below would not
		// find CELL_C's row alone.
		for (String cell : new String[] { "CELL_C", "CELL_D" }) {
			local.execute(Arrays.asList(line("2026121710|" + cell + "|2|1|0")));
			((MessageHandler) local).doMessage(close);
			@SuppressWarnings("unchecked")
			List<Map<String, String>> closed = (List<Map<String, String>>) local.execute(null);
			// From here rolled holds a map at 0 and plain names after it.
			rolled.add(closed.get(0).get("fullName"));
		}
		assertEquals("2026121710|CELL_C|2|1|0\n", FileUtils.readFileToString(new File(app, "data/output/" + rolled.get(1)),
				"UTF-8"));
	}

	/**
	 * Inout2FileStreamConverter -> FileStreamOutputerUnit: batches of one slice go into one file,
	 * which closes once closeFileSeconds pass without a write, or at once on the close message.
	 */
	@Test
	public void byteStreamFileClosesAfterItsSecondsOrOnClose() throws Exception {
		// The converter's output is passed straight to the outputer.
		IUnit toStream = unit(Inout2FileStreamConverter.class);
		IUnit stream = unit(FileStreamOutputerUnit.class);
		// An open file returns an empty list.
		assertEquals(0, stream.execute(toStream.execute(Arrays.asList(line("2026121710|CELL_A|3|3.5|2")))).size());
		assertEquals(0, stream.execute(toStream.execute(Arrays.asList(line("2026121710|CELL_B|3|3.25|2")))).size());
		// The same wait past closeFileSeconds as in the first test.
		Thread.sleep(4000);
		@SuppressWarnings("unchecked")
		List<Map<String, String>> closed = (List<Map<String, String>>) stream.execute(null);
		assertEquals(1, closed.size());
		// The closed file's map carries the same keys and values as the local unit's.
		assertEquals("2|21|H", closed.get(0).get("rowNumber") + "|" + closed.get(0).get("tableOid") + "|"
				+ closed.get(0).get("sliceType"));
		assertEquals("2026121710|CELL_A|3|3.5|2\n2026121710|CELL_B|3|3.25|2\n", FileUtils.readFileToString(new File(app,
				"data/output/" + closed.get(0).get("fullName")), "UTF-8"));

		// The earlier file has closed, so this row opens a new one.
		stream.execute(toStream.execute(Arrays.asList(line("2026121710|CELL_C|2|1|0"))));
		com.nokia.sai.stream.core.entity.MessageEntity close = new com.nokia.sai.stream.core.entity.MessageEntity();
		close.setTopicName("stream.outputer.closefile");
		close.setMessage("close");
		((MessageHandler) stream).doMessage(close);
		// The close message makes the next poll return the file without waiting out the seconds.
		assertEquals(1, stream.execute(null).size());
	}

	/**
	 * ParquetUpload4CanalUnit: a finished local file of a dispatch (its map as a canal writer
	 * returns it) moves to the dispatch's hdfsService[upload] under the path that follows
	 * hdfsPath, and is announced as the ETL XML message.
	 */
	@Test
	public void canalParquetFileIsUploadedAndAnnounced() throws Exception {
		// The dispatch must be in the config before the unit is built below. hdfsService local
		// resolves through the local[upload] entry added in start().
		File output = new File(app, "config/access/output/HTTP_RAW.xml");
		FileUtils.write(output, FileUtils.readFileToString(output, "UTF-8").replace("</dispatchs>", "<dispatch>"
				+ "<dispatchName>toParquet</dispatchName><dispatchType>hdfs</dispatchType><hdfsService>local</hdfsService>"
				+ "<hdfsPath>" + app + "/data/parquet/</hdfsPath><sendMessage>ETL</sendMessage><jmsService>etl_queue</jmsService>"
				+ "<sendCheckFile>false</sendCheckFile><filterNumI>-1</filterNumI><totalNumber>-1</totalNumber>"
				+ "<valueNumber>-1</valueNumber><overTimeMin>-1</overTimeMin></dispatch></dispatchs>"), "UTF-8");
		IUnit upload = unit(ParquetUpload4CanalUnit.class);
		File parquet = new File(app, "data/parquet/HTTP_RAW/h_2026121710.parquet");
		// Plain text is enough here, since only the bytes are compared on HDFS.
		FileUtils.write(parquet, "rows", "UTF-8");
		Map<String, String> file = new HashMap<String, String>();
		file.put("bizCode", "HTTP_RAW");
		file.put("dispatchName", "toParquet");
		file.put("fullName", parquet.getPath());
		file.put("rowNumber", "1");
		// This unit returns null instead of a list.
		assertEquals(null, upload.execute(Arrays.asList(file)));
		assertFalse(parquet.exists());
		// The HDFS path is fullName with the hdfsPath prefix removed:
		// …/data/parquet/HTTP_RAW/h_2026121710.parquet becomes /HTTP_RAW/h_2026121710.parquet.
		assertEquals("rows", IOUtils.toString(dfs.getFileSystem().open(new Path("/HTTP_RAW/h_2026121710.parquet")), "UTF-8"));
		// The ETL notice is a TextMessage, and passing its text as the assert message shows it on
		// failure.
		String notice = ((TextMessage) notices.receive(20000)).getText();
		assertTrue(notice, notice.contains("<fullName>" + hdfsUrl + "HTTP_RAW/h_2026121710.parquet</fullName>"));
	}
}
