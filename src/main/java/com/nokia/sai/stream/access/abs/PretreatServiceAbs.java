package com.nokia.sai.stream.access.abs;

import com.nokia.sai.stream.core.exception.AppException;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Base of the pretreat plugins named in the handle config. The map gives each attribute name its
 * column index in the split record.
 */
public abstract class PretreatServiceAbs implements Serializable {

	private static final long serialVersionUID = -5215704861237735482L;

	private HashMap<String, Integer> map;

	/**
	 * Changes the record before the checks run and returns it.
	 */
	public abstract <T> T pretreat(T t) throws AppException;

	public HashMap<String, Integer> getMap() {
		return map;
	}

	public void setMap(HashMap<String, Integer> map) {
		this.map = map;
	}
}
