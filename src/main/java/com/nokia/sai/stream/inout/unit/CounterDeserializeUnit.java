/*
 * Turns KeyValueEntity inputs into counter or KPI object lists. init loads the file outputer
 * configs. prepare blocks until "ExchangePrepared" is true, then maps each output-type-5
 * destination code's version (from getBizCode2VerMap(2)) and each type-6 one (from
 * getBizCode2VerMap(3)) back to that code. It throws if a code is absent or the lookup returns
 * null. The resulting CounterDeserializer is transient, so it exists only after prepare runs on
 * the current instance.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.entity.KeyValueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.FlatUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.shuffle.CounterDeserializer;
import com.nokia.sai.stream.core.util.StateUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Same setup as CounterDeserializeStringUnit, but each input is a KeyValueEntity passed to
 * deserializeObjectList.
 */
public class CounterDeserializeUnit extends FlatUnit {

	private static final long serialVersionUID = -2672147164887266476L;
    private static final AppLogger logger = AppLoggerFactory.getLogger(CounterDeserializeUnit.class);

	private List<FileOutputerConfig> fileOutputerConfigList;
	private transient CounterDeserializer counterDeserializer;

	@Override
	public void init() throws AppException {
		FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
		fileOutputerConfigList = fileOutputerConfigParser.getConfigList();
	}

	@Override
	public void prepare() throws AppException {

		// Polls once a second until the exchange flag is set. An interrupt is logged, the interrupt
		// status is restored and prepare aborts.
		while (!StateUtil.is("ExchangePrepared", true)) {
			try {
				Thread.sleep(1000);
				logger.info("waiting exchange prepared!");
			} catch (InterruptedException e) {
				logger.error("", e);
				Thread.currentThread().interrupt();
				throw new AppException("Interrupted while waiting exchange prepared.");
			}
		}

		// If two destination codes resolve to the same version, the one from the later config is
		// kept.
		Map<Integer, String> ver2BizCodeMap = new HashMap<Integer, String>();
		Map<String, Integer> counterBizCode2VerMap = MetaDataResource.getBizCode2VerMap(2);
		Map<String, Integer> kpiBizCode2VerMap = MetaDataResource.getBizCode2VerMap(3);

		for (FileOutputerConfig fileOutputerConfig : fileOutputerConfigList) {
			// Only output types 5 and 6 contribute; other configs are ignored here.
			if (fileOutputerConfig.getOutPutType() == 5) {
				if (counterBizCode2VerMap == null  || !counterBizCode2VerMap.containsKey(fileOutputerConfig.getDestCode())) {
					throw new AppException("MetaDataResource counterBizCode2VerMap bizCode[" + fileOutputerConfig.getDestCode() + "] not found.");
				}
				ver2BizCodeMap.put(counterBizCode2VerMap.get(fileOutputerConfig.getDestCode()), fileOutputerConfig.getDestCode());
			}
			if (fileOutputerConfig.getOutPutType() == 6) {
				if (kpiBizCode2VerMap == null || !kpiBizCode2VerMap.containsKey(fileOutputerConfig.getDestCode())) {
					throw new AppException("MetaDataResource kpiBizCode2VerMap bizCode[" + fileOutputerConfig.getDestCode() + "] not found.");
				}
				ver2BizCodeMap.put(kpiBizCode2VerMap.get(fileOutputerConfig.getDestCode()), fileOutputerConfig.getDestCode());
			}
		}

		counterDeserializer = new CounterDeserializer(ver2BizCodeMap);
	}

	@Override
	public Collection<?> execute(Object data) {
		try {
			// Input that is not a KeyValueEntity throws ClassCastException, which is not caught
			// here; only AppException is logged, and execute then returns null.
			return counterDeserializer.deserializeObjectList((KeyValueEntity)data);
		} catch (AppException e) {
			logger.error("CounterDeserializeUnit AppException", e);
		}
		return null;
	}
}
