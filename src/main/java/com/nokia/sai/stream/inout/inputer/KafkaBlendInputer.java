/*
 * Consumes Kafka topics in blended form: all input configurations that share a Kafka service are
 * served by one set of consumer threads subscribed to all of that service's topics together. init
 * loads the receiver configurations, adds ZooKeeper settings where a match exists, and groups the
 * input configurations returned for "kafkaBlend_" by Kafka service name. open then starts, per
 * service, as many threads as the largest threadNum among its configurations, and registers each
 * thread as a message handler. A "reset" message makes this inputer stop those threads, wait 60
 * seconds and call open again.
 */
package com.nokia.sai.stream.inout.inputer;

import com.nokia.sai.stream.core.config.biz.inputer.InputConfig;
import com.nokia.sai.stream.core.config.biz.inputer.InputConfigParser;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.kafka.KafkaReceiverConfig;
import com.nokia.sai.stream.core.config.kafka.KafkaReceiverConfigParser;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfig;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.constants.StatisticsEnum;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.grouping.RandomGrouping;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.inputer.IInputer;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.message.MessageService;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.kafka.KafkaInputerOperator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

public class KafkaBlendInputer implements IInputer, MessageHandler{
	private static final long serialVersionUID = -8952960728037109356L;
	protected Map<String, KafkaReceiverConfig> kafkaReceiverConfigs;
	protected Map<String, List<InputConfig>> kafkaInputConfigs;
	protected List<Thread> threadPool;
	protected List<MessageHandler> messageHandlerPool;
	protected List<IGrouping> groupings;
	private static final AppLogger logger = AppLoggerFactory.getLogger(KafkaBlendInputer.class);
	/**
	 * Default of 100 handed to each KafkaBlendInputerThread; init replaces it with the
	 * kafka.consumer.time.ms global setting when that is present.
	 */
	private Long kafkaConsumTime =100L;

	@Override
	public void open() throws AppException {
		// Removing first lets open run again, as reset does, without stacking a second
		// registration of this inputer.
		MessageService.getInstance().removeMessageHandler(this);
		MessageService.getInstance().addMessageHandler(this);
		
		// Fresh lists on each open replace the earlier ones, so the threads from a previous open
		// must already be stopped, as reset does first.
		threadPool = new ArrayList<Thread>();
		messageHandlerPool = new ArrayList<MessageHandler>();
		
		for (String kafkaServiceName : this.kafkaInputConfigs.keySet()) {
			// Each service name grouped in init needs a receiver configuration, since the result
			// is dereferenced at once.
			KafkaReceiverConfig kafkaReceiverConfig = this.kafkaReceiverConfigs
					.get(kafkaServiceName);
			logger.info(kafkaServiceName + " properties");
			logger.info("group.id=" + kafkaReceiverConfig.getGroupId());
			
			if (kafkaReceiverConfig.getProperties() != null) {
				for (ParamDefConfig paramDefConfig : kafkaReceiverConfig.getProperties()) {
					logger.info(paramDefConfig.getParamName() + "="
							+ paramDefConfig.getParamValue());
				}
			}
			if (kafkaReceiverConfig.getSystems() != null) {
				for (ParamDefConfig paramDefConfig : kafkaReceiverConfig.getSystems()) {
					logger.info(paramDefConfig.getParamName() + "="
							+ paramDefConfig.getParamValue());
				}
			}
			List<InputConfig> inputConfigs = kafkaInputConfigs.get(kafkaServiceName);
			Set<String> topics = new HashSet<String>();
			int threadNum = 0;
			for(InputConfig inputConfig : inputConfigs){
				topics.add(inputConfig.getTopic());
				// Example: configurations (topic a, threadNum 2) and (topic b, threadNum 3) give
				// topics {a, b} and threadNum 3, so three threads each consume both topics;
				// repeated topics collapse in the set.
				threadNum = inputConfig.getThreadNum() > threadNum ? inputConfig.getThreadNum() : threadNum;
			}
			
			logger.info(kafkaServiceName + " threadNum=" + threadNum);
			logger.info(kafkaServiceName + " topics=" + topics.toString());
			
			StringBuilder topicBuilder=Constants.getLocalStringBuilder();
			// Builds a name part such as "[a,b]", without the spaces of Set.toString, and uses it
			// only in thread names and logs.
			topicBuilder.append("[");
			Iterator<String> topicIt=topics.iterator();
			while(topicIt.hasNext()){
				topicBuilder.append(topicIt.next());
				if(topicIt.hasNext()){
					topicBuilder.append(",");
				}
			}
			topicBuilder.append("]");
			for (int i = 0; i < threadNum; i++) {
				// Each thread gets its own operator and consumer built from the same receiver
				// configuration, and so the same group id, over the full topic set.
				KafkaInputerOperator kafkaInputerOperator = new KafkaInputerOperator(kafkaReceiverConfig, topics);
				KafkaBlendInputerThread kafkaBlendInputerThread = getKafkaBlendInputerThread(inputConfigs);
				kafkaBlendInputerThread.setConsumer(kafkaInputerOperator
						.getConsumer());
				Thread thread=new Thread(kafkaBlendInputerThread,
						"kafkaBlendInputerThread-"
								+ kafkaServiceName + topicBuilder + "-"
								+ i);
				thread.start();
				threadPool.add(thread);
				// Registered so that each thread receives broadcast messages; messageHandlerPool
				// records it so that close and reset can unregister it.
				MessageService.getInstance().addMessageHandler(kafkaBlendInputerThread);
				messageHandlerPool.add(kafkaBlendInputerThread);
				logger.info("kafkaBlendInputerThread-"
						+ kafkaServiceName + topicBuilder + "-"
						+ i + " is start.");
			}
		}
	}

