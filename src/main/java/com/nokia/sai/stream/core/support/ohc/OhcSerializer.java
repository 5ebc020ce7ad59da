package com.nokia.sai.stream.core.support.ohc;

import java.nio.ByteBuffer;

import org.caffinitas.ohc.CacheSerializer;

/**
 * OHC serializer for byte arrays: each array is stored as its length (an int) followed by its
 * bytes.
 */
public class OhcSerializer implements CacheSerializer<byte[]> {

	@Override
	public void serialize(byte[] value, ByteBuffer buf) {
		buf.putInt(value.length);
		buf.put(value);
	}

	@Override
	public byte[] deserialize(ByteBuffer buf) {
		byte[] value = new byte[buf.getInt()];
		buf.get(value);
		return value;
	}

	@Override
	public int serializedSize(byte[] value) {
		return 4 + value.length;
	}
}
