/*
 * Carries one payload of type T together with the sender service name, topic and partition it is
 * meant for. Serializing an instance serializes the data field as well, so the payload must then
 * be serializable.
 */
package com.nokia.sai.stream.inout.entity;

import java.io.Serializable;

/**
 * One message for Kafka: the sender service, the topic, the partition and the payload.
 */
public class KeyedMessageEntity<T> implements Serializable {

	private static final long serialVersionUID = 1L;
	private String serviceName;
	private String topic;
	/**
	 * It is an Integer rather than an int, so it stays null when no partition has been set.
	 */
	private Integer partitionId;
	private T data;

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

	public Integer getPartitionId() {
		return partitionId;
	}

	public void setPartitionId(Integer partitionId) {
		this.partitionId = partitionId;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
