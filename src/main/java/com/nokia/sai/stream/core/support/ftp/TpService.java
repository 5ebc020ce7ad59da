/*
 * Serializable abstract base for transfer services. It holds an FtpGroup, a timeout, a charset and
 * an optional RangeEntity, and leaves the connection lifecycle (connect, disconnect, release) to
 * subclasses.
 */
package com.nokia.sai.stream.core.support.ftp;

import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.entity.RangeEntity;

import java.io.Serializable;

public abstract class TpService implements Serializable{

	/**
	 * Fixed so that serialized instances still deserialize after the class changes; changing it
	 * breaks that.
	 */
	private static final long serialVersionUID = 1493593949948418218L;
	
	private FtpGroup ftpGroup;
	/**
	 * Starts at 5000 and keeps that value unless setTimeOut replaces it.
	 */
	private int timeOut = 5000;
	private String charset = "UTF-8";
	private RangeEntity range;
	
	public TpService(FtpGroup ftpGroup) {
		super();
		this.ftpGroup = ftpGroup;
	}

	public FtpGroup getFtpGroup() {
		return ftpGroup;
	}
	public void setFtpGroup(FtpGroup ftpGroup) {
		this.ftpGroup = ftpGroup;
	}
	public int getTimeOut() {
		return timeOut;
	}
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}
	
	public RangeEntity getRange() {
		return range;
	}

	public void setRange(RangeEntity range) {
		this.range = range;
	}

	/**
	 * connect reports failure through its return value rather than an exception; subclasses define
	 * what disconnect and release each close.
	 */
	public abstract boolean connect();
	public abstract void disconnect();
	public abstract void release();
	
	@Override
	public String toString() {
		return "TpService [ftpGroup=" + ftpGroup + ", timeOut=" + timeOut
				+ ", charset=" + charset + ", range=" + range + "]";
	}
	
}
