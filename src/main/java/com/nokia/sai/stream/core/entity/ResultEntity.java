package com.nokia.sai.stream.core.entity;

import java.io.Serializable;

/**
 * Reply of a remote metadata operation: a status flag, the data when the call succeeded and the
 * exception the remote side reported when it failed.
 */
public class ResultEntity<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean status;
	private T data;
	private Throwable exception;

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

}
