/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.common.MetaException, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.common;

/**
 * Failure of a metadata library call: a config file that cannot be read or a remote call that
 * failed.
 */
public class MetaException extends Exception {

	private static final long serialVersionUID = 1L;

	public MetaException(String message) {
		super(message);
	}

	public MetaException(String message, Throwable cause) {
		super(message, cause);
	}

}
