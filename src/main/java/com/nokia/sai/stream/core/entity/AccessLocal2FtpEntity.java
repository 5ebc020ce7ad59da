/*
 * Holds the metadata for one file as a plain Serializable bean: which configured FTP entry to use,
 * the file and its control file, dispatcher name, business code, line and size counters, slice
 * time and an extra path. There is no logic beyond getters, setters and a toString that prints
 * every field.
 */
package com.nokia.sai.stream.core.entity;

import java.io.Serializable;

/***
 * file previous2Ftp MetaInfo
 */
public class AccessLocal2FtpEntity implements Serializable{

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible field changes;
	 * changing it makes old serialized forms fail to load.
	 */
	private static final long serialVersionUID = -7255866839885823743L;
	/**
	 *        an index for current option,
	 *        begin 0 ,end: FtpConfigEntity list size -1 
	 */
	private int ftpIndex; 
	/** relative path */
	private String fileName;  
	private String ctlFileName; 
	/**
	 * The same kind of dispatcher name that the InOut entities carry.
	 */
	private String dispatherName;
	private String bizCode;
	/**
	 * Both counters are long, so values beyond the int range fit; a new instance starts them at 0.
	 */
	private long currentLines;
	private long currentSize;
	/**
	 * Kept as a long here, while the InOut entities keep the slice time as a string.
	 */
	private long sliceTime;
	/**
	 * Left null until set; toString then prints it as "null".
	 */
	private String addPath;

	/**
	 *        an index for current option,
	 *        begin 0 ,end: FtpConfigEntity list size -1
	 */
	public int getFtpIndex() {
		return ftpIndex;
	}
	/**
	 *        an index for current option,
	 *        begin 0 ,end: FtpConfigEntity list size -1
	 */
	public void setFtpIndex(int ftpIndex) {
		this.ftpIndex = ftpIndex;
	}

	public String getAddPath() {
		return addPath;
	}

	public void setAddPath(String addPath) {
		this.addPath = addPath;
	}

	public long getCurrentLines() {
		return currentLines;
	}

	public void setCurrentLines(long currentLines) {
		this.currentLines = currentLines;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}

	public String getCtlFileName() {
		return ctlFileName;
	}

	public void setCtlFileName(String ctlFileName) {
		this.ctlFileName = ctlFileName;
	}

	public String getDispatherName() {
		return dispatherName;
	}

	public void setDispatherName(String dispatherName) {
		this.dispatherName = dispatherName;
	}

	public String getBizCode() {
		return bizCode;
	}

	public void setBizCode(String bizCode) {
		this.bizCode = bizCode;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getSliceTime() {
		return sliceTime;
	}

	public void setSliceTime(long sliceTime) {
		this.sliceTime = sliceTime;
	}
	/**
	 * Lists all nine fields in declaration order; null fields print as "null".
	 */
	@Override
	public String toString() {
		return "AccessLocal2FtpEntity [ftpIndex=" + ftpIndex + ", fileName="
				+ fileName + ", ctlFileName=" + ctlFileName
				+ ", dispatherName=" + dispatherName + ", bizCode=" + bizCode
				+ ", currentLines=" + currentLines + ", currentSize="
				+ currentSize + ", sliceTime=" + sliceTime + ", addPath="
				+ addPath + "]";
	}
	
}
