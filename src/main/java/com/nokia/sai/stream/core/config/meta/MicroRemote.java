/*
 * XStream binding for one remote element of micro-remote.xml. The id attribute becomes remoteId
 * and the microAppName child becomes microAppName. The parsers key these entries by remoteId and
 * copy microAppName into each matching ClientEntity.
 */
package com.nokia.sai.stream.core.config.meta;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("remote")
public class MicroRemote {

	@XStreamAsAttribute
	@XStreamAlias("id")
	private String remoteId;

	@XStreamAlias("microAppName")
	private String microAppName;

	public String getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public String getMicroAppName() {
		return microAppName;
	}

	public void setMicroAppName(String microAppName) {
		this.microAppName = microAppName;
	}

}
