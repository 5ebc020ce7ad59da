/*
 * Turns batches of delimited text lines into typed XdrEntity records and wraps them in a
 * BatchXdrEntity. init builds three maps per source code: the input config, the field metadata,
 * and an attribute-name-to-array-index map. The metadata covers only the destinations that
 * getDestCodes selects. prepare reads the statistics debug flag and creates the report-time
 * parser. Both init and prepare must run before convert, because toXdr reads all of these. A line
 * that cannot be converted is logged and dropped rather than thrown, so the batch can hold fewer
 * records than there were input lines.
 */
package com.nokia.sai.stream.engine.converter;

import com.nokia.sai.stream.core.config.biz.inputer.InputConfig;
import com.nokia.sai.stream.core.config.biz.inputer.InputConfigParser;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.entity.BatchXdrEntity;
import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.StaticGlobalConfig;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.MetaCountAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaSource2XdrEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaSourceAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaSourceFieldEntity;
import com.nokia.sai.stream.core.util.JavassistUtil;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.engine.service.DiffTimePrintService;
import com.nokia.sai.stream.engine.service.ErrorStatisticsService;
import com.nokia.sai.stream.engine.service.InputerStatisticsService;
import com.nokia.sai.stream.engine.service.ReportTime2DateService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @description: 原始数据转换为RawCounter数据
 */
public class InoutEntity2RawCounterConverter extends BaseConverter {
	private static final long	serialVersionUID			= 1763565699582124662L;
	
	private static final AppLogger      logger                      = AppLoggerFactory.getLogger(InoutEntity2RawCounterConverter.class);
	
	/**
	 * Input config per source code; supplies the split char, the optional around char and the
	 * per-source error-line logging flag.
	 */
	private Map<String, InputConfig>    confMap;
	private Map<String, MetaSource2XdrEntity>   metaMap;
	/**
	 * Per source code, maps every attribute name to its slot in the attrs array; the same inner
	 * map is handed to each XdrEntity of that source.
	 */
	private Map<String, Map<String, Integer>> 	nameIndexMap;
	/**
	 * Compared case-insensitively, so "null", "NULL" and "Null" are all treated like an empty
	 * field.
	 */
	private final String nullChar = "NULL";
	
	private boolean debug_input_statistics = false;
	private DiffTimePrintService diffTimePrintService = null;
	private ReportTime2DateService reportTime2DateService = null;
	
	@Override
	public Object convert(Object data) {
		InOutEntity inOutEntity = (InOutEntity)data;
		try {
			// Any single line that fails yields no entity, so the list may be shorter than
			// getDatas(), or empty.
			List<XdrEntity> xdrEntitys = toXdrs(inOutEntity.getBizCode(), inOutEntity.getDatas(), System.currentTimeMillis());
			
			//组装XdrList到BatchXdrEntity
			BatchXdrEntity batchXdrEntity = new BatchXdrEntity();
			batchXdrEntity.setSourceCode(inOutEntity.getBizCode());
			batchXdrEntity.setXdrList(xdrEntitys);
			return batchXdrEntity;
			
		} catch (AppException e) {
			logger.error("InoutEntity2RawCounterConverter convert error : bizCode = " + inOutEntity.getBizCode() + "; data = " + inOutEntity.getData(), e);
		}
		// Reached only when toXdrs throws AppException, so callers must handle a null batch.
		return null;
	}
	
