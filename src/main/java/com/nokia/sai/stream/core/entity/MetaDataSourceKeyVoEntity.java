/*
 * Serializable value holder for a data source key: a numeric oid, key name, key string and key
 * timestamp, with getters, setters and a readable toString.
 */
package com.nokia.sai.stream.core.entity;

import java.io.Serializable;
import java.util.Date;

public class MetaDataSourceKeyVoEntity implements Serializable {

	private static final long serialVersionUID = 8440811663592280214L;

	private long oid;
    private String keyName;
    private String keyStr;
    private Date keyTime;
	public long getOid() {
		return oid;
	}
	public void setOid(long oid) {
		this.oid = oid;
	}
	public String getKeyName() {
		return keyName;
	}
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}
	public String getKeyStr() {
		return keyStr;
	}
	public void setKeyStr(String keyStr) {
		this.keyStr = keyStr;
	}
	public Date getKeyTime() {
		return keyTime;
	}
	public void setKeyTime(Date keyTime) {
		this.keyTime = keyTime;
	}
    
    @Override
	public String toString() {
		// keyTime prints through Date.toString, and null fields print as the word null.
		return "MetaDataSourceKeyVoEntity [oid=" + oid + ", keyName=" + keyName + ", keyStr=" + keyStr + ", keyTime="
				+ keyTime + "]";
	}    
 

}
