/*
 * Hands out KafkaPartitioner copies from one cached prototype per broker list and topic. The first
 * request for a pair opens a temporary consumer, reads the topic's partition count, caches a
 * partitioner for that count and closes the consumer. Later requests clone the cached prototype
 * without contacting Kafka. Both getters are synchronized on the class, so only one thread at a
 * time checks and fills the shared map.
 */
package com.nokia.sai.stream.core.support.kafka;

import com.nokia.sai.stream.core.config.msg.KafkaSenderConfig;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.grouping.util.DataTiltHashCodeFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;

public class KafkaPartitionerBuilder {

	/**
	 * Entries are never removed, so partitions added to a topic later are not seen while its entry
	 * exists.
	 */
	private static Map<String, KafkaPartitioner> kafkaPartitioners = new HashMap<String, KafkaPartitioner>();

	public static synchronized KafkaPartitioner getKafkaPartitionerInstance(
			KafkaSenderConfig kafkaSenderConfig, String topic)
			throws AppException {
		
		// Example: broker list "a:9092" and topic "t" give the key "a:9092_t".
		String key = kafkaSenderConfig.getBrokerList() + "_" + topic;
		
		if (!kafkaPartitioners.containsKey(key)) {
			makePrototype(key, kafkaSenderConfig, topic);
		}

		// A clone is returned so a caller can change its hash function without touching the cached
		// prototype.
		return kafkaPartitioners.get(key).clone();
	}
	
	public static synchronized KafkaPartitioner getKafkaPartitionerInstance(
			KafkaSenderConfig kafkaSenderConfig, String topic, DataTiltHashCodeFunction dataTiltHashCodeFunction)
			throws AppException {
		KafkaPartitioner kafkaPartitioner = getKafkaPartitionerInstance(kafkaSenderConfig, topic);
		// Set on the clone only.
		kafkaPartitioner.setDataTiltHashCodeFunction(dataTiltHashCodeFunction);
		return kafkaPartitioner;
	}

	private static void makePrototype(String key,
			KafkaSenderConfig kafkaSenderConfig, String topic) throws AppException {
		KafkaConsumer<String, String> consumer = null;
		try {
			Properties props = new Properties();
			// Config properties are put afterwards, so a bootstrap.servers entry there overrides
			// the broker list for the connection, while the cache key still uses the broker list.
			props.put("bootstrap.servers", kafkaSenderConfig.getBrokerList());
			props.put("auto.offset.reset", "earliest");
			props.put("key.deserializer",
					"org.apache.kafka.common.serialization.StringDeserializer");
			props.put(
					"value.deserializer",
					"org.apache.kafka.common.serialization.StringDeserializer");
			if (kafkaSenderConfig.getProperties() != null) {
				for (ParamDefConfig paramDefConfig : kafkaSenderConfig
						.getProperties()) {
					props.put(paramDefConfig.getParamName(),
							paramDefConfig.getParamValue());
				}
			}
			// Throws for a missing or empty group.id before the consumer is opened.
			checkProperties(kafkaSenderConfig.getProperties());
			consumer = new KafkaConsumer<String, String>(props);
			// The partition count becomes the partitioner's modulus; an empty list gives a
			// partitioner that always returns 0.
			List<PartitionInfo> partitionInfos = consumer.partitionsFor(topic);

			kafkaPartitioners.put(key, new KafkaPartitioner(partitionInfos.size()));
		} catch (Exception e) {
			throw new AppException("KafkaPartitioner create exception: [brokerList="
					+ kafkaSenderConfig.getBrokerList() + ", topic=" + topic + "]", e);
		} finally {
			// Closed whether or not the lookup succeeded; only the cached partitioner outlives
			// this call.
			if (consumer != null) {
				consumer.close();
			}
		}
	}

	private static void checkProperties(List<ParamDefConfig> properties)
			throws AppException {
		if (properties == null) {
			throw new AppException(
					"Missing required configuration \"group.id\" which has no default value.");
		}
		boolean hasGroupId = false;
		for (ParamDefConfig paramDefConfig : properties) {
			if ("group.id".equals(paramDefConfig.getParamName())
					&& paramDefConfig.getParamValue() != null
					&& !paramDefConfig.getParamValue().equals("")) {
				hasGroupId = true;
			}
		}
		if (!hasGroupId) {
			throw new AppException(
					"Missing required configuration \"group.id\" which has no default value.");
		}
	}

	/**
	 * Demo: prints the partitions chosen for keys 0 to 39.
	 */
	public static void main(String[] args) throws AppException {
		KafkaSenderConfig kafkaSenderConfig = new KafkaSenderConfig();
		List<ParamDefConfig> properties = new ArrayList<ParamDefConfig>();
		ParamDefConfig paramDefConfig = new ParamDefConfig();
		paramDefConfig.setParamName("group.id");
		paramDefConfig.setParamValue("DEMO_GROUP_TEST");
		properties.add(paramDefConfig);
		kafkaSenderConfig.setProperties(properties);
		kafkaSenderConfig.setBrokerList("10.1.240.132:6667,10.1.240.133:6667,10.1.240.134:6667");

		KafkaPartitioner kafkaPartitioner = KafkaPartitionerBuilder
				.getKafkaPartitionerInstance(kafkaSenderConfig,
						"HBONE_MLTE_12_test18");
		for (int i = 0; i < 40; i++) {
			System.out.println(kafkaPartitioner.getPartitionId(i));
		}
	}

}
