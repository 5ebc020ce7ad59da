/*
 * Extends InOutEntity with a dispatcher name, a slice time kept both as text and as the parent's
 * number, an incremental output path, a value array and an output format type. It converts to and
 * from a string line through InOutSerializer. equals and hashCode cover the dispatcher name, slice
 * text and path, plus the parent's state.
 */
package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.InOutSerializer;

import java.util.Map;

public class AccessHdfsInOutEntity extends InOutEntity {
	private String dispatherName;
	/**
	 * 数据时间为字符型
	 */
	private String sliceTimeStr;
	/**
	 * 增量文件输出路径
	 */
	private String addPath;
	private Object[] values;
	/**
	 * Defaults to 0; like values, it takes no part in equals or hashCode.
	 */
	private int outFormatType = 0;
	
	public void setSliceTime(String sliceTimeStr) {
		this.sliceTimeStr = sliceTimeStr;
		// Stores the string first, then parses it as a long for the parent. A null or non-numeric
		// value throws NumberFormatException after sliceTimeStr is already set, so the two can
		// disagree after a failed call.
		super.setSliceTime(Long.parseLong(sliceTimeStr));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from 1 and mixes in bizCode instead of calling super.hashCode, while equals below
		// uses super.equals. A null field contributes 0.
		int result = 1;
		result = prime * result + ((super.getBizCode() == null) ? 0 : super.getBizCode().hashCode());
		result = prime * result + ((dispatherName == null) ? 0 : dispatherName.hashCode());
		result = prime * result + ((sliceTimeStr == null) ? 0 : sliceTimeStr.hashCode());
		result = prime * result + ((addPath == null) ? 0 : addPath.hashCode());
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
		AccessHdfsInOutEntity other = (AccessHdfsInOutEntity) obj;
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
		if (addPath == null) {
			if (other.addPath != null)
				return false;
		} else if (!addPath.equals(other.addPath))
			return false;
		return true;
	}

	/**
	 * 字符串转对象
	 */
	public static AccessHdfsInOutEntity str2Obj(String line) throws AppException {
		AccessHdfsInOutEntity newInstance = null;
		try {
			// The cast sits inside the try, so a line that holds another class is also reported as
			// AppException.
			newInstance = (AccessHdfsInOutEntity)InOutSerializer.readObject(line);
		} catch(Exception e) {
			throw new AppException("str2Obj process exception:", e);
		}
		return newInstance;
	}

	/**
	 * 对象转字符串
	 */
	public String obj2Str() throws AppException {
		try {
			return InOutSerializer.writeObject(this);
		} catch(Exception e) {
			throw new AppException("obj2Str process exception:", e);
		}
	}
	
	private static Map<String, Class<?>> classMap = null;

	public String getDispatherName() {
		return dispatherName;
	}

	public void setDispatherName(String dispatherName) {
		this.dispatherName = dispatherName;
	}

	public String getSliceTimeStr() {
		return sliceTimeStr;
	}

	public String getAddPath() {
		return addPath;
	}

	public void setAddPath(String addPath) {
		this.addPath = addPath;
	}

	public Object[] getValues() {
		return values;
	}

	public void setValues(Object[] values) {
		this.values = values;
	}

	public int getOutFormatType() {
		return outFormatType;
	}

	public void setOutFormatType(int outFormatType) {
		this.outFormatType = outFormatType;
	}
}
