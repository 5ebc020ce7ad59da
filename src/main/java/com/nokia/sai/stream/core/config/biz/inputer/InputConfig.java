/*
 * Holds the settings of one input source, read from an XML file by InputConfigParser. That parser
 * later rewrites splitChar and lineSeparate from hex digits into their decoded text, and fills
 * kafkaMessageBizCodeList from kafkaMessageBizCode. The class is Serializable, so a whole instance
 * can be passed along with the work that uses it.
 */
package com.nokia.sai.stream.core.config.biz.inputer;

import java.io.Serializable;
import java.util.List;

public class InputConfig implements Serializable {

	private static final long serialVersionUID = -624844639923539057L;
	
	private String sourceCode;
	private String topic;
	/**
	 * A comma-separated list of codes. InputConfigParser.getConfigList splits it on every fresh
	 * load with no null check, so each XML file it loads must set this value.
	 */
	private String kafkaMessageBizCode;
	/**
	 * Derived by the parser from kafkaMessageBizCode, e.g. "A,B" becomes ["A","B"]. Arrays.asList
	 * gives a fixed-size list, so adding to or removing from it throws
	 * UnsupportedOperationException.
	 */
	private List<String> kafkaMessageBizCodeList;
	private String kafkaServiceName;
	private String hdfsServiceName;
	private String ftpServiceName;
	private int threadNum;
	private int batchSize;
	/**
	 * Written as hex digits in the XML. After getConfigList it holds the decoded characters, and
	 * when the XML leaves it out the parser substitutes its own hex default. lineSeparate follows
	 * the same rule.
	 */
	private String splitChar;
	private String aroundChar;
	private String lineSeparate;
	private String replaceChars;
	private String localDir;
	
	/**
	 * getConfigList does not fill this, so it holds only what the XML binding or a caller puts in
	 * it.
	 */
	private List<String[]> replaceCharsList;
	
	/**
	 * These two flags are boxed Booleans that default to false, but their setters accept null, so
	 * code that unboxes them must allow for null.
	 */
	private Boolean isErrorbak = false ; //是否备份错误文件
	private Boolean debug_errorLine = false ; //是否输出错误行调试信息
	
	private String encoding = "UTF-8";
	
	public String getSourceCode() {
		return sourceCode;
	}

	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}

	public String getSplitChar() {
		return splitChar;
	}

	public void setSplitChar(String splitChar) {
		this.splitChar = splitChar;
	}

	public String getAroundChar() {
		return aroundChar;
	}

	public void setAroundChar(String aroundChar) {
		this.aroundChar = aroundChar;
	}

	public String getLineSeparate() {
		return lineSeparate;
	}

	public void setLineSeparate(String lineSeparate) {
		this.lineSeparate = lineSeparate;
	}

	public String getReplaceChars() {
		return replaceChars;
	}

	public void setReplaceChars(String replaceChars) {
		this.replaceChars = replaceChars;
	}

	public List<String[]> getReplaceCharsList() {
		return replaceCharsList;
	}

	public void setReplaceCharsList(List<String[]> replaceCharsList) {
		this.replaceCharsList = replaceCharsList;
	}

	public Boolean getIsErrorbak() {
		return isErrorbak;
	}

	public void setIsErrorbak(Boolean isErrorbak) {
		this.isErrorbak = isErrorbak;
	}

	public Boolean getDebug_errorLine() {
		return debug_errorLine;
	}

	public void setDebug_errorLine(Boolean debug_errorLine) {
		this.debug_errorLine = debug_errorLine;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getKafkaMessageBizCode() {
		return kafkaMessageBizCode;
	}

	public void setKafkaMessageBizCode(String kafkaMessageBizCode) {
		this.kafkaMessageBizCode = kafkaMessageBizCode;
	}
	
	public String getKafkaServiceName() {
		return kafkaServiceName;
	}

	public void setKafkaServiceName(String kafkaServiceName) {
		this.kafkaServiceName = kafkaServiceName;
	}

	public String getHdfsServiceName() {
		return hdfsServiceName;
	}

	public void setHdfsServiceName(String hdfsServiceName) {
		this.hdfsServiceName = hdfsServiceName;
	}
	
	public String getFtpServiceName() {
		return ftpServiceName;
	}

	public void setFtpServiceName(String ftpServiceName) {
		this.ftpServiceName = ftpServiceName;
	}

	public int getThreadNum() {
		return threadNum;
	}

	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
	
	public String getLocalDir() {
		return localDir;
	}

	public void setLocalDir(String localDir) {
		this.localDir = localDir;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public List<String> getKafkaMessageBizCodeList() {
		return kafkaMessageBizCodeList;
	}

	public void setKafkaMessageBizCodeList(List<String> kafkaMessageBizCodeList) {
		this.kafkaMessageBizCodeList = kafkaMessageBizCodeList;
	}
	
}
