/*
 * A mutable bean of eight string settings, each read and written through a plain getter and setter
 * with no checks, so any field stays null until its setter runs.
 */
package com.nokia.sai.stream.access.entity;

import java.io.Serializable;

/**
 * Address and login of the metadata web service, copied from its wsConfig entry.
 */
public class SourceServiceEntity implements Serializable {

	/**
	 * Fixed so that serialized copies still read back after compatible changes to the fields; an
	 * incompatible change to the fields needs a new value.
	 */
	private static final long serialVersionUID = -4826329018470364530L;

	private String serviceName;
	private String serviceUrl;
	/**
	 * Both class names are kept as plain strings; nothing here loads or checks them.
	 */
	private String serviceClass;
	private String serviceImplClass;
	private String userName;
	private String password;
	/**
	 * Both timeouts are held as text and are not parsed or checked here, so a non-numeric value is
	 * stored as given.
	 */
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
