/*
 * Reads Kafka receiver and inputer configuration in init, then starts consumer threads in open.
 * init fills each receiver config with its ZooKeeper settings and reads an optional poll timeout.
 * open skips inputer configs whose name is not in the list from setParams, when one is given. For
 * each remaining config it starts threadNum threads, each with its own consumer, its own grouping
 * copies and a message-handler registration. setParams, setGroupings and init must run before
 * open, and reset and close act on the threads that open created.
 */
package com.nokia.sai.stream.inout.inputer;

import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.kafka.KafkaInputerConfig;
import com.nokia.sai.stream.core.config.kafka.KafkaInputerConfigParser;
import com.nokia.sai.stream.core.config.kafka.KafkaReceiverConfig;
import com.nokia.sai.stream.core.config.kafka.KafkaReceiverConfigParser;
import com.nokia.sai.stream.core.config.kafka.Topic;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfig;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfigParser;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.grouping.RandomGrouping;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.inputer.IInputer;
import com.nokia.sai.stream.core.framework.message.MessageService;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.kafka.KafkaInputerOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.apache.kafka.clients.consumer.KafkaConsumer;

/**
 * 从Kafka读取数据的Inputer
 */
public class KafkaInputer implements IInputer{
	private static final long serialVersionUID = -8952960728037109356L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(KafkaInputer.class);

	protected Map<String, KafkaReceiverConfig> kafkaReceiverConfigs;
	protected List<KafkaInputerConfig> kafkaInputerConfigs;
	protected List<Thread> threadPool;
	protected List<KafkaInputerThread> kafkaInputerThreads;
	/**
	 * Null means no filter, so every inputer config is opened.
	 */
	protected List<String> KafkaInputerServiceNames;
	protected List<IGrouping> groupings;
	private Long kafkaConsumTime = 100L;
	
	@Override
	public void open() throws AppException {
		logger.info("KafkaInputer open()");
		this.threadPool = new ArrayList<Thread>();
		this.kafkaInputerThreads = new ArrayList<KafkaInputerThread>();
		for (KafkaInputerConfig kafkaInputerConfig : kafkaInputerConfigs) {
			if(KafkaInputerServiceNames != null && !KafkaInputerServiceNames.contains(kafkaInputerConfig.getKafkaInputerServiceName())){
				continue;
			}
			String kafkaServiceName = kafkaInputerConfig.getServiceName();
			// Each inputer config's service name must be a key of the receiver configs, or the
			// next line throws.
			KafkaReceiverConfig kafkaReceiverConfig = this.kafkaReceiverConfigs.get(kafkaServiceName);
			logger.info(kafkaServiceName+ " properties");
			logger.info("group.id="+kafkaReceiverConfig.getGroupId());
			if(kafkaReceiverConfig.getProperties()!=null){
				for(ParamDefConfig paramDefConfig : kafkaReceiverConfig.getProperties()){
					logger.info(paramDefConfig.getParamName()+"="+paramDefConfig.getParamValue());
				}
			}
			if(kafkaReceiverConfig.getSystems()!=null){
				for(ParamDefConfig paramDefConfig : kafkaReceiverConfig.getSystems()){
					logger.info(paramDefConfig.getParamName()+"="+paramDefConfig.getParamValue());
				}
			}
			// Topic names are deduplicated, the thread count is the largest topic count with a
			// floor of 1, and the encoding is that of the last topic. Topics asking for 2 and 3
			// threads give 3 threads, each subscribed to both topics.
			Set<String> topics = new HashSet<String>();
			int threadNum = 1;
			String encoding = "utf-8";
			String kafkaInputerServiceName = kafkaInputerConfig.getKafkaInputerServiceName();
			for(Topic topic : kafkaInputerConfig.getTopics()){
				topics.add(topic.getName());
				threadNum = topic.getThreadNum()>threadNum?topic.getThreadNum():threadNum;
				encoding = topic.getEncoding();
			}
			logger.info(kafkaServiceName+ " topics="+topics.toString()+"; threadNum="+threadNum+"; encoding="+encoding);
			
			for (int i = 0; i < threadNum; i++) {
				// A new operator per thread gives each thread its own consumer, since a
				// KafkaConsumer must not be shared between threads.
				KafkaInputerOperator kafkaInputerOperator = new KafkaInputerOperator(kafkaReceiverConfig, topics);
				KafkaConsumer<byte[], byte[]> consumer = kafkaInputerOperator.getConsumer();
				
				KafkaInputerThread kafkaInputerThread = getKafkaInputerThread();
				kafkaInputerThread.setConsumer(consumer);
				kafkaInputerThread.setEncoding(encoding);
				kafkaInputerThread.setKafkatopic(kafkaInputerServiceName);
				kafkaInputerThread.setKafkaservice(kafkaInputerConfig.getServiceName());
				kafkaInputerThread.setResolver(kafkaInputerConfig.getResolver());
				Thread thread = new Thread(kafkaInputerThread,"kafkaInputerThread-"+kafkaInputerServiceName+"-"+i);
				thread.start();
				this.threadPool.add(thread);
				this.kafkaInputerThreads.add(kafkaInputerThread);
				// Registration lets start, pause and stop messages reach this thread.
				MessageService.getInstance().addMessageHandler(kafkaInputerThread);
				logger.info("kafkaInputerThread-"+kafkaInputerServiceName+"-"+i+" is start.");
			}
		}
	}
	
