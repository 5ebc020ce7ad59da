package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.InOutSerializer;

/**
 * One row bound for an HBase table: target table, row key and column family, plus the dispatcher
 * name and slice time as strings. Converts itself to and from a line through InOutSerializer.
 * Equality and hashCode cover the superclass key plus dispatherName, sliceTimeStr and tableName,
 * so rows of one dispatch, slice and table share output buffers.
 */
public class AccessHbaseInOutEntity extends InOutEntity {
	private String dispatherName;
	/**
	 * Slice time as a string
	 */
	private String sliceTimeStr;
	private String tableName;
	private String rowKeyStr;
	private String columFamlily;

	public AccessHbaseInOutEntity() {
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((dispatherName == null) ? 0 : dispatherName.hashCode());
		result = prime * result + ((sliceTimeStr == null) ? 0 : sliceTimeStr.hashCode());
		result = prime * result + ((tableName == null) ? 0 : tableName.hashCode());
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
		AccessHbaseInOutEntity other = (AccessHbaseInOutEntity) obj;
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
		if (tableName == null) {
			if (other.tableName != null)
				return false;
		} else if (!tableName.equals(other.tableName))
			return false;
		return true;
	}

	/**
	 * Parses a line written by obj2Str. Returns null when the serializer cannot read the line; a
	 * line holding another entity type gives an AppException.
	 */
	public static AccessHbaseInOutEntity str2Obj(String line) throws AppException {
		try {
			return (AccessHbaseInOutEntity) InOutSerializer.readObject(line);
		} catch (Exception e) {
			throw new AppException("AccessHbaseInOutEntity str2Obj process exception:", e);
		}
	}

	/**
	 * Writes this entity as one line that str2Obj reads back. dataType is not written.
	 */
	public String obj2Str() throws AppException {
		try {
			return InOutSerializer.writeObject(this);
		} catch (Exception e) {
			throw new AppException("AccessHbaseInOutEntity obj2Str process exception:", e);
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

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getRowKeyStr() {
		return rowKeyStr;
	}

	public void setRowKeyStr(String rowKeyStr) {
		this.rowKeyStr = rowKeyStr;
	}

	public String getColumFamlily() {
		return columFamlily;
	}

	public void setColumFamlily(String columFamlily) {
		this.columFamlily = columFamlily;
	}
}
