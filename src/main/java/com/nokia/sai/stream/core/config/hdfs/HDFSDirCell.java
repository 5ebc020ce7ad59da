package com.nokia.sai.stream.core.config.hdfs;

import java.io.Serializable;

/**
 * One scanned HDFS directory of hdfsInputer.xml (a "dir" element): its id, the HDFS directory, the
 * local directory files are fetched to, and the city tag. XStream fills the fields by name.
 */
public class HDFSDirCell implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String hdfsDir;
	private String localDir;
	private String city;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHdfsDir() {
		return hdfsDir;
	}

	public void setHdfsDir(String hdfsDir) {
		this.hdfsDir = hdfsDir;
	}

	public String getLocalDir() {
		return localDir;
	}

	public void setLocalDir(String localDir) {
		this.localDir = localDir;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	@Override
	public String toString() {
		return "HDFSDirCell [id=" + id + ", hdfsDir=" + hdfsDir + ", localDir=" + localDir
				+ ", city=" + city + "]";
	}
}
