package com.nokia.sai.stream.core.support.kafka;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;

/**
 * Value serializer that KafkaProducer names, the new-client twin of StringUtf8Encoder: a String as
 * its UTF-8 bytes, null as null.
 */
public class StringUtf8Serializer implements Serializer<String> {

	@Override
	public void configure(Map<String, ?> configs, boolean isKey) {
	}

	@Override
	public byte[] serialize(String topic, String data) {
		return data == null ? null : data.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void close() {
	}
}
