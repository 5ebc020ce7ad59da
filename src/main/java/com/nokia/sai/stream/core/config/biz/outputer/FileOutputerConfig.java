/*
 * Holds one file outputer's settings: local and remote paths, file naming and encoding, MQ and
 * Kafka service names, and the dimension names. FileOutputerConfigParser creates each instance,
 * applies global properties, binds the XML, and then calls convert. convert turns the hex-written
 * separators into text and the dimension string into an array. The separator, Kafka and formatting
 * fields come from OutputerConfig and are read here by name. convert changes the object in place,
 * so it must run exactly once per instance.
 */
package com.nokia.sai.stream.core.config.biz.outputer;

import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.util.StringUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class FileOutputerConfig extends OutputerConfig implements Serializable {

	private static final long serialVersionUID = 2086931414333282559L;
	
	private String jmsServiceName = "etl_queue"; //MQ Bean Name
	
	private String localDir = "/tmp/stream/output/"; //Local Dir
	
	private String filePath  = "/output/voice/"; //Remote File Path
	
	private String filePrefix = "traffica_voice_";
	
	private String fileSuffix = ".csv";
	
	private String fileEncoding = "ZHS16GBK";
	
	/**
	 * Comma-separated dimension names. convert splits them into directoryDimsArray, e.g.
	 * "city,day" gives ["city","day"]. When this is null, the array stays null.
	 */
	private String directoryDims = null;
	
	private String[] directoryDimsArray = null;
	
	private boolean putDateFolder = true; //If MQ Message has date
	
	private boolean isSendMqMessage = true; //If send MQ Message
	
	private Long tableOid;

	private String sliceType;
	
	private String kafkaServiceName;
	
	private String topic;
	
	private int cacheType = 0; //缓存类型
	private int collectorType = 0; //总帐缓存类型:0-DIMENSION, 1-FACT
	
	/**
	 * Bound from nested params/param XML elements through the aliases that
	 * FileOutputerConfigParser registers.
	 */
	private List<ParamDefConfig> params;

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getKafkaServiceName() {
		return kafkaServiceName;
	}

	public void setKafkaServiceName(String kafkaServiceName) {
		this.kafkaServiceName = kafkaServiceName;
	}

	public Long getTableOid() {
		return tableOid;
	}

	public void setTableOid(Long tableOid) {
		this.tableOid = tableOid;
	}

	public String getSliceType() {
		return sliceType;
	}

	public void setSliceType(String sliceType) {
		this.sliceType = sliceType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePrefix() {
		return filePrefix;
	}

	public void setFilePrefix(String filePrefix) {
		this.filePrefix = filePrefix;
	}

	public String getFileSuffix() {
		return fileSuffix;
	}

	public void setFileSuffix(String fileSuffix) {
		this.fileSuffix = fileSuffix;
	}

	public String getFileEncoding() {
		return fileEncoding;
	}

	public void setFileEncoding(String fileEncoding) {
		this.fileEncoding = fileEncoding;
	}

	public boolean isPutDateFolder() {
		return putDateFolder;
	}

	public void setPutDateFolder(boolean putDateFolder) {
		this.putDateFolder = putDateFolder;
	}

	public boolean isSendMqMessage() {
		return isSendMqMessage;
	}

	public void setSendMqMessage(boolean isSendMqMessage) {
		this.isSendMqMessage = isSendMqMessage;
	}

	public String getJmsServiceName() {
		return jmsServiceName;
	}

	public void setJmsServiceName(String jmsServiceName) {
		this.jmsServiceName = jmsServiceName;
	}

	public String getLocalDir() {
		return localDir;
	}

	public void setLocalDir(String localDir) {
		this.localDir = localDir;
	}

	public String getDirectoryDims() {
		return directoryDims;
	}

	public void setDirectoryDims(String directoryDims) {
		this.directoryDims = directoryDims;
	}

	public String[] getDirectoryDimsArray() {
		return directoryDimsArray;
	}

	public void setDirectoryDimsArray(String[] directoryDimsArray) {
		this.directoryDimsArray = directoryDimsArray;
	}

	public int getCacheType() {
		return cacheType;
	}

	public void setCacheType(int cacheType) {
		this.cacheType = cacheType;
	}

	public int getCollectorType() {
		return collectorType;
	}

	public void setCollectorType(int collectorType) {
		this.collectorType = collectorType;
	}

	public List<ParamDefConfig> getParams() {
		return params;
	}

	public void setParams(List<ParamDefConfig> params) {
		this.params = params;
	}

	/**
	 * The line and column separators are decoded unconditionally, so both must hold hex digits
	 * before this runs. The three Kafka separators are decoded together as soon as any one of them
	 * is non-null, so a file that sets one must set all three. An empty forceFormat becomes false.
	 * It returns this so the parser can chain the call after binding.
	 */
	public FileOutputerConfig convert(){
		lineSplitChar = new String(StringUtil.convertHexStringToByte(lineSplitChar));
		colSplitChar = new String(StringUtil.convertHexStringToByte(colSplitChar));
		if(kafkaColSplitChar != null || kafkaLineSplitChar != null || kfkHeaderSeparator != null){
			kafkaColSplitChar = new String(StringUtil.convertHexStringToByte(kafkaColSplitChar));
			kafkaLineSplitChar = new String(StringUtil.convertHexStringToByte(kafkaLineSplitChar));
			kfkHeaderSeparator = new String(StringUtil.convertHexStringToByte(kfkHeaderSeparator));
		}
		if("".equals(forceFormat)){
			forceFormat = false;
		}
		if(directoryDims != null){
			directoryDimsArray = directoryDims.split(",");
		}
		return this;
	}

	@Override
	public String toString() {
		// Includes the fields inherited from OutputerConfig. Once convert has run, the separators
		// appear in decoded form.
		return "FileOutputerConfig [jmsServiceName=" + jmsServiceName + ", localDir=" + localDir + ", filePath="
				+ filePath + ", filePrefix=" + filePrefix + ", fileSuffix=" + fileSuffix + ", fileEncoding="
				+ fileEncoding + ", directoryDims=" + directoryDims + ", directoryDimsArray="
				+ Arrays.toString(directoryDimsArray) + ", putDateFolder=" + putDateFolder + ", isSendMqMessage="
				+ isSendMqMessage + ", tableOid=" + tableOid + ", sliceType=" + sliceType + ", kafkaServiceName="
				+ kafkaServiceName + ", topic=" + topic + ", collectorType=" + collectorType + ", params=" + params
				+ ", outPutType=" + outPutType + ", writerServiceName=" + writerServiceName + ", destCode=" + destCode
				+ ", colSplitChar=" + colSplitChar + ", lineSplitChar=" + lineSplitChar + ", nullCharReplace="
				+ nullCharReplace + ", forceFormat=" + forceFormat + ", decimalsDigit=" + decimalsDigit
				+ ", delayOutSeconds=" + delayOutSeconds + ", delayOutRandomSeconds=" + delayOutRandomSeconds
				+ ", outFileLines=" + outFileLines + ", isDebugOut=" + isDebugOut + ", closeFileMode=" + closeFileMode
				+ ", closeFileSeconds=" + closeFileSeconds + ", isOutPut=" + isOutPut + ", isSendKafkaMessage="
				+ isSendKafkaMessage + ", kafkaMsgServiceName=" + kafkaMsgServiceName + ", kafkaMsgTopic="
				+ kafkaMsgTopic + ", kafkaHeader=" + kafkaHeader + ", kfkHeaderSeparator=" + kfkHeaderSeparator
				+ ", kafkaColSplitChar=" + kafkaColSplitChar + ", kafkaLineSplitChar=" + kafkaLineSplitChar
				+ ", kafkaPkgLines=" + kafkaPkgLines + ", kafkaNoDataWaitSeconds=" + kafkaNoDataWaitSeconds + "]";
	}

}
