/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.common.WebServiceEnum, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.common;

/**
 * Names of the metadata web services, as they appear as serviceName in the web service config
 * file.
 */
public enum WebServiceEnum {

	SOURCE_SERVICE("sourceService"),
	RULE_SERVICE("ruleService"),
	COUNTER_SERVICE("counterService"),
	SCRIPT_SERVICE("scriptService"),
	STORE_SERVICE("storeService"),
	DATASOURCE_SERVICE("datasourceService"),
	OUTPUT_SHARE_SERVICE("outputShareService");

	private final String value;

	WebServiceEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
