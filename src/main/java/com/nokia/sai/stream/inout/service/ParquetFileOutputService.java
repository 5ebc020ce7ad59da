/*
 * Wraps one ParquetWriter and turns rows into ArrayWritable records of Hadoop writables, tracking
 * row and byte counts so the owner can decide when to roll the file. Rows arrive as a delimited
 * string, a string array, ready-made writables, or separate dimension and counter arrays, and each
 * form has its own type-code scheme and conversion helper. Every write path builds one record,
 * writes it, and increments currentLines only after the writer accepts it. isCloseTime combines a
 * timeout and a row cap to decide when to roll. The owner then calls close to finish the file. All
 * times are seconds derived from TimerUtil.currentTimeMillis / 1000.
 */
package com.nokia.sai.stream.inout.service;

import com.clearspring.analytics.stream.cardinality.ICardinality;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.IOException;

import org.apache.hadoop.hive.ql.io.parquet.writable.BinaryWritable;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Writable;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.io.api.Binary;

public class ParquetFileOutputService {

	private final AppLogger logger = AppLoggerFactory.getLogger(ParquetFileOutputService.class);
	
	private String bizCode;
	private long sliceTime;
	
	private String fileName; //分片文件用的文件名称
	private ParquetWriter writer;
	private long timeout;//单位：秒
	/**
	 * Row cap checked by isLineOut; 0 disables it.
	 */
	private long maxLines;
	private long updateTime;//时间戳单位：秒
	private long currentLines;
	/**
	 * Sum of the dataSize arguments of the two write overloads that take one; the other overloads
	 * leave it unchanged.
	 */
	private long currentSize;
	/**
	 * Creation time in seconds, used only for the spent-time figure logged by isCloseTime.
	 */
	private long startTime;
	/**
	 * Any value other than 0 leaves updateTime at its constructor value, so the timeout measures
	 * age rather than idle time.
	 */
	private int timeoutModel = 0; // 0：每次写入都刷新超时时间

	public ParquetFileOutputService(String bizCode, long sliceTime, String fileName, ParquetWriter writer,
                                    long maxLines, long timeout) {
		this.writer = writer;
		this.maxLines = maxLines;
		this.timeout = timeout;
		this.fileName = fileName;
		this.bizCode = bizCode;
		this.sliceTime = sliceTime;
		startTime = TimerUtil.currentTimeMillis / 1000;
	}

	public ParquetFileOutputService(String fileName, ParquetWriter writer,
                                    long maxLines, long timeout) {
		// A file with no business code is marked by bizCode null and sliceTime -1.
		this(null, -1, fileName, writer, maxLines, timeout);
	}
	/**
	 * @param timeoutModel 超时模式：0 每次写入都刷新超时时间，其他值从创建时开始计算超时
	 */
	public ParquetFileOutputService(String bizCode, long sliceTime, String fileName, ParquetWriter writer,
                                    long maxLines, long timeout, int timeoutModel) {
		this(bizCode, sliceTime, fileName, writer, maxLines, timeout);
		this.timeoutModel = timeoutModel;
		// Stamps updateTime so that a non-zero timeoutModel counts the timeout from creation.
		updateTime = TimerUtil.currentTimeMillis / 1000;
	}
	
	
	/**
	 * Splits the line into cells and converts cell i with type code types[i] (1 long, 2 double,
	 * otherwise binary string). The record width is types.length, so missing cells stay null. For
	 * example, "5,abc" with types {1,3} writes LongWritable 5 and binary "abc". Failures are
	 * logged, not thrown.
	 */
	public void write(String data, Integer[] types, String splitSeparator) throws AppException {
		int colnum = 0;
		Object obj = null;
		int dataType = 0;
		String[] parquetData = null;

		try {
			Writable[] values = new Writable[types.length];
			// An empty or null separator falls back to a comma. String.split drops trailing empty
			// strings, so "a,," yields one cell and the remaining columns stay null.
			if("".equals(splitSeparator) || splitSeparator == null) {
				parquetData = data.split(",");
			} else {
				parquetData = StringUtil.split(data, splitSeparator);
			}
			for (int i = 0; i < parquetData.length; i++) {
				try {
					colnum = i;
					dataType = types[i];
					obj = parquetData[i];
					// A cell that fails to convert is logged and left null; the row is still
					// written.
					values[i] = dataTransHdfsObj(parquetData[i], types[i]);
				} catch (Exception e) {
					logger.error("HdfsParquetOutputEntity dataTransHdfsObj error, parquetData=" + parquetData[i] + ",type=" + types[i], e);
				}
			}
			ArrayWritable value =new ArrayWritable(Writable.class, values);
			writer.write(value);
			currentLines++;
		} catch (Exception e) {
			logger.error("HdfsParquetOutputEntity write Exception,data="+data+" col=" + colnum + " colval=" + obj + " dataType=" + dataType, e);
		} finally {
			// Runs in the finally block, so in mode 0 even a failed write refreshes the idle
			// timer.
			if (timeoutModel == 0) {
				updateTime = TimerUtil.currentTimeMillis / 1000;
			}
		}
	}