	protected KafkaBlendInputerThread getKafkaBlendInputerThread(List<InputConfig> kafkaInputConfigs) throws AppException{
		KafkaBlendInputerThread kafkaBlendInputerThread = new KafkaBlendInputerThread(kafkaConsumTime);
		kafkaBlendInputerThread.setInputConfigs(kafkaInputConfigs);
		// Each thread receives its own copy of the groupings, made by copyGroupings.
		kafkaBlendInputerThread.setGroupings(copyGroupings(groupings));
		
		return kafkaBlendInputerThread;
	}

	@Override
	public void setGroupings(List<IGrouping> groupings) {
		this.groupings = groupings;
	}
	@Override
	public void setParams(List<ParamDefConfig> params) {
			
	}
	/**
	 * Stops the threads and handlers that open started, as reset does.
	 */
	@Override
	public void close() throws AppException {
		MessageService.getInstance().removeMessageHandler(this);
		// threadPool is null when open never ran. Threads are only interrupted, not joined, and
		// neither list is cleared here.
		if (threadPool != null) {
			for (Thread thread : threadPool) {
				thread.interrupt();
			}
			for (MessageHandler messageHandler : messageHandlerPool) {
				MessageService.getInstance().removeMessageHandler(messageHandler);
			}
		}
	}

