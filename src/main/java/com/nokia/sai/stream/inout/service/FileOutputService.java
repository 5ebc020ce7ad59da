/*
 * Wraps a character Writer for one output file, counting lines and characters written and deciding
 * when the file should be closed. Callers write through write or write4Access, poll isCloseTime
 * with the current time in seconds, then call close or close4Access. The close test is an age
 * check against updateTime or a line cap. With timeoutModel 0, every write moves updateTime
 * forward, so the age is idle time; with a positive timeoutModel it stays fixed at construction,
 * so the age is time since creation.
 */
package com.nokia.sai.stream.inout.service;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.constants.StatisticsEnum;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.Writer;

public class FileOutputService {
	private final AppLogger logger = AppLoggerFactory.getLogger(FileOutputService.class);
	private String bizCode;
	private long sliceTime;
	private String fileName;

	private Writer writer;
	/**
	 * In seconds; compared with currentTime minus updateTime using >=.
	 */
	private long timeout;
	/**
	 * Zero disables the line cap.
	 */
	private long maxLines;
	private long updateTime;
	private long currentLines;
	private long currentSize;
	private long startTime;
	private int timeoutModel=0;

	public FileOutputService(String bizCode, long sliceTime, String fileName, Writer writer, long maxLines, long timeout) {
		this.writer = writer;
		this.maxLines = maxLines;
		this.timeout = timeout;
		this.fileName = fileName;
		this.bizCode = bizCode;
		this.sliceTime = sliceTime;
		this.startTime = TimerUtil.currentTimeMillis / 1000;
		this.updateTime = this.startTime;
		
	}
	
	public FileOutputService(String bizCode, long sliceTime, String fileName, Writer writer, long maxLines, long timeout,int timeoutModel) {
		this(bizCode,sliceTime,fileName,writer,maxLines,timeout);
		this.timeoutModel=timeoutModel;
		// With timeoutModel 0 and no writes yet, updateTime stays at startTime, so idle time is
		// counted from construction.
		if(this.timeoutModel>0){
			this.updateTime=TimerUtil.currentTimeMillis/1000;
		}
	}

	public FileOutputService(String fileName, Writer writer, long maxLines, long timeout) {
		// Variant without a business code: bizCode is null and sliceTime is -1, and they appear
		// that way in the close log.
		this(null, -1, fileName, writer, maxLines, timeout);
	}

	public void write(String line) throws AppException {
		try {
			writer.write(line);
		} catch (Exception e) {
			throw new AppException("HdfsOutputEntity write IOException", e);
		}
		// Counters move only after a successful write; a failed write throws and leaves them
		// unchanged.
		currentLines++;
		if(timeoutModel==0){
			updateTime = TimerUtil.currentTimeMillis / 1000;
		}
		currentSize+=line.length();
	}
	
	public void write4Access(String line) throws AppException {
		try {
			writer.write(line);
		} catch (Exception e) {
			throw new AppException("FileOutputService write IOException", e);
		}
		currentLines++;
		currentSize+=line.length();
		if(timeoutModel==0){
			this.updateTime=TimerUtil.currentTimeMillis/1000;
		}
	}
	
	public void close4Access() throws AppException{
		try {
			try {
				writer.flush();
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			// On failure this method drops the writer reference, which close() does not do.
			writer=null;
			throw new AppException("FileOutputService close IOException", e);
		}
	}

	public void close() throws AppException {
		try {
			try {
				// writer.close() in the finally runs even if flush throws; an exception from close
				// then replaces the flush one.
				writer.flush();
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			throw new AppException("FileOutputService close IOException", e);
		}
	}

	public boolean isTimeout(long currentTime) {
		// For example, with updateTime 1000 and timeout 300, this is true from currentTime 1300
		// on.
		return (currentTime - updateTime) >= timeout;
	}

	public boolean isLineOut() {
		// Any value other than zero enables the cap, so with maxLines 1000 the file closes at the
		// 1000th line.
		return maxLines != 0 && currentLines >= maxLines;
	}

	public boolean isCloseTime(long currentTime) {
		// The summary is logged on every call that returns true, so repeated polls log repeatedly.
		if (isTimeout(currentTime) || isLineOut()) {
			StringBuilder sb=Constants.getLocalStringBuilder();
			// The name logged is the part after the last '/', or the whole name when there is
			// none. Size is shown in MB from the character count, e.g. 3,145,728 gives 3.00MB, and
			// times in seconds are multiplied by 1000 for formatting.
			sb.append("close file:").append(fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length())).append(",")
			.append(StatisticsEnum.service).append("=").append(bizCode).append(",")
			.append(StatisticsEnum.slicetime).append("=").append(sliceTime).append(",")
			.append(StatisticsEnum.outputrows).append("=").append(currentLines).append(",")
			.append(StatisticsEnum.outputsizes).append("=").append(String.format("%.2f",currentSize/1048576.0)).append("MB,")
			.append(StatisticsEnum.timeout).append("=").append(currentTime - updateTime).append(",")
			.append(StatisticsEnum.starttime).append("=").append(DateTimeUtil.day14_format.get().format(startTime * 1000)).append(",")
			.append(StatisticsEnum.endtime).append("=").append(DateTimeUtil.day14_format.get().format(currentTime * 1000)).append(",")
			.append(StatisticsEnum.cost).append("=").append(currentTime - startTime).append("ms.");
			logger.info(sb.toString());
			
			return true;
		} else {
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

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getStartTime() {
		return startTime;
	}

	
	
	
}
