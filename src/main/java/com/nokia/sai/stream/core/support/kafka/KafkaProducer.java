/*
 * Sends string messages through a Kafka client producer with Integer keys, by one of two routes.
 * One uses an object's hashCode as the record key for the configured partitioner; the other gives
 * an explicit partition number and no key. Settings start as defaults that config properties
 * override, and config system entries become JVM system properties before the producer is created.
 */
package com.nokia.sai.stream.core.support.kafka;

import com.nokia.sai.stream.core.config.msg.KafkaSenderConfig;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaProducer {

	private final AppLogger logger = AppLoggerFactory.getLogger(KafkaProducer.class);
	
	private Producer<Integer, String> producer = null;

	public KafkaProducer(KafkaSenderConfig kafkaSenderConfig) {

		Properties props = new Properties();
		props.put("bootstrap.servers", kafkaSenderConfig.getBrokerList());
		// acks=all waits for every in-sync replica, and retries=0 means a failed send is not sent
		// again.
		props.put("acks", "all");
		props.put("retries", 0);
		props.put("batch.size", 16384);
		props.put("linger.ms", 1);
		props.put("buffer.memory", 33554432);
		props.put("key.serializer", "com.nokia.sai.stream.core.support.kafka.IntegerSerializer");
		props.put("value.serializer", "com.nokia.sai.stream.core.support.kafka.StringUtf8Serializer");
		if (kafkaSenderConfig.getProperties() != null) {
			// Put after the defaults, so a config entry with the same name replaces the default.
			for (ParamDefConfig paramDefConfig : kafkaSenderConfig.getProperties()) {
				props.put(paramDefConfig.getParamName(), paramDefConfig.getParamValue());
			}
		}
		if (kafkaSenderConfig.getSystems() != null) {
			for (ParamDefConfig paramDefConfig : kafkaSenderConfig.getSystems()) {
				System.setProperty(paramDefConfig.getParamName(), paramDefConfig.getParamValue());
			}
		}
		producer = new org.apache.kafka.clients.producer.KafkaProducer<Integer, String>(props);
	}

	public void send(String topic, Object key, String msg) {
		// The partition is left null, so the configured partitioner picks it from the key; equal
		// hashCodes land on the same partition, and a null key throws NullPointerException.
		ProducerRecord<Integer, String> kafkaMsg = new ProducerRecord<Integer, String>(topic, null, key.hashCode(), msg);
		producer.send(kafkaMsg);
	}

	// Here the key is used directly as the target partition.
	public void send(String topic, int key, String msg) {
		ProducerRecord<Integer, String> kafkaMsg = new ProducerRecord<Integer, String>(topic, key, null, msg);
		producer.send(kafkaMsg);
	}
	
	public void close() {
		// Blocks until buffered records have been sent or have failed.
		producer.close();
	}
	
	public static void main(String[] args) throws AppException {
		KafkaSenderConfig kafkaSenderConfig = new KafkaSenderConfig();
		List<ParamDefConfig> properties = new ArrayList<ParamDefConfig>();
		ParamDefConfig paramDefConfig = new ParamDefConfig();
		paramDefConfig.setParamName("group.id");
		paramDefConfig.setParamValue("DEMO_GROUP_TEST");
		properties.add(paramDefConfig);
		kafkaSenderConfig.setProperties(properties);
		kafkaSenderConfig.setBrokerList("10.1.240.132:6667,10.1.240.133:6667,10.1.240.134:6667");
		
		KafkaProducer kafkaProducer = new KafkaProducer(kafkaSenderConfig);
		
		// Demo: sends "aaa" to partition 0 of one topic, then closes the producer to flush it.
		kafkaProducer.send("HBONE_MLTE_12_test18", 0,"aaa");
		
		kafkaProducer.close();
	}
	
}
