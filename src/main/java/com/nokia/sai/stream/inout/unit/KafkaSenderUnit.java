/*
 * Sends packaged string messages to Kafka, each to the topic and partition it names, using one
 * producer per service name. Producers are created lazily from the sender configuration loaded in
 * init and cached in a map that prepare resets. execute returns its input unchanged. A control
 * message can close every cached producer.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.msg.KafkaSenderConfig;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfigParser;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.kafka.KafkaProducer;
import com.nokia.sai.stream.inout.entity.KeyedMessageEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class KafkaSenderUnit extends BatchUnit implements MessageHandler {

	private static final long serialVersionUID = 1L;

	private static final AppLogger logger = AppLoggerFactory.getLogger(KafkaSenderUnit.class);

	private Map<String, KafkaProducer> kafkaProducerMap = null;

	private Map<String, KafkaSenderConfig> kafkaSenderConfigs = null;

	@Override
	public void init() throws AppException {
		kafkaSenderConfigs = KafkaSenderConfigParser.getConfig();
	}

	@Override
	public void prepare() throws AppException {
		kafkaProducerMap = new HashMap<String, KafkaProducer>();
	}

	@Override
	public Collection<?> execute(Collection<?> datas) {
		for (Object obj : datas) {
			// An item that is not a KeyedMessageEntity causes a ClassCastException, which stops
			// the rest of the batch.
			KeyedMessageEntity<String> entity = (KeyedMessageEntity<String>) obj;
			KafkaProducer producer = getKafkaProducer(entity.getServiceName());
			producer.send(entity.getTopic(), entity.getPartitionId(), entity.getData());
		}
		return datas;
	}

	/**
	 * Producers are cached by service name, so all topics of one service share a single producer.
	 */
	private KafkaProducer getKafkaProducer(String serviceName) {
		KafkaProducer producer = kafkaProducerMap.get(serviceName);
		if (producer == null) {
			producer = new KafkaProducer(kafkaSenderConfigs.get(serviceName));
			kafkaProducerMap.put(serviceName, producer);
		}
		return producer;
	}

	@Override
	public void doMessage(MessageEntity message) throws AppException {
		if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())
				&& "close:kafka".equalsIgnoreCase(message.getMessage())) {
			//关闭kafka
			closeKafkaProducer();
		}
	}
	
	/**
	 * Closed producers stay in the map, and an exception from any close ends the loop and is
	 * logged, not thrown.
	 */
	public void closeKafkaProducer() {
		try {
			if (kafkaProducerMap != null && kafkaProducerMap.size() > 0) {
				for (KafkaProducer producer : kafkaProducerMap.values()) {
					producer.close();
				}
			}
		} catch (Exception e) {
			logger.error("KafkaSenderUnit close kafka error,",e);
		}

	}
	
}
