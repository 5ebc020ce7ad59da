/*
 * Collects the fields of a log line through setters and renders them as one JSON object with
 * fastjson on each toString call.
 */
package com.nokia.sai.stream.core.logger.entity;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One statistics log line: the action, the service and any further tags, written as JSON by
 * toString.
 */
public class LogEntity {

	private Object action;
	private Object service;
	/**
	 * Insertion-ordered, so extra tags appear in the JSON in the order they were set, and setting
	 * a key again replaces its value.
	 */
	private Map<String, Object> otherTagMap = new LinkedHashMap<String, Object>();

	public void setAction(Object action) {
		this.action = action;
	}

	public void setService(Object service) {
		this.service = service;
	}

	public void setOtherTag(String key, Object value) {
		otherTagMap.put(key, value);
	}

	/**
	 * Copies the entries into the own map instead of keeping the caller's map; a null argument
	 * throws NullPointerException.
	 */
	public void setOtherTagMap(Map<String, Object> otherTagMap) {
		this.otherTagMap.putAll(otherTagMap);
	}

	@Override
	public String toString() {
		// action and service go in first, but a tag named action or service overwrites them
		// because putAll runs last.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("action", action);
		map.put("service", service);
		map.putAll(otherTagMap);
		return JSON.toJSONString(map);
	}
}
