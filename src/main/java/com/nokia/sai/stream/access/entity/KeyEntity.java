package com.nokia.sai.stream.access.entity;

import javax.crypto.Cipher;

/**
 * One encryption key of a datasource: the key text, the time from which it applies and the cipher
 * built from it.
 */
public class KeyEntity {

	private String key;
	private long minTime;
	private Cipher cipher;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getMinTime() {
		return minTime;
	}

	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	public Cipher getCipher() {
		return cipher;
	}

	public void setCipher(Cipher cipher) {
		this.cipher = cipher;
	}
}
