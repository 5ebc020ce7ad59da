package com.nokia.sai.stream.core.support.quartz;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Schedules jobs on the process-wide default Quartz scheduler.
 */
public class QuartzScheduler {

	private static final AppLogger logger = AppLoggerFactory.getLogger(QuartzScheduler.class);

	/**
	 * Adds a job fired by a cron trigger and starts the scheduler if it is not running yet.
	 *
	 * @param jobName      job name
	 * @param jobGroup     job group
	 * @param triggerName  trigger name
	 * @param triggerGroup trigger group
	 * @param jobClass     job class, created by Quartz for every run
	 * @param cronTime     cron expression
	 * @throws SchedulerException if the scheduler cannot be reached or the job cannot be added
	 */
	public static void addSchedulerJob(String jobName, String jobGroup, String triggerName, String triggerGroup,
			Class<? extends Job> jobClass, String cronTime) throws SchedulerException {
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		JobDetail jobDetail = JobBuilder.newJob(jobClass).withIdentity(jobName, jobGroup).build();
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, triggerGroup)
				.withSchedule(CronScheduleBuilder.cronSchedule(cronTime)).build();
		scheduler.scheduleJob(jobDetail, trigger);
		if (!scheduler.isStarted()) {
			scheduler.start();
		}
		logger.info("Quartz job added, job={}.{}, trigger={}.{}, cron={}", jobGroup, jobName, triggerGroup,
				triggerName, cronTime);
	}
}
