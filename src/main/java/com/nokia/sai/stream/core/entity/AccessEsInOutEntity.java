package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.InOutSerializer;

/**
 * One document bound for Elasticsearch: target index, type and document id, plus the dispatcher
 * name and slice time as strings. Converts itself to and from a line through InOutSerializer.
 * Equality and hashCode cover the superclass key plus dispatherName, sliceTimeStr, index and type,
 * so documents of one dispatch, slice, index and type share a bulk buffer. id is not part of
 * either.
 */
public class AccessEsInOutEntity extends InOutEntity {
	private String dispatherName;
	/**
	 * Slice time as a string
	 */
	private String sliceTimeStr;
	private String index;
	private String type;
	private String id;

	public AccessEsInOutEntity() {
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((dispatherName == null) ? 0 : dispatherName.hashCode());
		result = prime * result + ((sliceTimeStr == null) ? 0 : sliceTimeStr.hashCode());
		result = prime * result + ((index == null) ? 0 : index.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		AccessEsInOutEntity other = (AccessEsInOutEntity) obj;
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
		if (index == null) {
			if (other.index != null)
				return false;
		} else if (!index.equals(other.index))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}

	/**
	 * Parses a line written by obj2Str. Returns null when the serializer cannot read the line; a
	 * line holding another entity type gives an AppException.
	 */
	public static AccessEsInOutEntity str2Obj(String line) throws AppException {
		try {
			return (AccessEsInOutEntity) InOutSerializer.readObject(line);
		} catch (Exception e) {
			throw new AppException("AccessEsInOutEntity str2Obj process exception:", e);
		}
	}

	/**
	 * Writes this entity as one line that str2Obj reads back. dataType is not written.
	 */
	public String obj2Str() throws AppException {
		try {
			return InOutSerializer.writeObject(this);
		} catch (Exception e) {
			throw new AppException("AccessEsInOutEntity obj2Str process exception:", e);
		}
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

	public void setSliceTimeStr(String sliceTimeStr) {
		this.sliceTimeStr = sliceTimeStr;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
