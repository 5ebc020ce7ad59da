/*
 * Turns one ExcounterXdrEntity into a batch holding at most one typed XdrEntity, using per-source
 * metadata loaded once. init reads the input configurations and fetches source-to-xdr metadata for
 * each source code, using the destination codes of file outputers. It also builds a
 * name-to-array-index map per source. prepare turns on optional statistics and creates the
 * report-time parser. convert calls toXdr, which copies each configured field from the entity's
 * split values into its array slot as a Double, Long or String. A record that fails to parse
 * yields an empty batch and, when its source enables error-line debugging, a failure count in the
 * statistics collector.
 */
package com.nokia.sai.stream.engine.converter;

import com.nokia.sai.stream.core.config.biz.inputer.InputConfig;
import com.nokia.sai.stream.core.config.biz.inputer.InputConfigParser;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.BatchXdrEntity;
import com.nokia.sai.stream.core.entity.ExcounterXdrEntity;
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
import com.nokia.sai.stream.engine.service.ReportTime2DateService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExCounter2RawCounter4AccessConverter extends BaseConverter {

	private static final long serialVersionUID = 1763565699582124662L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(ExCounter2RawCounter4AccessConverter.class);
	
	/**
	 * Compared case-insensitively, so "null" or "Null" in a field also counts as absent.
	 */
	private final String nullChar= "NULL";
	/**
	 * inputer解析结果集合
	 */
    private Map<String, InputConfig> inputConfigs;
    /**
     * metadata缓存(MetaService)<br>
     * key: sourceCode, value: Source2XdrStructure<br>
     * {@link ExCounter2RawCounter4AccessConverter#toXdr(String, ExcounterXdrEntity)}
     */
    private Map<String, MetaSource2XdrEntity> metaMap;
    
    /**
     * xdr lookup index for attrs split
     */
    private Map<String, Map<String, Integer>> nameIndexMap;

    //统计
    private boolean debug_input_statistics=false;
	/**
	 * Set only by prepare, and only when debug.inputer.statistics is "true"; doLogStats reads it.
	 */
	private StatCollector statCollector=null;
	private ReportTime2DateService reportTime2DateService=null;
    
	@Override
	public Object convert(Object data) {

		// The input must be an ExcounterXdrEntity; its service name serves as the source code for
		// every metadata lookup.
		ExcounterXdrEntity excounter = (ExcounterXdrEntity)data;
		try {
			String sourcecode = excounter.getServiceName();
			List<XdrEntity> list = new ArrayList<XdrEntity>();
			
			XdrEntity entity = toXdr(sourcecode, excounter);
			// A null xdr means parsing failed; the batch is still returned, with an empty list.
			if (entity != null) {
				list.add(entity);
			}
			BatchXdrEntity batchXdrEntity = new BatchXdrEntity();
			batchXdrEntity.setSourceCode(sourcecode);
			batchXdrEntity.setXdrList(list);
			
			return batchXdrEntity;
			
		} catch (AppException e) {
			logger.error("ExCounter2RawCounter4AccessConverter convert error,sourceCode=" + excounter.getServiceName(), e);

		}
		// Reached when toXdr finds no metadata for the source code, so the caller gets null
		// instead of a batch.
		return null;
	}


	@Override
	public void prepare() throws AppException {
	    if( StaticGlobalConfig.getGlobalConfig("debug.inputer.statistics")!=null ) {
	        // Boolean.valueOf accepts "true" in any letter case; any other value leaves statistics
	        // off.
	        this.debug_input_statistics = Boolean.valueOf(StaticGlobalConfig.getGlobalConfig("debug.inputer.statistics"));
	        if(this.debug_input_statistics) {
	            statCollector = StatCollector.get();
	        }
	    }
	    this.reportTime2DateService = new ReportTime2DateService();
	}

	
	@Override
	public void init() throws AppException {
        MetaService metaService = MetaDataResource.getMetaService();
        inputConfigs =  new HashMap<String, InputConfig>();
        // A later configuration with the same source code replaces an earlier one.
        for(InputConfig inputConfig : InputConfigParser.getConfigList()){
        	inputConfigs.put(inputConfig.getSourceCode(), inputConfig);
        }
        metaMap = new HashMap<String, MetaSource2XdrEntity>();
        nameIndexMap=new HashMap<String, Map<String,Integer>>();
        // metaMap and nameIndexMap get one entry per input source code, the keys toXdr looks up.
        for(InputConfig inputConfig : inputConfigs.values()){
            MetaSource2XdrEntity entity = metaService.getSource2XdrInfo(inputConfig.getSourceCode(), this.getDestCodes());
            metaMap.put(inputConfig.getSourceCode(), entity);
            
            nameIndexMap.put(inputConfig.getSourceCode(), new HashMap<String, Integer>());
            for(MetaSourceFieldEntity field : entity.getSourceFieldList()) {
            	nameIndexMap.get(inputConfig.getSourceCode()).put(field.getAttrName(), field.getArrIndex());
            }
            // Attributes are added after fields, so an attribute sharing a field's name overrides
            // that field's index.
            for(MetaSourceAttrEntity attr : entity.getSourceAttrList()) {
            	nameIndexMap.get(inputConfig.getSourceCode()).put(attr.getAttrName(), attr.getArrIndex());
            }
            
        }
        
        printMetaData();
    }
	
	
	 /**
     * ExcounterXdrEntity => XdrEntity<br>
     * @param sourceCode
     * @param excounter
     * @return the xdr, or null if the fields could not be parsed
     * @throws AppException 
     */
    public XdrEntity toXdr(String sourceCode, ExcounterXdrEntity excounter) throws AppException {
        MetaSource2XdrEntity metaSource2XdrEntity = metaMap.get(sourceCode);
        if (metaSource2XdrEntity == null) {
            throw new AppException("Inputer : sourceCode: " + sourceCode + " metaExRawCounter could not be found !");
        }
        List<MetaSourceFieldEntity> sourceFieldList = metaSource2XdrEntity.getSourceFieldList();
        
    
        XdrEntity xdr = JavassistUtil.getXdrInstance(sourceCode);
        
        xdr.setNameIndexMap(this.nameIndexMap.get(sourceCode));
        // The array is sized from metadata, so slots that no field fills stay null.
        xdr.setAttrs(new Object[metaSource2XdrEntity.getXdrArrLength()]);
        
        
        String line = excounter.toString();
        xdr.setSrcLine(line);
        try {

            // The length check guards only the count; a field number beyond the array still
            // throws, falls into the outer catch and gives null.
            String[] lineSplitArr = excounter.getDataSplit();
            final int metaFieldsCount = sourceFieldList.size();
            if (lineSplitArr.length < metaFieldsCount) {
                throw new AppException("Inputer : toXdr error ,xdr attributes is less than metaExRawCounter." + "attr["+lineSplitArr.length+"] rawCount["
                        + metaFieldsCount + "] , sourceCode : " + sourceCode);
            }
            for (int i = 0; i < metaFieldsCount; i++) {
                MetaSourceFieldEntity metaSourceFieldEntity = sourceFieldList.get(i);
                // The value comes from the field's own position in the split, not from the loop
                // index, so metadata order and line order may differ.
                String fieldValue = lineSplitArr[metaSourceFieldEntity.getFieldNumber()];
                
                
                //ReportTime2Date
                if(metaSourceFieldEntity.getReportTimeTag()==1){
					Date reportTimeDate = this.reportTime2DateService.translateReportTime2Date(fieldValue,metaSourceFieldEntity.getDateFormat());
					xdr.setReportTimeDate(reportTimeDate);
                }
                
                try{
	                // Example: a Double field with "3.5" stores 3.5 and with "" or "NULL" stores
	                // null, while a String field with "NULL" stores "".
	                if("Double".equalsIgnoreCase(metaSourceFieldEntity.getDataType())){
	                	if(!"".equals(fieldValue) && !nullChar.equalsIgnoreCase(fieldValue)){
	                		xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = Double.parseDouble(fieldValue);
	                	}
	                	else {
	                		xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = null;
	                	}
	                }else if("Long".equalsIgnoreCase(metaSourceFieldEntity.getDataType())){
	                	if(!"".equals(fieldValue) && !nullChar.equalsIgnoreCase(fieldValue)){
	                		xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = Long.parseLong(fieldValue);
	                	}
	                	else {
	                		xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = null;
	                	}
	                } else {
	                	if(!"".equals(fieldValue) && !nullChar.equalsIgnoreCase(fieldValue)){
	                		xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = fieldValue;
	                	}
	                	else {
	                		xdr.getAttrs()[metaSourceFieldEntity.getArrIndex()] = "";
	                	}
	                }
                	
                }
                catch(Exception e){
                	// The outer catch absorbs this wrapped exception too, so toXdr returns null
                	// rather than throwing for a bad value.
                	throw new AppException("number parse exception! [FieldNum]:"+metaSourceFieldEntity.getFieldNumber() +" [value]:"+ fieldValue);
                }
            }
            
            return xdr;
        } catch (Exception e) {
        	// metaMap and inputConfigs share keys from init, so this lookup succeeds whenever the
        	// metadata lookup did.
        	if(inputConfigs.get(sourceCode).getDebug_errorLine()){
        		//消息结果状态统计Start
        		try{
        			// Each failed record counts as one row, with the length of its text form as
        			// its size.
        			this.doLogStats(sourceCode, StatusEnum.fail.name(), 1L, line.length());
        		}catch(Exception e1){
        			logger.error("ExCounter2RawCounter4AccessConverter doLogStats error,",e1);
        		}
        		//消息结果状态统计End
			}
			return null;
        }
    }
    
    private void printMetaData() {
        Iterator<String> it = metaMap.keySet().iterator();
        while (it.hasNext()) {
            String sourceCode = it.next();
            logger.info("printSource2XdrMetaData=>sourceCode=" + sourceCode);
            logger.info(metaMap.get(sourceCode).toString());
        }
        
    }

    /**
     * Only outputers with type 5 or higher contribute destination codes; the set is passed to
     * getSource2XdrInfo in init.
     */
    private Set<String> getDestCodes() throws AppException {
        Set<String> destCodes = new HashSet<String>();
        FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
        List<FileOutputerConfig> fileOutputerConfigList = fileOutputerConfigParser.getConfigList();
        for (FileOutputerConfig fileOutputerConfig : fileOutputerConfigList) {
            if (fileOutputerConfig.getOutPutType() >= 5){
                destCodes.add(fileOutputerConfig.getDestCode());
            }            
        }
        return destCodes;
    }
	
    
    /**
	 * 消息结果状态统计
	 * @param sourceCode
	 * @param status
	 * @param rows
	 * @param sizebytes
	 */
	@SuppressWarnings("unchecked")
	private void doLogStats(String sourceCode,String status, Object rows ,Object sizebytes){
		try{
			StringBuilder sb = Constants.getLocalStringBuilder();
			// The key joins source code and status with "`^", e.g. "abc`^fail"; a source code
			// containing "`^" splits into more than two parts and is logged below instead of
			// collected.
			sb.append(sourceCode).append("`^").append(status);
			String dimKey = sb.toString();
			Map<String,Map<String,Object>> map = statCollector.doCollect(StatsIDEnum.convert.name(), dimKey, IndexEnum.rows.name(), rows);
			// When the rows call returns no map, the sizebytes call's result is used; otherwise
			// sizebytes is still recorded but the rows result drives the loop.
			if(map==null){
				map = statCollector.doCollect(StatsIDEnum.convert.name(), dimKey, IndexEnum.sizebytes.name(), sizebytes);
			}
			else {
				statCollector.doCollect(StatsIDEnum.convert.name(), dimKey, IndexEnum.sizebytes.name(), sizebytes);
			}
			
			if(map!=null && !map.isEmpty()) {
				
				for(String dim : map.keySet()){
					String[] dims = StringUtil.split(dim, "`^");
					// Each returned dimension key splits back into source code and status for the
					// log entry.
					if(dims.length==2) {
						rows = map.get(dim).get(IndexEnum.rows.name());
						sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.terrace.name());
						logStats.setService(dims[0]);
						logStats.setAction(ActionEnum.input.name());
						logStats.setMedia(MediaEnum.engine.name());
						logStats.putDimVal(IndexEnum.rows.name(), rows);
						logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
						logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						logStats.setStatus(dims[1]);
			            
						statCollector.collect(logStats);
					}
					else{
						logger.error("ExCounter2RawCounter4AccessConverter doLogStats error,dimVal="+dim+",the dimVals is not match sourceCode,status!");
					}
				}
				// The collected convert entries are cleared after they are emitted.
				statCollector.clearByKey(StatsIDEnum.convert.name());
			}
		}
		catch(Exception e) {
			// Any failure here, including a null statCollector, is logged and never reaches toXdr.
			logger.error("ExCounter2RawCounter4AccessConverter doLogStats error,bizcode=" + sourceCode + ",status=" + status,e);
		}
	}
 
}
