/*
 * Stand-in for Hive's org.apache.hadoop.hive.ql.io.parquet.writable.BinaryWritable (taking the
 * org.apache.parquet Binary, which no published Hive offers), written from its callers in this project.
 */
package org.apache.hadoop.hive.ql.io.parquet.writable;

import org.apache.hadoop.io.BytesWritable;
import org.apache.parquet.io.api.Binary;

/**
 * A Writable holding the bytes of a Parquet Binary value. It is a BytesWritable, the type that
 * Hive's Parquet string inspector reads string columns from.
 */
public class BinaryWritable extends BytesWritable {

	public BinaryWritable(Binary binary) {
		super(binary.getBytes());
	}
}
