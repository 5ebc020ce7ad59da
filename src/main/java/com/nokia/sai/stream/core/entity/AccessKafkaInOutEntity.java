/*
 * Carries a topic, a key, a dispatcher name and a slice time string on top of the InOutEntity base
 * fields. It converts itself to and from a single string line through InOutSerializer, and wraps
 * any failure in AppException.
 */
package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.InOutSerializer;

import java.util.Map;

public class AccessKafkaInOutEntity extends InOutEntity {
	private String topic;
	private String dispatherName;
	private String sliceTimeStr;
	private String key;

	public AccessKafkaInOutEntity() {
	}

	public String getSliceTimeStr() {
		return sliceTimeStr;
	}

	/**
	 * Stores into sliceTimeStr even though its name does not match getSliceTimeStr; the value is
	 * kept as the raw string.
	 */
	public void setSliceTime(String sliceTimeStr) {
		this.sliceTimeStr = sliceTimeStr;
	}

	public String getDispatherName() {
		return dispatherName;
	}

	public void setDispatherName(String dispatherName) {
		this.dispatherName = dispatherName;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Rebuilds an entity from a line written by obj2Str. Any failure, including a
	 * ClassCastException when the line describes a different type, is rethrown as AppException
	 * with the cause kept.
	 */
	public static AccessKafkaInOutEntity str2Obj(String line) throws AppException {
		try {
			return (AccessKafkaInOutEntity) InOutSerializer.readObject(line);
		} catch (Exception e) {
			throw new AppException("AccessKafkaOutEntity str2Obj process exception:", e);
		}
	}

	/**
	 * Produces the string form that str2Obj reads back.
	 */
	public String obj2Str() throws AppException {
		try {
			return InOutSerializer.writeObject(this);
		} catch (Exception e) {
			throw new AppException("AccessKafkaOutEntity obj2Str process exception:", e);
		}

	}
	private static Map<String, Class<?>> classMap = null;

}