	/**
	 * Each thread gets its own grouping copies so that RandomGrouping instances are not shared
	 * between threads.
	 */
	protected KafkaInputerThread getKafkaInputerThread() throws AppException{
		KafkaInputerThread kafkaInputerThread = new KafkaInputerThread(this.kafkaConsumTime);
		kafkaInputerThread.setGroupings(copyGroupings(this.groupings));
		return kafkaInputerThread;
	}
	
	@Override
	public void setGroupings(List<IGrouping> groupings) {
		this.groupings = groupings;
	}

	@Override
	public void setParams(List<ParamDefConfig> params) {
		// With no params every inputer config is opened.
		if(params == null||params.size() == 0){
			return;
		}
		for(ParamDefConfig paramDefConfig : params){
			if("KafkaInputerServiceName".equals(paramDefConfig.getParamName())){
				String KafkaInputerServiceNameString = paramDefConfig.getParamValue();
				// The value is split on commas with no trimming, so "a, b" yields "a" and " b",
				// and " b" matches no service name.
				KafkaInputerServiceNames = Arrays.asList(KafkaInputerServiceNameString.split(","));
			}
		}
	}

	/**
	 * Stops the threads that open started; each closes its own consumer when it sees the stop.
	 */
	@Override
	public void close() throws AppException {
		if (kafkaInputerThreads != null) {
			for (KafkaInputerThread kafkaInputerThread : kafkaInputerThreads) {
				// The state is written directly so only this inputer's threads stop; the handler
				// is removed so a later "start" message cannot revive them.
				kafkaInputerThread.msgType = 2;
				MessageService.getInstance().removeMessageHandler(kafkaInputerThread);
			}
		}
	}

	@Override
	public void init() throws AppException {
		logger.info("KafkaInputer init()");
		this.kafkaReceiverConfigs = KafkaReceiverConfigParser.getConfig();
		Map<String,ZkConfig> zkMap = ZkConfigParser.getInstance().getConfig();
		for (KafkaReceiverConfig kafkaReceiverConfig : kafkaReceiverConfigs.values()) {
			// Each receiver's ZooKeeper service must be present in the ZooKeeper config map, or
			// the next line throws.
			ZkConfig zkConfig = zkMap.get(kafkaReceiverConfig.getZookeeperService());
			kafkaReceiverConfig.setZookeeperConnect(zkConfig.getConnectStr());
			kafkaReceiverConfig.setZookeeperSessionTimeoutMs(zkConfig.getSessionTimeoutMs());
			kafkaReceiverConfig.setZookeeperSyncTimeMs(zkConfig.getSyncTimeMs());
			kafkaReceiverConfig.setConnectionTimeoutMs(zkConfig.getConnectionTimeoutMs());
		}
		this.kafkaInputerConfigs = KafkaInputerConfigParser.getConfigs();
		try {
			// A value that is not a whole number makes Long.valueOf throw, which is rethrown as
			// AppException and fails init.
			if(GlobalConfig.getConfigByKey("kafka.consumer.time.ms")!=null){
				this.kafkaConsumTime = Long.valueOf(GlobalConfig.getConfigByKey("kafka.consumer.time.ms"));
			}
		} catch (Exception e) {
			throw new AppException("GlobalConfig get kafka.consumer.time.ms error,",e);
		}
	}
	
	private List<IGrouping> copyGroupings(List<IGrouping> prototypes) throws AppException {
		List<IGrouping> newGroupings = new ArrayList<IGrouping>();
		for (IGrouping prototype : prototypes) {
			// A RandomGrouping copy reuses the prototype's queue list, so all threads feed the
			// same queues; other grouping types are shared as they are.
			if (prototype instanceof RandomGrouping){
				List<BlockingQueue<Object>> queueList = ((RandomGrouping)prototype).getQueueList();
				RandomGrouping newGrouping = new RandomGrouping();
				newGrouping.setQueueList(queueList);
				newGroupings.add(newGrouping);
			}else{
				newGroupings.add(prototype);
			}
		}
		return newGroupings;
	}

	@Override
	public void reset() throws AppException {
		// open must have run first, since the thread list is null until then; new copies replace
		// each thread's groupings in place.
		for (KafkaInputerThread kafkaInputerThread : kafkaInputerThreads) {
			kafkaInputerThread.setGroupings(copyGroupings(this.groupings));
		}
	}
}
