/*
 * Rebuilds output entities from redo data. Each redo line names its target as "service|dispatch".
 * init walks every output configuration and indexes each dispatch under the key serviceName +
 * dispatchName. For parquet dispatches, it also records a flag and the field data types read from
 * the metadata service. select splits the queue entity's service name to build that key. It then
 * passes the key and the line's data to convert. convert parses the data into the entity class for
 * the dispatch type and wraps it with the same integer codes used by the normal data selector.
 * convert returns null when the data is empty or parsing fails.
 */
package com.nokia.sai.stream.access.selector;

import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.service.ParquetConvertService;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessEsInOutEntity;
import com.nokia.sai.stream.core.entity.AccessFtpInOutEntity;
import com.nokia.sai.stream.core.entity.AccessHbaseInOutEntity;
import com.nokia.sai.stream.core.entity.AccessHdfsInOutEntity;
import com.nokia.sai.stream.core.entity.AccessSdtpInOutEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.entity.ISelectedEntity;
import com.nokia.sai.stream.core.framework.grouping.entity.SelectedEntity;
import com.nokia.sai.stream.core.framework.selector.BaseSelector;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.ExCounterEntity;
import com.nokia.sai.stream.core.shuffle.entity.AccessKafkaSerializeEntity;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 描述:接入重做文件数据分发选择器
 * 
 */
public class RedoDataSelector extends BaseSelector {

    private static final long            serialVersionUID = -3372729910517909708L;

    private static final AppLogger       logger           = AppLoggerFactory.getLogger(RedoDataSelector.class);

    /**
     * The key is the service name and the dispatch name joined with no separator, for example
     * "sms" and "hdfs1" give "smshdfs1". select builds its lookup key the same way.
     */
    private HashMap<String, DispatchEntity> dispatchConfig   = new HashMap<String, DispatchEntity>();

    /**
     * Holds true for each key whose dispatch file type is exactly "parquet". Other keys are
     * absent.
     */
    private Map<String, Boolean>         parquetMap;
    
    /**
     * For each parquet key, holds the data type of each ex-counter field, parsed as an Integer, in
     * the order the metadata service returned them.
     */
    private Map<String, Integer[]>         parquetTypeMap;   //parquet需要的字段类型
    
    private ParquetConvertService        parquetConvertService;    
    

