package com.nokia.sai.stream.inout.entity;

import java.util.List;

/**
 * A package of records being collected for one target, with the time its first record came in
 * (milliseconds).
 */
public class DataPackageEntity<T> {
	private List<T> datas;
	private long startTime;

	public List<T> getDatas() {
		return datas;
	}

	public void setDatas(List<T> datas) {
		this.datas = datas;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
}
