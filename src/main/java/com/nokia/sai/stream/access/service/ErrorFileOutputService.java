/*
 * Wraps a Writer for one error output file and counts the lines and characters written, together
 * with a reference time, so a caller can decide through isCloseTime and isLineOut when to close
 * and roll the file. Depending on timeoutModel, the reference time is either the last write or the
 * moment the service was built.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.IOException;
import java.io.Writer;

public class ErrorFileOutputService {
	private final AppLogger logger = AppLoggerFactory.getLogger(ErrorFileOutputService.class);
	private String bizCode;
	private long sliceTime;
	private String fileName;
	private Writer writer;
	private long timeout;
	private long maxLines;
	private long updateTime;
	private long currentLines;
	private long currentSize;
	private long maxSize;
	private int timeoutModel = 0;

	public ErrorFileOutputService(String bizCode, long sliceTime, String fileName, Writer writer, long maxLines,
			long timeout, long maxSize) {
		this.writer = writer;
		this.maxLines = maxLines;
		this.timeout = timeout;
		this.fileName = fileName;
		this.bizCode = bizCode;
		this.sliceTime = sliceTime;
		this.maxSize = maxSize;
	}

	public ErrorFileOutputService(String fileName, Writer writer, long maxLines, long timeout, long maxSize) {
		// Files built this way carry no biz code and a slice time of -1.
		this(null, -1, fileName, writer, maxLines, timeout, maxSize);
	}

	public ErrorFileOutputService(String bizCode, long sliceTime, String fileName, Writer writer, long maxLines,
			long timeout, long maxSize, int timeoutModel) {
		this(bizCode, sliceTime, fileName, writer, maxLines, timeout, maxSize);
		this.timeoutModel = timeoutModel;
		// A positive mode fixes the reference time at creation, so isTimeout measures the file's
		// age rather than its idle time.
		if (this.timeoutModel > 0) {
			updateTime = TimerUtil.currentTimeMillis;
		}
	}

	public void write(String line) throws AppException {
		try {
			writer.write(line);
		} catch (IOException e) {
			logger.error("ErrorFileOutputService write file error,file=" + fileName);
			throw new AppException("ErrorFile write IOException", e);
		}
		currentLines++;
		// Mode 0 refreshes the reference time on every successful write, which makes the timeout
		// an idle timeout.
		if (timeoutModel == 0) {
			updateTime = TimerUtil.currentTimeMillis;
		}
		// Counts characters, not encoded bytes.
		currentSize += line.length();
	}

	public void close() throws AppException {
		try {
			if (writer != null) {
				try {
					writer.flush();
				} finally {
					writer.close();
				}
			}else{
				logger.error("ErrorFileOutputService close error,file=" + fileName);
			}
		} catch (IOException e) {
			logger.error("ErrorFileOutputService close error,file=" + fileName, e);
		} finally {
			// Nulls the writer even when flush or close failed, so a second close only logs an
			// error.
			writer = null;
		}

	}

	public boolean isTimeout(long currentTime) {
		return (currentTime - updateTime >= timeout);
	}

	public boolean isLineOut() {
		// A limit of 0 turns the check off; with maxLines 1000 it becomes true at the 1000th
		// write.
		return (maxLines != 0) && (currentLines >= maxLines);
	}

	private boolean isSizeOut() {
		return (maxSize != 0) && (getCurrentSize() >= maxSize);
	}

	public boolean isCloseTime(long currentTime) {
		// The line limit is not checked here; isLineOut has to be tested on its own.
		if (isTimeout(currentTime) || isSizeOut()) {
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

	public int getTimeoutModel() {
		return timeoutModel;
	}

}
