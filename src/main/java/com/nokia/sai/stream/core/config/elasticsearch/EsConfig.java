package com.nokia.sai.stream.core.config.elasticsearch;

import java.io.Serializable;
import java.util.List;

/**
 * Settings of one Elasticsearch service, filled by XStream from a "config" element of
 * esConfig.xml. Field names are the XML element names; "ips" holds "ip" items.
 */
public class EsConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String clusterName;
	private List<String> ips;
	private int port;
	/**
	 * Rows collected before a bulk request is sent.
	 */
	private int bulkrows;

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public List<String> getIps() {
		return ips;
	}

	public void setIps(List<String> ips) {
		this.ips = ips;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getBulkrows() {
		return bulkrows;
	}

	public void setBulkrows(int bulkrows) {
		this.bulkrows = bulkrows;
	}

	@Override
	public String toString() {
		return "EsConfig [clusterName=" + clusterName + ", ips=" + ips + ", port=" + port
				+ ", bulkrows=" + bulkrows + "]";
	}
}
