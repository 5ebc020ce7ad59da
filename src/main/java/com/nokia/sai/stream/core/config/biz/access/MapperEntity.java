package com.nokia.sai.stream.core.config.biz.access;

import java.io.Serializable;

/**
 * One mapper of a handle transform: a source value (name) and what it maps to (value).
 */
public class MapperEntity implements Serializable {

	private static final long serialVersionUID = -2217290735836517613L;

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "MapperEntity [name=" + name + ", value=" + value + "]";
	}
}
