/*
 * Pairs a slice length in seconds, used to round a time down to a slice start, with the date
 * pattern that turns that start into a numeric slice key in BaseCollectService.
 */
package com.nokia.sai.stream.exchange.entity;

import java.text.SimpleDateFormat;

public class SliceEntity {
	private int modSecond;
	private SimpleDateFormat sdf;

	public SliceEntity(int modSecond, SimpleDateFormat sdf) {
		this.modSecond = modSecond;
		this.sdf = sdf;
	}

	public int getModSecond() {
		return modSecond;
	}

	public void setModSecond(int modSecond) {
		this.modSecond = modSecond;
	}

	public SimpleDateFormat getSdf() {
		return sdf;
	}

	public void setSdf(SimpleDateFormat sdf) {
		this.sdf = sdf;
	}
}
