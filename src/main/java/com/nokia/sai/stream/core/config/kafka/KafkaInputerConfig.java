package com.nokia.sai.stream.core.config.kafka;

import java.io.Serializable;
import java.util.List;

/**
 * One "kafka" element of kafkaInputerConfig.xml: the inputer's own name, the receiver service
 * (a key of kafkaReceiverConfig.xml) it consumes through, the resolver class and its topics.
 */
public class KafkaInputerConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String kafkaInputerServiceName;
	private String serviceName;
	private String resolver;
	private List<Topic> topics;

	public String getKafkaInputerServiceName() {
		return kafkaInputerServiceName;
	}

	public void setKafkaInputerServiceName(String kafkaInputerServiceName) {
		this.kafkaInputerServiceName = kafkaInputerServiceName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getResolver() {
		return resolver;
	}

	public void setResolver(String resolver) {
		this.resolver = resolver;
	}

	public List<Topic> getTopics() {
		return topics;
	}

	public void setTopics(List<Topic> topics) {
		this.topics = topics;
	}
}
