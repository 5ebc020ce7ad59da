package com.nokia.sai.stream.core.entity;

import java.io.Serializable;

/**
 * A block of share indexes, min to max inclusive, given to one output server.
 */
public class RangeEntity implements Serializable {

	private static final long serialVersionUID = 7705140541532218870L;

	private int min;
	private int max;
	private int size;

	/**
	 * True when the code lies in min..max, both ends included.
	 */
	public boolean compare(int code) {
		return code >= min && code <= max;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
