/*
 * Inputer thread variant that holds an HDFS operator and a string queue, both set by HdfsInputer,
 * and overrides message handling to decode each Kafka message as UTF-8.
 */
package com.nokia.sai.stream.inout.inputer;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.hdfs.HdfsOperator;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.BlockingQueue;

public class HdfsInputerThread extends KafkaInputerThread{
	private static final AppLogger logger = AppLoggerFactory.getLogger(HdfsInputerThread.class);
	private HdfsOperator hdfsOperator;
	private BlockingQueue<String> queue = null;
	
	public void setQueue(BlockingQueue<String> queue) {
		this.queue = queue;
	}

	public void setHdfsOperator(HdfsOperator hdfsOperator) {
		this.hdfsOperator = hdfsOperator;
	}

	protected void kafkaMsgExecute(byte[] kafkaMsgByte) {
		try {
			// the message is only decoded, not passed on
			String kafkaMsg = new String(kafkaMsgByte, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required of every Java platform, so this logging branch is not
			// expected to run.
			logger.error("kafka msg encoding error!", e);
		}
	}

}
