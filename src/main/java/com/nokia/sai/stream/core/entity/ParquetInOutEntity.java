/*
 * Extends the input/output entity with parallel arrays of dimension and count values plus a short
 * type code for each slot, sized at construction and filled by position.
 */
package com.nokia.sai.stream.core.entity;

/**
 * 输入输出数据的通用接口
 *
 */
public class ParquetInOutEntity extends InOutEntity {


	private Object[] dims;
	private Object[] counts;
	private short[] countTypes;
	private short[] dimTypes;

	/**
	 * Each value array shares its length with its type array; for example, (3, 5) gives three
	 * dimension slots and five count slots, all null with type 0 at first.
	 */
	public ParquetInOutEntity(int dimArrLength, int countArrLength) {
		this.dims = new Object[dimArrLength];
		this.dimTypes = new short[dimArrLength];

		this.counts = new Object[countArrLength];
		this.countTypes = new short[countArrLength];
	}

	public Object[] getDims() {
		return dims;
	}

	public void setDims(Object[] dims) {
		this.dims = dims;
	}

	public Object[] getCounts() {
		return counts;
	}

	public void setCounts(Object[] counts) {
		this.counts = counts;
	}

	public short[] getCountTypes() {
		return countTypes;
	}

	public void setCountTypes(short[] countTypes) {
		this.countTypes = countTypes;
	}

	public short[] getDimTypes() {
		return dimTypes;
	}

	public void setDimTypes(short[] dimTypes) {
		this.dimTypes = dimTypes;
	}

	/**
	 * key must be below the constructed length, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public void addDim(int key, Object value, short valueType) {
		this.dims[key] = value;
		this.dimTypes[key] = valueType;
	}

	public void addCount(int key, Object value, short valueType) {
		this.counts[key] = value;
		this.countTypes[key] = valueType;
	}

}
