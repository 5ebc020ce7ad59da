/*
 * Holds the settings for one output destination as a serializable bean. They cover how rows are
 * delimited and formatted, when files are delayed, sized and closed, whether output really
 * happens, and whether and where a Kafka message goes alongside. It has no logic of its own: every
 * field other than serialVersionUID has one getter and one setter.
 */
package com.nokia.sai.stream.core.config.biz.outputer;

import java.io.Serializable;

public class OutputerConfig implements Serializable{
	
	/**
	 * The UID is fixed, so objects serialized before a field is added still deserialize. The new
	 * field then holds Java's default (0, false or null), not the initializer written here,
	 * because field initializers run only when the constructor builds the object.
	 */
	private static final long serialVersionUID = 7413313821954851043L;

	/**
	 * Fields are protected, so a subclass can read or change them directly without going through
	 * the setters.
	 */
	protected int outPutType = 0;
	
	protected String writerServiceName;//write server name
	
	protected String destCode;
	
	/**
	 * Kept and returned exactly as given; this class does no parsing or validation of the split or
	 * replace strings.
	 */
	protected String colSplitChar = "2C";//column split rules
	
	protected String lineSplitChar = "0D0A";//line split rules
	
	protected String nullCharReplace = "";//字段为空，替换的符号
	
	protected boolean forceFormat = false;
	
	/**
	 * Defaults to 5; the setter accepts any int, negatives included, without checking.
	 */
	protected int decimalsDigit = 5;//保留位数
	
	protected int delayOutSeconds = 0;
	
	protected int delayOutRandomSeconds = 0;//随机延时写文件
	
	protected int outFileLines = 0;
	
	protected boolean isDebugOut = false;//是不是调试输出
	
	protected int closeFileMode = 0;//关闭文件模式
	
	/**
	 * Defaults to 10, while the other timing and count fields (delayOutSeconds,
	 * delayOutRandomSeconds, outFileLines) start at 0.
	 */
	protected int closeFileSeconds = 10;//关闭文件的秒数
	
	/**
	 * The only boolean here that starts true; forceFormat, isDebugOut and isSendKafkaMessage all
	 * start false.
	 */
	protected boolean isOutPut = true;//是否真正输出到目的
	
	protected boolean isSendKafkaMessage = false;
	
	/**
	 * This field and the Kafka fields that follow have no initializer. Until they are set, the
	 * strings are null and kafkaPkgLines and kafkaNoDataWaitSeconds are 0.
	 */
	protected String kafkaMsgServiceName;
	
	protected String kafkaMsgTopic;
	
	protected String kafkaHeader;
	
	protected String kfkHeaderSeparator;
	
	protected String kafkaColSplitChar;
	
	protected String kafkaLineSplitChar;
	
	protected int kafkaPkgLines;
	
	protected int kafkaNoDataWaitSeconds;

	public int getKafkaPkgLines() {
		return kafkaPkgLines;
	}

	public void setKafkaPkgLines(int kafkaPkgLines) {
		this.kafkaPkgLines = kafkaPkgLines;
	}

	public void setKafkaNoDataWaitSeconds(int kafkaNoDataWaitSeconds) {
		this.kafkaNoDataWaitSeconds = kafkaNoDataWaitSeconds;
	}

	public int getKafkaNoDataWaitSeconds() {
		return kafkaNoDataWaitSeconds;
	}

	public String getKafkaHeader() {
		return kafkaHeader;
	}

	public void setKafkaHeader(String kafkaHeader) {
		this.kafkaHeader = kafkaHeader;
	}

	public String getKfkHeaderSeparator() {
		return kfkHeaderSeparator;
	}

	public void setKfkHeaderSeparator(String kfkHeaderSeparator) {
		this.kfkHeaderSeparator = kfkHeaderSeparator;
	}

	public String getKafkaColSplitChar() {
		return kafkaColSplitChar;
	}

	public void setKafkaColSplitChar(String kafkaColSplitChar) {
		this.kafkaColSplitChar = kafkaColSplitChar;
	}

