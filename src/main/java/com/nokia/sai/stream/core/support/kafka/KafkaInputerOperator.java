/*
 * Builds one byte-array KafkaConsumer from a receiver config and exposes it for polling. Fixed
 * defaults go in first, the config's own properties then override them, system entries become JVM
 * system properties, and a missing or empty bootstrap.servers raises AppException before any
 * consumer exists. The topics constructor subscribes with a listener that commits offsets when
 * partitions are revoked. The single-argument constructor leaves the consumer unbound, so
 * subscribe or an assign overload must run before the first poll.
 */
package com.nokia.sai.stream.core.support.kafka;

import com.nokia.sai.stream.core.config.kafka.KafkaReceiverConfig;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;

public class KafkaInputerOperator {
	
	private static final AppLogger logger = AppLoggerFactory.getLogger(KafkaInputerOperator.class);
	
	/**
	 * Set once by either constructor and used by every other method; KafkaConsumer is not
	 * thread-safe, so calls on it should stay on one thread.
	 */
	private KafkaConsumer<byte[], byte[]> consumer = null; 
	
	public KafkaInputerOperator(KafkaReceiverConfig kafkaReceiverConfig, Collection<String> topics)
			throws AppException {
		
		Properties props = new Properties();
		props.put("group.id", kafkaReceiverConfig.getGroupId());
		props.put("auto.offset.reset", "earliest");
		props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
		props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
		// Added after the defaults, so a config entry with the same name, for example
		// auto.offset.reset=latest, replaces the default.
		if (kafkaReceiverConfig.getProperties() != null) {
			for (ParamDefConfig paramDefConfig : kafkaReceiverConfig.getProperties()) {
				props.put(paramDefConfig.getParamName(), paramDefConfig.getParamValue());
			}
		}
		// These are set JVM-wide before the check below, so they stay set even if that check then
		// throws.
		if (kafkaReceiverConfig.getSystems() != null) {
			for (ParamDefConfig paramDefConfig : kafkaReceiverConfig.getSystems()) {
				System.setProperty(paramDefConfig.getParamName(), paramDefConfig.getParamValue());
			}
		}

		checkProperties(kafkaReceiverConfig.getProperties());

		consumer = new KafkaConsumer<byte[], byte[]>(props);
		consumer.subscribe(topics, getConsumerRebalanceListener());
	}
	
