/*
 * Stand-in for the dimension client library's AppException, written from its callers in this
 * project.
 */
package com.nokia.sai.dimension.commons.exception;

/**
 * Checked exception of the dimension client.
 */
public class AppException extends Exception {

	private static final long serialVersionUID = 4019867324358210371L;

	public AppException(String msg) {
		super(msg);
	}

	public AppException(String msg, Throwable t) {
		super(msg, t);
	}
}
