package com.nokia.sai.stream.core.entity;

/**
 * Encoded bytes of one record bound for a file, with its business code and slice time.
 * hashCode and equals use only bizCode and sliceTime: FileStreamOutputerUnit keys its open files by
 * hashCode, so records of one business code and slice go to the same file.
 */
public class FileStreamEntity {

	private String bizCode;
	private long sliceTime;
	private byte[] data;

	public String getBizCode() {
		return bizCode;
	}

	public void setBizCode(String bizCode) {
		this.bizCode = bizCode;
	}

	public long getSliceTime() {
		return sliceTime;
	}

	public void setSliceTime(long sliceTime) {
		this.sliceTime = sliceTime;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bizCode == null) ? 0 : bizCode.hashCode());
		result = prime * result + (int) (sliceTime ^ (sliceTime >>> 32));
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
		FileStreamEntity other = (FileStreamEntity) obj;
		if (bizCode == null) {
			if (other.bizCode != null)
				return false;
		} else if (!bizCode.equals(other.bizCode))
			return false;
		return sliceTime == other.sliceTime;
	}
}
