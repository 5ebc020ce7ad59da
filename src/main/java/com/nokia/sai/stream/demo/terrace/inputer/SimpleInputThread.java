/*
 * Endlessly generates one fixed comma-separated record with business code MLTE_S1U_HTTP and sends
 * it to every grouping, recording an input statistic for each send. The record's leading timestamp
 * and a throughput log line are refreshed every 100000 records.
 */
package com.nokia.sai.stream.demo.terrace.inputer;

import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.KafkaStatEntity;

import java.util.List;

class SimpleInputThread implements Runnable {

	private List<IGrouping> groupings;

	public SimpleInputThread(List<IGrouping> groupings) {
		this.groupings = groupings;
	}

	private static final AppLogger logger = AppLoggerFactory.getLogger(SimpleInputThread.class);

	/**
	 * Shared by all instances; each run call reassigns it from StatCollector.get().
	 */
	protected static StatCollector statCollector = null;

	@Override
	public void run() {
		statCollector = StatCollector.get();
		int i = 0;
		long lastTime = 0;
		String msgBase = ",673,10301,11,000000000000000023d40a475638605d,6,460028759592150,358353063199526,13800000000,1,ffffffffffffffffffffffff6441f8a3,ffffffffffffffffffffffff6440264a,2152,2152,106630149,2445316957,9500,174312194,cmnet.mnc002.mcc460.gprs,103,1446588261683,1446588261683,1,1005,1953,0,0,171603560,0,61025,0,3084919160,0,80,562,3305,6,4,0,0,0,0,0,0,0,0,0,0,131840,0,0,0,1,1,2,36,100,0,0,0,0,0,0,1309,1953,1309,0,0,19249,61,0,0,0,3,6,200,36,36,90,img.momocdn.com,/album/BB/CC/BBCC4C0A-9C3A-A59B-1B91-72A1A3107D3B_S.webp,0,MomoChat/6.4.7 CFNetwork/711.1.16 Darwin/14.0.0,image/webp,0,0,2184,1,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,3253,0,0,0,0,0,0,0";
		String msg="";
		while (true) {

			// every 100000 records: log throughput and refresh the record's leading timestamp
			if (i % 100000 == 0) {
				long currentTime = System.currentTimeMillis();
				logger.info(Thread.currentThread().getName() + "->" + i + ":" + (currentTime - lastTime));
				// Prefixes whole epoch seconds to the base; for example, a clock of 12345 ms gives
				// "12" followed by the base text.
				msg = (currentTime/1000) + msgBase;
				lastTime = currentTime;
			}
			// One entity is made per record, and that same entity is sent to every grouping.
			InOutEntity inputDataEntity = new InOutEntity();
			inputDataEntity.setBizCode("MLTE_S1U_HTTP");
			inputDataEntity.getDatas().add(msg);
			inputDataEntity.setLineCount(1);

			for (IGrouping grouping : groupings) {
				KafkaStatEntity stat = new KafkaStatEntity();
				stat.setAction("Simple input data statistics");
				stat.setService("MLTE_S1U_HTTP");

				stat.setInputrows(1L);
				// The input size is the record's length in characters.
				stat.setInputsizes(inputDataEntity.getDatas().get(0).length());
				try {

					// A failure to collect is printed and the record is still sent.
					statCollector.collect(stat);
				} catch (Exception e) {
					e.printStackTrace();
				}
				grouping.send(inputDataEntity);
			}
			i++;
		}
	}

}
