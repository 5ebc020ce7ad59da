/*
 * Holds the in-memory layout of the counter arrays for one destCode: slice type and slice time
 * index, the lengths of the dimension and count arrays, a type code per slot of each array, a
 * CountAggrEntity per count slot, and maps from names to slot indexes. Unlike the other entities
 * here it does not implement Serializable. The type arrays hold the short codes declared as
 * constants at the top of the class.
 */
package com.nokia.sai.stream.core.metadata.entity;

import com.nokia.sai.stream.core.entity.CountAggrEntity;

import java.util.Arrays;
import java.util.Map;

public class MetaCounterResourceEntity {
	/**
	 * Type codes 0 to 4 for the dimTypes and countTypes arrays; for example a countTypes entry of
	 * 1 marks that count slot as DOUBLE.
	 */
	public static final short LONG = 0;
	public static final short DOUBLE = 1;
	public static final short INTEGER = 2;
	public static final short FLOAT = 3;
	public static final short STRING = 4;
	
	private String destCode;
	private String sliceType;
	private int sliceTimeIndex;
	/**
	 * The lengths are stored apart from the arrays, so callers must keep dimArrLength equal to
	 * dimTypes.length and countArrLength equal to countTypes.length and countAggrs.length.
	 */
	private int dimArrLength;
	private int countArrLength;
	private short[] countTypes;
	private short[] dimTypes;
	private CountAggrEntity[] countAggrs;
	
	/**
	 * Two pairs of String-to-slot maps, one pair named by index and one by column name, for
	 * dimensions and counts; the setters keep the caller's map object itself.
	 */
	private Map<String, Integer> dimIndexMap;
	private Map<String, Integer> countIndexMap;
	private Map<String, Integer> dimColumnNameIndexMap;
	private Map<String, Integer> countColumnNameIndexMap;

	public String getDestCode() {
		return destCode;
	}

	public void setDestCode(String destCode) {
		this.destCode = destCode;
	}

	public String getSliceType() {
		return sliceType;
	}

	public void setSliceType(String sliceType) {
		this.sliceType = sliceType;
	}

	public int getSliceTimeIndex() {
		return sliceTimeIndex;
	}

	public void setSliceTimeIndex(int sliceTimeIndex) {
		this.sliceTimeIndex = sliceTimeIndex;
	}

	public int getDimArrLength() {
		return dimArrLength;
	}

	public void setDimArrLength(int dimArrLength) {
		this.dimArrLength = dimArrLength;
	}

	public int getCountArrLength() {
		return countArrLength;
	}

	public void setCountArrLength(int countArrLength) {
		this.countArrLength = countArrLength;
	}

	/**
	 * Getters return the stored arrays themselves, so writing into a returned array changes this
	 * entity.
	 */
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

	public CountAggrEntity[] getCountAggrs() {
		return countAggrs;
	}

	public void setCountAggrs(CountAggrEntity[] countAggrs) {
		this.countAggrs = countAggrs;
	}

	public Map<String, Integer> getDimIndexMap() {
		return dimIndexMap;
	}

	public void setDimIndexMap(Map<String, Integer> dimIndexMap) {
		this.dimIndexMap = dimIndexMap;
	}

	public Map<String, Integer> getCountIndexMap() {
		return countIndexMap;
	}

	public void setCountIndexMap(Map<String, Integer> countIndexMap) {
		this.countIndexMap = countIndexMap;
	}

	public Map<String, Integer> getDimColumnNameIndexMap() {
		return dimColumnNameIndexMap;
	}

	public void setDimColumnNameIndexMap(Map<String, Integer> dimColumnNameIndexMap) {
		this.dimColumnNameIndexMap = dimColumnNameIndexMap;
	}

	public Map<String, Integer> getCountColumnNameIndexMap() {
		return countColumnNameIndexMap;
	}

	public void setCountColumnNameIndexMap(Map<String, Integer> countColumnNameIndexMap) {
		this.countColumnNameIndexMap = countColumnNameIndexMap;
	}

	/**
	 * Prints the arrays through Arrays.toString, so element values appear rather than array
	 * identity text.
	 */
	@Override
	public String toString() {
		return "MetaCounterResourceEntity [destCode=" + destCode + ", sliceType=" + sliceType + ", sliceTimeIndex=" + sliceTimeIndex + ", dimArrLength=" + dimArrLength
				+ ", countArrLength=" + countArrLength + ", countTypes=" + Arrays.toString(countTypes) + ", dimTypes=" + Arrays.toString(dimTypes) + ", countAggrs="
				+ Arrays.toString(countAggrs) + ", dimIndexMap=" + dimIndexMap + ", countIndexMap=" + countIndexMap + ", dimColumnNameIndexMap=" + dimColumnNameIndexMap
				+ ", countColumnNameIndexMap=" + countColumnNameIndexMap + "]";
	}


}
