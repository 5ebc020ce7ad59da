/*
 * Marks each record as the calling side of a voice call or message, mirroring CalledFlagDimension.
 * It differs in picking the calling column and writing "0" into call_flag. Per record, doExecute
 * resolves the service name, checks that the service and its columns are mapped, and then edits
 * the split data array in place. For MMS records it first writes length-trimmed copies of both
 * addresses into src_addr_final and dst_addr_final. doPrepare must run before doExecute so that
 * the field map is set.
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

public class CallingFlagDimension extends AbsStep{

	private static final long serialVersionUID = -5563499226911920768L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(CallingFlagDimension.class);
	/**
	 * Column-index lookup per service, copied from the step context in doPrepare and read on every
	 * doExecute call.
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
			// A null batchParameters makes the step fall back to the service name carried by the
			// record itself.
			if(batchParameters != null){
				serviceName = batchParameters.getServiceName();
			}else{
				serviceName = queueEntity.getServiceName();
			}
			if(!dataSourceAttrFieldMap.containsKey(serviceName)){
				throw new Exception("CallingFlagDimension dataSourceAttrFieldMap do not contain service:" + serviceName);
			}
			Map<String, Integer> attrFieldMap = dataSourceAttrFieldMap.get(serviceName);
			String[] attrDatas = queueEntity.getDataSplit();
			String flagField = "call_flag";
			// SMS and MMS use src_addr as the calling column, while the two voice services use
			// their own names, which differ only by an underscore.
			String callingField = "";
			String phoneNumber = "phone_number";
			
			if("DOMES_23G_4G_VOICE_DS_ACCESS_INPUT".equals(serviceName)){
				callingField = "calling_number";
			}else if("INTER_VOICE_DS_ACCESS_INPUT".equals(serviceName)){
				callingField = "callingnumber";
			}else if("SPAM_SMS_DS_ACCESS_INPUT".equals(serviceName)){
				callingField = "src_addr";
			}else if("SPAM_MMS_DS_ACCESS_INPUT".equals(serviceName)){
				callingField = "src_addr";
				// The MMS branch needs both raw and final address columns mapped, and it throws
				// before writing if any one of them is absent.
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
				
				// Each _final column is derived from its raw column: 13-character values drop
				// their first two characters and all other values pass through.
				attrDatas[sIndex] = subMsisdn(attrDatas[srcIndex]);
				attrDatas[dIndex] = subMsisdn(attrDatas[destIndex]);
			}
			
			// Required for every service and checked after the MMS rewrite, so a failure here can
			// follow a partial update of the record.
			if(!attrFieldMap.containsKey(flagField)) {
				throw new Exception("CallingFlagDimension attrFieldMap do not contain field=" + flagField + ",service=" + serviceName);
			}
			if(!attrFieldMap.containsKey(callingField)) {
				throw new Exception("CallingFlagDimension attrFieldMap do not contain field=" + callingField + ",service=" + serviceName);
			}
			if(!attrFieldMap.containsKey(phoneNumber)) {
				throw new Exception("CallingFlagDimension attrFieldMap do not contain field=" + phoneNumber + ",service=" + serviceName);
			}
					
			int flagIndex = attrFieldMap.get(flagField);
			int callingIndex = attrFieldMap.get(callingField);
			int phoneIndex = attrFieldMap.get(phoneNumber);
			
			 // "0" marks the calling side, as opposed to the "1" that CalledFlagDimension writes.
			 attrDatas[flagIndex] = "0";
			 // phone_number takes the raw calling value, so for MMS it can differ from
			 // src_addr_final by the two trimmed characters.
			 attrDatas[phoneIndex] = attrDatas[callingIndex];
				
			return queueEntity;
		}catch(Exception e){
			throw new AppException("CallingFlagDimension error,",e);
		}
	}

	/**
	 * Same rule as MsisdnSubDimension.subMsisdn: exactly 13 characters keeps substring(2), giving
	 * 11, and anything else, including null, is returned as given.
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
