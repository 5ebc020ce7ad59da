package com.nokia.sai.stream.exchange;

import static com.nokia.sai.stream.exchange.ExchangeUnitsTest.counter;
import static org.junit.Assert.assertEquals;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.framework.StreamTopology;
import com.nokia.sai.stream.core.framework.unit.IUnit;
import com.nokia.sai.stream.core.support.jms.entity.MessageEntity;
import com.nokia.sai.stream.exchange.unit.ReduceUnit;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.commons.io.FileUtils;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.junit.Test;

/**
 * The terrace-outputs sample: counters of the dropped lines summed in the off-heap window cache,
 * written as byte-stream files (FileStreamOutputerUnit) and as Parquet files that are uploaded
 * (ParquetOutputUnit, ParquetUpload4TerraceUnit), each file announced over JMS; then the sliding
 * window of that config, built from it by the framework's builders.
 */
public class TerraceOutputsPipelineTest {

	@Test
	public void countersOfOneSliceComeOutAsStreamFileAndUploadedParquetAndTheWindowSumsTwoSlices() throws Exception {
		TestApp.createTables();
		BrokerService broker = TestApp.startBroker();
		MetaWebServer meta = new MetaWebServer(new File(TestApp.sample("samples/exchange"), "meta/metadata.json"), 18931);
		meta.start();
		FileUtils.copyDirectory(new File(TestApp.sample("samples/terrace-outputs"), "ruleCache"), new File("ruleCache"));
		File app = TestApp.use(TestApp.copy("samples/terrace-outputs"));
		File hdfsConfig = new File(app, "config/commons/hdfsConfig.xml");
		FileUtils.write(hdfsConfig, FileUtils.readFileToString(hdfsConfig, "UTF-8").replace("file:///tmp/terrace-outputs/",
				"file://" + app + "/"), "UTF-8");
		// Five hours ago in the project's zone: older than the window of two slices, so the slice
		// goes out as it is, summed per cell.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		String time = format.format(new Date(System.currentTimeMillis() - 5 * 3600000L));
		FileUtils.write(new File(app, "data/input/http.csv"), time + ",13800000001,CELL_A,1024\n" + time
				+ ",13800000002,CELL_A,2048\n" + time + ",13800000003,CELL_B,512\n", "UTF-8");
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://127.0.0.1:61616");
		factory.setTrustAllPackages(true);
		Connection jms = factory.createConnection();
		jms.start();
		Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer notices = session.createConsumer(session.createQueue("stream.outputer.notice"));

		StreamTopology.root("topology.xml");

		String slice = time.substring(0, 10);
		assertEquals(Arrays.asList(slice + "|CELL_A|2|3|2", slice + "|CELL_B|1|0.5|0"),
				ExchangePipelineTest.lines(new File(app, "data/output/F_HTTP_CELL_H"), 2));
		List<String> announced = new ArrayList<String>();
		for (javax.jms.Message one; announced.size() < 2 && (one = notices.receive(30000)) != null;) {
			Map<String, String> notice = ((MessageEntity) ((ObjectMessage) one).getObject()).getMessageMap();
			announced.add(notice.get("fullName").replace(app.getPath(), "<app>").replaceAll("_[0-9][^/]*$", "_*") + " "
					+ notice.get("rowNumber"));
		}
		Collections.sort(announced);
		// The byte-stream file under data/, the Parquet file moved from local/ to hdfs/.
		assertEquals(Arrays.asList("file://<app>/hdfs/F_HTTP_CELL_H_* 2", "output/F_HTTP_CELL_H/F_HTTP_CELL_H_* 2"),
				announced);
		File[] uploaded = new File(app, "hdfs").listFiles((dir, name) -> name.endsWith(".parquet"));
		assertEquals(1, uploaded.length);
		List<String> rows = new ArrayList<String>();
		try (ParquetReader<Group> reader = ParquetReader.builder(new GroupReadSupport(), new Path(uploaded[0].getPath()))
				.build()) {
			for (Group row; (row = reader.read()) != null;) {
				rows.add(row.getLong("SLICE_TIME", 0) + "|" + row.getString("CELL", 0) + "|" + row.getLong("CNT_ALL", 0) + "|"
						+ row.getDouble("BYTES_KB", 0));
			}
		}
		Collections.sort(rows);
		assertEquals(Arrays.asList(slice + "|CELL_A|2|3.0", slice + "|CELL_B|1|0.5"), rows);

		// The window itself: a ReduceUnit of the same config fed counters of the last hours, with the
		// slice time dimension empty as the engine leaves it.
		ExchangeUnitsTest.app = app;
		IUnit window = ExchangeUnitsTest.unit(ReduceUnit.class, "");
		List<Object> counters = Arrays.<Object>asList(counter(2, "CELL_A", 1, 1.0, 1), counter(1, "CELL_A", 2, 0.5, 0),
				counter(1, "CELL_B", 1, 2.0, 1), counter(3, "CELL_A", 4, 4.0, 4), counter(1, "CELL_A", 1, 0.25, 0));
		for (Object one : counters) {
			((CounterEntity) one).getDims()[0] = null;
		}
		ExchangeUnitsTest.run(window, counters.toArray());
		String now = counter(0, "", 0, 0, 0).getSliceTime() + " ";
		String late = counter(3, "", 0, 0, 0).getSliceTime() + " ";
		// The two slices before now go out once, summed and stamped with now; an older slice goes out
		// as it is; the slice of an hour ago stays for the next window.
		assertEquals(Arrays.asList(late + "CELL_A [4, 4.0, 4]", now + "CELL_A [4, 1.75, 1]", now + "CELL_B [1, 2.0, 1]"),
				ExchangeUnitsTest.trigger(window));
		Thread.sleep(1100);
		assertEquals(Collections.emptyList(), ExchangeUnitsTest.trigger(window));
		jms.close();
		meta.stop();
		broker.stop();
	}
}
