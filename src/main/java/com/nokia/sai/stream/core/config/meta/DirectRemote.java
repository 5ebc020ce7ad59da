package com.nokia.sai.stream.core.config.meta;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * One remote element of direct-remote.xml. Its id attribute is the key matched against a service's
 * remoteId; ip and port give the address the REST URL is built from.
 */
@XStreamAlias("remote")
public class DirectRemote {

	@XStreamAsAttribute
	@XStreamAlias("id")
	private String remoteId;

	@XStreamAlias("ip")
	private String ip;

	@XStreamAlias("port")
	private String port;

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

}