	/**
	 * Has no per-cell catch, so any bad cell abandons the whole row, which is then logged.
	 * dataSize is added to currentSize only when the write succeeds.
	 */
	public void write(String[] datas, Integer[] types, int dataSize) throws AppException {
		int colnum = 0;
		Object obj = null;
		int dataType = 0;

		try {
			Writable[] values = new Writable[types.length];
			for (int i = 0; i < datas.length; i++) {
				colnum = i;
				dataType = types[i];
				obj = datas[i];
				values[i] = dataTransHdfsObj(datas[i], dataType);
			}
			ArrayWritable value =new ArrayWritable(Writable.class, values);
			writer.write(value);
			currentLines++;
			currentSize += dataSize;
		} catch (Exception e) {
			logger.error("HdfsParquetOutputEntity write Exception col=" + colnum + " colval=" + obj + " dataType=" + dataType, e);
		} finally {
			if (timeoutModel == 0) {
				updateTime = TimerUtil.currentTimeMillis / 1000;
			}
		}
	}

	public void write(Object[] values, int dataSize) throws AppException {
		try {
			// The array's runtime type must be Writable[], or the cast fails and the row is only
			// logged.
			ArrayWritable value =new ArrayWritable(Writable.class, (Writable[]) values);
			writer.write(value);
			currentLines ++;
			currentSize += dataSize;
		} catch (Exception e) {
			logger.error("HdfsParquetOutputEntity write error,", e);
		} finally {
			if (timeoutModel == 0) {
				updateTime = TimerUtil.currentTimeMillis / 1000;
			}
		}
	}

	/**
	 * null, "" and "null" all become a null cell. Non-matching objects are parsed from toString;
	 * for example, "42" with code 1 gives LongWritable 42. These codes differ from the 0–3 codes
	 * used by the dimension and counter helpers.
	 */
	private Writable dataTransHdfsObj(Object obj, int dataType) {
		if (obj == null || obj.equals("")||obj.equals("null")) {
			return null;
		}

		if (dataType == 1) { //long
			if (obj instanceof Long) {
				return new LongWritable((Long) obj);
			} else {
				return new LongWritable(Long.parseLong(obj.toString()));
			}
		} else if (dataType == 2) {
			if (obj instanceof Double) {
				return new DoubleWritable((Double) obj);
			} else {
				return new DoubleWritable(Double.parseDouble(obj.toString()));
			}
		} else {
			return new BinaryWritable(Binary.fromString((String) obj));
		}
	}

	/**
	 * The record holds the dims followed by the counts, so with 2 dims and 3 counts, count j lands
	 * at index 2 + j. Per-cell errors are logged and leave a null cell. Unlike the other
	 * overloads, a row-level failure is rethrown as AppException, and currentSize is not updated.
	 */
	public void write(Object[] dims, short[] dimTypes, Object[] counts, short[] countTypes) throws AppException {
		int colnum = 0;
		Object obj = null;
		short dataType = 0;
	
		try {
            Writable[] values = new Writable[dims.length + counts.length];

            int dimlistSize = dims.length;
            for (int i = 0; i < dimlistSize; i++) {
            	try {
                    colnum = i;
                    dataType = dimTypes[i];
                    obj = dims[i];
                 	values[i] = dimTransHdfsObj(dims[i], dimTypes[i]);
				} catch (Exception e) {
					logger.error("HdfsParquetOutputEntity dimTransHdfsObj error, dim=" + dims[i] + ",type=" + dimTypes[i], e);
				}
               
            }
            for (int i = 0; i < counts.length; i++) {
            	try {
                    colnum = dimlistSize + i;
                    dataType = countTypes[i];
                    obj = counts[i];
                    values[dimlistSize + i] = couterTransHdfsObj(counts[i], countTypes[i]);
				} catch (Exception e) {
					logger.error("HdfsParquetOutputEntity couterTransHdfsObj error, count=" + counts[i] + ",type=" + countTypes[i], e);
				}
                
            }

            ArrayWritable value =new ArrayWritable(Writable.class, values);
            writer.write(value);
            currentLines ++;
        } catch (Exception e) {
			throw new AppException("HdfsParquetOutputEntity write Exception col=" + colnum + " colval=" + obj + "dataType=" +dataType, e);
        } finally {
            if (timeoutModel == 0) {
                updateTime = TimerUtil.currentTimeMillis / 1000;
            }
        }
	}
	
