/*
 * Turns Kafka messages holding ex-counter records into one batch of XDR entities for each message.
 * init() must run before prepare(), because prepare() walks the inputConfigs that init() fills.
 * init() loads the source-to-XDR metadata and the attribute-name-to-index maps for each configured
 * source code. prepare() builds the version-to-source-code map that the deserializer needs.
 * convert() then decodes the message, splits it into records keyed by source code and turns each
 * record into a typed XDR through toXdr(). It drops records that fail and, when enabled, reports
 * row and size counts per source code and status through StatCollector.
 */
package com.nokia.sai.stream.engine.converter;

import com.nokia.sai.stream.core.config.biz.inputer.InputConfig;
import com.nokia.sai.stream.core.config.biz.inputer.InputConfigParser;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.BatchXdrEntity;
import com.nokia.sai.stream.core.entity.KafkaInputEntity;
import com.nokia.sai.stream.core.entity.KeyValueEntity;
import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.StaticGlobalConfig;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.MetaSource2XdrEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaSourceAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaSourceFieldEntity;
import com.nokia.sai.stream.core.shuffle.ExCounterDeserializer;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.statistics.enums.StatusEnum;
import com.nokia.sai.stream.core.util.JavassistUtil;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.engine.service.ReportTime2DateService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts ex-counter kafka messages into batches of XDR entities for later bolts.
 */
public class ExCounter2RawCounterConverter extends BaseConverter {

    private static final long  serialVersionUID = 1763565699582124662L;
    private static final AppLogger logger		= AppLoggerFactory.getLogger(ExCounter2RawCounterConverter.class);
    /**
     * Text that marks a missing value; it is compared ignoring case, so "null" and "Null" count as
     * missing too.
     */
    private final String     nullChar           = "NULL";
    /**
     * Keyed by source code and filled in init(); toXdr() reads each source's debug_errorLine flag
     * from here.
     */
    private Map<String, InputConfig> inputConfigs;
    /**
     * Metadata for each configured source code; a record whose key is not here makes toXdr()
     * throw.
     */
    private Map<String, MetaSource2XdrEntity> metaMap;
	// <bizcode,<attrname,index>>
	private Map<String,Map<String, Integer>> nameIndexMap;
	//statistics_info_log
	private boolean statistics_info_log = false;
	/**
	 * Only set in prepare() when statistics.info.log is true.
	 */
	private StatCollector statCollector = null;

	private ReportTime2DateService reportTime2DateService = null;
	/**
	 * Built in prepare(), so convert() and toXdr() need prepare() to have run first.
	 */
	private ExCounterDeserializer exCounterDeserializer = null;

	public ExCounter2RawCounterConverter() {

	}

	@Override
	public Object convert(Object data) {
		try {
            KafkaInputEntity kafkaInputEntity = (KafkaInputEntity) data;
            String msg = new String(kafkaInputEntity.getMsgBytes(), kafkaInputEntity.getCharset());
			// Each entry's key is the record's source code and its value is the raw line that
			// toXdr() splits again.
			List<KeyValueEntity<String, String>> excounters = exCounterDeserializer.readObjectList(msg);
            if (excounters == null || excounters.size() == 0) {
                return null;
            }

            // The batch takes the source code of the first record only, even if later records
            // carry other keys.
            String sourcecode = excounters.get(0).getKey();
            // Counts every record before conversion, so the success row count also includes
            // records that toXdr() later drops.
            long linenum = excounters.size();

            if (statistics_info_log) {
                try {
                    // The size is the message's character count after decoding, not its byte
                    // count.
                    doLogStats(sourcecode, StatusEnum.success.name(), linenum, msg.length());
                } catch (Exception e) {
                    logger.error("ExCounter2RawCounterConverter doLogStats error,", e);
                }
            }

            List<XdrEntity> list = new ArrayList<XdrEntity>();
            // Records that toXdr() returns as null are skipped, so the batch can be shorter than
            // the message or even empty.
            for (KeyValueEntity<String, String> excounter : excounters) {
                XdrEntity entity = toXdr(excounter);
                if (entity != null) {
                    list.add(entity);
                }
            }
            BatchXdrEntity batchXdrEntity = new BatchXdrEntity();
            batchXdrEntity.setSourceCode(sourcecode);
            batchXdrEntity.setXdrList(list);

            return batchXdrEntity;
		} catch (AppException e) {
			// Reached when toXdr() meets a source code missing from metaMap; that one record
			// throws, so the whole message yields no batch.
			return null;
		}
	}

