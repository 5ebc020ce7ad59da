/*
 * Pipeline step that rewrites the CITY column of a record from "0416" to "021", in place.
 * doPrepare must run before doExecute, because it caches the per-service map of field name to
 * column index from the step context. Every failure in doExecute, including a missing service or a
 * missing CITY field, is rethrown as AppException.
 */
package com.nokia.sai.stream.access.pretreat;

import com.nokia.sai.stream.access.abs.AbsStep;
import com.nokia.sai.stream.access.context.BatchParameters;
import com.nokia.sai.stream.access.context.StepContext;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class HttpPretreat extends AbsStep {

	private static final long serialVersionUID = -4599273112600707036L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(HttpPretreat.class);

	/**
	 * Maps a service name to its map of field name to column index; it is null until doPrepare
	 * runs.
	 */
	private HashMap<String,Map<String,Integer>> dataSourceAttrFieldMap;

	@Override
	public void init() throws AppException {
	}

	@Override
	public void doPrepare(StepContext stepContext) throws AppException {
		dataSourceAttrFieldMap = stepContext.getDataSourceAttrFieldMap();
	}

	@Override
	public QueueEntity doExecute(BatchParameters batchParameters,QueueEntity queueEntity) throws AppException {
		try {
			String serviceName = "";
			// Batch parameters, when present, decide the service name; the record's own service
			// name is used only without them.
			if(batchParameters!=null){
				 serviceName = batchParameters.getServiceName();
			}else{
				 serviceName = queueEntity.getServiceName();
			}
			if(!dataSourceAttrFieldMap.containsKey(serviceName)){
				throw new Exception("HttpPretreat dataSourceAttrFieldMap do not contain service:" + serviceName);
			}
			Map<String, Integer> attrFieldMap = dataSourceAttrFieldMap.get(serviceName);
			String[] attrDatas = queueEntity.getDataSplit();
			if(!attrFieldMap.containsKey("CITY")){
				throw new Exception("HttpPretreat attrFieldMap do not contain field:CITY");
			}
			int index = attrFieldMap.get("CITY");
			// Only an exact "0416" is changed; any other value, including null, is left as it is.
			if ("0416".equals(attrDatas[index])){
				attrDatas[index] ="021";
			}
		} catch (Exception e) {
			throw new AppException("HttpPretreat error,", e);
		}
		return queueEntity;
	}
}
