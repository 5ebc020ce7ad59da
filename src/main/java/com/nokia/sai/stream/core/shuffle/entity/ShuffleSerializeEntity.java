package com.nokia.sai.stream.core.shuffle.entity;

/**
 * A record shuffled between bolts: the key picks the target tasks, and the data is grouped per
 * version key into packages.
 */
public class ShuffleSerializeEntity<T> extends AbstractSerializeEntity<T> {

	public ShuffleSerializeEntity(int bizType, String bizCode) {
		super(bizType, bizCode);
	}
}
