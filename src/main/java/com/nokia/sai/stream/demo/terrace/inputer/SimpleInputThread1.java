/*
 * Endlessly sends a backtick-separated text record straight to every grouping as a plain string,
 * with no entity wrapper or statistics, and logs throughput every 100000 records.
 */
package com.nokia.sai.stream.demo.terrace.inputer;

import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.List;
import java.util.Random;

class SimpleInputThread1 implements Runnable {

	private List<IGrouping> groupings;

	public SimpleInputThread1(List<IGrouping> groupings) {
		this.groupings = groupings;
	}

	private static final AppLogger logger = AppLoggerFactory.getLogger(SimpleInputThread1.class);

	@Override
	public void run() {
		int i = 0;
		long lastTime = 0;
		while (true) {
			Random r = new Random();
			// The record is rebuilt on each pass, with one field taken from a fresh random value
			// from 0 to 99.
			String msgBase = "1@260`371`11`6247097793191390000`6`"+r.nextInt(100)+"`1`2`1`100.75.233.209`100.96.187.153`2152`2152`115633`1016327635`3`67912315`4`104`1454515783834`1454515783835`6`15`995``0`10.128.66.104`6`55446`0`203.0.113.206`5`21`10240000`10240000`1`1`0`0`0`0`0`0`0`0`0`0`65535`1410`1`1`1`0`78`90`0`0`11`0`0`0`0`1`1`2`3`2016-02-04 00:09:43`2016-02-04 00:09:43~^";
			if (i % 100000 == 0) {
				long currentTime = System.currentTimeMillis();
				// The first log shows the full epoch milliseconds, since lastTime starts at 0;
				// later logs give the milliseconds taken per 100000 records.
				logger.info(Thread.currentThread().getName() + "->" + i + ":" + (currentTime - lastTime));
				lastTime = currentTime;
			}

			for (IGrouping grouping : groupings) {
				grouping.send(msgBase);
			}
			i++;
		}
	}

}
