/*
 * Converts each InOutEntity record into a FileStreamEntity whose payload is the record's text
 * encoded as bytes. init must run before convert. It loads the file outputer configurations and
 * indexes them by destination code. convert then looks up the configuration by the record's
 * business code, copies the business code and slice time, and encodes the data with the configured
 * charset or the JVM default.
 */
package com.nokia.sai.stream.inout.converter;

import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.entity.FileStreamEntity;
import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inout2FileStreamConverter extends BaseConverter {
	private static final AppLogger logger = AppLoggerFactory.getLogger(Inout2FileStreamConverter.class);
	private Map<String, FileOutputerConfig> outputerConfigs;
	private static final long serialVersionUID = 7741565661262293382L;

	@Override
	public void init() throws AppException {
		FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
		List<FileOutputerConfig> fileOutputerConfigList = fileOutputerConfigParser.getHdfsConfigList();
		this.outputerConfigs = new HashMap<String, FileOutputerConfig>();
		for(FileOutputerConfig fileOutputerConfig : fileOutputerConfigList){
			// When two configurations share a destination code, the later one in the list replaces
			// the earlier one.
			this.outputerConfigs.put(fileOutputerConfig.getDestCode(), fileOutputerConfig);
		}
	}

	@Override
	public void prepare() throws AppException {
		
	}

	@Override
	public Object convert(Object data) {
		InOutEntity inOutEntity = (InOutEntity)data;
		// The record's business code is matched against the destination codes indexed in init.
		// Each incoming business code needs an entry, because the result is dereferenced below
		// without a null check.
		FileOutputerConfig fileOutputerConfig = this.outputerConfigs.get(inOutEntity.getBizCode());
		FileStreamEntity fileStreamEntity = new FileStreamEntity();
		fileStreamEntity.setBizCode(inOutEntity.getBizCode());
		fileStreamEntity.setSliceTime(inOutEntity.getSliceTime());
		if(fileOutputerConfig.getFileEncoding() != null){
			try {
				fileStreamEntity.setData(inOutEntity.getData().getBytes(fileOutputerConfig.getFileEncoding()));
			} catch (UnsupportedEncodingException e) {
				logger.error("outputer UnsupportedEncodingException!", e);
				return null;
			}
		} else{
			// With no encoding configured, the bytes come from the JVM's default charset, so
			// output can differ between hosts.
			fileStreamEntity.setData(inOutEntity.getData().getBytes());
		}
		
		return fileStreamEntity;
	}

}