	/**
	 * The listener reads the consumer field only when called back, which happens inside poll,
	 * after the constructor has set the field.
	 */
	private ConsumerRebalanceListener getConsumerRebalanceListener() {
		
		return new ConsumerRebalanceListener() {
			
			public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
				logger.warn("Lost partitions in rebalance. Waiting commitSync current offsets ... ; thread = {}", Thread.currentThread().getName());
				// Commits the positions reached by earlier polls while the partitions are still
				// owned, so whichever consumer takes them next resumes after those records instead
				// of reading them again.
				consumer.commitSync();
			}
			
			@Override
			public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
			}
		};
	}

	/**
	 * A null list throws, and so does a list with no bootstrap.servers entry whose value is
	 * non-null and non-empty; duplicates pass as long as one qualifies.
	 */
	private void checkProperties(List<ParamDefConfig> properties)
			throws AppException {
		if (properties == null) {
			throw new AppException("Missing required configuration \"bootstrap.servers\" which has no default value.");
		}
		boolean hasBootstrapServers = false;
		for (ParamDefConfig paramDefConfig : properties) {
			if ("bootstrap.servers".equals(paramDefConfig.getParamName()) &&
					paramDefConfig.getParamValue() != null &&
					!paramDefConfig.getParamValue().equals("")) {
				hasBootstrapServers = true;
			}
		}
		if (!hasBootstrapServers) {
			throw new AppException("Missing required configuration \"bootstrap.servers\" which has no default value.");
		}
	}
		
	public void close() {
		consumer.close();
	}

	public KafkaConsumer<byte[], byte[]> getConsumer() {
		return consumer;
	}

	/**
	 * Demo: polls one topic, waiting at most 100 ms per poll, and prints each value as UTF-8; any
	 * exception closes the consumer and ends the loop.
	 */
	public static void main(String[] args) throws IOException, AppException {
		KafkaReceiverConfig kafkaReceiverConfig = new KafkaReceiverConfig();
		kafkaReceiverConfig.setGroupId("DEMO_GROUP_TEST");
		List<ParamDefConfig> properties = new ArrayList<ParamDefConfig>();
		ParamDefConfig paramDefConfig = new ParamDefConfig();
		paramDefConfig.setParamName("bootstrap.servers");
		paramDefConfig.setParamValue("10.1.240.132:6667,10.1.240.133:6667,10.1.240.134:6667");
		properties.add(paramDefConfig);
		kafkaReceiverConfig.setProperties(properties);

		KafkaInputerOperator kafkaInputerOperator = new KafkaInputerOperator(kafkaReceiverConfig, Collections.singletonList("HBONE_MLTE_12_test18"));
		KafkaConsumer<byte[], byte[]> consumer = kafkaInputerOperator.getConsumer();
		while (true) {
			try {
				ConsumerRecords<byte[], byte[]> records = consumer.poll(100);
				for (ConsumerRecord<byte[], byte[]> record : records) {
					System.out.println(new String(record.value(), "utf-8"));
				}
			} catch(Exception e) {
				e.printStackTrace();
				consumer.close();
				break;
			}
		}
	}
	
	
	/**
	 * Unlike the topics constructor, this one neither subscribes nor assigns, and installs no
	 * rebalance listener.
	 */
	public KafkaInputerOperator(KafkaReceiverConfig kafkaReceiverConfig) throws AppException{
		Properties props = mkProperties(kafkaReceiverConfig);
		consumer = new KafkaConsumer<byte[], byte[]>(props);
	}
	
	/**
	 * No listener is passed, so nothing here commits offsets on rebalance; only the consumer's own
	 * commit settings apply.
	 */
	public void subscribe(Collection<String> topics) {
		consumer.subscribe(topics);
	}

	public void assign(String topic, int partition) throws AppException {
		ArrayList<TopicPartition> tpList = new ArrayList<TopicPartition>();
		TopicPartition topicPartition = new TopicPartition(topic, partition);
		tpList.add(topicPartition);
		consumer.assign(tpList);
	}

	/**
	 * Replaces any earlier assignment with this one partition and seeks straight to the given
	 * offset.
	 */
	public void assign(String topic, int partition, int offset) throws AppException {
		ArrayList<TopicPartition> tpList = new ArrayList<TopicPartition>();
		TopicPartition topicPartition = new TopicPartition(topic, partition);
		tpList.add(topicPartition);
		consumer.assign(tpList);
		consumer.seek(topicPartition, offset);
	}

	public void assign(String topic, int partition, long time) throws AppException {
		ArrayList<TopicPartition> tpList = new ArrayList<TopicPartition>();
		TopicPartition topicPartition = new TopicPartition(topic, partition);
		tpList.add(topicPartition);
		
		Map<TopicPartition, Long> map = new HashMap<TopicPartition, Long>();
        map.put(topicPartition, time);
        
        // Gives the earliest offset whose record timestamp is at or after time, or a null value
        // when no such record exists.
        Map<TopicPartition, OffsetAndTimestamp> offsetMap = consumer.offsetsForTimes(map);
        
        // Only one partition was requested, so the map's single value is that partition's answer.
        OffsetAndTimestamp offsetAndTimestamp = offsetMap.values().iterator().next();
		
		// Assignment must come before position and seek, which both work only on assigned
		// partitions.
		consumer.assign(tpList);
		
		// Never seek back behind the current position.
		long offset = consumer.position(topicPartition);
		// Example: position 500 and time offset 420 keep 500; time offset 650 moves to 650; a null
		// result keeps the position.
		if(offsetAndTimestamp != null){
			long timeoffset = offsetAndTimestamp.offset();
			offset = (offset > timeoffset ? offset : timeoffset);
		}
		consumer.seek(topicPartition, offset);
	}

	public List<PartitionInfo> getPartitions(String topic){
		return consumer.partitionsFor(topic);
	}

	/**
	 * Same property building and validation as the topics constructor, returned for the caller to
	 * use.
	 */
	private Properties mkProperties(KafkaReceiverConfig kafkaReceiverConfig)
			throws AppException {
		Properties props = new Properties();
		props.put("group.id", kafkaReceiverConfig.getGroupId());
		props.put("auto.offset.reset", "earliest");
		props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
		props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
		if (kafkaReceiverConfig.getProperties() != null) {
			for (ParamDefConfig paramDefConfig : kafkaReceiverConfig.getProperties()) {
				props.put(paramDefConfig.getParamName(), paramDefConfig.getParamValue());
			}
		}
		if(kafkaReceiverConfig.getSystems() != null){
			for (ParamDefConfig paramDefConfig : kafkaReceiverConfig.getSystems()) {
				System.setProperty(paramDefConfig.getParamName(), paramDefConfig.getParamValue());
			}
		}

		checkProperties(kafkaReceiverConfig.getProperties());
		return props;
	}
}
