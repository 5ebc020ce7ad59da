package com.nokia.sai.stream.core.support.kafka;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;

/**
 * Key serializer that KafkaProducer names: an Integer as its 4 big-endian bytes, null as null.
 */
public class IntegerSerializer implements Serializer<Integer> {

	@Override
	public void configure(Map<String, ?> configs, boolean isKey) {
	}

	@Override
	public byte[] serialize(String topic, Integer data) {
		return data == null ? null : ByteBuffer.allocate(4).putInt(data).array();
	}

	@Override
	public void close() {
	}
}
