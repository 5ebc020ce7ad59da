package com.nokia.sai.stream.core.framework.config;

import java.io.Serializable;
import java.util.List;

/**
 * One component file: its threads, each with a queue of queueSize packages, run the units.
 */
public class ComponentConfig implements Serializable
{
	private static final long serialVersionUID = 4471580185386316377L;

	private String componentName;
	/**
	 * In a bolt, true makes the bolt feed its tuples to this component.
	 */
	private boolean start;
	private int threadNum;
	private int queueSize;
	private boolean queueBatchSizeDebug;
	private List<UnitConfig> units;

	public String getComponentName()
	{
		return componentName;
	}

	public boolean isStart()
	{
		return start;
	}

	public int getThreadNum()
	{
		return threadNum;
	}

	public int getQueueSize()
	{
		return queueSize;
	}

	public boolean isQueueBatchSizeDebug()
	{
		return queueBatchSizeDebug;
	}

	public List<UnitConfig> getUnits()
	{
		return units;
	}

	@Override
	public String toString()
	{
		return "ComponentConfig [componentName=" + componentName + ", start=" + start + ", threadNum=" + threadNum
				+ ", queueSize=" + queueSize + ", queueBatchSizeDebug=" + queueBatchSizeDebug + ", units=" + units + "]";
	}
}
