package com.nokia.sai.stream.core.framework.config;

import java.io.Serializable;
import java.util.List;

/**
 * The storm XML (topology.xml): the topology's name and workers, its bolts, the resources every
 * bolt gets, and the links between bolts.
 */
public class StormConfig implements Serializable
{
	private static final long serialVersionUID = -1686301624398203367L;

	private String topologyName;
	private int workers;
	private List<StormBoltConfig> bolts;
	private List<String> resources;
	private List<TopologyConfig> topologys;

	public String getTopologyName()
	{
		return topologyName;
	}

	public int getWorkers()
	{
		return workers;
	}

	public List<StormBoltConfig> getBolts()
	{
		return bolts;
	}

	public List<String> getResources()
	{
		return resources;
	}

	public List<TopologyConfig> getTopologys()
	{
		return topologys;
	}
}
