package com.nokia.sai.stream.core.shuffle.entity;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Key of one counter row in the aggregation caches and in shuffled packages: the slice time and
 * the dimension values. Equality and hashCode cover both, comparing dims element by element. Do
 * not change dims while the entity is a key in a hashed collection.
 */
public class CacheKeyEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long sliceTime;
	private final Object[] dims;

	public CacheKeyEntity(long sliceTime, Object[] dims) {
		this.sliceTime = sliceTime;
		this.dims = dims;
	}

	public long getSliceTime() {
		return sliceTime;
	}

	public Object[] getDims() {
		return dims;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (sliceTime ^ (sliceTime >>> 32));
		result = prime * result + Arrays.hashCode(dims);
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
		CacheKeyEntity other = (CacheKeyEntity) obj;
		if (sliceTime != other.sliceTime)
			return false;
		if (!Arrays.equals(dims, other.dims))
			return false;
		return true;
	}
}