	@Override
	public void prepare() throws AppException {
		// The flag stays false when the key is absent, and then no statistics are collected in
		// convert().
		if (StaticGlobalConfig.getGlobalConfig("statistics.info.log") != null) {
			statistics_info_log = Boolean.valueOf(StaticGlobalConfig.getGlobalConfig("statistics.info.log"));
			if (statistics_info_log) {
				statCollector = StatCollector.get();
			}
		}
		reportTime2DateService = new ReportTime2DateService();
        Map<Integer, String> ver2BizCodeMap = new HashMap<Integer, String>();
        // Each configured source code must have a version here, or prepare() fails with an
        // AppException. If two source codes share a version, the later one in the loop replaces
        // the earlier.
        Map<String, Integer> excounterBizCode2VerMap = MetaDataResource.getBizCode2VerMap(0);
        for (InputConfig inputConfig : this.inputConfigs.values()) {
            if (excounterBizCode2VerMap == null || !excounterBizCode2VerMap.containsKey(inputConfig.getSourceCode())) {
                throw new AppException("MetaDataResource excounterBizCode2VerMap bizCode["
                        + inputConfig.getSourceCode() + "] not found.");
            }
            ver2BizCodeMap.put(excounterBizCode2VerMap.get(inputConfig.getSourceCode()), inputConfig.getSourceCode());
        }
		exCounterDeserializer = new ExCounterDeserializer(ver2BizCodeMap);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void init() throws AppException {
		MetaService metaService = MetaDataResource.getMetaService();
		this.inputConfigs = new HashMap<String, InputConfig>();
		for (InputConfig inputConfig : InputConfigParser.getConfigList()) {
			inputConfigs.put(inputConfig.getSourceCode(), inputConfig);
		}
		metaMap = new HashMap<String, MetaSource2XdrEntity>();
		nameIndexMap = new HashMap<String,Map<String, Integer>>();
		// For each source code, field names are entered first and attribute names second, so an
		// attribute whose name matches a field overrides that field's index.
		for (InputConfig inputConfig : inputConfigs.values()) {
			MetaSource2XdrEntity entity = metaService.getSource2XdrInfo(inputConfig.getSourceCode(), this.getDestCodes());
			metaMap.put(inputConfig.getSourceCode(), entity);
			nameIndexMap.put(inputConfig.getSourceCode(), new HashMap<String, Integer>());
			for(MetaSourceFieldEntity metaSourceFieldEntity:entity.getSourceFieldList()){
				nameIndexMap.get(inputConfig.getSourceCode()).put(metaSourceFieldEntity.getAttrName(), metaSourceFieldEntity.getArrIndex());
			}
			for(MetaSourceAttrEntity metaSourceAttrEntity:entity.getSourceAttrList()){
				nameIndexMap.get(inputConfig.getSourceCode()).put(metaSourceAttrEntity.getAttrName(), metaSourceAttrEntity.getArrIndex());
			}
		}
		this.printMetaData();
	}

	/**
	 * Builds one XDR from a record by placing each metadata field's value at its array index.
	 * Errors in splitting or parsing give null, but an unknown source code throws.
	 */
	public XdrEntity toXdr(KeyValueEntity<String, String> excounter) throws AppException {
		String sourceCode = excounter.getKey();
		String line = excounter.getValue();
		MetaSource2XdrEntity metaSource2XdrEntity = metaMap.get(sourceCode);
		if (metaSource2XdrEntity == null) {
			throw new AppException("Inputer : sourceCode: " + sourceCode + " metaExRawCounter could not be found !");
		}
		List<MetaSourceFieldEntity> sourceFieldList = metaSource2XdrEntity.getSourceFieldList();
		XdrEntity xdr = JavassistUtil.getXdrInstance(sourceCode);
		xdr.setNameIndexMap(nameIndexMap.get(sourceCode));
		// The array length comes from the metadata; slots that no source field fills stay null.
		xdr.setAttrs(new Object[metaSource2XdrEntity.getXdrArrLength()]);
		xdr.setSrcLine(line);
		try {
            String[] lineSplitArr = exCounterDeserializer.readLineSplitArr(line);
			
			int metaFieldsCount = sourceFieldList.size();
			// With 5 metadata fields and a line that splits into 4 parts, the record is rejected
			// here. A field number past the split length still fails later, in the array lookup,
			// and is caught below.
			if (lineSplitArr.length < metaFieldsCount) {
				throw new AppException("Inputer : toXdr error ," + "xdr attributes is less than metaExRawCounter.attr["
						+ lineSplitArr.length + "] rawCount[" + metaFieldsCount + "] , sourceCode : " + sourceCode);
			}
			for (int i = 0; i < metaFieldsCount; i++) {
				MetaSourceFieldEntity metaSourceFieldEntity = sourceFieldList.get(i);	
				String fieldValue = lineSplitArr[metaSourceFieldEntity.getFieldNumber()];
				// Only fields tagged 1 set the report time; if several are tagged, the last one in
				// list order wins.
				if(metaSourceFieldEntity.getReportTimeTag()==1){
					Date reportTimeDate = reportTime2DateService.translateReportTime2Date(fieldValue, metaSourceFieldEntity.getDateFormat());
					xdr.setReportTimeDate(reportTimeDate);
				}				
				
				try {
					// The data type decides the stored value. "12" with type Long becomes 12L,
					// while empty or NULL becomes null for Double and Long but "" for other types.
					// A value like "abc" under Long throws and turns into an AppException.
					if("Double".equalsIgnoreCase(metaSourceFieldEntity.getDataType())){
						if("".equals(fieldValue)||this.nullChar.equalsIgnoreCase(fieldValue)){
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = null;
						}else{
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = Double.parseDouble(fieldValue);
						}
					}else if("Long".equalsIgnoreCase(metaSourceFieldEntity.getDataType())){
						if("".equals(fieldValue)||this.nullChar.equalsIgnoreCase(fieldValue)){
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = null;
						}else{
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = Long.parseLong(fieldValue);
						}
					}else{
						if("".equals(fieldValue)||this.nullChar.equalsIgnoreCase(fieldValue)){
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = "";
						}else{
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = fieldValue;
						}
					}
				} catch (Exception e) {
					 throw new AppException("number parse exception!" + " [FieldNum]:"+metaSourceFieldEntity.getFieldNumber()+" [value]:"
								+ fieldValue);
				} 
			}
			return xdr;
		} catch (Exception e) {
			// The length check, index errors and parse errors all end here, and the record is
			// dropped with null. A fail count is reported only when the source's debug_errorLine
			// flag is set.
			if(inputConfigs.get(sourceCode).getDebug_errorLine()){
				try {
					doLogStats(sourceCode, StatusEnum.fail.name(), 1L, line.length());
				} catch (Exception e1) {
					logger.error("ExCounter2RawCounterConverter doLogStats error,", e1);
				}
			}
			return null;
		}
	}

	/**
	 * Logs every loaded metadata entry once at init(), so the field layout in use shows in the
	 * logs.
	 */
	private void printMetaData() {
		for (String sourceCode : metaMap.keySet()) {
			logger.info("printSource2XdrMetaData=>sourceCode=" + sourceCode);
			logger.info(metaMap.get(sourceCode).toString());
		}
	}

    /**
     * Only file outputer configs whose output type is 5 or higher pass their dest codes to the
     * metadata lookup in init().
     */
    private Set<String> getDestCodes() throws AppException {
        Set<String> destCodes = new HashSet<String>();
        FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
        List<FileOutputerConfig> fileOutputerConfigList = fileOutputerConfigParser.getConfigList();
        for (FileOutputerConfig fileOutputerConfig : fileOutputerConfigList) {
            if (fileOutputerConfig.getOutPutType() >= 5) {
                destCodes.add(fileOutputerConfig.getDestCode());
            }
        }
        return destCodes;
    }
    
    /**
     * Collects row and size counts under a key made of the source code and the status. When the
     * collector hands back accumulated values, it logs one LogStatsEntity for each key and then
     * clears them. Any exception is logged here, not thrown.
     */
    private void doLogStats(String sourceCode,String status,Object lines,Object size){
		try {
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append(sourceCode).append("`^").append(status);
			String dimKey = sb.toString();
			Map<String, Map<String, Object>> map = statCollector.doCollect(StatsIDEnum.convert.name(), dimKey,
					IndexEnum.rows.name(), lines);
			// If the row collect gives no map, the size collect's result is used instead, so a
			// flush triggered by either index is still logged.
			if (map == null) {
				map = statCollector.doCollect(StatsIDEnum.convert.name(), dimKey, IndexEnum.sizebytes.name(), size);
			} else {
				statCollector.doCollect(StatsIDEnum.convert.name(), dimKey, IndexEnum.sizebytes.name(), size);
			}
			if (map != null && !map.isEmpty()) {
				for (String dim : map.keySet()) {
					String[] dims = StringUtil.split(dim, "`^");
					// Splitting back on the same separator must give exactly the source code and
					// the status; any other shape is only logged as an error.
					if (dims.length == 2) {
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.terrace.name());
						logStats.setService(dims[0]);
						logStats.setAction(ActionEnum.input.name());
						logStats.setMedia(MediaEnum.kafka.name());
						logStats.putDimVal(IndexEnum.rows.name(), rows);
						logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
						// sizeMB receives the same raw sizebytes value; no unit conversion is done
						// here.
						logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						logStats.setStatus(dims[1]);
						statCollector.collect(logStats);
					} else {
						logger.error("ExCounter2RawCounterConverter doLogStats error,dimVal=" + dim
								+ ",the dimVals is not match sourceCode,status!");
					}
				}
				// Clears the accumulated convert statistics after they are logged, so the same
				// counts are not reported twice.
				statCollector.clearByKey(StatsIDEnum.convert.name());
			}
		} catch (Exception e) {
			logger.error("ExCounter2RawCounterConverter doLogStats error,bizcode=" + sourceCode + ",status=" + status, e);
		}
	}

}
