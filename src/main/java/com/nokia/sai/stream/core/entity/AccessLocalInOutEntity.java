/*
 * Extends InOutEntity with a dispatcher name, a slice time string and an extra path. It defines
 * equality and hashing over those three fields together with the base class. All other members are
 * plain accessors.
 */
package com.nokia.sai.stream.core.entity;

/***
 * file previous MetaInfo
 */
public class AccessLocalInOutEntity extends InOutEntity {
	
	private String dispatherName;
	private String sliceTimeStr;
	private String addPath;

	public AccessLocalInOutEntity() {
	}

	public String getAddPath() {
		return addPath;
	}

	public void setAddPath(String addPath) {
		this.addPath = addPath;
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

	public String getDispatherName() {
		return dispatherName;
	}

	public void setDispatherName(String dispatherName) {
		this.dispatherName = dispatherName;
	}

	/**
	 * Mixes the base bizCode with the three local fields using the usual 31-multiplier scheme; a
	 * null field contributes 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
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
		// Returns false unless the base class already considers the two objects equal, so base
		// fields take part in equality.
		if (!super.equals(obj))
			return false;
		// Requires an exact class match, so an instance of a subclass is never equal to this type.
		if (getClass() != obj.getClass())
			return false;
		AccessLocalInOutEntity other = (AccessLocalInOutEntity) obj;
		// Null-safe comparison: two nulls match, and null against non-null does not.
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

}
