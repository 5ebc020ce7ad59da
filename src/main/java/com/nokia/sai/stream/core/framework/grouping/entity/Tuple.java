package com.nokia.sai.stream.core.framework.grouping.entity;

/**
 * A pair of values: for StormAdapterGrouping, t1 is the key and t2 the data sent to each
 * downstream component.
 */
public class Tuple<T1, T2>
{
	public T1 t1;
	public T2 t2;

	public Tuple(T1 t1, T2 t2)
	{
		this.t1 = t1;
		this.t2 = t2;
	}
}
