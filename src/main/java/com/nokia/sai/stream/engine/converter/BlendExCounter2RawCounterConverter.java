/*
 * Turns one serialized message of blended counter lines into a batch of XDR entities, one for each
 * line that parses, grouped under the first line's source code. init must run first: it loads the
 * input configs and, for each source code, the source-to-XDR metadata and a map from attribute
 * name to array index. prepare then reads those configs to build the deserializer, and reads the
 * statistics switch. convert deserializes the message into (source code, line) pairs and passes
 * each pair to toXdr, which splits the line and fills a typed attribute array from the metadata
 * field list. When statistics are on, doLogStats records row and byte counts for each source code
 * and status.
 */
package com.nokia.sai.stream.engine.converter;

import com.nokia.sai.stream.core.config.biz.inputer.InputConfig;
import com.nokia.sai.stream.core.config.biz.inputer.InputConfigParser;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.BatchXdrEntity;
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
import com.nokia.sai.stream.engine.service.BlendExCounterDeserializer;
import com.nokia.sai.stream.engine.service.ReportTime2DateService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BlendExCounter2RawCounterConverter extends BaseConverter
{
	private static final long serialVersionUID = 1763565699582124662L;

	private static final AppLogger logger = AppLoggerFactory.getLogger(BlendExCounter2RawCounterConverter.class);

	/**
	 * Compared case-insensitively and treated like an empty field: numeric fields become null and
	 * other fields become an empty string.
	 */
	private final String nullChar = "NULL";
	
	/**
	 * biz inputer configs
	 */
	private Map<String, InputConfig> inputConfigs;
	
	/**
	 * source to xdr meta infos
	 */
	private Map<String, MetaSource2XdrEntity> metaMap;
	
	/**
	 * sourceCode, {attrname, arrindex}
	 */
	private Map<String, Map<String, Integer>> nameIndexMap;
	
	/**
	 * Read from the global key statistics.info.log in prepare; when true, statCollector is fetched
	 * and convert records a success entry for each non-empty message.
	 */
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;
	
	private ReportTime2DateService reportTime2DateService = null;
	
	/**
	 * Built in prepare from the configured source codes; it splits a message into entries and each
	 * line into fields.
	 */
	private BlendExCounterDeserializer exCounterDeserializer = null;
	
	public BlendExCounter2RawCounterConverter()
	{
	}
	
	@Override
    public Object convert(Object data)
    {
		// An AppException reaching the catch below, such as toXdr's unknown-source-code error,
		// makes the whole message return null, while a line that fails inside toXdr's own try is
		// only dropped.
		String msg = (String)data;
		try
        {
			@SuppressWarnings("unchecked")
			List<KeyValueEntity<String, String>> excounters = exCounterDeserializer.readObjectList(msg);
			if (excounters == null || excounters.size() == 0) return null;
			
			// The batch takes the first entry's source code; later entries with another source
			// code still convert with their own metadata but are grouped under this one.
			String sourcecode = excounters.get(0).getKey();
			long linenum = excounters.size();
    		// Logged before conversion, so every entry counts as success and the size is the
    		// message length in characters.
    		if (statistics_info_log)
    		{
				try
				{
					doLogStats(sourcecode,StatusEnum.success.name(),linenum,msg.length());
				}
				catch (Exception e1)
				{
					logger.error("BlendExCounter2RawCounterConverter doLogStats error,",e1);
				}
    		}
    		
    		List<XdrEntity> list = new ArrayList<XdrEntity>();
    		XdrEntity entity = null;
    		for (KeyValueEntity<String, String> excounter : excounters)
    		{
    			entity = toXdr(excounter);
    			// Failed lines come back as null and are skipped, so the list can be shorter than
    			// the input or even empty.
    			if (entity != null)
				{
					list.add(entity);
				}
    		}
    		
    		BatchXdrEntity batchXdrEntity = new BatchXdrEntity();
    		batchXdrEntity.setSourceCode(sourcecode);
    		batchXdrEntity.setXdrList(list);
        	return batchXdrEntity;
        }
		catch (AppException e)
		{
			return null;
		}
    }
	
	@Override
	public void prepare() throws AppException
	{
		// A missing key leaves statistics off; Boolean.valueOf treats anything but "true" in any
		// case as false.
		if (StaticGlobalConfig.getGlobalConfig("statistics.info.log") != null)
        {
			statistics_info_log = Boolean.valueOf(StaticGlobalConfig.getGlobalConfig("statistics.info.log"));
			if (statistics_info_log)
			{
				statCollector = StatCollector.get();
			}
        }
    	
    	reportTime2DateService = new ReportTime2DateService();
    	
    	// Identity map over the configured source codes; inputConfigs must already be filled by
    	// init or this loop throws NullPointerException.
    	Map<String,String> ver2BizCodeMap = new HashMap<String,String>();
		for (InputConfig inputConfig : inputConfigs.values())
		{
			ver2BizCodeMap.put(inputConfig.getSourceCode(), inputConfig.getSourceCode());
		}
    	exCounterDeserializer = new BlendExCounterDeserializer(ver2BizCodeMap);
	}
	
	@Override
	public void init() throws AppException
	{
		MetaService metaService = MetaDataResource.getMetaService();
		
		//biz inputer configs
		inputConfigs = new HashMap<String, InputConfig>();
		for (InputConfig inputConfig : InputConfigParser.getConfigList())
		{
			inputConfigs.put(inputConfig.getSourceCode(), inputConfig);
		}
		
		metaMap = new HashMap<String, MetaSource2XdrEntity>();
		nameIndexMap = new HashMap<String, Map<String,Integer>>();
		for (InputConfig inputConfig : inputConfigs.values())
		{
			// Metadata is fetched against the destination codes of output configs with type 5 or
			// higher; getDestCodes parses the output configs again on each pass.
			MetaSource2XdrEntity entity = metaService.getSource2XdrInfo(inputConfig.getSourceCode(),getDestCodes());
			metaMap.put(inputConfig.getSourceCode(),entity);
			
			nameIndexMap.put(inputConfig.getSourceCode(), new HashMap<String,Integer>());
			//nameIndexMap xdr attr field indexs
        	for (MetaSourceFieldEntity metaSourceFieldEntity : entity.getSourceFieldList())
        	{
        		nameIndexMap.get(inputConfig.getSourceCode()).put(metaSourceFieldEntity.getAttrName(),metaSourceFieldEntity.getArrIndex());
        	}
            //source attr field indexs
            for (MetaSourceAttrEntity metaSourceAttrEntity : entity.getSourceAttrList())
            {
            	nameIndexMap.get(inputConfig.getSourceCode()).put(metaSourceAttrEntity.getAttrName(),metaSourceAttrEntity.getArrIndex());
            }
		}
        printMetaData();
	}
	
	public XdrEntity toXdr(KeyValueEntity<String, String> excounter) throws AppException
	{
		String sourceCode = excounter.getKey();
		String line = excounter.getValue();
		
		// This check is outside the try below, so the AppException reaches convert and drops the
		// whole message, not just this line.
		MetaSource2XdrEntity metaSource2XdrEntity = metaMap.get(sourceCode);
		if (metaSource2XdrEntity == null)
		{
			throw new AppException("Inputer : sourceCode: " + sourceCode + " metaExRawCounter could not be found !");
		}
		
		List<MetaSourceFieldEntity> sourceFieldList = metaSource2XdrEntity.getSourceFieldList();
		
		XdrEntity xdr = JavassistUtil.getXdrInstance(sourceCode);
		xdr.setNameIndexMap(nameIndexMap.get(sourceCode));
		// Sized by the metadata's XDR array length rather than by the field count, so slots that
		// no field maps to stay null.
		xdr.setAttrs(new Object[metaSource2XdrEntity.getXdrArrLength()]);//xdr original fields length
		xdr.setSrcLine(line);
		try
        {
			String[] lineSplitArr = exCounterDeserializer.readLineSplitArr(line);
			
			//allow xdr attributes length >= metaExRawCounter field length 
			int metaFieldsCount = sourceFieldList.size();
			// Extra trailing fields are allowed, but fewer than the field count fails the line.
			// Each field is read at its own fieldNumber, so a fieldNumber past the array end
			// throws into the outer catch and drops the line.
			if (lineSplitArr.length < metaFieldsCount)
			{
				throw new AppException("Inputer : toXdr error ,xdr attributes is less than metaExRawCounter.attr[" 
						+ lineSplitArr.length + "] rawCount[" + metaFieldsCount + "] , sourceCode : " + sourceCode);
			}
			String fieldValue = null;
			for (int i = 0; i < metaFieldsCount; i++)
			{
				MetaSourceFieldEntity metaSourceFieldEntity = sourceFieldList.get(i);
				fieldValue = lineSplitArr[metaSourceFieldEntity.getFieldNumber()];
				// A field tagged with reportTimeTag 1 also sets the report time, using that
				// field's date format; any exception from this parse is outside the inner try and
				// goes to the outer catch.
				if (metaSourceFieldEntity.getReportTimeTag() == 1)
				{
					Date reportTimeDate = reportTime2DateService.translateReportTime2Date(fieldValue, metaSourceFieldEntity.getDateFormat());
					xdr.setReportTimeDate(reportTimeDate);
				}
				try
				{
					// Example: "12.5" with type Double stores 12.5, and "" or "NULL" stores null;
					// for any type other than Double or Long the raw string is kept, and "null"
					// becomes "".
					if ("Double".equalsIgnoreCase(metaSourceFieldEntity.getDataType()))
					{
						if ("".equals(fieldValue) || nullChar.equalsIgnoreCase(fieldValue))
						{
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = null;
						}
						else
						{
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = Double.parseDouble(fieldValue);
						}
					}
					else if ("Long".equalsIgnoreCase(metaSourceFieldEntity.getDataType()))
					{
						if ("".equals(fieldValue) || nullChar.equalsIgnoreCase(fieldValue))
						{
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = null;
						}
						else
						{
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = Long.parseLong(fieldValue);
						}
					}
					else
					{
						if (!"".equals(fieldValue) && !nullChar.equalsIgnoreCase(fieldValue))
						{
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = fieldValue;
						}
						else
						{
							xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = "";
						}
					}
				}
				catch (Exception e)
				{
					// The outer catch turns this into a null return, so the message never leaves
					// the method.
					throw new AppException("number parse exception! " + "[FieldNum]:" + metaSourceFieldEntity.getFieldNumber() + " [value]:" + fieldValue);
				}
			}
			
	        return xdr;
        }
		catch (Exception e)
        {
			// Recorded only when the source's debug_errorLine flag is set, as one fail row with
			// the line's character length; metaMap keys come from inputConfigs, so this lookup
			// finds the source code.
			if (inputConfigs.get(sourceCode).getDebug_errorLine())
			{
				try
				{
					doLogStats(sourceCode,StatusEnum.fail.name(),1L,line.length());
				}
				catch (Exception e1)
				{
					logger.error("BlendExCounter2RawCounterConverter doLogStats error,",e1);
				}
			}
			return null;
        }
    }
	
	private void printMetaData() 
	{
		for (String sourceCode : metaMap.keySet()) 
		{
			logger.info("printSource2XdrMetaData=>sourceCode=" + sourceCode);
			logger.info(metaMap.get(sourceCode).toString());
		}
	}

	private Set<String> getDestCodes() throws AppException
	{
		Set<String> destCodes = new HashSet<String>();
		//biz outputer configs
		FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
		List<FileOutputerConfig> fileOutputerConfigList = fileOutputerConfigParser.getConfigList();
		for (FileOutputerConfig fileOutputerConfig : fileOutputerConfigList)
		{
			// Only output types of 5 or higher count; the set merges duplicate destination codes.
			if (fileOutputerConfig.getOutPutType() >= 5)
			{
				destCodes.add(fileOutputerConfig.getDestCode());
			}
		}
		return destCodes;
	}
	
	/**
	 * Builds the dimension key sourceCode`^status, for example S1`^success, and feeds rows and
	 * sizebytes to the collector under the convert stats id. Every exception is logged here, so
	 * statistics failures never reach the caller.
	 */
	private void doLogStats(String sourceCode,String status,Object lines,Object size)
	{
		try 
		{
    		StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append(sourceCode).append("`^").append(status);
            String dimKey = sb.toString();
            Map<String, Map<String, Object>> map = statCollector.doCollect(StatsIDEnum.convert.name(), dimKey, IndexEnum.rows.name(), lines);
            // The map from the rows call is kept when it is non-null; otherwise the map from the
            // sizebytes call is used.
            if(map == null) 
            {
                map = statCollector.doCollect(StatsIDEnum.convert.name(), dimKey, IndexEnum.sizebytes.name(), size);
            } 
            else 
            {
                statCollector.doCollect(StatsIDEnum.convert.name(), dimKey, IndexEnum.sizebytes.name(), size);
            }
            
            if (map != null && !map.isEmpty())
            {
                for (String dim : map.keySet()) 
                {
                	// Each key is split back into source code and status; a key that doesn't yield
                	// exactly two parts is logged and skipped.
                	String[] dims = StringUtil.split(dim, "`^");
                    if(dims.length == 2) 
                    {
	                    Object rows = map.get(dim).get(IndexEnum.rows.name());
	                    Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
		    	        LogStatsEntity logStats = new LogStatsEntity();
		    	        logStats.setModule(ModuleEnum.terrace.name());
		    	        logStats.setService(dims[0]);
		    	        logStats.setAction(ActionEnum.input.name());
		    	        logStats.setMedia(MediaEnum.kafka.name());
		    	        logStats.putDimVal(IndexEnum.rows.name(), rows);
		    	        logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
		    	        logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
		    	        logStats.setStatus(dims[1]);
		    	        statCollector.collect(logStats);
                    } 
                    else 
                    {
                    	logger.error("BlendExCounter2RawCounterConverter doLogStats error,dimVal=" + dim + ",the dimVals is not match sourceCode,status!");
                    } 
                }
	            // Clears everything under the convert stats id once a non-empty map has been
	            // emitted.
	            statCollector.clearByKey(StatsIDEnum.convert.name());
            }
        }
        catch (Exception e)
        {
        	logger.error("BlendExCounter2RawCounterConverter doLogStats error,bizcode=" + sourceCode + ",status=" + status,e);
        }
	}
}
