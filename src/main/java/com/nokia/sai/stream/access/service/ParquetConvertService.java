/*
 * Converts a row of string values into Hadoop Writable cells, using a parallel array of type
 * codes. Code 1 becomes a long, code 2 a double, and any other code binary text. Null, empty or
 * "null" values become null cells.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.core.exception.AppException;

import org.apache.hadoop.hive.ql.io.parquet.writable.BinaryWritable;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Writable;
import org.apache.parquet.io.api.Binary;

public class ParquetConvertService {
	public Writable[] convert(String[] datas, Integer[] types) throws AppException {
		int colnum = 0;
		Object obj = null;
		int dataType = 0;
		Writable[] values = new Writable[types.length];
		// colnum, obj and dataType are kept outside the try so the AppException names the failing
		// column, for example col=3 colval=abc dataType=1 when "abc" cannot be parsed as a long.
		try {
			for (int i = 0; i < datas.length; i++) {
				colnum = i;
				dataType = types[i];
				obj = datas[i];
				values[i] = dataTransHdfsObj(datas[i], dataType);
			}

			return values;
		} catch (Exception e) {
			throw new AppException("ParquetConvertService convert fail, col=" + colnum + " colval=" + obj + " dataType="
					+ dataType, e);
		}
	}

	private Writable dataTransHdfsObj(Object obj, int dataType) {
		if (obj == null || obj.equals("") || obj.equals("null")) {
			return null;
		}
		if (dataType == 1) {
			if (obj instanceof Long) {
				return new LongWritable((Long) obj);
			} else {
				// Numeric text is trimmed before parsing, so " 42 " becomes 42; the binary branch
				// keeps the text untouched.
				return new LongWritable(Long.parseLong(obj.toString().trim()));
			}
		} else if (dataType == 2) {
			if (obj instanceof Double) {
				return new DoubleWritable((Double) obj);
			} else {
				return new DoubleWritable(Double.parseDouble(obj.toString().trim()));
			}
		} else {
			return new BinaryWritable(Binary.fromString((String) obj));
		}
	}
}
