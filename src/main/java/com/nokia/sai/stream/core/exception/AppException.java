/*
 * Checked exception with a message and optional cause, thrown here when configuration names fail
 * to resolve.
 */
package com.nokia.sai.stream.core.exception;

public class AppException extends Exception {
	private static final long serialVersionUID = 656298048685356093L;

	public AppException(String msg) {
		super(msg);
	}

	public AppException() {
		super();
	}
	
	public AppException(String msg, Throwable t) {
		super(msg, t);
	}
}
