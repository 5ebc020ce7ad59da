package com.nokia.sai.stream.core.config.meta;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("services")
public class ClientServices {

	/**
	 * Service elements sit directly under the services root, with no wrapping list.
	 */
	@XStreamImplicit
	private List<ClientService> clientServices;

	public List<ClientService> getClientServices() {
		return clientServices;
	}

	public void setClientServices(List<ClientService> clientServices) {
		this.clientServices = clientServices;
	}

}
