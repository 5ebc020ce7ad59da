/*
 * Chain step that drops records whose slice time is older than the service's keep window, counting
 * each as a history row. Handle configs come from the StepContext and must be loaded by doPrepare
 * first.
 */
package com.nokia.sai.stream.access.abs.service;

import com.nokia.sai.stream.access.abs.AbsStep;
import com.nokia.sai.stream.access.context.BatchParameters;
import com.nokia.sai.stream.access.context.StepContext;
import com.nokia.sai.stream.access.entity.AccessStatEntity;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.config.biz.access.HandleEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.util.HashMap;

public class CheckOverTime extends AbsStep {

	private static final long serialVersionUID = 814674675208097511L;

	private HashMap<String, HandleEntity> handleConfigs;

	@Override
	public void init() throws AppException {

	}

	@Override
	public void doPrepare(StepContext stepContext) throws AppException {
		this.handleConfigs = stepContext.getHandleConfigs();

	}

	@Override
	public QueueEntity doExecute(BatchParameters batchParameters, QueueEntity queueEntity) throws AppException {
		try {
			AccessStatEntity logStatE = (AccessStatEntity) batchParameters.getAbsStatEntity();
			Long sliceTime = batchParameters.getDatatTime();
			String serviceName = batchParameters.getServiceName();
			HandleEntity handleConfig = handleConfigs.get(serviceName);
			if (handleConfig == null){
				throw new Exception("serviceName:"+serviceName+" get handleConfig error!");
			}
			// A keepMin of zero or less disables the age check, so every record passes.
			if (handleConfig.getKeepMin() <= 0) {
				return queueEntity;
			}
			// keepMin is in minutes: keepMin 60 gives 3600000 ms, so a slice exactly 60 minutes
			// old still passes and anything older is dropped.
			if ((TimerUtil.currentTimeMillis-sliceTime)<=handleConfig.getKeepMin()*60*1000) {
				return queueEntity;
			}
			if (logStatE!=null) {
				logStatE.setHistoryRow(logStatE.getHistoryRow()+1);
			}
			return null;
		} catch (Exception e) {
			throw new AppException("CheckOverTime error,", e);
		}
	}

}
