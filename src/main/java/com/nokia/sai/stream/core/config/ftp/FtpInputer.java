/*
 * Holds one named FTP input configuration as a plain serializable bean: each getter and setter
 * reads or writes its field directly, with no checks or conversion. The parser's XStream mapping
 * builds instances from XML, where child element names match field names, and several fields carry
 * initial values in their declarations.
 */
package com.nokia.sai.stream.core.config.ftp;

import java.io.Serializable;
import java.util.List;

/**
 * Only class aliases are registered for XStream, so it fills these fields from child elements by
 * field name; renaming a field changes which XML element sets it.
 */
public class FtpInputer implements Serializable {

	/**
	 * Keep this value as is: with a different one, Java serialization rejects instances written
	 * under the old value and throws InvalidClassException.
	 */
	private static final long serialVersionUID = -3753429901833866301L;

	private String ftpService;
	private String redisService;
	private String zkService;
	private String znode;
	private int overTimeSec = -1;
	private int maxKeepTimeHours = -1;

	private List<DirCell> dirs;
	private int ftpMode;
	private int ftpAccessMode;
	private String scanStartTime;
	private String scanEndTime;
	private int batchFileCount;
	private String zkOffsetReset;
	private String scanOffsetReset = "latest";

	private String scanFileEndTime;

	/**
	 * Boolean fields keep the is prefix, so the XML element and the serialized field name are
	 * isAllowRemove, while the bean property seen through isAllowRemove() and setAllowRemove() is
	 * allowRemove; the other is fields split the same way.
	 */
	private boolean isAllowRemove = false;
	private String removePath;

	private boolean isAllowDelete;
	private boolean isNoOperate;

	private int scanIntervalSec = 10;

	private int readBlockSize = 0;

	private boolean isCompressFile;
	private String compressFileSuffix;
	private String catalogPrefixReg;
	private String fileNamePrefixReg;

	private String dataFileSuffix;
	private boolean isUseCheckFile;
	private String checkFileSuffix;
	private int fileCountCheckNum;
	private String splitFileName2Ext;
	private boolean isUseSubMenu = false;

	/**
	 * Leaves every field at its declared start: scanIntervalSec 10, scanOffsetReset "latest",
	 * overTimeSec and maxKeepTimeHours -1, readBlockSize and the other ints 0, booleans false, and
	 * strings and dirs null.
	 */
	public FtpInputer() {

	}

	@Override
	public String toString() {
		// Builds a one-line summary for logs and printing; it covers only a subset of the fields,
		// so two instances with equal text can still differ.
		return "FtpInputer [ftpService=" + ftpService + ", zkService=" + zkService + ", znode=" + znode
				+ ", scanIntervalSec=" + scanIntervalSec + ", overTimeSec=" + overTimeSec + ", dirs=" + dirs
				+ ",ftpAccessMode=" + ftpAccessMode + ", isAllowRemove=" + isAllowRemove + ", removePath=" + removePath
				+ ", isAllowDelete=" + isAllowDelete + ", isNoOperate=" + isNoOperate + ", scanIntervalSec="
				+ scanIntervalSec + ", isCompressFile=" + isCompressFile + ", compressFileSuffix=" + compressFileSuffix
				+ ", catalogPrefix=" + catalogPrefixReg + ", fileNamePrefix=" + fileNamePrefixReg + ", dataFileSuffix="
				+ dataFileSuffix + ", isUseCheckFile=" + isUseCheckFile + ", checkFileSuffix=" + checkFileSuffix
				+ ", fileCountCheckNum=" + fileCountCheckNum + ", splitFileName2Ext=" + splitFileName2Ext + "]";
	}

	public String getFtpService() {
		return ftpService;
	}

	public void setFtpService(String ftpService) {
		this.ftpService = ftpService;
	}

	public String getRedisService() {
		return redisService;
	}

	public void setRedisService(String redisService) {
		this.redisService = redisService;
	}

	public String getZkService() {
		return zkService;
	}

	public void setZkService(String zkService) {
		this.zkService = zkService;
	}

	public String getZnode() {
		return znode;
	}

	public void setZnode(String znode) {
		this.znode = znode;
	}

	public int getOverTimeSec() {
		return overTimeSec;
	}

	public void setOverTimeSec(int overTimeSec) {
		this.overTimeSec = overTimeSec;
	}

	public int getMaxKeepTimeHours() {
		return maxKeepTimeHours;
	}

	public void setMaxKeepTimeHours(int maxKeepTimeHours) {
		this.maxKeepTimeHours = maxKeepTimeHours;
	}

	/**
	 * Returns the stored list itself, not a copy, so adding or removing entries through it changes
	 * this configuration for everyone holding the instance.
	 */
	public List<DirCell> getDirs() {
		return dirs;
	}

	/**
	 * Keeps the caller's list by reference; later changes the caller makes to that list show
	 * through getDirs.
	 */
	public void setDirs(List<DirCell> dirs) {
		this.dirs = dirs;
	}

