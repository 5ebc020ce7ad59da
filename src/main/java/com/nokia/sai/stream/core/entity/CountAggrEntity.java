/*
 * Pairs an aggregation type with a data type code for one counter slot; CounterEntity.aggr
 * branches on both.
 */
package com.nokia.sai.stream.core.entity;

public class CountAggrEntity {
	
	/**
	 * Data type codes checked by CounterEntity.aggr to choose the boxed type to cast to.
	 */
	public static final short LONG = 0;
	public static final short DOUBLE = 1;
	public static final short INTEGER = 2;
	public static final short FLOAT = 3;
	
	/**
	 * The values CounterEntity acts on are: 0 or below and 2 add, 3 replaces, 5 keeps the higher,
	 * 6 keeps the lower, and 11 counts distinct values.
	 */
	private short aggrType;
	private short dataType;
	
	public CountAggrEntity(short aggrType, short dataType) {
		this.aggrType = aggrType;
		this.dataType = dataType;
	}
	public short getAggrType() {
		return aggrType;
	}
	public short getDataType() {
		return dataType;
	}
	@Override
	public String toString() {
		return "CountAggrEntity [aggrType=" + aggrType + ", dataType="
				+ dataType + "]";
	}
	
}
