/*
 * Extends InOutEntity with an int key, a dispatcher name, a slice time string and an extra path.
 * It defines equality and hashing over the three string fields plus the base class. It also
 * converts itself to and from a single string line through InOutSerializer.
 */
package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.InOutSerializer;

import java.util.Map;

public class AccessSdtpInOutEntity extends InOutEntity {
	/**
	 * The key is left out of equals and hashCode, so two entities that differ only in key compare
	 * equal and hash alike.
	 */
	private int key;
	private String dispatherName;
	private String sliceTimeStr;
	private String addPath;

	public AccessSdtpInOutEntity() {
	}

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
	 * Writes sliceTimeStr even though its name does not match getSliceTimeStr.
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
		// Starts from super.hashCode(), whereas the local entity mixes in only bizCode from the
		// base, then folds in addPath, dispatherName and sliceTimeStr; a null field adds 0.
		int result = super.hashCode();
		result = prime * result + ((addPath == null) ? 0 : addPath.hashCode());
		result = prime * result + ((dispatherName == null) ? 0 : dispatherName.hashCode());
		result = prime * result + ((sliceTimeStr == null) ? 0 : sliceTimeStr.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Base fields must match first; after that, an exact class match is required.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		AccessSdtpInOutEntity other = (AccessSdtpInOutEntity) obj;
		// Each field is compared null-safely: two nulls match, and null against non-null does not.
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
	 * Parses a line produced by obj2Str. Serializer errors and a ClassCastException for a line of
	 * another type are both rethrown as AppException.
	 */
	public static AccessSdtpInOutEntity str2Obj(String line) throws AppException {
		try {
			return (AccessSdtpInOutEntity) InOutSerializer.readObject(line);
		} catch (Exception e) {
			throw new AppException("AccessHdfsOutEntity str2Obj process exception:", e);
		}
	}

	/**
	 * Returns the string that str2Obj can turn back into an equal-valued entity, assuming
	 * InOutSerializer round-trips the fields.
	 */
	public String obj2Str() throws AppException {
		try {
			return InOutSerializer.writeObject(this);
		} catch (Exception e) {
			throw new AppException("AccessHdfsOutEntity obj2Str process exception:", e);
		}

	}
	private static Map<String, Class<?>> classMap = null;
}
