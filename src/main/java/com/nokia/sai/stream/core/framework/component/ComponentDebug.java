/*
 * Collects batch-size statistics for a component thread and prints them to the log once a minute.
 * Nothing is counted or logged unless the debug flag is set before `start`. `debug` and the
 * logging thread lock the same instance, so the counters are read and reset consistently.
 */
package com.nokia.sai.stream.core.framework.component;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

public class ComponentDebug {

	private static final AppLogger logger = AppLoggerFactory
			.getLogger(ComponentDebug.class);

	/**
	 * Running half-weight average. For example, an average of 10 followed by a batch of 5 gives
	 * (10+5)/2 = 7, with integer truncation.
	 */
	private long avgBatchCount = 0;
	/**
	 * Items counted since the last log line; the logging thread resets it to zero every minute.
	 */
	private long minuteCount = 0;
	/**
	 * Total items counted since start; it is never reset.
	 */
	private long allCount = 0;

	// 默认为正式环境
	private boolean isQueueBatchSizeDebug;
	
	public void setQueueBatchSizeDebug(boolean isQueueBatchSizeDebug) {
		this.isQueueBatchSizeDebug = isQueueBatchSizeDebug;
	}

	/**
	 * Must be called after `setQueueBatchSizeDebug`. If the flag is still false, no logging thread
	 * is created.
	 */
	public void start(final String _threadName) {
		if (isQueueBatchSizeDebug) {
			Thread _debugThread = new Thread(new Runnable() {

				@Override
				public void run() {
					while (true) {
						try {
							// An interrupt only cuts the wait short, and the loop goes on.
							Thread.sleep(60000);
						} catch (InterruptedException e) {
						}
						// Locks the outer instance, the same lock `debug` holds, so the log line
						// and the reset of `minuteCount` happen together.
						synchronized (ComponentDebug.this) {
							logger.info(_threadName + "_debug avgBatchCount = "
									+ avgBatchCount + " minuteCount=" + minuteCount
									+ " allCount=" + allCount);
							minuteCount = 0;
						}
					}
				}
			}, _threadName + "_debug");
			_debugThread.start();
		}

	}

	public synchronized void debug(int currentCount) {
		if (isQueueBatchSizeDebug) {
			avgBatchCount = (avgBatchCount + currentCount) / 2;
			minuteCount += currentCount;
			allCount += currentCount;
		}
	}

}
