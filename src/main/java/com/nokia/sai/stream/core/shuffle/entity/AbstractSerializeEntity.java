package com.nokia.sai.stream.core.shuffle.entity;

/**
 * Base of the records handed to the package units: a version key (business type and code), an int
 * routing key and the data to send.
 */
public abstract class AbstractSerializeEntity<T> {
	private final VerkeyEntity verkey;
	private int key;
	private T data;

	public AbstractSerializeEntity(int bizType, String bizCode) {
		this.verkey = new VerkeyEntity(bizType, bizCode);
	}

	public VerkeyEntity getVerkey() {
		return verkey;
	}

	/**
	 * The routing key, used to pick a task or a Kafka partition.
	 */
	public int getKey() {
		return key;
	}

	public T getData() {
		return data;
	}

	/**
	 * Sets the routing key together with the data.
	 */
	public void setData(int key, T data) {
		this.key = key;
		this.data = data;
	}
}
