/*
 * Serializable holder for JMS settings read from XML: a list of producer theme entries, a list of
 * consumer theme entries and a producer map keyed by string. JmsConfigParser fills it through
 * these setters, and the getters return the stored references as they are, with no copy.
 */
package com.nokia.sai.stream.core.config.jms;

import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class JmsConfig implements Serializable {

	/**
	 * A fixed serial version keeps serialized forms readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 2462961574621595678L;

	private List<MqThemeEntity> producerList;
	
	private List<MqThemeEntity> consumerList;
	
	private Map<String, MqThemeEntity> producerMap;
	
	public List<MqThemeEntity> getProducerList() {
		return producerList;
	}

	public void setProducerList(List<MqThemeEntity> producerList) {
		this.producerList = producerList;
	}

	public List<MqThemeEntity> getConsumerList() {
		return consumerList;
	}

	public void setConsumerList(List<MqThemeEntity> consumerList) {
		this.consumerList = consumerList;
	}

	public Map<String, MqThemeEntity> getProducerMap() {
		return producerMap;
	}

	public void setProducerMap(Map<String, MqThemeEntity> producerMap) {
		this.producerMap = producerMap;
	}
}
