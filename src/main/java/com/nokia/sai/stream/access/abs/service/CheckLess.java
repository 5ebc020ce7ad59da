/*
 * Chain step that rejects records split into fewer fields than the service expects. Field counts
 * and line separators come from the StepContext in doPrepare, which must run first. A rejected
 * record is counted as a less row, written to the batch's error text, and stops the chain by
 * returning null.
 */
package com.nokia.sai.stream.access.abs.service;

import com.nokia.sai.stream.access.abs.AbsStep;
import com.nokia.sai.stream.access.context.BatchParameters;
import com.nokia.sai.stream.access.context.StepContext;
import com.nokia.sai.stream.access.entity.AccessStatEntity;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.HashMap;

public class CheckLess extends AbsStep {

	private static final long serialVersionUID = 1978712393468683959L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(CheckLess.class);

	private HashMap<String, InputEntity> inputConfigs;
	private HashMap<String, Integer> fieldSizeMap;

	@Override
	public void init() throws AppException {
	}

	@Override
	public void doPrepare(StepContext stepContext) throws AppException {
		this.inputConfigs = stepContext.getInputConfigs();
		this.fieldSizeMap = stepContext.getFieldSizeMap();
	}

	@Override
	public QueueEntity doExecute(BatchParameters batchParameters, QueueEntity queueEntity) throws AppException {
		try {
			AccessStatEntity logStatE = (AccessStatEntity) batchParameters.getAbsStatEntity();
			StringBuilder strBuilder = batchParameters.getStrBuilder();
			String serviceName=batchParameters.getServiceName();
			InputEntity inputConfig = inputConfigs.get(serviceName);
			
			int dataSize = queueEntity.getDataSplit().length;

			// Every service reaching this step must have an expected field count; a missing one is
			// an error, not a pass.
			if (fieldSizeMap.containsKey(serviceName)) {
				int fieldSize = fieldSizeMap.get(serviceName);
				// With an expected count of 10, a record split into 8 fields is rejected, while 10
				// or more passes here.
				if (dataSize < fieldSize) {
					if (logStatE!=null) {
						logStatE.setLessRow(logStatE.getLessRow()+1);
					}
					// The error text is the reason, the line number, the separator, the raw line
					// and the separator again.
					strBuilder.append("err reason:less row:" + queueEntity.getLineNum() +
							inputConfig.getLineSplitE() + 
							queueEntity.getData() + 
							inputConfig.getLineSplitE() );
					return null;
				}
			} else {
				throw new Exception("CheckLess fieldSizeMap do not contain service:" +
					serviceName);
			}
			return queueEntity;
		} catch (Exception e) {
			throw new AppException("CheckLess error,", e);
		}

	}

}
