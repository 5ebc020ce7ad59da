/*
 * Holds the parsed JMS configuration: producer and consumer endpoint lists plus a producer lookup
 * map, filled by XmlUtil through JmsConfigParser.
 */
package com.jalrorio.plugins.jms.config;

import com.jalrorio.plugins.jms.entity.ConfigEntity;

import java.util.List;
import java.util.Map;

public class JmsConfig {
	/**
	 * Each entry carries the broker url, credentials, transport mode and subject that a
	 * JmsProducer uses.
	 */
	private List<ConfigEntity> producerList;
	private List<ConfigEntity> consumerList;
	private Map<String, ConfigEntity> producerMap;
	
	public List<ConfigEntity> getProducerList() {
		return producerList;
	}
	public void setProducerList(List<ConfigEntity> producerList) {
		this.producerList = producerList;
	}
	public List<ConfigEntity> getConsumerList() {
		return consumerList;
	}
	public void setConsumerList(List<ConfigEntity> consumerList) {
		this.consumerList = consumerList;
	}
	public Map<String, ConfigEntity> getProducerMap() {
		return producerMap;
	}
	public void setProducerMap(Map<String, ConfigEntity> producerMap) {
		this.producerMap = producerMap;
	}
}
