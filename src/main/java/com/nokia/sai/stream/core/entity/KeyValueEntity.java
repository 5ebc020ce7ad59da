/*
 * A generic, serializable pair whose key and value are set once in the constructor and only read
 * afterwards; either one may be null.
 */
package com.nokia.sai.stream.core.entity;

import java.io.Serializable;

/**
 * An immutable key and value pair.
 */
public class KeyValueEntity<K, V> implements Serializable {

	private static final long serialVersionUID = 3050245069226524519L;

	private final K key;
	private final V value;

	public KeyValueEntity(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
