/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.webservice.entity.WebServiceEntity, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.webservice.entity;

import java.io.Serializable;

/**
 * Connection settings of one web service, as read from the web service config file.
 */
public class WebServiceEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String serviceName;
	private String serviceUrl;
	private String serviceClass;
	private String serviceImplClass;
	private String userName;
	private String password;
	private String connectionTimeout;
	private String receiveTimeout;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getServiceClass() {
		return serviceClass;
	}

	public void setServiceClass(String serviceClass) {
		this.serviceClass = serviceClass;
	}

	public String getServiceImplClass() {
		return serviceImplClass;
	}

	public void setServiceImplClass(String serviceImplClass) {
		this.serviceImplClass = serviceImplClass;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(String connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public String getReceiveTimeout() {
		return receiveTimeout;
	}

	public void setReceiveTimeout(String receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}

}
