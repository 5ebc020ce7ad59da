/*
 * Writes shortened copies of each record's src_addr and dst_addr into src_addr_final and
 * dst_addr_final, using the per-service field map that doPrepare caches. Unlike the flag steps,
 * doExecute never throws for a bad record: a record whose service has no map passes through
 * unchanged, and other exceptions are only logged before the record is returned.
 */
package com.nokia.sai.stream.access.dimension;

import com.nokia.sai.stream.access.abs.AbsStep;
import com.nokia.sai.stream.access.context.BatchParameters;
import com.nokia.sai.stream.access.context.StepContext;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class MsisdnSubDimension extends AbsStep{

	private static final long serialVersionUID = 104982731202821427L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(MsisdnSubDimension.class);
	private HashMap<String, Map<String, Integer>> dataSourceAttrFieldMap;

	
	@Override
	public void init() throws AppException {
	}

	@Override
	public void doPrepare(StepContext stepContext) throws AppException {
		this.dataSourceAttrFieldMap = stepContext.getDataSourceAttrFieldMap();
	}

	@Override
	public QueueEntity doExecute(BatchParameters batchParameters, QueueEntity queueEntity)
			throws AppException {
		String[] data = queueEntity.getDataSplit();
		try{
			// Keyed by the record's own service name; batchParameters is never consulted here.
			Map<String,Integer> fieldMap = dataSourceAttrFieldMap.get(queueEntity.getServiceName());
			if(fieldMap == null){
				return queueEntity;
			}
			// A field name missing from the map gives a null Integer, and unboxing it throws into
			// the catch below, which leaves the record unchanged.
			int srcIndex = fieldMap.get("src_addr");
			int destIndex = fieldMap.get("dst_addr");
			int sIndex = fieldMap.get("src_addr_final");
			int dIndex = fieldMap.get("dst_addr_final");
			
			data[sIndex] = subMsisdn(data[srcIndex]);
			// If this write fails, src_addr_final has already been replaced, so a logged error can
			// follow a partly updated record.
			data[dIndex] = subMsisdn(data[destIndex]);
		}catch(Exception e){
			logger.error(queueEntity.getServiceName() + " get subMsisdn error!"+e);
		}
		return queueEntity;
	}
	
	/**
	 * Public, unlike the private copies in the flag steps. Example: "ab12345678901", 13
	 * characters, returns "12345678901"; a 12-character value is returned unchanged.
	 */
	public String subMsisdn(String call){
		String callSub;
		//13-character numbers lose their two-character prefix
		if(call != null && !"".equals(call) && call.length() == 13){
			callSub = call.substring(2);
		}else{
			callSub = call;
		}
		return callSub;
	}
}
