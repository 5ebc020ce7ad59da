/*
 * Holds one SDTP group's settings: an authentication model string and a version/sub-version byte
 * pair, on top of the connection fields inherited from GroupEntity. SdtpConfigParse builds
 * instances from the <group> elements of sdtpConfig.xml.
 */
package com.nokia.sai.stream.core.config.ftp.sdtp;

import com.nokia.sai.stream.core.entity.GroupEntity;

/**
 * SDTP Configuration entity
 */
public class SdtpConfig extends GroupEntity {

	private static final long serialVersionUID = -4126163079734036282L;
	
	private String authenticModel;
	/**
	 * Both version fields are bytes, so only -128..127 fit, and callers must cast (for example
	 * (byte) 1 in main).
	 */
	private byte version;
	private byte subVersion;
	
	
	public String getAuthenticModel() {
		return authenticModel;
	}
	
	public void setAuthenticModel(String authenticModel) {
		this.authenticModel = authenticModel;
	}
	
	public byte getVersion() {
		return version;
	}
	
	public void setVersion(byte version) {
		this.version = version;
	}
	
	public byte getSubVersion() {
		return subVersion;
	}
	
	public void setSubVersion(byte subVersion) {
		this.subVersion = subVersion;
	}

	@Override
	public String toString() {
		// GroupEntity's own toString is appended after a comma, so the inherited connection fields
		// print after the SDTP ones.
		return "SdtpConfig [authenticModel=" + authenticModel + ", version="
				+ version + ", subVersion=" + subVersion + "],"+super.toString();
	}
	
	/**
	 * Builds a sample instance and prints it to standard error.
	 */
	public static void main(String[] args) {
		SdtpConfig config = new SdtpConfig();
		config.setHost("127.0.0.1");
		config.setPassword("123456");
		config.setPort(21);
		config.setUser("admin");
		config.setAuthenticModel("AAA");
		config.setVersion((byte) 1);
		config.setSubVersion((byte) 0);
		
		System.err.println(config.toString());
		
	}
	
}
