package com.nokia.sai.stream.core.shuffle.entity;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.KafkaSerializerUtil;

/**
 * A Kafka record of the access output path. The bizCode of the version key is the access service
 * name; it also carries the dispatch name, the slice time as a string and the data type, and
 * converts itself to and from a line through KafkaSerializerUtil.
 */
public class AccessKafkaSerializeEntity extends KafkaSerializeEntity {
	private String dispatchName;
	private String sliceTimeStr;
	// 1 marks redo data; 0, the default, original data.
	private int dataType = 0;

	public AccessKafkaSerializeEntity(int bizType, String bizCode) {
		super(bizType, bizCode);
	}

	/**
	 * Parses a line written by obj2Str. The line is read with bizType 0. Any failure, including a
	 * line of another kind, surfaces as AppException.
	 */
	public static AccessKafkaSerializeEntity str2Obj(String line) throws AppException {
		try {
			return (AccessKafkaSerializeEntity) KafkaSerializerUtil.readObject(line);
		} catch (Exception e) {
			throw new AppException("AccessKafkaSerializeEntity str2Obj process exception:", e);
		}
	}

	/**
	 * Writes this entity as one line that str2Obj reads back. bizType and dataType are not
	 * written.
	 */
	public String obj2Str() throws AppException {
		try {
			return KafkaSerializerUtil.writeObject(this);
		} catch (Exception e) {
			throw new AppException("AccessKafkaSerializeEntity obj2Str process exception:", e);
		}
	}

	public String getDispatchName() {
		return dispatchName;
	}

	public void setDispatchName(String dispatchName) {
		this.dispatchName = dispatchName;
	}

	public String getSliceTimeStr() {
		return sliceTimeStr;
	}

	public void setSliceTimeStr(String sliceTimeStr) {
		this.sliceTimeStr = sliceTimeStr;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
}
