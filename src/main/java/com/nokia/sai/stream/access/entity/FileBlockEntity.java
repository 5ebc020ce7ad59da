package com.nokia.sai.stream.access.entity;

import java.io.Serializable;

/**
 * One block of bytes read from a file, with the service it belongs to.
 */
public class FileBlockEntity implements Serializable {

	private static final long serialVersionUID = 2290514873361538746L;

	private String serviceName;
	private byte[] dataArr;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public byte[] getDataArr() {
		return dataArr;
	}

	public void setDataArr(byte[] dataArr) {
		this.dataArr = dataArr;
	}
}
