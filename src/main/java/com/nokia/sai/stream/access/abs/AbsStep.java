/*
 * Base class for a chain of record steps, each linked to the one after it through the next field.
 */
package com.nokia.sai.stream.access.abs;

import com.nokia.sai.stream.access.context.BatchParameters;
import com.nokia.sai.stream.access.context.StepContext;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.exception.AppException;

import java.io.Serializable;

public abstract class AbsStep implements Serializable {
	private static final long serialVersionUID = -8503814941568316775L;
	
	public abstract void init() throws AppException;

	/**
	 * 日志文件所需配置.
	 */
	public void prepare(StepContext stepContext) throws AppException {
		this.doPrepare(stepContext);
		if (this.next != null) {
			this.next.prepare(stepContext);
		}
	}

	public abstract void doPrepare(StepContext stepContext) throws AppException;

	/**
	 * 日志流处理.
	 */
	public QueueEntity execute(BatchParameters batchParameters, QueueEntity queueEntity) throws AppException {
		QueueEntity result = doExecute(batchParameters, queueEntity);
		if (next != null && result != null) {
			return next.execute(batchParameters, queueEntity);
		}
		return result;
	}

	public abstract QueueEntity doExecute(BatchParameters batchParameters, QueueEntity queueEntity) throws AppException;

	/**
	 * Returns the step just attached, so a.setNextAbsStep(b).setNextAbsStep(c) builds a, b, c in
	 * that order.
	 */
	public AbsStep setNextAbsStep(AbsStep next) {
		this.next = next;
		return this.next;
	}

	private AbsStep next;

}
