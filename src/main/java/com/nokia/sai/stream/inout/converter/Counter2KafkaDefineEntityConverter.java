/*
 * Turns counter entities into Kafka send entities whose payload is serialized using each
 * destination's output config. init reads the file output configs and builds three lookups. The
 * first maps runtime counter class name to destination code, only for output type 5 or higher. The
 * second maps destination code to its config, and the third maps destination code to topic and
 * Kafka service name. prepare creates the serializer; because that field is transient, it is null
 * after deserialization until prepare runs again. convert tags each counter with a business type
 * and code, then fills in the key, the serialized value, the topic and the service.
 */
package com.nokia.sai.stream.inout.converter;

import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.entity.IKpiEntityFormula;
import com.nokia.sai.stream.core.entity.KeyValueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.shuffle.CounterSerializer;
import com.nokia.sai.stream.core.shuffle.entity.KafkaSerializeEntity;
import com.nokia.sai.stream.core.util.JavassistUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Counter2KafkaDefineEntityConverter extends BaseConverter{

	private static final long serialVersionUID = 1L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(Counter2KafkaEntityConverter.class);
	
	/**
	 * Holds only destinations with output type 5 or higher, so convert drops counters of any other
	 * class.
	 */
	private Map<String, String> className2Code;
	/**
	 * Holds every configured destination whatever its output type, with the last config winning on
	 * a duplicate destCode.
	 */
	private Map<String, FileOutputerConfig> fileOutputerConfigMap;
	/**
	 * The key is the topic and the value is the Kafka service name, for every configured
	 * destination.
	 */
	private Map<String, KeyValueEntity<String, String>> kafkaSenderInfos;
	
	private transient CounterSerializer counterSerializer;
	
	@Override
	public void init() throws AppException {
		logger.info("Counter2KafkaDefineEntityConverter init start");
		className2Code  = new HashMap<>();
		
		final Set<String> destCodes = new HashSet<>();
		final List<FileOutputerConfig> fileOutputerConfigList = new FileOutputerConfigParser().getConfigList();
		for (final FileOutputerConfig fileOutputerConfig : fileOutputerConfigList) {
			if(fileOutputerConfig.getOutPutType() >= 5){
				destCodes.add(fileOutputerConfig.getDestCode());
			}
		}
		// Going through the set first removes duplicate destCodes, so each class name is mapped
		// and logged once.
		for (final String destCode : destCodes) {
			final String counterClassName = JavassistUtil.getCounterClassName(destCode);;
			className2Code.put(counterClassName, destCode);
			logger.info("Counter2KafkaDefineEntityConverter counterClassName:"+counterClassName+"->destCode:"+destCode);
		}
		
		kafkaSenderInfos = new HashMap<>();
		fileOutputerConfigMap = new HashMap<>();
		KeyValueEntity<String, String> kafkaSenderInfo = null;
		for (FileOutputerConfig fileOutputerConfig : fileOutputerConfigList) {
			kafkaSenderInfo = new KeyValueEntity<String, String>(fileOutputerConfig.getTopic(), fileOutputerConfig.getKafkaServiceName());
			kafkaSenderInfos.put(fileOutputerConfig.getDestCode(), kafkaSenderInfo);
			fileOutputerConfigMap.put(fileOutputerConfig.getDestCode(), fileOutputerConfig);
		}
		
		logger.info("Counter2KafkaDefineEntityConverter init succeed.");
	}

	@Override
	public void prepare() throws AppException {
		counterSerializer = new CounterSerializer();
	}

	@Override
	public Object convert(Object data) {
		CounterEntity counterEntity = (CounterEntity) data;
		// Business type 3 marks KPI formula entities and 2 marks plain counters.
		int bizType = 2;
		if (counterEntity instanceof IKpiEntityFormula) {
			bizType = 3;
		}
		// The lookup is by runtime class name, which must equal
		// JavassistUtil.getCounterClassName(destCode). An unmapped class has no sender, so it is
		// dropped and the rest of the batch goes on.
		String bizCode = className2Code.get(counterEntity.getClass().getName());
		if (bizCode == null) {
			return null;
		}
		FileOutputerConfig kafkaOutput = fileOutputerConfigMap.get(bizCode);
		final KafkaSerializeEntity kafkaSerializeEntity = new KafkaSerializeEntity(bizType, bizCode);
		// The entity's hashCode is the message key, so counters that are equal share a key.
		int key = counterEntity.hashCode();
		// The payload is serialized with this destination's own config, found through the same
		// bizCode.
		String value = counterSerializer.writeObjectDefine(counterEntity, kafkaOutput);
		kafkaSerializeEntity.setData(key, value);
		// Every mapped bizCode has a sender entry, since both maps are built from the same config
		// list.
		KeyValueEntity<String, String> kafkaSenderInfo = kafkaSenderInfos.get(bizCode);
		kafkaSerializeEntity.setTopic(kafkaSenderInfo.getKey());
		kafkaSerializeEntity.setServiceName(kafkaSenderInfo.getValue());
		return kafkaSerializeEntity;
	}

}
