/*
 * Carries one unit of input or output data keyed by business code, dimension path and slice time,
 * with a JSON payload, a list of lines and a line count. Equality and hashing use only the three
 * key fields, so combine can fold entities that share a key by summing their counts and
 * concatenating their lines.
 */
package com.nokia.sai.stream.core.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入输出数据的通用接口
 *
 */
public class InOutEntity {
	private String bizCode;

	/**
	 * 维度path
	 */
	private String dimPath;

	/**
	 * 时间粒度,与metadata的sliceTime的obj_id的dim_info属性[sliceTime]值一致
	 */
	private long sliceTime;
	/**
	 * incr data json data;
	 */
	private String data;

	/**
	 * Starts as an empty list so combine can append without a null check; after setDatas(null),
	 * combine fails.
	 */
	private List<String> datas =new ArrayList<>();
	
	private int lineCount;
	
	// 0:Json ; 4:Parquet
	private int dataType = 0;

	/**
	 * Leaves data, dataType and this entity's key fields unchanged; for example, line counts 3 and
	 * 2 give 5.
	 */
	public void combine(InOutEntity other) {
		this.lineCount+=other.lineCount;
		this.datas.addAll(other.getDatas());
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bizCode == null) ? 0 : bizCode.hashCode());
		result = prime * result + ((dimPath == null) ? 0 : dimPath.hashCode());
		result = prime * result + (int) (sliceTime ^ (sliceTime >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means a subclass instance is never equal to a plain InOutEntity
		// with the same key.
		if (getClass() != obj.getClass())
			return false;
		InOutEntity other = (InOutEntity) obj;
		if (bizCode == null) {
			if (other.bizCode != null)
				return false;
		} else if (!bizCode.equals(other.bizCode))
			return false;
		if (dimPath == null) {
			if (other.dimPath != null)
				return false;
		} else if (!dimPath.equals(other.dimPath))
			return false;
		if (sliceTime != other.sliceTime)
			return false;
		return true;
	}

	public String getBizCode() {
		return bizCode;
	}

	public void setBizCode(String bizCode) {
		this.bizCode = bizCode;
	}

	public String getDimPath() {
		return dimPath;
	}

	public void setDimPath(String dimPath) {
		this.dimPath = dimPath;
	}

	public long getSliceTime() {
		return sliceTime;
	}

	public void setSliceTime(long sliceTime) {
		this.sliceTime = sliceTime;
	}
	
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public List<String> getDatas() {
		return datas;
	}
	public void setDatas(List<String> datas) {
		this.datas = datas;
	}
	public int getLineCount() {
		return lineCount;
	}
	public void setLineCount(int lineCount) {
		this.lineCount = lineCount;
	}
	public int getDataType() {
		return dataType;
	}
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

}
