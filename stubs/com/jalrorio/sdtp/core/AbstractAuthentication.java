/*
 * Stand-in for the SDTP client library's com.jalrorio.sdtp.core.AbstractAuthentication, written
 * from its callers in this project.
 */
package com.jalrorio.sdtp.core;

/**
 * How an SDTP client logs in to the server, with the protocol version and sub-version it speaks.
 * The modes are the constants; setVersion and setSubVersion return a copy with the value set, so
 * the shared constants stay unchanged.
 */
public abstract class AbstractAuthentication {

	public static final AbstractAuthentication LTE_2_2_0 = new Mode("LTE_2_2_0", true, (byte) 0, (byte) 0);

	public static final AbstractAuthentication NO_AUTHENTICATION = new Mode("NO_AUTHENTICATION", false, (byte) 0, (byte) 0);

	public static final AbstractAuthentication NET_LOG_SYSTEM = new Mode("NET_LOG_SYSTEM", true, (byte) 0, (byte) 0);

	private final String name;
	private final boolean withCredentials;
	private final byte version;
	private final byte subVersion;

	AbstractAuthentication(String name, boolean withCredentials, byte version, byte subVersion) {
		this.name = name;
		this.withCredentials = withCredentials;
		this.version = version;
		this.subVersion = subVersion;
	}

	public AbstractAuthentication setVersion(byte version) {
		return new Mode(name, withCredentials, version, subVersion);
	}

	public AbstractAuthentication setSubVersion(byte subVersion) {
		return new Mode(name, withCredentials, version, subVersion);
	}

	String getName() {
		return name;
	}

	/**
	 * True when the login carries the user and password.
	 */
	boolean isWithCredentials() {
		return withCredentials;
	}

	byte getVersion() {
		return version;
	}

	byte getSubVersion() {
		return subVersion;
	}

	private static final class Mode extends AbstractAuthentication {
		Mode(String name, boolean withCredentials, byte version, byte subVersion) {
			super(name, withCredentials, version, subVersion);
		}
	}
}
