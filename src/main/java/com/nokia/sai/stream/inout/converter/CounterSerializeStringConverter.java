/*
 * Turns counter entities into shuffle entities whose payload is the counter serialized to a
 * string. For output types 5 and above, init maps generated counter class name to destination code
 * and to output config. prepare hands the configs to a new serializer, which is transient and so
 * must be rebuilt after deserialization. convert tags each counter with business type 3 for KPI
 * formula entities or 2 otherwise, plus the destination code. It uses the counter's hash code as
 * the key and the serialized string as the value.
 */
package com.nokia.sai.stream.inout.converter;

import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.entity.IKpiEntityFormula;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.shuffle.CounterSerializer;
import com.nokia.sai.stream.core.shuffle.entity.ShuffleSerializeEntity;
import com.nokia.sai.stream.core.util.JavassistUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CounterSerializeStringConverter extends BaseConverter{

	private static final long serialVersionUID = 1L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(CounterSerializeStringConverter.class);
	
	private Map<String, String> className2Code;
	/**
	 * Uses the same class-name keys as className2Code, with the last config winning on a duplicate
	 * destCode.
	 */
	private Map<String, FileOutputerConfig> outputConfigs;
	
	private transient CounterSerializer counterSerializer;
	
	@Override
	public void init() throws AppException {
		logger.info("CounterSerializeConverter init start");
		className2Code  = new HashMap<>();
		outputConfigs  = new HashMap<>();
		
		final Set<String> destCodes = new HashSet<>();
		final List<FileOutputerConfig> fileOutputerConfigList = new FileOutputerConfigParser().getConfigList();
		for (final FileOutputerConfig fileOutputerConfig : fileOutputerConfigList) {
			if(fileOutputerConfig.getOutPutType() >= 5){
				String destCode = fileOutputerConfig.getDestCode();
				destCodes.add(destCode);
				String counterClassName = JavassistUtil.getCounterClassName(destCode);
				outputConfigs.put(counterClassName, fileOutputerConfig);
			}
		}
		for (final String destCode : destCodes) {
			final String counterClassName = JavassistUtil.getCounterClassName(destCode);;
			className2Code.put(counterClassName, destCode);
			logger.info("CounterSerializeConverter counterClassName:"+counterClassName+"->destCode:"+destCode);
		}
		logger.info("CounterSerializeConverter init end");
	}

	@Override
	public void prepare() throws AppException {
		counterSerializer = new CounterSerializer();
		counterSerializer.setOutputConfigs(outputConfigs);
	}

	@Override
	public Object convert(Object data) {
		CounterEntity counterEntity = (CounterEntity) data;
		int bizType = 2;
		if (counterEntity instanceof IKpiEntityFormula) {
			bizType = 3;
		}
		String bizCode = className2Code.get(counterEntity.getClass().getName());
		final ShuffleSerializeEntity<String> shuffleSerializeEntity = new ShuffleSerializeEntity<>(bizType, bizCode);
		int key = counterEntity.hashCode();
		// Serializes with the configs set in prepare. Calling convert before prepare fails because
		// the serializer is still null.
		String value = counterSerializer.writeObject(counterEntity);
		shuffleSerializeEntity.setData(key, value);
		return shuffleSerializeEntity;
	}

}
