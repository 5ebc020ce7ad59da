/*
 * Describes one input location (its path, dealPath and city) plus per-location overrides for
 * file-name prefix, check-file handling, file extensions, file type and code, as a plain
 * serializable bean. Override fields left null or empty take the input-level values that
 * InputEntity.convert() copies in.
 */
package com.nokia.sai.stream.core.config.biz.access;

import java.io.Serializable;

public class LocationEntity implements Serializable{
	
	private static final long serialVersionUID = 4487331312546908475L;
	
	private String path;
	
	private String dealPath;
	
	private String city;
	
	private String filenamePrefix;
	
	/**
	 * Boxed so that null can mean unset: only null is replaced by the input-level default, while
	 * false is kept as an explicit choice.
	 */
	private Boolean needCheckFile;
	
	private String checkFileExt;
	
	private String dataFileExt;
    
	private String fileType;
	
	private String code;
	

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDealPath() {
		return dealPath;
	}

	public void setDealPath(String dealPath) {
		this.dealPath = dealPath;
	}

	public String getFilenamePrefix() {
		return filenamePrefix;
	}

	public void setFilenamePrefix(String filenamePrefix) {
		this.filenamePrefix = filenamePrefix;
	}

	public Boolean getNeedCheckFile() {
		return needCheckFile;
	}

	public void setNeedCheckFile(Boolean needCheckFile) {
		this.needCheckFile = needCheckFile;
	}

	public String getCheckFileExt() {
		return checkFileExt;
	}

	public void setCheckFileExt(String checkFileExt) {
		this.checkFileExt = checkFileExt;
	}

	public String getDataFileExt() {
		return dataFileExt;
	}

	public void setDataFileExt(String dataFileExt) {
		this.dataFileExt = dataFileExt;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "LocationEntity [path=" + path + ", dealPath=" + dealPath
				+ ", city=" + city + ", filenamePrefix=" + filenamePrefix
				+ ", needCheckFile=" + needCheckFile + ", checkFileExt="
				+ checkFileExt + ", dataFileExt=" + dataFileExt + ", fileType=" + fileType + ", code="
				+ code + "]";
	}

	/**
	 * Static accessor that returns the serialization version constant and reads no instance state.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
