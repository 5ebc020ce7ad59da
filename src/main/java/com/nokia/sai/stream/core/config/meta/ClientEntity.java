package com.nokia.sai.stream.core.config.meta;

import java.io.Serializable;

/**
 * One client.xml service joined with its remote: the service name, the remote id and the address
 * (ip and port of the direct remote, app name of the micro remote).
 */
public class ClientEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String serviceName;
	private String remoteId;
	private String ip;
	private String port;
	private String microAppName;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getMicroAppName() {
		return microAppName;
	}

	public void setMicroAppName(String microAppName) {
		this.microAppName = microAppName;
	}

	@Override
	public String toString() {
		return "ClientEntity [serviceName=" + serviceName + ", remoteId=" + remoteId + ", ip=" + ip + ", port=" + port
				+ ", microAppName=" + microAppName + "]";
	}

}
