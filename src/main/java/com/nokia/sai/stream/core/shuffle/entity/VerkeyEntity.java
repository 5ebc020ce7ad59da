package com.nokia.sai.stream.core.shuffle.entity;

/**
 * Business type and code of a serialized record, used to look up its schema version and to group
 * records into packages. Equality and hashCode cover both fields.
 */
public class VerkeyEntity {
	private final int bizType;
	private final String bizCode;

	public VerkeyEntity(int bizType, String bizCode) {
		this.bizType = bizType;
		this.bizCode = bizCode;
	}

	public int getBizType() {
		return bizType;
	}

	public String getBizCode() {
		return bizCode;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + bizType;
		result = prime * result + ((bizCode == null) ? 0 : bizCode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VerkeyEntity other = (VerkeyEntity) obj;
		if (bizType != other.bizType)
			return false;
		if (bizCode == null) {
			if (other.bizCode != null)
				return false;
		} else if (!bizCode.equals(other.bizCode))
			return false;
		return true;
	}
}
