/*
 * Holds one configured messaging service: its name, a consumer class name and the list of broker
 * endpoints it uses.
 */
package com.nokia.sai.stream.core.support.jms.entity;

import java.io.Serializable;
import java.util.List;

public class MqThemeEntity implements Serializable {
	private static final long serialVersionUID = -418642622433895163L;
	/**
	 * Serves as the key of the sender map that JmsResource builds and as the name that JmsListener
	 * passes to dealMessage.
	 */
	private String serviceName;
	private String consumerClassName;
	/**
	 * JmsProducer and JmsListener each open a separate connection for every entry in this list.
	 */
	private List<MqInfoEntity> mqList;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getConsumerClassName() {
		return consumerClassName;
	}

	public void setConsumerClassName(String consumerClassName) {
		this.consumerClassName = consumerClassName;
	}

	public List<MqInfoEntity> getMqList() {
		return mqList;
	}

	public void setMqList(List<MqInfoEntity> mqList) {
		this.mqList = mqList;
	}

}
