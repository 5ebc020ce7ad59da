package com.nokia.sai.stream.inout.entity;

import com.nokia.sai.stream.core.support.kafka.KafkaPartitioner;

/**
 * A Kafka send target: the sender service, the topic and the partitioner of that topic.
 */
public class KafkaInfoEntity {
	private String serviceName;
	private String topic;
	private KafkaPartitioner partitioner;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public KafkaPartitioner getPartitioner() {
		return partitioner;
	}

	public void setPartitioner(KafkaPartitioner partitioner) {
		this.partitioner = partitioner;
	}
}
