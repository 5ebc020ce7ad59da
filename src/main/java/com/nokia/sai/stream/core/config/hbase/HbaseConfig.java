/*
 * Serializable bean with the settings for one HBase connection: ZooKeeper connection details,
 * client write behaviour (auto flush, write buffer, WAL flag, bathLimit), Kerberos login data,
 * three site-file strings and a list of extra name/value properties. HbaseConfigParser fills it
 * from each <config> element of hbaseConfig.xml. XStream sets the fields directly by name, so the
 * XML child element names must match these field names exactly, including misspelled ones such as
 * zkDfaultLoginContextName. The class only stores values and validates or parses none of them.
 */
package com.nokia.sai.stream.core.config.hbase;

import com.nokia.sai.stream.core.framework.config.ParamDefConfig;

import java.io.Serializable;
import java.util.List;

/**
 * HBase configuration entity
 */
public class HbaseConfig implements Serializable {

	private static final long serialVersionUID = 5532847990353307164L;
	private String zookeeperConnect;
	private String zookeeperService;
	/**
	 * Kept as raw text from the XML; any conversion to a number is left to whoever reads it.
	 */
	private String zookeeperSessionTimeoutMs;
	private String znodeParent;
	private boolean autoFlush;
	/**
	 * Primitive fields default to false or 0 when their XML element is absent.
	 */
	private long writeBuffer;
	private boolean walFlag;
	private int bathLimit;
	/**
	 * Extra <prop> entries, each a ParamDefConfig built from <name>/<value>. It is null when the
	 * element is absent, which is why HbaseConfigParser.main checks it before iterating.
	 */
	private List<ParamDefConfig> properties;
	/**
	 * The field keeps the is prefix while its accessors are isKerberos/setKerberos, so the XML
	 * element must be <isKerberos>.
	 */
	private boolean isKerberos;
	private String principalName;
	private String  keytabFile;
	private String krb5File;
	private String zkDfaultLoginContextName;
	/**
	 * These three hold whatever strings the XML gives; this class does not open or resolve them.
	 */
	private String hbaseSite;
	private String hdfsSite;
	private String coreSite;
	

	public String getHbaseSite() {
		return hbaseSite;
	}

	public void setHbaseSite(String hbaseSite) {
		this.hbaseSite = hbaseSite;
	}

	public String getHdfsSite() {
		return hdfsSite;
	}

	public void setHdfsSite(String hdfsSite) {
		this.hdfsSite = hdfsSite;
	}

	public String getCoreSite() {
		return coreSite;
	}

	public void setCoreSite(String coreSite) {
		this.coreSite = coreSite;
	}

	public String getZkDfaultLoginContextName() {
		return zkDfaultLoginContextName;
	}

	public void setZkDfaultLoginContextName(String zkDfaultLoginContextName) {
		this.zkDfaultLoginContextName = zkDfaultLoginContextName;
	}

	public String getKrb5File() {
		return krb5File;
	}

	public void setKrb5File(String krb5File) {
		this.krb5File = krb5File;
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

	public List<ParamDefConfig> getProperties() {
		return properties;
	}

	public void setProperties(List<ParamDefConfig> properties) {
		this.properties = properties;
	}

	public String getZookeeperConnect() {
		return zookeeperConnect;
	}

	public void setZookeeperConnect(String zookeeperConnect) {
		this.zookeeperConnect = zookeeperConnect;
	}

	public String getZookeeperService() {
		return zookeeperService;
	}

	public void setZookeeperService(String zookeeperService) {
		this.zookeeperService = zookeeperService;
	}

	public String getZookeeperSessionTimeoutMs() {
		return zookeeperSessionTimeoutMs;
	}

	public void setZookeeperSessionTimeoutMs(String zookeeperSessionTimeoutMs) {
		this.zookeeperSessionTimeoutMs = zookeeperSessionTimeoutMs;
	}

	public String getZnodeParent() {
		return znodeParent;
	}

	public void setZnodeParent(String znodeParent) {
		this.znodeParent = znodeParent;
	}

	public boolean isAutoFlush() {
		return autoFlush;
	}

	public void setAutoFlush(boolean autoFlush) {
		this.autoFlush = autoFlush;
	}

	public long getWriteBuffer() {
		return writeBuffer;
	}

	public void setWriteBuffer(long writeBuffer) {
		this.writeBuffer = writeBuffer;
	}

	public boolean isWalFlag() {
		return walFlag;
	}

	public void setWalFlag(boolean walFlag) {
		this.walFlag = walFlag;
	}

	/**
	 * Static accessor for the serialization id; it does not depend on any instance.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public int getBathLimit() {
		return bathLimit;
	}

	public void setBathLimit(int bathLimit) {
		this.bathLimit = bathLimit;
	}
	

}
