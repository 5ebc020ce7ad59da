package com.nokia.sai.stream.core.shuffle.entity;

/**
 * A string record bound for Kafka. serviceName names the Kafka sender service, topic the target
 * topic, and the key picks the partition.
 */
public class KafkaSerializeEntity extends AbstractSerializeEntity<String> {
	private String topic;
	private String serviceName;

	public KafkaSerializeEntity(int bizType, String bizCode) {
		super(bizType, bizCode);
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
