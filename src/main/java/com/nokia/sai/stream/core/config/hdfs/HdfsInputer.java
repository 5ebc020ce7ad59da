/*
 * Describes one HDFS file-scanning input: which HDFS and ZooKeeper services it uses, which
 * directories it scans, and how often and in what batches. It also sets how files are recognised
 * by directory and name patterns and suffixes, whether check files and compression apply, and what
 * may happen to a file that cannot be read. HdfsInputerParser builds one instance per "config"
 * element of inputer/hdfsInputer.xml and keys it by name. The class only stores values and
 * validates none of them.
 */
package com.nokia.sai.stream.core.config.hdfs;

import java.io.Serializable;
import java.util.List;

/**
 * No field aliases are registered for this class, so XStream fills each field from a child element
 * carrying exactly the field's name, such as isAllowRemove or scanIntervalSec; renaming a field
 * changes the XML this class accepts.
 */
public class HdfsInputer implements Serializable {
	private static final long serialVersionUID = 1L;
	private String hdfsService;
	private String zkService;
	private String znode;
	/**
	 * 文件处理超时时间 -1 则永不超时
	 */
	private int  overTimeSec =-1;
	/**
	 * 文件扫描路径
	 */
	private List<HDFSDirCell> dirs;
	/**
	 * 文件读取模式   0：读取前删除。1： 读取时删除  2: 不操作
	 */
	private int hdfsAccessMode;
	
	//文件扫描开始时间
	private String scanStartTime;
	
	//文件扫描结束时间
	private String scanEndTime;
	
	//一个批次扫描多少个文件
	private int batchFileCount;
	
	//kafka的起始索引设置  [smallest，largest]
	private String zkOffsetReset;
	
	/**
	 * 如果文件无法访问，是否可删除（或移走）
	 * 默认false
     */
	private boolean isAllowRemove = false ;
	
	/**
	 * 移走文件路径
	 */
	private String removePath;
	
	/**
	 * 如果文件无法访问，是否可删除
	 * 默认false
	 */
	private boolean isAllowDelete;
	
	/**
	 *  HDFS模式下 本地用户不需要移动或者删除
	 */
	private boolean isNoOperate;
	
	/**
	 * 扫描时间间隔
	 */
	private int scanIntervalSec = 1;
	
	//文件是否压缩
	private boolean isCompressFile;
	//压缩文件后缀
	private String compressFileSuffix;
	
	//识别采集目录正则表达式
	private String catalogPrefixReg;
	
	//识别采集文件正则表达式
	private String fileNamePrefixReg;
	
	//识别采集数据文件后缀
	private String dataFileSuffix;
	
	//是否检查校验文件
	private boolean isUseCheckFile;
	
	//识别采集数据校验文件后缀
	private String checkFileSuffix;
	
	//数据校验文件中存放的文件内容往数
	private int fileCountCheckNum;

	// 文件名拆分出文件扩展名时采用的分隔符,如:.,_
	private String splitFileName2Ext;
	
	//规则引擎解析器
	private String resolver;
	
	public String getHdfsService() {
		return hdfsService;
	}
	public void setHdfsService(String hdfsService) {
		this.hdfsService = hdfsService;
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
	/**
	 * Reads 0 until it is set, and no lower bound is enforced here.
	 */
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
	/**
	 * Starts at 1, so an interval of one second applies until another value is set.
	 */
	public int getScanIntervalSec() {
		return scanIntervalSec;
	}
	public void setScanIntervalSec(int scanIntervalSec) {
		this.scanIntervalSec = scanIntervalSec;
	}
	/**
	 * Starts at -1, which the field comment defines as never timing out.
	 */
	public int getOverTimeSec() {
		return overTimeSec;
	}
	public void setOverTimeSec(int overTimeSec) {
		this.overTimeSec = overTimeSec;
	}
	/**
	 * Returns the stored list itself rather than a copy, so a caller that changes it changes this
	 * configuration; it is null if no dirs were given.
	 */
	public List<HDFSDirCell> getDirs() {
		return dirs;
	}
	public void setDirs(List<HDFSDirCell> dirs) {
		this.dirs = dirs;
	}
	
	/**
	 * The field has no initializer, so a mode that was never set reads as 0, which the field
	 * comment lists as deleting before reading.
	 */
	public int getHdfsAccessMode() {
		return hdfsAccessMode;
	}
	public void setHdfsAccessMode(int hdfsAccessMode) {
		this.hdfsAccessMode = hdfsAccessMode;
	}
	/**
	 * Starts false; removePath only matters as the destination for moved files when this flag
	 * allows removal.
	 */
	public boolean isAllowRemove() {
		return isAllowRemove;
	}
	public void setAllowRemove(boolean isAllowRemove) {
		this.isAllowRemove = isAllowRemove;
	}
	public String getRemovePath() {
		return removePath;
	}
	public void setRemovePath(String removePath) {
		this.removePath = removePath;
	}
	/**
	 * This flag has no explicit initializer but still starts false, as every Java boolean field
	 * does.
	 */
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
	/**
	 * Stored as raw regular-expression text; this class compiles and checks nothing.
	 */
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
	/**
	 * checkFileSuffix and fileCountCheckNum are stored independently of this flag and read as null
	 * and 0 when unset.
	 */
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

	public String getResolver() {
		return resolver;
	}

	public void setResolver(String resolver) {
		this.resolver = resolver;
	}

	/**
	 * HdfsInputerParser.main prints each entry with this method; scanStartTime, scanEndTime,
	 * batchFileCount, zkOffsetReset and resolver are not included, so read those through their
	 * getters.
	 */
	@Override
	public String toString() {
		return "HdfsInputer [hdfsService=" + hdfsService + ", zkService="
				+ zkService + ", znode=" + znode + ", scanIntervalSec="
				+ scanIntervalSec + ", overTimeSec=" + overTimeSec + ", dirs="
				+ dirs + ",ftpAccessMode=" + hdfsAccessMode
				+ ", isAllowRemove=" + isAllowRemove + ", removePath=" + removePath
				+ ", isAllowDelete=" + isAllowDelete + ", isNoOperate=" + isNoOperate + ", scanIntervalSec=" + scanIntervalSec
				+ ", isCompressFile=" + isCompressFile + ", compressFileSuffix="
				+ compressFileSuffix + ", catalogPrefix=" + catalogPrefixReg + ", fileNamePrefix="
				+ fileNamePrefixReg + ", dataFileSuffix=" + dataFileSuffix
				+ ", isUseCheckFile=" + isUseCheckFile + ", checkFileSuffix="
				+ checkFileSuffix + ", fileCountCheckNum=" + fileCountCheckNum + 
				", splitFileName2Ext=" + splitFileName2Ext + "]";
	}
	
	
	
}