	@Override
	public void init() throws AppException {
		this.kafkaReceiverConfigs = KafkaReceiverConfigParser.getConfig();
		Map<String, ZkConfig> zkMap = ZkConfigParser.getInstance().getConfig();
		for (KafkaReceiverConfig kafkaReceiverConfig : kafkaReceiverConfigs
				.values()) {
			ZkConfig zkConfig = zkMap.get(kafkaReceiverConfig
					.getZookeeperService());
			
			// A receiver whose ZooKeeper service has no matching configuration is kept without
			// ZooKeeper settings.
			if(zkConfig != null){
				kafkaReceiverConfig.setZookeeperConnect(zkConfig.getConnectStr());
				kafkaReceiverConfig.setZookeeperSessionTimeoutMs(zkConfig
						.getSessionTimeoutMs());
				kafkaReceiverConfig.setZookeeperSyncTimeMs(zkConfig.getSyncTimeMs());
				kafkaReceiverConfig.setConnectionTimeoutMs(zkConfig.getConnectionTimeoutMs());
			}
		}
		
		List<InputConfig> kafkaInputConfigList = InputConfigParser.getConfigList("kafkaBlend_");
		this.kafkaInputConfigs = new HashMap<String, List<InputConfig>>();
		// Input configurations are bucketed by Kafka service name, keeping their list order within
		// each bucket.
		for(InputConfig kafkaInputConfig : kafkaInputConfigList){
			if(!this.kafkaInputConfigs.containsKey(kafkaInputConfig.getKafkaServiceName())){
				this.kafkaInputConfigs.put(kafkaInputConfig.getKafkaServiceName(), new ArrayList<InputConfig>());
			}
			this.kafkaInputConfigs.get(kafkaInputConfig.getKafkaServiceName()).add(kafkaInputConfig);
		}
		
		try {
			// A value that is not a valid long raises NumberFormatException, which is wrapped here
			// and fails init.
			if (GlobalConfig.getConfigByKey("kafka.consumer.time.ms") != null) {
				kafkaConsumTime = Long.valueOf(GlobalConfig
						.getConfigByKey("kafka.consumer.time.ms"));
			}
		} catch (Exception e) {
			throw new AppException("GlobalConfig get kafka.consumer.time.ms error,",e);
		}
		
	}
	
	/**
	 * A RandomGrouping is replaced by a new instance that shares the prototype's queue list, so
	 * threads keep separate grouping state while feeding the same queues. Every other grouping
	 * type is passed on as the same object, shared by all threads. For three threads, three
	 * RandomGroupings are built over one queue list.
	 */
	private List<IGrouping> copyGroupings(List<IGrouping> prototypes) throws AppException{
		List<IGrouping> newGroupings = new ArrayList<IGrouping>();
		
		for(IGrouping prototype : prototypes){
			if(prototype instanceof RandomGrouping){
				List<BlockingQueue<Object>> queueList = ((RandomGrouping)prototype).getQueueList();
				RandomGrouping newGrouping = new RandomGrouping();
				newGrouping.setQueueList(queueList);
				newGroupings.add(newGrouping);
			} else{
				newGroupings.add(prototype);
			}
		}
		
		return newGroupings;
	}

	@Override
	public synchronized void reset() throws AppException {
		logger.warn(StatisticsEnum.action+"=Kafka inputer thread reset,"+StatisticsEnum.service+"=KafkaBlendInputerThread");
		logger.warn(StatisticsEnum.action+"=Kafka inputer thread stop,"+StatisticsEnum.service+"=KafkaBlendInputerThread");
		for(Thread thread:threadPool){
			thread.interrupt();
		}
		for(MessageHandler messageHandler:messageHandlerPool){
			MessageService.getInstance().removeMessageHandler(messageHandler);
		}
		logger.warn(StatisticsEnum.action+"=Kafka inputer thread wait start 60s...,"+StatisticsEnum.service+"=KafkaBlendInputerThread");
		try {
			// A 60000 ms pause before reopening; an interrupt during it ends the reset with an
			// AppException, and open is not called.
			Thread.sleep(60000);
		} catch (InterruptedException e) {
			throw new AppException("kafka reset error",e);
		}
		logger.warn(StatisticsEnum.action+"=Kafka inputer thread wait start,"+StatisticsEnum.service+"=KafkaBlendInputerThread");
		// open re-registers this inputer and rebuilds both lists with new consumers and threads.
		open();
		logger.warn(StatisticsEnum.action+"=Kafka inputer thread reset success,"+StatisticsEnum.service+"=KafkaBlendInputerThread");
	}

	@Override
	public void doMessage(MessageEntity message) throws AppException {
		// Both the topic name and the message text are compared ignoring case, so "RESET" also
		// triggers a reset.
		if("stream.inputer.handle".equalsIgnoreCase(message.getTopicName())&&"reset".equalsIgnoreCase(message.getMessage())){
			final KafkaBlendInputer inputer=this;
			// reset runs on its own thread, so doMessage returns at once instead of blocking
			// message delivery for the 60-second wait.
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						inputer.reset();
					} catch (AppException e) {
						logger.error("",e);
					}
					
				}
			},"KafkaBlendInputer_reset").start();
		}
		
	}
}