	/**
	 *@description: 根据数据源定义转换成XdrEntity
	 */
	public XdrEntity toXdr(String sourceCode, String line, long currentTimeMillis) throws AppException {
		InputConfig conf = confMap.get(sourceCode);
		if (conf == null) {
			logger.error("Inputer : sourceCode: {} config could not be found !", sourceCode);
			return null;
		}
		MetaSource2XdrEntity metaSource2XdrEntity = metaMap.get(sourceCode);
		if(metaSource2XdrEntity == null) {
			logger.error("Inputer : sourceCode: {} metaExRawCounter could not be found !", sourceCode);
			return null;
		}
		List<MetaSourceFieldEntity> sourceFieldList = metaSource2XdrEntity.getSourceFieldList();
		
		//通过Javassist获取该数据源的XdrEntity实例
		XdrEntity xdr = JavassistUtil.getXdrInstance(sourceCode);
		// The array length comes from the metadata, not the line; slots for source and count
		// attributes indexed in init are not filled here and stay null.
		xdr.setNameIndexMap(nameIndexMap.get(sourceCode));
		xdr.setAttrs(new Object[metaSource2XdrEntity.getXdrArrLength()]);
		
		xdr.setSrcLine(line);
		try {
			String[] lineSplitArr = StringUtil.split(line, conf.getSplitChar());
			int metaFieldsCount = sourceFieldList.size();
			// This only compares counts; a getFieldNumber beyond the split length still throws,
			// and the outer catch then drops the whole line.
			if (lineSplitArr.length < metaFieldsCount) {
				logger.error("toXdr less column error, lineSplitArr[{}] < {}[exCounter-fields in rawCounter]; sourceCode = {}; line = {}", 
						lineSplitArr.length, metaFieldsCount, sourceCode, line);
				return null;
			}
			
			String aroundChar = conf.getAroundChar();
			for (int i = 0; i < metaFieldsCount; i++) {
				MetaSourceFieldEntity metaSourceFieldEntity = sourceFieldList.get(i);
				String fieldValue = lineSplitArr[metaSourceFieldEntity.getFieldNumber()];
				// With aroundChar "\"" the value "\"abc\"" gives indexOf 0 and lastIndexOf 4, so
				// substring(1, 4) is "abc". A value without the char gives lastIndexOf -1,
				// substring throws, and the line is dropped.
				if(aroundChar != null && !"".equals(aroundChar.trim())) {
					fieldValue = fieldValue.substring(fieldValue.indexOf(aroundChar) + 1, fieldValue.lastIndexOf(aroundChar));
				}
				// This parse sits outside the per-field try, so a bad report time drops the whole
				// line instead of one field.
				if(metaSourceFieldEntity.getReportTimeTag() == 1) {
					Date reportTimeDate = reportTime2DateService.translateReportTime2Date(fieldValue, metaSourceFieldEntity.getDateFormat());
					xdr.setReportTimeDate(reportTimeDate);
				}
				// A parse failure here is logged per field; the slot stays null from the fresh
				// array and the remaining fields are still filled.
				try {
					// For example, "3.5" becomes the Double 3.5, while "" or "NULL" leaves the
					// slot null.
					if ("Double".equalsIgnoreCase(metaSourceFieldEntity.getDataType())) {
						if (!("".equals(fieldValue) || nullChar.equalsIgnoreCase(fieldValue))) {
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = Double.parseDouble(fieldValue);
						} else {
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = null;
						}
					} else if ("Long".equalsIgnoreCase(metaSourceFieldEntity.getDataType())) {
						if (!("".equals(fieldValue) || nullChar.equalsIgnoreCase(fieldValue))) {
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = Long.parseLong(fieldValue);
						} else {
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = null;
						}
					} else {
						// Non-numeric types map empty and NULL values to "" rather than null,
						// unlike Double and Long.
						if (("".equals(fieldValue) || nullChar.equalsIgnoreCase(fieldValue))) {
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = "";
						} else {
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = fieldValue;
						}
					}
				} catch (Exception e) {
					logger.error("Converter line to xdr error! sourceCode=" + sourceCode + "; [FieldNum]:"
							+ metaSourceFieldEntity.getFieldNumber() + " [value]:" + fieldValue, e);
				}
			}
			// Returned even when some individual fields failed to parse in the inner catch.
			return xdr;
		} catch (Exception e) {
			// Statistics count the failed line only when debug.inputer.statistics was true in
			// prepare; logging depends on the source's own flag.
			if(debug_input_statistics)
				ErrorStatisticsService.getInstance().exeLine(sourceCode, line);
			if(conf.getDebug_errorLine()) {
				logger.error("Inputer : toXdr error , sourceCode :" + sourceCode, e);
				logger.error("ERROR_LINE~[sourceCode:]" + sourceCode + "   [line:]" + line);
			}
		}
		return null;
	}
	
