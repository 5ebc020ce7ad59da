package com.nokia.sai.stream.core.entity;

import java.nio.charset.Charset;

/**
 * One raw Kafka message as read by the Kafka inputer: its topic, its bytes and the charset the
 * converters decode them with.
 */
public class KafkaInputEntity {

	private final Charset charset;
	private String topic;
	private byte[] msgBytes;

	public KafkaInputEntity(Charset charset) {
		this.charset = charset;
	}

	public Charset getCharset() {
		return charset;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public byte[] getMsgBytes() {
		return msgBytes;
	}

	public void setMsgBytes(byte[] msgBytes) {
		this.msgBytes = msgBytes;
	}
}
