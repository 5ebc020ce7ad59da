/*
 * Serializable edge between two bolts, naming the source bolt, the target bolt and the grouping to
 * apply, with the grouping given as one of the string constants declared here.
 */
package com.nokia.sai.stream.core.framework.config;

import java.io.Serializable;

public class TopologyConfig implements Serializable
{

	private static final long serialVersionUID = 7401136659375745178L;
	/**
	 * There are nine grouping names. Because grouping is a plain String, setGrouping accepts any
	 * value and nothing checks it against this set.
	 */
	public static final String FIELDS_GROUPING = "FIELDS_GROUPING";
	public static final String DIRECT_GROUPING = "DIRECT_GROUPING";
	public static final String LOCAL_OR_SHUFFLE_GROUPING = "LOCAL_OR_SHUFFLE_GROUPING";
	public static final String SHUFFLE_GROUPING = "SHUFFLE_GROUPING";
	public static final String NONE_GROUPING = "NONE_GROUPING";
	public static final String GLOBAL_GROUPING = "GLOBAL_GROUPING";
	public static final String ALL_GROUPING = "ALL_GROUPING";
	public static final String PARTIAL_KEY_GROUPING = "PARTIAL_KEY_GROUPING";
	public static final String CUSTOM_GROUPING = "CUSTOM_GROUPING";

	private String srcBolt;
	private String targetBolt;
	private String grouping;

	public String getSrcBolt()
	{
		return srcBolt;
	}

	public void setSrcBolt(String srcBolt)
	{
		this.srcBolt = srcBolt;
	}

	public String getTargetBolt()
	{
		return targetBolt;
	}

	public void setTargetBolt(String targetBolt)
	{
		this.targetBolt = targetBolt;
	}

	public String getGrouping()
	{
		return grouping;
	}

	public void setGrouping(String grouping)
	{
		this.grouping = grouping;
	}

}
