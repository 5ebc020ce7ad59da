/*
 * Chain step that counts records arriving later than the service's alarm threshold without
 * dropping them: it passes each record on and fails only when the service has no handle
 * configuration. The per-service handle configs come from the StepContext, so doPrepare must run
 * before doExecute.
 */
package com.nokia.sai.stream.access.abs.service;

import com.nokia.sai.stream.access.abs.AbsStep;
import com.nokia.sai.stream.access.context.BatchParameters;
import com.nokia.sai.stream.access.context.StepContext;
import com.nokia.sai.stream.access.entity.AccessStatEntity;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.config.biz.access.HandleEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.util.HashMap;

public class CheckAlarm extends AbsStep {
	private static final long serialVersionUID = -4716242719408155958L;

	private static final AppLogger logger = AppLoggerFactory.getLogger(CheckAlarm.class);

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
			String serviceName=batchParameters.getServiceName();
			// A service with no handle entry is an error and surfaces as an AppException.
			HandleEntity handleConfig = handleConfigs.get(serviceName);
			if (handleConfig == null){
				throw new Exception("serviceName:"+serviceName+" get" +
						" handleConfig error!");
			}
			// alarmMin is in minutes: with alarmMin 5 the limit is 300000 ms, so a slice time more
			// than 5 minutes before TimerUtil.currentTimeMillis adds one alarm row; alarmMin 0 or
			// less turns the check off.
			if (handleConfig.getAlarmMin()>0 &&  (TimerUtil.currentTimeMillis-sliceTime)>handleConfig.getAlarmMin()*60*1000 &&logStatE!=null) {
				logStatE.setAlarmRow(logStatE.getAlarmRow()+1);
			}
			return queueEntity;
		} catch (Exception e) {
			throw new AppException("CheckAlarm error,", e);
		}
	}

}