	public int getFtpMode() {
		return ftpMode;
	}

	public void setFtpMode(int ftpMode) {
		this.ftpMode = ftpMode;
	}

	public int getFtpAccessMode() {
		return ftpAccessMode;
	}

	public void setFtpAccessMode(int ftpAccessMode) {
		this.ftpAccessMode = ftpAccessMode;
	}

	public String getScanStartTime() {
		return scanStartTime;
	}

	public void setScanStartTime(String scanStartTime) {
		this.scanStartTime = scanStartTime;
	}

	public String getScanEndTime() {
		return scanEndTime;
	}

	public void setScanEndTime(String scanEndTime) {
		this.scanEndTime = scanEndTime;
	}

	public int getBatchFileCount() {
		return batchFileCount;
	}

	public void setBatchFileCount(int batchFileCount) {
		this.batchFileCount = batchFileCount;
	}

	public String getZkOffsetReset() {
		return zkOffsetReset;
	}

	public void setZkOffsetReset(String zkOffsetReset) {
		this.zkOffsetReset = zkOffsetReset;
	}

	public String getScanOffsetReset() {
		return scanOffsetReset;
	}

	/**
	 * Replaces the "latest" start value; passing null leaves the field null, since nothing here
	 * falls back to the default.
	 */
	public void setScanOffsetReset(String scanOffsetReset) {
		this.scanOffsetReset = scanOffsetReset;
	}

	public String getScanFileEndTime() {
		return scanFileEndTime;
	}

	public void setScanFileEndTime(String scanFileEndTime) {
		this.scanFileEndTime = scanFileEndTime;
	}

	public boolean isAllowRemove() {
		return isAllowRemove;
	}

	/**
	 * Sets only this flag; removePath is a separate field and is neither checked nor cleared here.
	 */
	public void setAllowRemove(boolean isAllowRemove) {
		this.isAllowRemove = isAllowRemove;
	}

	public String getRemovePath() {
		return removePath;
	}

	public void setRemovePath(String removePath) {
		this.removePath = removePath;
	}

	public boolean isAllowDelete() {
		return isAllowDelete;
	}

	public void setAllowDelete(boolean isAllowDelete) {
		this.isAllowDelete = isAllowDelete;
	}

	public boolean isNoOperate() {
		return isNoOperate;
	}

	public void setNoOperate(boolean isNoOperate) {
		this.isNoOperate = isNoOperate;
	}

	public int getScanIntervalSec() {
		return scanIntervalSec;
	}

	/**
	 * Overwrites the initial 10 with any int, including zero or negatives, as no range is checked
	 * here.
	 */
	public void setScanIntervalSec(int scanIntervalSec) {
		this.scanIntervalSec = scanIntervalSec;
	}

	public int getReadBlockSize() {
		return readBlockSize;
	}

	public void setReadBlockSize(int readBlockSize) {
		this.readBlockSize = readBlockSize;
	}

	public boolean isCompressFile() {
		return isCompressFile;
	}

	public void setCompressFile(boolean isCompressFile) {
		this.isCompressFile = isCompressFile;
	}

	public String getCompressFileSuffix() {
		return compressFileSuffix;
	}

	public void setCompressFileSuffix(String compressFileSuffix) {
		this.compressFileSuffix = compressFileSuffix;
	}

	public String getCatalogPrefixReg() {
		return catalogPrefixReg;
	}

	public void setCatalogPrefixReg(String catalogPrefixReg) {
		this.catalogPrefixReg = catalogPrefixReg;
	}

	public String getFileNamePrefixReg() {
		return fileNamePrefixReg;
	}

	public void setFileNamePrefixReg(String fileNamePrefixReg) {
		this.fileNamePrefixReg = fileNamePrefixReg;
	}

	public String getDataFileSuffix() {
		return dataFileSuffix;
	}

	public void setDataFileSuffix(String dataFileSuffix) {
		this.dataFileSuffix = dataFileSuffix;
	}

	public boolean isUseCheckFile() {
		return isUseCheckFile;
	}

	public void setUseCheckFile(boolean isUseCheckFile) {
		this.isUseCheckFile = isUseCheckFile;
	}

	public String getCheckFileSuffix() {
		return checkFileSuffix;
	}

	public void setCheckFileSuffix(String checkFileSuffix) {
		this.checkFileSuffix = checkFileSuffix;
	}

	public int getFileCountCheckNum() {
		return fileCountCheckNum;
	}

	public void setFileCountCheckNum(int fileCountCheckNum) {
		this.fileCountCheckNum = fileCountCheckNum;
	}

	public String getSplitFileName2Ext() {
		return splitFileName2Ext;
	}

	public void setSplitFileName2Ext(String splitFileName2Ext) {
		this.splitFileName2Ext = splitFileName2Ext;
	}

	public boolean isUseSubMenu() {
		return isUseSubMenu;
	}

	public void setUseSubMenu(boolean isUseSubMenu) {
		this.isUseSubMenu = isUseSubMenu;
	}

}
