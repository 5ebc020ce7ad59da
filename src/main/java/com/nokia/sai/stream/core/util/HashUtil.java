package com.nokia.sai.stream.core.util;

import java.nio.charset.StandardCharsets;

public class HashUtil {

	/**
	 * Spreads the bits of a hash code, so that codes differing only in high bits fall into
	 * different buckets.
	 */
	public static int rehash(int h) {
		h ^= (h >>> 20) ^ (h >>> 12);
		return h ^ (h >>> 7) ^ (h >>> 4);
	}

	/**
	 * A 64-bit FNV-1a hash of the string's UTF-8 bytes.
	 */
	public static long mixHash(String value) {
		long hash = 0xcbf29ce484222325L;
		for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
			hash ^= (b & 0xff);
			hash *= 0x100000001b3L;
		}
		return hash;
	}
}
