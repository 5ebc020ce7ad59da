package com.nokia.sai.stream.core.config.kafka;

import java.io.Serializable;

/**
 * One "topic" element of kafkaInputerConfig.xml: the topic name, how many consumer threads read
 * it and the charset of its messages.
 */
public class Topic implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private int threadNum;
	private String encoding;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getThreadNum() {
		return threadNum;
	}

	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
