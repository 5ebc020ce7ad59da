/*
 * Serializable holder for one Kafka sender entry as KafkaSenderConfigParser builds it from XML: a
 * broker list string plus two separate lists of name/value ParamDefConfig pairs, read from the
 * properties and systems elements.
 */
package com.nokia.sai.stream.core.config.msg;

import com.nokia.sai.stream.core.framework.config.ParamDefConfig;

import java.io.Serializable;
import java.util.List;

public class KafkaSenderConfig implements Serializable {

	private static final long serialVersionUID = -624844639923539057L;
	private String brokerList;
	/**
	 * Both lists can be null when their XML element is absent, so readers check before looping.
	 */
	private List<ParamDefConfig> properties;
	private List<ParamDefConfig> systems;

	public List<ParamDefConfig> getProperties() {
		return properties;
	}

	public void setProperties(List<ParamDefConfig> properties) {
		this.properties = properties;
	}

	public String getBrokerList() {
		return brokerList;
	}

	public void setBrokerList(String brokerList) {
		this.brokerList = brokerList;
	}

	public List<ParamDefConfig> getSystems() {
		return systems;
	}

	public void setSystems(List<ParamDefConfig> systems) {
		this.systems = systems;
	}

}