	public String getKafkaLineSplitChar() {
		return kafkaLineSplitChar;
	}

	public void setKafkaLineSplitChar(String kafkaLineSplitChar) {
		this.kafkaLineSplitChar = kafkaLineSplitChar;
	}

	/**
	 * Bean accessors drop the "is" prefix, so this getter and setSendKafkaMessage form the
	 * property sendKafkaMessage. Anything that binds by property name must use that name, not the
	 * field name.
	 */
	public boolean isSendKafkaMessage() {
		return isSendKafkaMessage;
	}

	public void setSendKafkaMessage(boolean isSendKafkaMessage) {
		this.isSendKafkaMessage = isSendKafkaMessage;
	}

	public String getKafkaMsgServiceName() {
		return kafkaMsgServiceName;
	}

	public void setKafkaMsgServiceName(String kafkaMsgServiceName) {
		this.kafkaMsgServiceName = kafkaMsgServiceName;
	}

	public String getKafkaMsgTopic() {
		return kafkaMsgTopic;
	}

	public void setKafkaMsgTopic(String kafkaMsgTopic) {
		this.kafkaMsgTopic = kafkaMsgTopic;
	}

	public int getOutPutType() {
		return outPutType;
	}

	public void setOutPutType(int outPutType) {
		this.outPutType = outPutType;
	}


	public String getDestCode() {
		return destCode;
	}

	public void setDestCode(String destCode) {
		this.destCode = destCode;
	}

	public String getWriterServiceName() {
		return writerServiceName;
	}

	public void setWriterServiceName(String writerServiceName) {
		this.writerServiceName = writerServiceName;
	}
	
	public String getColSplitChar() {
		return colSplitChar;
	}

	public void setColSplitChar(String colSplitChar) {
		this.colSplitChar = colSplitChar;
	}

	public String getLineSplitChar() {
		return lineSplitChar;
	}

	public void setLineSplitChar(String lineSplitChar) {
		this.lineSplitChar = lineSplitChar;
	}

	public String getNullCharReplace() {
		return nullCharReplace;
	}

	public void setNullCharReplace(String nullCharReplace) {
		this.nullCharReplace = nullCharReplace;
	}
	
	
	public int getDecimalsDigit() {
		return decimalsDigit;
	}

	public void setDecimalsDigit(int decimalsDigit) {
		this.decimalsDigit = decimalsDigit;
	}

	public int getDelayOutSeconds() {
		return delayOutSeconds;
	}

	public void setDelayOutSeconds(int delayOutSeconds) {
		this.delayOutSeconds = delayOutSeconds;
	}

	/**
	 * For the same reason, this pair forms the property outPut, not isOutPut.
	 */
	public boolean isOutPut() {
		return isOutPut;
	}

	public void setOutPut(boolean isOutPut) {
		this.isOutPut = isOutPut;
	}

	public int getDelayOutRandomSeconds() {
		return delayOutRandomSeconds;
	}

	public void setDelayOutRandomSeconds(int delayOutRandomSeconds) {
		this.delayOutRandomSeconds = delayOutRandomSeconds;
	}

	public int getOutFileLines() {
		return outFileLines;
	}

	public void setOutFileLines(int outFileLines) {
		this.outFileLines = outFileLines;
	}

	/**
	 * This pair forms the property debugOut, not isDebugOut.
	 */
	public boolean isDebugOut() {
		return isDebugOut;
	}

	public void setDebugOut(boolean isDebugOut) {
		this.isDebugOut = isDebugOut;
	}

	public boolean isForceFormat() {
		return forceFormat;
	}

	public void setForceFormat(boolean forceFormat) {
		this.forceFormat = forceFormat;
	}

	public int getCloseFileMode() {
		return closeFileMode;
	}

	public void setCloseFileMode(int closeFileMode) {
		this.closeFileMode = closeFileMode;
	}

	public int getCloseFileSeconds() {
		return closeFileSeconds;
	}

	public void setCloseFileSeconds(int closeFileSeconds) {
		this.closeFileSeconds = closeFileSeconds;
	}





}