    @Override
    public void init() throws AppException {
        logger.info("RedoDataSelector.init()");

        try {
            parquetMap = new HashMap<String, Boolean>();
            parquetTypeMap = new HashMap<String, Integer[]>();
            MetaService metaService = MetaDataResource.getMetaService();
            for (OutputEntity outputEntity : AccessConfigParser.getInstance().getOutputConfigList()) {
                String serviceName = outputEntity.getServiceName();
                for (DispatchEntity dispatchEntity : outputEntity.getDispatchs()) {
                    String dispatchName = dispatchEntity.getDispatchName();
                    String key = serviceName + dispatchName;
                    dispatchConfig.put(key, dispatchEntity);
                    // This check is case-sensitive, while convert matches "parquet" and "orc"
                    // without regard to case.
                    if(dispatchEntity.getFileType() != null && "parquet".equals(dispatchEntity.getFileType())) {
                        parquetMap.put(key, true);
                        List<ExCounterEntity> exCounterEntityList = metaService.getExCounterEntity(
                                serviceName, dispatchEntity.getExCounterCode());
                        List<Integer> fieldList = new ArrayList<Integer>();    
                        for(ExCounterEntity fieldType : exCounterEntityList) {
                        	// A data type that is not numeric throws NumberFormatException. The
                        	// catch below wraps it, so init fails.
                        	fieldList.add(Integer.valueOf(fieldType.getDataType()));
                        }
                       parquetTypeMap.put(key, fieldList.toArray(new Integer[fieldList.size()]));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading the configuration or metadata stops initialization with an
            // AppException.
            throw new AppException("RedoDataSelector get biz config err!", e);
        }
    }

    @Override
    public void prepare() throws AppException {
        logger.info("RedoDataSelector.prepare()");
        parquetConvertService = new ParquetConvertService();
        
    }

    /**
     * Looks up the dispatch by key and parses data with the str2Obj method of that type's entity
     * class. Every parsed entity gets data type 1. Entities with null or empty data are rejected
     * with a logged error and a null result. There are no cases for "local" or "engine", so those
     * types fall to the default and return null. An unknown key leaves dispatchEntity null, and
     * the catch below turns that into a logged error and a null result.
     */
    public ISelectedEntity convert(String key, String data) {
    	try {
    		DispatchEntity dispatchEntity = dispatchConfig.get(key);
    		// If the dispatch sets no line separator, "\r\n" is used.
    		String lineSplite = dispatchEntity.getLineSplitE() == null ? "\r\n" : dispatchEntity.getLineSplitE();
    		String dispatchType = dispatchEntity.getDispatchType();
    		SelectedEntity entity = null;
    		
    		switch (dispatchType) {
    		case "hdfs":
    			AccessHdfsInOutEntity hdfsOutputEntity = null;
    			
    				hdfsOutputEntity = AccessHdfsInOutEntity.str2Obj(data);
    			
    			hdfsOutputEntity.setDataType(1);
				
    			if (hdfsOutputEntity == null || hdfsOutputEntity.getData() == null || "".equals(hdfsOutputEntity.getData())) {
    				logger.error("Redo data error,data=" + data);
    				return null;
    			} else {
    				String fileType = dispatchEntity.getFileType();
    				// "parquet" sets the output format to 1 and "orc" sets it to 2. Any other file
    				// type keeps whatever value str2Obj produced.
    				if (fileType != null) {
    					if ("parquet".equalsIgnoreCase(fileType)) {
    						hdfsOutputEntity.setOutFormatType(1);
    					}else if ("orc".equalsIgnoreCase(fileType)) {
    						hdfsOutputEntity.setOutFormatType(2);
    					}
    				}
    			}
    			
    			String hdfsData = hdfsOutputEntity.getData();
    			int outFormatType = hdfsOutputEntity.getOutFormatType();
    			// Only a positive output format gets the data split into a values array, using the
    			// dispatch's field separator.
    			if(outFormatType > 0){
    				String[] dataSplites = StringUtil.split(hdfsData, dispatchEntity.getFieldSeparatorE());
    					hdfsOutputEntity.setValues(dataSplites);
    			}
    			// The line separator is appended after the split, so it never ends up in the last
    			// field. For example, "a,b" becomes "a,b\r\n" with the default separator.
    			hdfsOutputEntity.setData(Constants.getLocalStringBuilder().append(hdfsData).append(lineSplite).toString());
    			entity = new SelectedEntity(1, hdfsOutputEntity);
    			break;
    			
    		case "hbase":
    			AccessHbaseInOutEntity hbaseOutputEntity = null;
    			
    				hbaseOutputEntity = AccessHbaseInOutEntity.str2Obj(data);
    			
    			hbaseOutputEntity.setDataType(1);
    			
    			if (hbaseOutputEntity == null || hbaseOutputEntity.getData() == null || "".equals(hbaseOutputEntity.getData())) {
    				logger.error("Redo data error,data=" + data);
    				return null;
    			}
    			entity = new SelectedEntity(2, hbaseOutputEntity);
    			break;
    			
    		case "kafka":
    			AccessKafkaSerializeEntity kafkaSerializeEntity = null;
    			
    				kafkaSerializeEntity = AccessKafkaSerializeEntity.str2Obj(data);
    			
    			kafkaSerializeEntity.setDataType(1);
    				
    			if (kafkaSerializeEntity == null || kafkaSerializeEntity.getData() == null || "".equals(kafkaSerializeEntity.getData())) {
    				logger.error("Redo data error,data=" + data);
    				return null;
    			}
    			entity = new SelectedEntity(3, kafkaSerializeEntity);
    			break;
    			
    		case "ftp":
    			AccessFtpInOutEntity ftpOutputEntity = null;
    			
    				// For ftp and sdtp, the line separator is appended to the raw string before
    				// parsing. For hdfs it is appended after parsing, and hbase, kafka and es
    				// never get it.
    				ftpOutputEntity = AccessFtpInOutEntity.str2Obj(data + lineSplite);
    			ftpOutputEntity.setDataType(1);
				
    			if (ftpOutputEntity == null || ftpOutputEntity.getData() == null || "".equals(ftpOutputEntity.getData())) {
    				logger.error("Redo data error,data=" + data);
    				return null;
    			}
    			entity = new SelectedEntity(6, ftpOutputEntity);
    			break;
    			
    		case "sdtp":
    			AccessSdtpInOutEntity sdtpOutputEntity = null;
    			
    				sdtpOutputEntity = AccessSdtpInOutEntity.str2Obj(data + lineSplite);
    			sdtpOutputEntity.setDataType(1);
				
    			if (sdtpOutputEntity == null || sdtpOutputEntity.getData() == null || "".equals(sdtpOutputEntity.getData())) {
    				logger.error("Redo data error,data=" + data);
    				return null;
    			}
    			entity = new SelectedEntity(7, sdtpOutputEntity);
    			break;
    		case "es":
    			AccessEsInOutEntity esOutputEntity = null;
    			
    				esOutputEntity = AccessEsInOutEntity.str2Obj(data);
    			esOutputEntity.setDataType(1);
    				
    			if (esOutputEntity == null || esOutputEntity.getData() == null || "".equals(esOutputEntity.getData())) {
    				logger.error("Redo data error,data=" + data);
    				return null;
    			}
    			entity = new SelectedEntity(8, esOutputEntity);
    			break;
    		// The entity stays null here, so an unknown type returns null.
    		default:
    			logger.error("Unknown dispatchType err!");
    			break;
    		}
    		return entity;
    	} catch (Exception e) {
    		logger.error("RedoDataSelector parseFromJson err! key={} ", key, e);
    	}
    	return null;
    }

    @Override
    public ISelectedEntity select(Object obj) {

        try {
            QueueEntity queueEntity = (QueueEntity) obj;
            // The service name field carries both names. For example, "sms|hdfs1" gives the key
            // "smshdfs1", and any parts after the second are ignored.
            String[] strs = StringUtil.split(queueEntity.getServiceName(), "|");
            if(strs.length>1){
	            String serviceName = strs[0];
	            String dispatchName = strs[1];
	            return convert(serviceName+dispatchName, queueEntity.getData());
	        }else{
	        	// If there is no "|" part, neither name can be recovered, and the line is dropped
	        	// with a null result.
	        	logger.error("RedoDataSelector get serviceName,disPatchName err!");
	        	return null;
	        }            
            
        } catch (Exception e) {
            // Any exception, such as obj not being a QueueEntity, is logged, and null is returned.
            logger.error("RedoDataSelector error!", e);
        }
        return null;
    }
}