	/**
	 * Returns an empty list when the source code has no input config; empty strings are skipped
	 * with a warning, and lines whose toXdr returns null are left out.
	 */
	private List<XdrEntity> toXdrs(String sourceCode, List<String> datas,long currentTimeMillis) throws AppException {
		List<XdrEntity> list = new ArrayList<XdrEntity>();
		InputConfig conf = confMap.get(sourceCode);
		if (conf == null) {
			logger.warn("InoutEntity2RawCounterConverter toXdrs warning , InputConfig is null ; sourceCode = {}", sourceCode);
			return list;
		}
		for (String str : datas) {
			if ("".equals(str)) {
				logger.warn("InoutEntity2RawCounterConverter toXdr warning , line is null ; sourceCode = {}", sourceCode);
				continue;
			}
			// Counts every non-empty line before conversion, whether or not it converts.
			if(debug_input_statistics)
				InputerStatisticsService.getInstance().exeLine(sourceCode, str);
			
			XdrEntity entity = toXdr(sourceCode, str, currentTimeMillis);
			if (entity != null)
				list.add(entity);
		}
		return list;
	}
	
	@Override
	public void init() throws AppException {
		MetaService metaService = MetaDataResource.getMetaService();
		confMap = new HashMap<String, InputConfig>();
		metaMap = new HashMap<String, MetaSource2XdrEntity>();
		nameIndexMap = new HashMap<String, Map<String, Integer>>(); 
		// A later config with the same source code overwrites the earlier entries in all three
		// maps.
		for (InputConfig inputConfig : InputConfigParser.getConfigList()) {
			confMap.put(inputConfig.getSourceCode(), inputConfig);
			//查询源上报数据对应的输出表元数据信息
			MetaSource2XdrEntity entity = metaService.getSource2XdrInfo(inputConfig.getSourceCode(), getDestCodes());
			metaMap.put(inputConfig.getSourceCode(), entity);
			nameIndexMap.put(inputConfig.getSourceCode(), new HashMap<String, Integer>());
			
			// Fields are indexed first, then source attributes, then count attributes, so a
			// repeated attribute name keeps the index from the last list.
			for(MetaSourceFieldEntity metaSourceFieldEntity : entity.getSourceFieldList()) {
				nameIndexMap.get(inputConfig.getSourceCode()).put(metaSourceFieldEntity.getAttrName(), metaSourceFieldEntity.getArrIndex());
			}
			for(MetaSourceAttrEntity metaSourceAttrEntity : entity.getSourceAttrList()) {
				nameIndexMap.get(inputConfig.getSourceCode()).put(metaSourceAttrEntity.getAttrName(), metaSourceAttrEntity.getArrIndex());
			}
			for(MetaCountAttrEntity metaCountAttrEntity : entity.getCountAttrList()) {
				nameIndexMap.get(inputConfig.getSourceCode()).put(metaCountAttrEntity.getAttrName(), metaCountAttrEntity.getArrIndex());
			}
		}
		printMetaData();
	}
	
	private void printMetaData() {
		for(String sourceCode : metaMap.keySet()) {
			logger.info("printSource2XdrMetaData=>sourceCode="+sourceCode);
			logger.info(metaMap.get(sourceCode).toString());
		}
	}

	/**
	 * Builds a set, so destination codes repeated across outputer configs appear once.
	 */
	private Set<String> getDestCodes() throws AppException {
		Set<String> destCodes = new HashSet<String>();
		FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
		List<FileOutputerConfig> fileOutputerConfigList = fileOutputerConfigParser.getConfigList();
		for(FileOutputerConfig fileOutputerConfig : fileOutputerConfigList) {
			//大于等于5的输出类型，需要从源上报字段映射出
			if (fileOutputerConfig.getOutPutType() >= 5)
				destCodes.add(fileOutputerConfig.getDestCode());
		}
		return destCodes;
	}
	
	@Override
	public void prepare() throws AppException {
		// Boolean.valueOf gives true only for "true" in any case; other values give false, and an
		// absent key keeps the default false.
		if(StaticGlobalConfig.getGlobalConfig("debug.inputer.statistics") != null)
			debug_input_statistics = Boolean.valueOf(StaticGlobalConfig.getGlobalConfig("debug.inputer.statistics"));
		
		diffTimePrintService = new DiffTimePrintService();
		// Without this, toXdr fails on any report-time field and drops the line.
		reportTime2DateService = new ReportTime2DateService();
	}
}
