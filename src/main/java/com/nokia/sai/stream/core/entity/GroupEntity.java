/*
 * A serializable bean that holds a server address and login, filled through setters and read
 * through getters. Its toString prints host, port and user for logs.
 */
package com.nokia.sai.stream.core.entity;

import java.io.Serializable;

/**
 * Host, port and login shared by the FTP and SDTP server groups.
 */
public class GroupEntity implements Serializable {

	/**
	 * The fixed serialVersionUID keeps serialized instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -1858069467011924618L;

	private String host;
	/**
	 * port is a primitive int, so a port that was never set reads as 0 rather than null.
	 */
	private int port;
	private String user;
	private String password;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The password is left out.
	 */
	@Override
	public String toString() {
		return "GroupEntity [host=" + host + ", port=" + port + ", user=" + user + "]";
	}
}
