/*
 * A serializable value holder describing one output send: a vid, source code, dispatch type,
 * service name, dispatch name and a deal value. Each field has a plain getter and setter with no
 * validation, and the two int fields stay 0 until they are set.
 */
package com.nokia.sai.stream.core.config.biz.access;

import java.io.Serializable;

/**
 * 输出发送信息（vid、源码、dispatch类型、服务名、dispatch名、deal）
 */
public class SendOutPutEntity implements Serializable {

	private static final long serialVersionUID = 1155367018472472375L;
	private int vid;
	private String sourceCode;
	private String dispatchType;
	private String serviceName;
	private String dispatchName;
	private int deal;

	public int getVid() {
		return vid;
	}

	public void setVid(int vid) {
		this.vid = vid;
	}

	public String getDispatchType() {
		return dispatchType;
	}

	public void setDispatchType(String dispatchType) {
		this.dispatchType = dispatchType;
	}

	public String getSourceCode() {
		return sourceCode;
	}

	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getDispatchName() {
		return dispatchName;
	}

	public void setDispatchName(String dispatchName) {
		this.dispatchName = dispatchName;
	}

	public int getDeal() {
		return deal;
	}

	public void setDeal(int deal) {
		this.deal = deal;
	}

	/**
	 * Lists all six fields in declaration order, so one instance prints fully on a single line.
	 */
	@Override
	public String toString() {
		return "SendOutPutEntity [vid=" + vid + ", sourceCode=" + sourceCode + ", dispatchType=" + dispatchType
				+ ", serviceName=" + serviceName + ", dispatchName=" + dispatchName + ", deal=" + deal + "]";
	}

}
