/*
 * Marks each record as the called side of a voice call or message. doPrepare caches the
 * per-service map from field name to column index. doExecute then runs once per record: it finds
 * the record's service, picks the column that holds the called party, writes "1" into call_flag
 * and copies the called number into phone_number in the record's split data array. For
 * SPAM_MMS_DS_ACCESS_INPUT records it first also writes shortened copies of src_addr and dst_addr
 * into their _final columns through subMsisdn. Missing mappings and any other exception come out
 * as AppException.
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

public class CalledFlagDimension extends AbsStep{

	private static final long serialVersionUID = -5563499226911920768L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(CalledFlagDimension.class);
	/**
	 * Maps a service name to a map from field name to column index in QueueEntity.getDataSplit().
	 * It is null until doPrepare runs, so doExecute called earlier fails with a
	 * NullPointerException wrapped in AppException.
	 */
	private HashMap<String, Map<String, Integer>> dataSourceAttrFieldMap;
	
	@Override
	public void init() throws AppException {
	}

	@Override
	public void doPrepare(StepContext stepContext) throws AppException {
		dataSourceAttrFieldMap = stepContext.getDataSourceAttrFieldMap();
	}

	@Override
	public QueueEntity doExecute(BatchParameters batchParameters,
			QueueEntity queueEntity) throws AppException {
		try{
			String serviceName = "";
			// Batch parameters win, and the record's own service name is used only when none are
			// passed.
			if(batchParameters != null){
				serviceName = batchParameters.getServiceName();
			}else{
				serviceName = queueEntity.getServiceName();
			}
			if(!dataSourceAttrFieldMap.containsKey(serviceName)){
				throw new Exception("CalledFlagDimension dataSourceAttrFieldMap do not contain service:" + serviceName);
			}
			Map<String, Integer> attrFieldMap = dataSourceAttrFieldMap.get(serviceName);
			String[] attrDatas = queueEntity.getDataSplit();
			String flagField = "call_flag";
			// For a service other than the four named below, calledField keeps its initial value,
			// and the containsKey check on it decides whether the record is rejected.
			String calledField = "";
			String phoneNumber = "phone_number";
			
			if("DOMES_23G_4G_VOICE_DS_ACCESS_INPUT".equals(serviceName)){
				calledField = "called_number";
			}else if("INTER_VOICE_DS_ACCESS_INPUT".equals(serviceName)){
				calledField = "callednumber";
			}else if("SPAM_SMS_DS_ACCESS_INPUT".equals(serviceName)){
				calledField = "dst_addr";
			}else if("SPAM_MMS_DS_ACCESS_INPUT".equals(serviceName)){
				calledField = "dst_addr";
				// All four address columns are checked before any write, so an MMS service with an
				// incomplete mapping fails without changing the record.
				if(!attrFieldMap.containsKey("src_addr")) {
					throw new Exception("CallingFlagDimension attrFieldMap do not contain field=src_addr,service=" + serviceName);
				}
				if(!attrFieldMap.containsKey("dst_addr")) {
					throw new Exception("CallingFlagDimension attrFieldMap do not contain field=dst_addr,service=" + serviceName);
				}
				if(!attrFieldMap.containsKey("src_addr_final")) {
					throw new Exception("CallingFlagDimension attrFieldMap do not contain field=src_addr_final,service=" + serviceName);
				}
				if(!attrFieldMap.containsKey("dst_addr_final")) {
					throw new Exception("CallingFlagDimension attrFieldMap do not contain field=dst_addr_final,service=" + serviceName);
				}
				int srcIndex = attrFieldMap.get("src_addr");
				int destIndex = attrFieldMap.get("dst_addr");
				int sIndex = attrFieldMap.get("src_addr_final");
				int dIndex = attrFieldMap.get("dst_addr_final");
				
				// Example: a 13-character src_addr "ab12345678901" becomes "12345678901" in
				// src_addr_final, while an 11-character value is copied unchanged.
				attrDatas[sIndex] = subMsisdn(attrDatas[srcIndex]);
				attrDatas[dIndex] = subMsisdn(attrDatas[destIndex]);
			}
			
			// These checks run after the MMS rewrite above, so an MMS record that lacks a
			// call_flag mapping already has its _final columns updated when the exception is
			// thrown.
			if(!attrFieldMap.containsKey(flagField)) {
				throw new Exception("CalledFlagDimension attrFieldMap do not contain field=" + flagField + ",service=" + serviceName);
			}
			if(!attrFieldMap.containsKey(calledField)) {
				throw new Exception("CalledFlagDimension attrFieldMap do not contain field=" + calledField + ",service=" + serviceName);
			}
			if(!attrFieldMap.containsKey(phoneNumber)) {
				throw new Exception("CalledFlagDimension attrFieldMap do not contain field=" + phoneNumber + ",service=" + serviceName);
			}
					
			int flagIndex = attrFieldMap.get(flagField);
			int calledIndex = attrFieldMap.get(calledField);
			int phoneIndex = attrFieldMap.get(phoneNumber);
			
			// "1" marks the called side, and CallingFlagDimension writes "0" into the same column,
			// so running both on one record leaves whichever ran last.
			attrDatas[flagIndex] = "1";
			// phone_number gets the called column's value as it was read, not the shortened _final
			// copy.
			attrDatas[phoneIndex] = attrDatas[calledIndex];
			
			return queueEntity;
		}catch(Exception e){
			throw new AppException("CalledFlagDimension error,",e);
		}
	}
	
	/**
	 * Returns null for null, the empty string for the empty string, and the input unchanged for
	 * any length other than 13. Only the length is tested, never the characters.
	 */
	private String subMsisdn(String call){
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
