/*
 * Kafka-style inputer that, for each input configuration, pairs an HDFS-backed inputer thread with
 * a local file reader thread through one shared bounded string queue. init fills the Kafka
 * receiver configurations with their ZooKeeper connection settings, then loads the Kafka input and
 * HDFS service configurations. getKafkaInputerThread reads hdfsConfigs, so it must run after init.
 * The reader thread is started at once and tracked, so that close can interrupt it after the
 * superclass has closed.
 */
package com.nokia.sai.stream.inout.inputer;

import com.nokia.sai.stream.core.config.biz.inputer.InputConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfigParser;
import com.nokia.sai.stream.core.config.kafka.KafkaInputerConfigParser;
import com.nokia.sai.stream.core.config.kafka.KafkaReceiverConfig;
import com.nokia.sai.stream.core.config.kafka.KafkaReceiverConfigParser;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfig;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfigParser;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.support.hdfs.HdfsOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class HdfsInputer extends KafkaInputer {
	private static final long serialVersionUID = 858358520942521794L;
	/**
	 * Used only to number reader thread names; each getKafkaInputerThread call increments it,
	 * giving HDFSLocalFileReaderThread_0, _1 and so on.
	 */
	int threadNum = 0;
	private Map<String, HdfsConfig> hdfsConfigs;
	/**
	 * Being transient, it is skipped by Java serialization. It is created lazily on the first
	 * getKafkaInputerThread call, so it stays null until then.
	 */
	private transient List<Thread> readerThreads;

	public KafkaInputerThread getKafkaInputerThread(InputConfig inputConfig)
			throws AppException {
		// Bounded to 64 strings; the same queue instance goes to both threads so that they
		// exchange data through it.
		BlockingQueue<String> queue = new ArrayBlockingQueue<String>(64);
		// The input configuration's HDFS service name must match a key loaded in init; an unknown
		// name yields a null config for HdfsOperator.
		final HdfsConfig hdfsConfig = hdfsConfigs.get(inputConfig.getHdfsServiceName());
		HdfsOperator hdfsOperator = new HdfsOperator(hdfsConfig);
		HdfsInputerThread hdfsInputerThread = new HdfsInputerThread();
		hdfsInputerThread.setHdfsOperator(hdfsOperator);
		hdfsInputerThread.setQueue(queue);

		LocalFileReaderThread localFileReaderThread = new LocalFileReaderThread();
		localFileReaderThread.setInputConfig(inputConfig);
		// Passes along the groupings held by the inherited inputer state.
		localFileReaderThread.setGroupings(groupings);
		localFileReaderThread.setQueue(queue);
		Thread readerThread = new Thread(localFileReaderThread,
				"HDFSLocalFileReaderThread_" + (threadNum++));
		if (readerThreads == null) {
			readerThreads = new ArrayList<Thread>();
		}
		readerThreads.add(readerThread);
		// The reader starts here, before the caller has run the returned inputer thread.
		readerThread.start();
		
		return hdfsInputerThread;
	}

	@Override
	public void init() throws AppException {
		this.kafkaReceiverConfigs = KafkaReceiverConfigParser.getConfig();
		Map<String, ZkConfig> zkMap = ZkConfigParser.getInstance().getConfig();
		for (KafkaReceiverConfig kafkaReceiverConfig : kafkaReceiverConfigs
				.values()) {
			// Every receiver's ZooKeeper service name must exist in the ZooKeeper map, because
			// zkConfig is used without a null check.
			ZkConfig zkConfig = zkMap.get(kafkaReceiverConfig
					.getZookeeperService());
			kafkaReceiverConfig.setZookeeperConnect(zkConfig.getConnectStr());
			kafkaReceiverConfig.setZookeeperSessionTimeoutMs(zkConfig
					.getSessionTimeoutMs());
			kafkaReceiverConfig.setZookeeperSyncTimeMs(zkConfig.getSyncTimeMs());
			kafkaReceiverConfig.setConnectionTimeoutMs(zkConfig.getConnectionTimeoutMs());
		}
		
		this.kafkaInputerConfigs = KafkaInputerConfigParser.getConfigs();
		this.hdfsConfigs = HdfsConfigParser.getInstance().getConfig();
	}

	@Override
	public void close() throws AppException {
		super.close();
		if (readerThreads != null) {
			for (Thread readerThread : readerThreads) {
				// Interrupting only signals the threads and does not wait for them; clearing the
				// list makes a later close skip them.
				readerThread.interrupt();
			}
			readerThreads.clear();
		}
	}
	
	
}
