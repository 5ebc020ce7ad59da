/*
 * Holds the settings of one dispatch as plain fields with getters and setters, and does no
 * parsing, validation or derivation of its own. Many settings come as a raw string plus a
 * companion value (a name ending in E or I, a List or an array). This class never computes the
 * companion from the string, so the code that fills the object must set both. Int settings start
 * at fixed defaults of -1, 0, 1 or 60, and booleans start false. keyNumList, rehashList and
 * addPathList start as empty lists, while flats and messageType stay null until set.
 */
package com.nokia.sai.stream.core.config.biz.access;

import com.jalrorio.sdtp.entity.MessageType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Uses default serialization with no custom hooks, so every field is written, including the list
 * and array companions.
 */
public class DispatchEntity implements Serializable {

	/**
	 * Keeps serialized DispatchEntity data readable after compatible changes to the class.
	 * Changing this value makes Java serialization reject data written under the old one.
	 */
	private static final long serialVersionUID = -5455603865465772720L;
	private String dispatchName;
	private String exCounterCode;
	private String dispatchType;
	private String kafkaTopic;
	private String kafkaHeader;
	private String kafkaHeaderSuffix;
	/**
	 * Starts at -1 and is never derived from kafkaHeaderSuffix here; it changes only through
	 * setKafkaHeaderSuffixI.
	 */
	private int kafkaHeaderSuffixI=-1;
	private String localPath;
	private String hdfsPath;
	private String sliceTimeType;
	private String dataFileExtName;
	/**
	 * sendCheckFile, autoCreatePath, isShare and isBak all start false until their setters run.
	 */
	private boolean sendCheckFile;
	private String checkFileExtName;
	private String keyNum;
	/**
	 * Starts as an empty list, so getKeyNumList does not return null unless setKeyNumList is given
	 * null. keyNum is a separate string, and nothing in this class fills the list from it.
	 */
	private List<Integer> keyNumList = new ArrayList<Integer>();
	private String rehashValue;
	/**
	 * Like keyNumList, this starts empty, is kept apart from the rehashValue string, and is
	 * replaced whole by setRehashList.
	 */
	private List<String> rehashList = new ArrayList<String>();
	private String fieldWrapper;
	private String fieldSeparator;
	/**
	 * Companion of fieldSeparator that this class never computes. lineSplitE and
	 * kfkHeaderSeparatorE follow the same pattern, each changing only through its own setter.
	 */
	private String fieldSeparatorE;
	private String lineSplit;
	private String lineSplitE;
	/**
	 * Starts as an empty string while sendMessageArray starts null, so the two can differ until a
	 * caller sets both.
	 */
	private String sendMessage="";
	private String[] sendMessageArray;
	private String fileSourceCode;
	private String filterMap;
	/**
	 * Starts at -1 and changes only through setFilterNumI. filterNum holds a separate string that
	 * is not parsed into this field.
	 */
	private int filterNumI=-1;
	private String filterNum;
	private String filterType;
	private String addPath;
	/**
	 * A raw List, so the compiler does not check element types. It starts empty and is independent
	 * of the addPath string.
	 */
	private List addPathList = new ArrayList();
	private String compressType;
	private boolean autoCreatePath;
	private String pathPermission;
	private String hbaseKeyCol;
	/**
	 * Starts at -1, like the other int companions of string settings, and stays that way until
	 * setHbaseKeyColI is called.
	 */
	private int hbaseKeyColI = -1;
	/**
	 * The default of 60 applies until setTimeout is called. redoTimeout starts at the same value
	 * but is a separate field with its own setter.
	 */
	private int timeout = 60;
	/**
	 * A long, so it can hold values above Integer.MAX_VALUE. The class puts no bound on it.
	 */
	private long fileMaxDatasize = 1048576;
	private String errorDataPath;
	private String errorDealPath;
	private String hdfsService;
	private String hbaseService;
	private String kafkaService;
	private String jmsService;
	private String dimClassName;
	private String code;
	/**
	 * All three buffer sizes start at -1 and are never checked or adjusted here.
	 */
	private int snappyBufferKb=-1;
	private int gzipBufferKb=-1;
	private int fileBufferKb=-1;
	private boolean isShare;
	private String kfkHeaderSeparator;
	private String kfkHeaderSeparatorE;
	private String ftpService;
	private String ftpPath;
	/**
	 * Stays null until setMessageType is called. toString prints it through its own toString.
	 */
	private MessageType messageType;
	/**
	 * totalNumber and valueNumber both start at -1, and nothing in this class relates one to the
	 * other.
	 */
	private int totalNumber = -1;
	private int valueNumber = -1;
	/**
	 * Starts at 1, unlike the -1 defaults of most other int settings here.
	 */
	private int kafkaPkgLines = 1;
	/**
	 * Has no initializer, so getFlats returns null until setFlats is called, unlike keyNumList and
	 * rehashList.
	 */
	private List<FlatEntity> flats;
	private String esService;
	private String esIndex;
	private String esType;
	private String esId;
	/**
	 * esIdE, esIndexSuffixE and esTypeSuffixE start at -1. They change only through their own
	 * setters, never from esId, esIndexSuffix or esTypeSuffix.
	 */
	private int esIdE=-1;
	private String esIndexSuffix;
	private String esTypeSuffix;
	private int esIndexSuffixE=-1;
	private int esTypeSuffixE=-1;
	private String timestamp;
	/**
	 * Starts at -1, and the class accepts any int here without a range check.
	 */
	private int overTimeMin = -1;
	private boolean isBak;
	private String bakPath;
	private String fileType;
	/**
	 * timeoutModel, dataflowTimeout and redoTimeoutModel start at 0 and accept any int.
	 */
	private int timeoutModel = 0;
	private int dataflowTimeout = 0;
	private String datafilePrefix;
	private int redoTimeoutModel = 0;
	private int redoTimeout = 60;
	
	
	public int getRedoTimeoutModel() {
		return redoTimeoutModel;
	}
	public void setRedoTimeoutModel(int redoTimeoutModel) {
		this.redoTimeoutModel = redoTimeoutModel;
	}
	public int getRedoTimeout() {
		return redoTimeout;
	}
	public void setRedoTimeout(int redoTimeout) {
		this.redoTimeout = redoTimeout;
	}
	public int getDataflowTimeout() {
		return dataflowTimeout;
	}
	public void setDataflowTimeout(int dataflowTimeout) {
		this.dataflowTimeout = dataflowTimeout;
	}
	public String getDatafilePrefix() {
		return datafilePrefix;
	}
	public void setDatafilePrefix(String datafilePrefix) {
		this.datafilePrefix = datafilePrefix;
	}
	public int getTimeoutModel() {
		return timeoutModel;
	}
	public void setTimeoutModel(int timeoutModel) {
		this.timeoutModel = timeoutModel;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public boolean isBak() {
		return isBak;
	}
	/**
	 * The setter is setBak and the getter is isBak, so JavaBeans introspection exposes this flag
	 * as a property named bak, not isBak.
	 */
	public void setBak(boolean isBak) {
		this.isBak = isBak;
	}
	public String getBakPath() {
		return bakPath;
	}
	public void setBakPath(String bakPath) {
		this.bakPath = bakPath;
	}
	public int getOverTimeMin() {
		return overTimeMin;
	}
	public void setOverTimeMin(int overTimeMin) {
		this.overTimeMin = overTimeMin;
	}
	public String getEsIndexSuffix() {
		return esIndexSuffix;
	}
	public void setEsIndexSuffix(String esIndexSuffix) {
		this.esIndexSuffix = esIndexSuffix;
	}
	public String getEsTypeSuffix() {
		return esTypeSuffix;
	}
	public void setEsTypeSuffix(String esTypeSuffix) {
		this.esTypeSuffix = esTypeSuffix;
	}
	public int getEsIndexSuffixE() {
		return esIndexSuffixE;
	}
	public void setEsIndexSuffixE(int esIndexSuffixE) {
		this.esIndexSuffixE = esIndexSuffixE;
	}
	public int getEsTypeSuffixE() {
		return esTypeSuffixE;
	}
	public void setEsTypeSuffixE(int esTypeSuffixE) {
		this.esTypeSuffixE = esTypeSuffixE;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getEsService() {
		return esService;
	}
	public void setEsService(String esService) {
		this.esService = esService;
	}
	public String getEsIndex() {
		return esIndex;
	}
	public void setEsIndex(String esIndex) {
		this.esIndex = esIndex;
	}
	public String getEsType() {
		return esType;
	}
	public void setEsType(String esType) {
		this.esType = esType;
	}
	public String getEsId() {
		return esId;
	}
	public void setEsId(String esId) {
		this.esId = esId;
	}
	public int getEsIdE() {
		return esIdE;
	}
	public void setEsIdE(int esIdE) {
		this.esIdE = esIdE;
	}
	public int getKafkaPkgLines() {
		return kafkaPkgLines;
	}
	public void setKafkaPkgLines(int kafkaPkgLines) {
		this.kafkaPkgLines = kafkaPkgLines;
	}
	public MessageType getMessageType() {
		return messageType;
	}
	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}
	public List<FlatEntity> getFlats() {
		return flats;
	}
	public void setFlats(List<FlatEntity> flats) {
		this.flats = flats;
	}
	public String getFtpPath() {
		return ftpPath;
	}
	public void setFtpPath(String ftpPath) {
		this.ftpPath = ftpPath;
	}
	public String getRehashValue() {
		return rehashValue;
	}
	public void setRehashValue(String rehashValue) {
		this.rehashValue = rehashValue;
	}
	public List<String> getRehashList() {
		return rehashList;
	}
	/**
	 * Stores the caller's list without copying it, so later changes to that list show through
	 * getRehashList.
	 */
	public void setRehashList(List<String> rehashList) {
		this.rehashList = rehashList;
	}
	public List<Integer> getKeyNumList() {
		return keyNumList;
	}
	/**
	 * Like setRehashList, this keeps the caller's list reference as is and does not touch keyNum.
	 */
	public void setKeyNumList(List<Integer> keyNumList) {
		this.keyNumList = keyNumList;
	}
	public String getFtpService() {
		return ftpService;
	}
	public void setFtpService(String ftpService) {
		this.ftpService = ftpService;
	}
	public String getCompressType() {
		return compressType;
	}
	public void setCompressType(String compressType) {
		this.compressType = compressType;
	}
	public String getLocalPath() {
		return localPath;
	}
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	public String getHdfsPath() {
		return hdfsPath;
	}
	public void setHdfsPath(String hdfsPath) {
		this.hdfsPath = hdfsPath;
	}
	public boolean isShare() {
		return isShare;
	}
	/**
	 * As with setBak, the bean property seen by introspection is named share.
	 */
	public void setShare(boolean isShare) {
		this.isShare = isShare;
	}
	public String getKfkHeaderSeparator() {
		return kfkHeaderSeparator;
	}
	public void setKfkHeaderSeparator(String kfkHeaderSeparator) {
		this.kfkHeaderSeparator = kfkHeaderSeparator;
	}
	public String getKfkHeaderSeparatorE() {
		return kfkHeaderSeparatorE;
	}
	public void setKfkHeaderSeparatorE(String kfkHeaderSeparatorE) {
		this.kfkHeaderSeparatorE = kfkHeaderSeparatorE;
	}
	public int getSnappyBufferKb() {
		return snappyBufferKb;
	}
	public void setSnappyBufferKb(int snappyBufferKb) {
		this.snappyBufferKb = snappyBufferKb;
	}
	public int getGzipBufferKb() {
		return gzipBufferKb;
	}
	public void setGzipBufferKb(int gzipBufferKb) {
		this.gzipBufferKb = gzipBufferKb;
	}
	public int getFileBufferKb() {
		return fileBufferKb;
	}
	public void setFileBufferKb(int fileBufferKb) {
		this.fileBufferKb = fileBufferKb;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getFieldSeparatorE() {
		return fieldSeparatorE;
	}
	public void setFieldSeparatorE(String fieldSeparatorE) {
		this.fieldSeparatorE = fieldSeparatorE;
	}
	public String getDimClassName() {
		return dimClassName;
	}
	public void setDimClassName(String dimClassName) {
		this.dimClassName = dimClassName;
	}
	public String getJmsService() {
		return jmsService;
	}
	public void setJmsService(String jmsService) {
		this.jmsService = jmsService;
	}
	public String getHdfsService() {
		return hdfsService;
	}
	public void setHdfsService(String hdfsService) {
		this.hdfsService = hdfsService;
	}
	public String getHbaseService() {
		return hbaseService;
	}
	public void setHbaseService(String hbaseService) {
		this.hbaseService = hbaseService;
	}
	public String getKafkaService() {
		return kafkaService;
	}
	public void setKafkaService(String kafkaService) {
		this.kafkaService = kafkaService;
	}
	public int getTotalNumber() {
		return totalNumber;
	}
	public void setTotalNumber(int totalNumber) {
		this.totalNumber = totalNumber;
	}
	public int getValueNumber() {
		return valueNumber;
	}
	public void setValueNumber(int valueNumber) {
		this.valueNumber = valueNumber;
	}
	public String getErrorDealPath() {
		return errorDealPath;
	}
	public void setErrorDealPath(String errorDealPath) {
		this.errorDealPath = errorDealPath;
	}
	/**
	 * Returns the live list, so adding to the result changes this entity's addPathList.
	 */
	public List getAddPathList() {
		return addPathList;
	}
	public void setAddPathList(List addPathList) {
		this.addPathList = addPathList;
	}

	public String getDispatchName() {
		return dispatchName;
	}

	public void setDispatchName(String dispatchName) {
		this.dispatchName = dispatchName;
	}

	public String getExCounterCode() {
		return exCounterCode;
	}

	public void setExCounterCode(String exCounterCode) {
		this.exCounterCode = exCounterCode;
	}

	public String getDispatchType() {
		return dispatchType;
	}

	public void setDispatchType(String dispatchType) {
		this.dispatchType = dispatchType;
	}

	public String getKafkaTopic() {
		return kafkaTopic;
	}

	public void setKafkaTopic(String kafkaTopic) {
		this.kafkaTopic = kafkaTopic;
	}

	public String getKafkaHeader() {
		return kafkaHeader;
	}

	public void setKafkaHeader(String kafkaHeader) {
		this.kafkaHeader = kafkaHeader;
	}
	
	public String getKafkaHeaderSuffix() {
		return kafkaHeaderSuffix;
	}

	public void setKafkaHeaderSuffix(String kafkaHeaderSuffix) {
		this.kafkaHeaderSuffix = kafkaHeaderSuffix;
	}

	public String getSliceTimeType() {
		return sliceTimeType;
	}

	public void setSliceTimeType(String sliceTimeType) {
		this.sliceTimeType = sliceTimeType;
	}

	public String getDataFileExtName() {
		return dataFileExtName;
	}

	public void setDataFileExtName(String dataFileExtName) {
		this.dataFileExtName = dataFileExtName;
	}
	public boolean isSendCheckFile() {
		return sendCheckFile;
	}
	public void setSendCheckFile(boolean sendCheckFile) {
		this.sendCheckFile = sendCheckFile;
	}
	public String getCheckFileExtName() {
		return checkFileExtName;
	}
	public void setCheckFileExtName(String checkFileExtName) {
		this.checkFileExtName = checkFileExtName;
	}
	public String getKeyNum() {
		return keyNum;
	}
	public void setKeyNum(String keyNum) {
		this.keyNum = keyNum;
	}
	public String getFieldWrapper() {
		return fieldWrapper;
	}
	public void setFieldWrapper(String fieldWrapper) {
		this.fieldWrapper = fieldWrapper;
	}
	public String getFieldSeparator() {
		return fieldSeparator;
	}
	public void setFieldSeparator(String fieldSeparator) {
		this.fieldSeparator = fieldSeparator;
	}
	public String getLineSplit() {
		return lineSplit;
	}
	public void setLineSplit(String lineSplit) {
		this.lineSplit = lineSplit;
	}
	public String getLineSplitE() {
		return lineSplitE;
	}
	public void setLineSplitE(String lineSplitE) {
		this.lineSplitE = lineSplitE;
	}
	
	public String getSendMessage() {
		return sendMessage;
	}

	public void setSendMessage(String sendMessage) {
		this.sendMessage = sendMessage;
	}

	public String getFileSourceCode() {
		return fileSourceCode;
	}

	public void setFileSourceCode(String fileSourceCode) {
		this.fileSourceCode = fileSourceCode;
	}

	public String getFilterMap() {
		return filterMap;
	}

	public void setFilterMap(String filterMap) {
		this.filterMap = filterMap;
	}

	public int getFilterNumI() {
		return filterNumI;
	}

	public void setFilterNumI(int filterNumI) {
		this.filterNumI = filterNumI;
	}

	public String getFilterNum() {
		return filterNum;
	}

	public void setFilterNum(String filterNum) {
		this.filterNum = filterNum;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public String getAddPath() {
		return addPath;
	}

	public void setAddPath(String addPath) {
		this.addPath = addPath;
	}

	public boolean isAutoCreatePath() {
		return autoCreatePath;
	}

	public void setAutoCreatePath(boolean autoCreatePath) {
		this.autoCreatePath = autoCreatePath;
	}

	public String getPathPermission() {
		return pathPermission;
	}

	public void setPathPermission(String pathPermission) {
		this.pathPermission = pathPermission;
	}


	public String getHbaseKeyCol() {
		return hbaseKeyCol;
	}

	public void setHbaseKeyCol(String hbaseKeyCol) {
		this.hbaseKeyCol = hbaseKeyCol;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public long getFileMaxDatasize() {
		return fileMaxDatasize;
	}

	public void setFileMaxDatasize(long fileMaxDatasize) {
		this.fileMaxDatasize = fileMaxDatasize;
	}

	public String getErrorDataPath() {
		return errorDataPath;
	}

	public void setErrorDataPath(String errorDataPath) {
		this.errorDataPath = errorDataPath;
	}

	public int getKafkaHeaderSuffixI() {
		return kafkaHeaderSuffixI;
	}

	public void setKafkaHeaderSuffixI(int kafkaHeaderSuffixI) {
		this.kafkaHeaderSuffixI = kafkaHeaderSuffixI;
	}

	public int getHbaseKeyColI() {
		return hbaseKeyColI;
	}

	public void setHbaseKeyColI(int hbaseKeyColI) {
		this.hbaseKeyColI = hbaseKeyColI;
	}

	/**
	 * Static, so it belongs to the class rather than any instance; it returns the fixed
	 * serialization id.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * Returns the stored array itself, so a caller that writes into it changes this entity.
	 */
	public String[] getSendMessageArray() {
		return sendMessageArray;
	}

	/**
	 * Stores the given array reference, and sendMessage is not updated to match.
	 */
	public void setSendMessageArray(String[] sendMessageArray) {
		this.sendMessageArray = sendMessageArray;
	}


	/**
	 * sendMessageArray is printed through Arrays.toString so its items appear. The lists print
	 * through their own toString, and each FlatEntity in flats prints through FlatEntity.toString,
	 * or as null if flats is unset.
	 */
	@Override
	public String toString() {
		return "DispatchEntity [dispatchName=" + dispatchName + ", exCounterCode=" + exCounterCode + ", dispatchType="
				+ dispatchType + ", kafkaTopic=" + kafkaTopic + ", kafkaHeader=" + kafkaHeader + ", kafkaHeaderSuffix="
				+ kafkaHeaderSuffix + ", kafkaHeaderSuffixI=" + kafkaHeaderSuffixI + ", localPath=" + localPath
				+ ", hdfsPath=" + hdfsPath + ", sliceTimeType=" + sliceTimeType + ", dataFileExtName=" + dataFileExtName
				+ ", sendCheckFile=" + sendCheckFile + ", checkFileExtName=" + checkFileExtName + ", keyNum=" + keyNum
				+ ", keyNumList=" + keyNumList + ", rehashValue=" + rehashValue + ", rehashList=" + rehashList
				+ ", fieldWrapper=" + fieldWrapper + ", fieldSeparator=" + fieldSeparator + ", fieldSeparatorE="
				+ fieldSeparatorE + ", lineSplit=" + lineSplit + ", lineSplitE=" + lineSplitE + ", sendMessage="
				+ sendMessage + ", sendMessageArray=" + Arrays.toString(sendMessageArray) + ", fileSourceCode="
				+ fileSourceCode + ", filterMap=" + filterMap + ", filterNumI=" + filterNumI + ", filterNum="
				+ filterNum + ", filterType=" + filterType + ", addPath=" + addPath + ", addPathList=" + addPathList
				+ ", compressType=" + compressType + ", autoCreatePath=" + autoCreatePath + ", pathPermission="
				+ pathPermission + ", hbaseKeyCol=" + hbaseKeyCol + ", hbaseKeyColI=" + hbaseKeyColI + ", timeout="
				+ timeout + ", fileMaxDatasize=" + fileMaxDatasize + ", errorDataPath=" + errorDataPath
				+ ", errorDealPath=" + errorDealPath + ", hdfsService=" + hdfsService + ", hbaseService=" + hbaseService
				+ ", kafkaService=" + kafkaService + ", jmsService=" + jmsService + ", dimClassName=" + dimClassName
				+ ", code=" + code + ", snappyBufferKb=" + snappyBufferKb + ", gzipBufferKb=" + gzipBufferKb
				+ ", fileBufferKb=" + fileBufferKb + ", isShare=" + isShare + ", kfkHeaderSeparator="
				+ kfkHeaderSeparator + ", kfkHeaderSeparatorE=" + kfkHeaderSeparatorE + ", ftpService=" + ftpService
				+ ", ftpPath=" + ftpPath + ", messageType=" + messageType + ", totalNumber=" + totalNumber
				+ ", valueNumber=" + valueNumber + ", kafkaPkgLines=" + kafkaPkgLines + ", flats=" + flats
				+ ", esService=" + esService + ", esIndex=" + esIndex + ", esType=" + esType + ", esId=" + esId
				+ ", esIdE=" + esIdE + ", esIndexSuffix=" + esIndexSuffix + ", esTypeSuffix=" + esTypeSuffix
				+ ", esIndexSuffixE=" + esIndexSuffixE + ", esTypeSuffixE=" + esTypeSuffixE + ", timestamp=" + timestamp
				+ ",overTimeMin=" + overTimeMin + ",isBak=" + isBak + ",bakPath=" + bakPath + ",fileType=" + fileType
				+ ",timeoutModel=" +timeoutModel + ",dataflowTimeout=" +dataflowTimeout + ",datafilePrefix=" +datafilePrefix
				+ "]";
	}
	
	
}
