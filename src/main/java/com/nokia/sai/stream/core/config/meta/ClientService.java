/*
 * XStream binding for one service element of client.xml. The name attribute becomes serviceName
 * and the remoteId child becomes remoteId, which the parsers use to look up the ip, port and micro
 * app name in the remote files.
 */
package com.nokia.sai.stream.core.config.meta;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("service")
public class ClientService {

	@XStreamAsAttribute
	@XStreamAlias("name")
	private String serviceName;

	@XStreamAlias("remoteId")
	private String remoteId;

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

	@Override
	public String toString() {
		return "ClientService [serviceName=" + serviceName + ", remoteId=" + remoteId + "]";
	}

}
