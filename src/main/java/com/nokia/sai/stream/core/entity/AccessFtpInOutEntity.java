/*
 * Extends InOutEntity with a dispatcher name, a string slice time, an incremental output path and
 * an int key. It converts to and from a string line through InOutSerializer. equals and hashCode
 * combine the parent's result with the three string fields. key takes part in neither, so two
 * entities that differ only in key are equal.
 */
package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.InOutSerializer;

import java.util.Map;

public class AccessFtpInOutEntity extends InOutEntity {
	private int key;
	
	private String dispatherName;
	/**
	 * 数据时间为字符型
	 */
	private String sliceTimeStr;
	/**
	 * 增量文件输出路径
	 */
	private String addPath;
	
	public String getDispatherName() {
		return dispatherName;
	}

	public void setDispatherName(String dispatherName) {
		this.dispatherName = dispatherName;
	}

	public String getSliceTimeStr() {
		return sliceTimeStr;
	}

	/**
	 * This String overload stores only sliceTimeStr and leaves the parent's numeric slice time
	 * unchanged.
	 */
	public void setSliceTime(String sliceTimeStr) {
		this.sliceTimeStr = sliceTimeStr;
	}

	public String getAddPath() {
		return addPath;
	}

	public void setAddPath(String addPath) {
		this.addPath = addPath;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// A null field contributes 0; the fields mixed in here must stay in step with those
		// compared in equals.
		result = prime * result + ((addPath == null) ? 0 : addPath.hashCode());
		result = prime * result + ((dispatherName == null) ? 0 : dispatherName.hashCode());
		result = prime * result + ((sliceTimeStr == null) ? 0 : sliceTimeStr.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// An exact class check, so an instance of a subclass never equals this one.
		if (getClass() != obj.getClass())
			return false;
		AccessFtpInOutEntity other = (AccessFtpInOutEntity) obj;
		if (addPath == null) {
			if (other.addPath != null)
				return false;
		} else if (!addPath.equals(other.addPath))
			return false;
		if (dispatherName == null) {
			if (other.dispatherName != null)
				return false;
		} else if (!dispatherName.equals(other.dispatherName))
			return false;
		if (sliceTimeStr == null) {
			if (other.sliceTimeStr != null)
				return false;
		} else if (!sliceTimeStr.equals(other.sliceTimeStr))
			return false;
		return true;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	/**
	 * 字符串转对象
	 */
	public static AccessFtpInOutEntity str2Obj(String line) throws AppException {
		AccessFtpInOutEntity newInstance = null;
		try {
			// The cast sits inside the try, so a line that holds another class is also reported as
			// AppException.
			newInstance = (AccessFtpInOutEntity)InOutSerializer.readObject(line);
		} catch(Exception e) {
			throw new AppException("AccessHdfsOutEntity str2Obj process exception:", e);
		}
		return newInstance;
	}

	/**
	 * 对象转字符串
	 */
	public String obj2Str() throws AppException {
		try {
			// Any serializer failure is wrapped in AppException with the cause kept.
			return InOutSerializer.writeObject(this);
		} catch(Exception e) {
			throw new AppException("AccessHdfsOutEntity obj2Str process exception:", e);
		}
	}
	
	private static Map<String, Class<?>> classMap = null;
}
