package com.nokia.sai.stream.core.config.quartz;

import java.io.Serializable;

/**
 * One "job" element of quartzConfig.xml: the job's name and group and the cron expression that
 * fires it.
 */
public class QuartzConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String group;
	private String cronTime;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getCronTime() {
		return cronTime;
	}

	public void setCronTime(String cronTime) {
		this.cronTime = cronTime;
	}

	@Override
	public String toString() {
		return "QuartzConfig [name=" + name + ", group=" + group + ", cronTime=" + cronTime + "]";
	}
}
