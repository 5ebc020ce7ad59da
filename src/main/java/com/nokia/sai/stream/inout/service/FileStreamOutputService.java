/*
 * Byte-stream counterpart of FileOutputService. It writes byte arrays to an OutputStream, counts
 * each array as a line and its bytes as size, and decides when to close by idle time or a line
 * cap. Callers write, poll isCloseTime with the current time in seconds, then close.
 */
package com.nokia.sai.stream.inout.service;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.IOException;
import java.io.OutputStream;

public class FileStreamOutputService {
	private final AppLogger logger = AppLoggerFactory.getLogger(FileStreamOutputService.class);
	private String bizCode;
	private long sliceTime;
	private String fileName;

	private OutputStream outputStream;
	private long timeout;
	private long maxLines;
	private long updateTime;
	private long currentLines;
	/**
	 * Byte total kept as a double and shown in MB in the close log.
	 */
	private double currentSize;
	private long startTime;

	public FileStreamOutputService(String bizCode, long sliceTime, String fileName, OutputStream outputStream, long maxLines, long timeout) {
		this.outputStream = outputStream;
		this.maxLines = maxLines;
		this.timeout = timeout;
		this.fileName = fileName;
		this.bizCode = bizCode;
		this.sliceTime = sliceTime;
		// updateTime is not set here, so it stays 0 until the first write; before then isTimeout
		// compares currentTime with 0.
		this.startTime = TimerUtil.currentTimeMillis / 1000;
	}

	public FileStreamOutputService(String fileName, OutputStream outputStream, long maxLines, long timeout) {
		this(null, -1, fileName, outputStream, maxLines, timeout);
	}

	public void write(byte[] line) throws AppException {
		try {
			outputStream.write(line);
		} catch (IOException e) {
			throw new AppException("HdfsOutputEntity write IOException", e);
		}
		// Each call counts as one line, whatever newlines the array contains.
		currentLines++;
		updateTime = TimerUtil.currentTimeMillis / 1000;
		currentSize += line.length;
	}

	public void close() throws AppException {
		try {
			// If flush throws, close is not reached.
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			throw new AppException("HdfsOutputEntity close IOException", e);
		}
	}

	public boolean isTimeout(long currentTime) {
		// For example, after a last write at second 500 with timeout 60, this is true from second
		// 560 on.
		return (currentTime - updateTime) >= timeout;
	}

	public boolean isLineOut() {
		return maxLines != 0 && currentLines >= maxLines;
	}

	public boolean isCloseTime(long currentTime) {
		if (isTimeout(currentTime) || isLineOut()) {
			// Logged on every call where the condition holds; spendtime is currentTime minus
			// startTime.
			logger.info("msg=" + fileName + " isCloseTime,timeout=" + (currentTime - updateTime) + ",outputrows=" + currentLines + ",outputsizes="
					+ String.format("%.2f", currentSize / 1048576.0) + "MB" + ",starttime="
					+ DateTimeUtil.day14_format.get().format(startTime * 1000) + ",endtime="
					+ DateTimeUtil.day14_format.get().format(currentTime * 1000) + ",spendtime=" + (currentTime - startTime));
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

	public double getCurrentSize() {
		return currentSize;
	}

	public String getBizCode() {
		return bizCode;
	}

	public long getSliceTime() {
		return sliceTime;
	}
}
