/*
 * Passes a split record when the value at either configured key position is in that position's
 * map, and returns null to drop it. Hits are counted on the batch's AccessStatEntity when one is
 * present. The config comes from the map that doPrepare captures, looked up by service name.
 */
package com.nokia.sai.stream.access.abs.service;

import com.nokia.sai.stream.access.abs.AbsStep;
import com.nokia.sai.stream.access.context.BatchParameters;
import com.nokia.sai.stream.access.context.StepContext;
import com.nokia.sai.stream.access.entity.AccessStatEntity;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.config.biz.access.HandleEntity;
import com.nokia.sai.stream.core.exception.AppException;

import java.util.HashMap;

/**
 * 对过滤ip1 or ip2
 * Same lookup rule as DataFilter1And2, but a record passes when either configured position
 * matches. With both positions at -1, every record passes.
 */
public class DataFilter1Or2 extends AbsStep{

	private static final long serialVersionUID = 6113837123764811077L;

	private HashMap<String, HandleEntity> handleConfigs;
	@Override
	public void init() throws AppException {}

	@SuppressWarnings("unchecked")
	@Override
	public void doPrepare(StepContext stepContext) throws AppException {
		this.handleConfigs = stepContext.getHandleConfigs();
	}


	@SuppressWarnings("unchecked")
	@Override
	public QueueEntity doExecute(BatchParameters info, QueueEntity queueEntity) throws AppException {
		String serviceName = info.getServiceName();
		try {
			HandleEntity handleConfig = handleConfigs.get(serviceName);
			if(handleConfig==null){
				throw new Exception("serviceName:"+serviceName+" get handleConfig error!");
			}

			AccessStatEntity logStatE = (AccessStatEntity) info.getAbsStatEntity();
			String[] data = queueEntity.getDataSplit();
			int dataS = data.length;
			// The first position is tried first, and a hit returns at once, so the second check
			// and its counter are skipped for that record.
			if(handleConfig.getFirstPosI()!=-1){
				if(handleConfig.getFirstPosI()>=dataS){
					throw new AppException("FirstPos is out of bounds ,pleaseCheck! ");
				}
				String key = data[handleConfig.getFirstPosI()];
				if(handleConfig.getFirstMap().containsKey(key)){
					if(logStatE!=null){
						logStatE.setFirstRow(logStatE.getFirstRow()+1);
					}
					return queueEntity;
				}else if(handleConfig.getSecondPosI()==-1){
					return null;
				}
			}
			// Reached when the first position is off or missed, so here the second position alone
			// decides. Example: the first misses and the value at the second position is in the
			// second map: secondRow rises by one and the record falls through to be returned.
			if(handleConfig.getSecondPosI()!=-1){
				if(handleConfig.getSecondPosI()>=dataS){
					throw new AppException("SecondPos is out of bounds ,pleaseCheck! ");
				}
				String key = data[handleConfig.getSecondPosI()];
				if(handleConfig.getSecondMap().containsKey(key)){
					if(logStatE!=null){
						logStatE.setSecondRow(logStatE.getSecondRow()+1);
					}					
				}else{
					return null;
				}
			}

		} catch (Exception e) {
			// A missing config, an out-of-range position or a stat object that is not an
			// AccessStatEntity all end up wrapped here with their cause.
			throw new AppException("DataFilter1Or2 error,",e);
		}
		return queueEntity;
	}

}
