/*
 * Size- and age-closed output file that also carries values for FTP output: a hash, plus either an
 * ftpIndex or a TpService with a timer. The constructor chosen decides which of these is set, and
 * the others keep their defaults of 0 or null. Constructors ending in a model argument pass it to
 * the parent as timeoutModel, which chooses whether the age is idle time or time since creation.
 */
package com.nokia.sai.stream.inout.service;

import com.nokia.sai.stream.core.support.ftp.TpService;

import java.io.Writer;

public class FtpServiceCloseBySize extends FileOutputServiceCloseBySize{
	private TpService tpServer;
	private int ftpIndex;
	private int hash;
	private long timer;

	public FtpServiceCloseBySize(String bizCode, long sliceTime, String fileName, Writer writer, long maxSize, long timeout, int hash,
			int ftpIndex) {
		// ftpIndex form: tpServer stays null and timer stays 0.
		super(bizCode, sliceTime, fileName, writer, maxSize, timeout);
		this.hash=hash;
		this.ftpIndex=ftpIndex;
	}
	public FtpServiceCloseBySize(String bizCode, long sliceTime, String fileName, Writer writer, long maxSize, long timeout, int hash,
			TpService tpServer,long timer) {
		// TpService form: ftpIndex stays 0.
		super(bizCode, sliceTime,fileName, writer, maxSize, timeout);
		this.hash=hash;
		this.tpServer=tpServer;
		this.timer=timer;
	}
	public FtpServiceCloseBySize(String bizCode, long sliceTime, String fileName, Writer writer, long maxSize, long timeout, int hash,
			int ftpIndex,int model) {
		super(bizCode, sliceTime, fileName, writer, maxSize, timeout,model);
		this.hash=hash;
		this.ftpIndex=ftpIndex;
	}
	public FtpServiceCloseBySize(String bizCode, long sliceTime, String fileName, Writer writer, long maxSize, long timeout, int hash,
			TpService tpServer,long timer,int model) {
		super(bizCode, sliceTime,fileName, writer, maxSize, timeout,model);
		this.hash=hash;
		this.tpServer=tpServer;
		this.timer=timer;
	}
	
	
	public long getTimer() {
		return timer;
	}
	public void setTimer(long timer) {
		this.timer = timer;
	}
	public TpService getTpServer() {
		return tpServer;
	}
	public void setTpServer(TpService tpServer) {
		this.tpServer = tpServer;
	}
	public int getHash() {
		return hash;
	}
	public int getFtpIndex() {
		return ftpIndex;
	}
	public void setFtpIndex(int ftpIndex) {
		this.ftpIndex = ftpIndex;
	}
	public void setHash(int hash) {
		this.hash = hash;
	}

	
}
