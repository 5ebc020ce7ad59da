/*
 * A serializable holder whose fields each have a plain getter and setter with no checks. Every
 * numeric setting, including the commit interval and the timeouts, is kept as a string and is not
 * parsed here.
 */
package com.nokia.sai.stream.core.config.kafka;

import com.nokia.sai.stream.core.framework.config.ParamDefConfig;

import java.io.Serializable;
import java.util.List;

/**
 * Consumer settings of one Kafka service from kafkaReceiverConfig.xml. "properties" are consumer
 * properties and "systems" JVM system properties. The zookeeper connection values are not read
 * from the file: the inputers copy them from the zookeeper config named by zookeeperService.
 */
public class KafkaReceiverConfig implements Serializable {

	/**
	 * Fixed so that serialized copies still read back after compatible changes to the fields; an
	 * incompatible change to the fields needs a new value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Only a name used to find the zookeeper config that the zookeeper fields below are copied
	 * from; it holds no connection itself.
	 */
	private String zookeeperService;
	/**
	 * Kafka consumers that share this group id divide a topic's partitions among themselves.
	 */
	private String groupId;
	/**
	 * In milliseconds and stored as text, e.g. "1000" for one second.
	 */
	private String autoCommitIntervalMs;
	/**
	 * No default list is created, so each list stays null until its setter runs, and callers must
	 * check before iterating.
	 */
	private List<ParamDefConfig> properties;
	private List<ParamDefConfig> systems;
	/**
	 * With no initializer, this field and the zookeeper timeouts stay null until the inputer's
	 * copy sets them, so they should only be read after that step.
	 */
	private String zookeeperConnect;
	private String zookeeperSessionTimeoutMs;
	private String zookeeperSyncTimeMs;
	private String connectionTimeoutMs;

	public String getZookeeperService() {
		return zookeeperService;
	}

	public void setZookeeperService(String zookeeperService) {
		this.zookeeperService = zookeeperService;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getAutoCommitIntervalMs() {
		return autoCommitIntervalMs;
	}

	public void setAutoCommitIntervalMs(String autoCommitIntervalMs) {
		this.autoCommitIntervalMs = autoCommitIntervalMs;
	}

	public List<ParamDefConfig> getProperties() {
		return properties;
	}

	public void setProperties(List<ParamDefConfig> properties) {
		this.properties = properties;
	}

	public List<ParamDefConfig> getSystems() {
		return systems;
	}

	public void setSystems(List<ParamDefConfig> systems) {
		this.systems = systems;
	}

	public String getZookeeperConnect() {
		return zookeeperConnect;
	}

	public void setZookeeperConnect(String zookeeperConnect) {
		this.zookeeperConnect = zookeeperConnect;
	}

	public String getZookeeperSessionTimeoutMs() {
		return zookeeperSessionTimeoutMs;
	}

	public void setZookeeperSessionTimeoutMs(String zookeeperSessionTimeoutMs) {
		this.zookeeperSessionTimeoutMs = zookeeperSessionTimeoutMs;
	}

	public String getZookeeperSyncTimeMs() {
		return zookeeperSyncTimeMs;
	}

	public void setZookeeperSyncTimeMs(String zookeeperSyncTimeMs) {
		this.zookeeperSyncTimeMs = zookeeperSyncTimeMs;
	}

	public String getConnectionTimeoutMs() {
		return connectionTimeoutMs;
	}

	public void setConnectionTimeoutMs(String connectionTimeoutMs) {
		this.connectionTimeoutMs = connectionTimeoutMs;
	}
}
