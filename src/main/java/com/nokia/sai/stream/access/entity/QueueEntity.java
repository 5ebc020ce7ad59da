package com.nokia.sai.stream.access.entity;

import com.nokia.sai.stream.core.entity.ExcounterXdrEntity;

import java.io.Serializable;

/**
 * One record passed between the access units: a line of a file or message, its split fields and
 * where it came from. Its service name and split fields are those of the ex-counter record that
 * Out2EngineConverter hands to the engine.
 */
public class QueueEntity extends ExcounterXdrEntity implements Serializable {

	private static final long serialVersionUID = -3361934475087417186L;

	private String data;
	private long lineNum;
	private String fileName;
	private String city;
	private String path;
	private long fileTime;
	private String topic;
	private String sliceTime;
	private String dispatherName;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public long getLineNum() {
		return lineNum;
	}

	public void setLineNum(long lineNum) {
		this.lineNum = lineNum;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getFileTime() {
		return fileTime;
	}

	public void setFileTime(long fileTime) {
		this.fileTime = fileTime;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getSliceTime() {
		return sliceTime;
	}

	public void setSliceTime(String sliceTime) {
		this.sliceTime = sliceTime;
	}

	public String getDispatherName() {
		return dispatherName;
	}

	public void setDispatherName(String dispatherName) {
		this.dispatherName = dispatherName;
	}
}
