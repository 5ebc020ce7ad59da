/*
 * Serializable description of one bolt as StormConfigParser reads it from a bolt element: its
 * name, an executor count, the names of its inputers and components, and a list of TopologyConfig
 * links. Only accessors are defined, and no field is checked or given a default value.
 */
package com.nokia.sai.stream.core.framework.config;

import java.io.Serializable;
import java.util.List;

public class StormBoltConfig implements Serializable
{
	private static final long serialVersionUID = 7401136659375745178L;
	private String name;
	/**
	 * Stays 0 if it is never set, since int fields start at zero.
	 */
	private int executerNum;
	private List<String> inputers;
	private List<String> components;
	private List<TopologyConfig> topologys;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getExecuterNum()
	{
		return executerNum;
	}

	public void setExecuterNum(int executerNum)
	{
		this.executerNum = executerNum;
	}

	public List<String> getInputers()
	{
		return inputers;
	}

	public void setInputers(List<String> inputers)
	{
		this.inputers = inputers;
	}

	public List<String> getComponents()
	{
		return components;
	}

	public void setComponents(List<String> components)
	{
		this.components = components;
	}

	public List<TopologyConfig> getTopologys()
	{
		return topologys;
	}

	public void setTopologys(List<TopologyConfig> topologys)
	{
		this.topologys = topologys;
	}

}
