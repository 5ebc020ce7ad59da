/*
 * Wraps a Writer and tracks the lines written, the creation time and the last write time, so a
 * caller can decide when to close the file. Each write or writeLine call counts one line and
 * stamps updateTime in seconds. isCloseTime combines the idle interval, the total age and the line
 * limit.
 */
package com.nokia.sai.stream.core.util;

import com.nokia.sai.stream.core.exception.AppException;

import java.io.Writer;

public class FileWriterUtil {

	private String fileName;
	private String filePath;
	private Writer writer;

	private long startTime;
	private long currentLines;
	private long updateTime;
	private long maxLines;
	private long timeout;
	private long timeoutInterval;

	public FileWriterUtil(String filePath, String fileName, Writer writer,
			long maxLines, long timeout, long timeoutInterval) {
		this.writer = writer;
		this.maxLines = maxLines;
		this.timeout = timeout;
		this.fileName = fileName;
		this.timeoutInterval = timeoutInterval;
		// startTime is in TimerUtil seconds, so every currentTime passed to the checks below must
		// be in seconds too.
		this.startTime = TimerUtil.currentTimeSeconds;
		this.filePath = filePath;
	}

	public void write(String line) throws AppException {
		try {
			this.writer.write(line);
		} catch (Exception e) {
			throw new AppException("HdfsOutputEntity write IOException", e);
		}
		// A call counts as one line whether or not the text contains separators.
		this.currentLines++;
		this.updateTime = TimerUtil.currentTimeMillis / 1000;
	}

	public void writeLine(String line, String lineSplit) throws AppException {
		try {
			this.writer.write(line);
			this.writer.write(lineSplit);
		} catch (Exception e) {
			throw new AppException("HdfsOutputEntity write IOException", e);
		}
		this.currentLines++;
		this.updateTime = TimerUtil.currentTimeMillis / 1000;
	}

	public void close() throws AppException {
		try {
			// The nested try makes close run even when flush throws. A failure of either is
			// wrapped in AppException.
			try {
				this.writer.flush();
			} finally {
				this.writer.close();
			}
		} catch (Exception e) {
			throw new AppException("HdfsOutputEntity close IOException", e);
		}
	}

	public boolean isTimeoutInterval(long currentTime) {
		// updateTime stays 0 until the first write, so before then the difference is currentTime
		// itself.
		return (currentTime - updateTime >= timeoutInterval);
	}

	public boolean isTimeout(long currentTime) {
		return (currentTime - startTime >= timeout);
	}

	public boolean isLineOut() {
		// maxLines 0 turns the line limit off. With 1000, the check is true once the 1000th line
		// is counted.
		return (maxLines != 0 && currentLines >= maxLines);
	}

	public boolean isCloseTime(long currentTime) {
		return (isTimeoutInterval(currentTime) || isTimeout(currentTime) || isLineOut());
	}

	public long getCurrentLines() {
		return currentLines;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

}