	/**
	 * Codes are 0 long, 1 double, 2 int, 3 float, and anything else is a String. Boxed values of
	 * the matching type are used directly; other values are parsed from toString. Only null maps
	 * to a null cell.
	 */
	private Writable dimTransHdfsObj(Object obj, short dataType) {
		if (obj == null) {
			return null;
		}
		
		if (dataType == 0) { //long
			if (obj instanceof Long) {
				return new LongWritable((Long) obj);
			} else {
				return new LongWritable(Long.parseLong(obj.toString()));
			}
		} else if (dataType == 1) { // double
			if (obj instanceof Double) {
				return new DoubleWritable((Double) obj);
			} else {
				return new DoubleWritable(Double.parseDouble(obj.toString()));
			}
		} else if (dataType == 2) { //int
			if (obj instanceof Integer) {
				return new IntWritable((Integer) obj);
			} else {
				return new IntWritable(Integer.parseInt(obj.toString()));
			}
		} else if (dataType == 3) { //float
			if (obj instanceof Float) {
				return new FloatWritable((Float) obj);
			} else {
				return new FloatWritable(Float.parseFloat(obj.toString()));
			}
		} else {
			return new BinaryWritable(Binary.fromString((String) obj));
		}		
	}

	/**
	 * No parsing is done, so each value must already be boxed as the exact type for its code, or
	 * the cast fails and the caller logs it and leaves the cell null. Under code 0, an
	 * ICardinality sketch is written as its estimated cardinality.
	 */
	private Writable couterTransHdfsObj(Object obj, short dataType) {
		if (obj == null) {
			return null;
		}

		if (dataType == 0) { //long
			if (obj instanceof ICardinality) {
				return new LongWritable(((ICardinality) obj).cardinality());
			} else {
				return new LongWritable((Long) obj);
			}
		} else if (dataType == 1) { // double
			return new DoubleWritable((Double) obj);
		} else if (dataType == 2) { //int
			return new IntWritable((Integer) obj);
		} else if (dataType == 3) { //float
			return new FloatWritable((Float) obj);
		} else {
			return new BinaryWritable(Binary.fromString((String) obj));
		}
	}

	public void close() throws AppException {
		try {
			// Finishes the Parquet file; further writes on this instance then fail and are logged.
			writer.close();
		} catch (IOException e) {
			throw new AppException("Parquet File close IOException, fileName=" + fileName, e);
		}
	}

	/**
	 * currentTime must be in seconds. For example, with timeout 300 and updateTime 1000, a
	 * currentTime of 1300 returns true.
	 */
	public boolean isTimeout(long currentTime) {
		return (currentTime - updateTime) >= timeout;
	}

	public boolean isLineOut() {
		return (maxLines != 0 && currentLines >= maxLines);
	}
	
	/**
	 * When closing is due, logs the elapsed seconds since updateTime and startTime. Timestamps are
	 * multiplied by 1000 because the formatter takes milliseconds.
	 */
	public boolean  isCloseTime(long currentTime){
		if(isTimeout(currentTime) || isLineOut()){
			logger.info("file={} isCloseTime, timeout={}, outputrows={}, starttime={}, endtime={} , spendtime={}",
					fileName, currentTime - updateTime,currentLines, DateTimeUtil.day14_format.get().format(startTime*1000),DateTimeUtil.day14_format.get().format(currentTime*1000),(currentTime - startTime));
			return true;
		}else{
			return false;
		}
	}

	public long getCurrentLines() {
		return currentLines;
	}

	public String getFileName() {
		return fileName;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public String getBizCode() {
		return bizCode;
	}

	public long getSliceTime() {
		return sliceTime;
	}

	/**
	 * Changes only the name reported in logs, close errors and getFileName; the writer's target is
	 * untouched.
	 */
	public void setFileName(String fileName){
		this.fileName=fileName;
	}
}
