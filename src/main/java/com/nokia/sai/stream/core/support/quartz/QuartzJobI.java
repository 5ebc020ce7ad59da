/*
 * Extends Quartz's Job and restates its execute method without adding any members.
 */
package com.nokia.sai.stream.core.support.quartz;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public interface QuartzJobI extends Job {

	public void execute(JobExecutionContext context) throws JobExecutionException;

}
