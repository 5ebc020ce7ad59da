/*
 * Mutable holder that pairs an int row count with a long start time, with no validation or
 * conversion of either value.
 */
package com.nokia.sai.stream.inout.entity;

public class UploadRowsTimeEntity {
	private int uploadRows;
	private long startTime;
	public UploadRowsTimeEntity() {
		super();
	}
	public UploadRowsTimeEntity(int uploadRows, long startTime) {
		super();
		this.uploadRows = uploadRows;
		this.startTime = startTime;
	}
	public int getUploadRows() {
		return uploadRows;
	}
	public void setUploadRows(int uploadRows) {
		this.uploadRows = uploadRows;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
}
