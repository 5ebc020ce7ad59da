/*
 * Splits raw input messages into a business code and the records of their body, building on the
 * head splitting and header filtering of DefaultResolver. On the header-keyed path the header maps
 * to a business code through header2BizCodeMap, and that code picks the line separator from
 * lineSeparatorMap. On the service-keyed path the service name picks the separator directly.
 */
package com.nokia.sai.stream.access.interfaces.service;

import com.nokia.sai.stream.core.entity.KeyValueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.List;
import java.util.Map;

public class AccessKafkaInputResolver extends DefaultResolver {

	private String headSeparator;
	private Map<String,String> lineSeparatorMap = null;

	public AccessKafkaInputResolver(Map<String, String> header2BizCodeMap, String headSeparator, 
			Map<String,String> lineSeparatorMap) {
		super(header2BizCodeMap);
		this.headSeparator = headSeparator;
		this.lineSeparatorMap = lineSeparatorMap;
	}

	/**
	 * Returns null when the header is not a key of header2BizCodeMap, so callers must treat null
	 * as "skip this message". A message without the head separator throws from readString instead.
	 */
	public KeyValueEntity<String,String[]> readObjectList(String input) throws AppException{
		KeyValueEntity<String,String> keyValueEntity = readString(input , headSeparator);
		if(filter(keyValueEntity)){
			return readObjectList(keyValueEntity);
		}
		return null;
	}
	public KeyValueEntity<String,String[]> readObjectList(KeyValueEntity<String,String> keyValueEntity) throws AppException{
		if(keyValueEntity==null){
			return null;
		}
		String bizCode = header2BizCodeMap.get(keyValueEntity.getKey());
		// The separator is found through the business code, not through the raw header.
		String[] objStrs = StringUtil.split(keyValueEntity.getValue(), lineSeparatorMap.get(bizCode));
		return new KeyValueEntity<String, String[]>(bizCode,objStrs);
	}
    public List<String> readObjectList(String serviceName, String msg) throws AppException {
        if (lineSeparatorMap.containsKey(serviceName)) {
            return readStringList(msg, lineSeparatorMap.get(serviceName));
        } else {
            // Throws rather than returning null, so an unconfigured service is not silently
            // dropped.
            throw new AppException("access service:" + serviceName + " get lineSeparator error,please check!");
        }
    }
}
