/*
 * Names the two JMS destination kinds that configured transport modes are matched against,
 * ignoring case.
 */
package com.jalrorio.plugins.jms.common;

public enum TransModeEnum {
	QUEUE("Queue"), TOPIC("Topic");
	
	private final String value;
	private TransModeEnum(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
}
