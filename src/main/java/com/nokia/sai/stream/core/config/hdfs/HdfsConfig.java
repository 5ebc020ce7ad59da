/*
 * Holds the connection settings for one HDFS cluster: the fs and url addresses, whether the
 * namenode runs in HA mode under an alias, two lists of name/value Hadoop properties, and the
 * Kerberos principal and keytab settings. HdfsConfigParser creates one instance per "config"
 * element of commons/hdfsConfig.xml and keys it by service name. The class only stores these
 * values and checks none of them.
 */
package com.nokia.sai.stream.core.config.hdfs;

import com.nokia.sai.stream.core.framework.config.ParamDefConfig;

import java.io.Serializable;
import java.util.List;

/**
 * HDFS集群配置类
 */
public class HdfsConfig implements Serializable { 

	private static final long serialVersionUID = 2086931414333282559L;
	
	//hdfs master地址
	private String fs;
	
	//hdfs namenode地址
	private String url;
	
	//hdfs namenode是否HA
	private boolean hdfsHA = false;
	
	//hdfs namenode HA别名
	private String hdfsHAName;
	
	/**
	 * Read from the "HAProperties" element, whose "property" children become ParamDefConfig
	 * objects with their name and value children stored as paramName and paramValue; it stays null
	 * when the element is absent.
	 */
	private List<ParamDefConfig> HAProperties;
	
	//hadoop环境变量设置
	private List<ParamDefConfig> properties;
	
	//是否Kerberos 认证
	private boolean isKerberos;
	//认证用户principal名称
	private String principalName;
	//认证用户key tab 文件名
	private String keytabFile;
    
	public List<ParamDefConfig> getProperties() {
		return properties;
	}

	public void setProperties(List<ParamDefConfig> properties) {
		this.properties = properties;
	}

	public boolean isKerberos() {
		return isKerberos;
	}

	public void setKerberos(boolean isKerberos) {
		this.isKerberos = isKerberos;
	}

	public String getPrincipalName() {
		return principalName;
	}

	public void setPrincipalName(String principalName) {
		this.principalName = principalName;
	}

	public String getKeytabFile() {
		return keytabFile;
	}

	public void setKeytabFile(String keytabFile) {
		this.keytabFile = keytabFile;
	}	

	public boolean isHdfsHA() {
		return hdfsHA;
	}

	public void setHdfsHA(boolean hdfsHA) {
		this.hdfsHA = hdfsHA;
	}

	public String getHdfsHAName() {
		return hdfsHAName;
	}

	public void setHdfsHAName(String hdfsHAName) {
		this.hdfsHAName = hdfsHAName;
	}

	public String getFs() {
		return fs;
	}

	public void setFs(String fs) {
		this.fs = fs;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<ParamDefConfig> getHAProperties() {
		return HAProperties;
	}

	public void setHAProperties(List<ParamDefConfig> hAProperties) {
		HAProperties = hAProperties;
	}

	@Override
	public String toString() {
		// HdfsConfigParser logs the whole loaded map through this method, so the principal and
		// keytab names appear in that log line.
		return "HdfsConfig{fs='" + fs + '\'' + ", url='" + url + '\'' + ", hdfsHA=" + hdfsHA
				+ ", hdfsHAName='" + hdfsHAName + '\'' + ", HAProperties="
				+ HAProperties + ", properties=" + properties + ", isKerberos="
				+ isKerberos + ", principalName='" + principalName + '\''
				+ ", keytabFile='" + keytabFile + '\'' + '}';
	}
}
