/*
 * Groups combine rules under one service name. The list is stored and returned as the same
 * reference, and it is null until setCombineList is called.
 */
package com.nokia.sai.stream.core.config.biz.access;

import java.io.Serializable;
import java.util.List;

public class CombineOutputEntity implements Serializable {

	private static final long serialVersionUID = -5726299091499811255L;
	private String serviceName;
	private List<CombineEntity> combineList;
	
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public List<CombineEntity> getCombineList() {
		return combineList;
	}
	public void setCombineList(List<CombineEntity> combineList) {
		this.combineList = combineList;
	}
}
