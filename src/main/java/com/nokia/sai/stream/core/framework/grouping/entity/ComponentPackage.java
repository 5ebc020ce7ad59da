package com.nokia.sai.stream.core.framework.grouping.entity;

import com.nokia.sai.stream.core.util.TimerUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of records on its way into a component queue. The update time tells the groupings'
 * trigger when a package that is not full has waited long enough.
 */
public class ComponentPackage
{
	private final List<Object> list = new ArrayList<Object>();
	private long updateTime = TimerUtil.currentTimeMillis;

	public List<Object> getList()
	{
		return list;
	}

	public long getUpdateTime()
	{
		return updateTime;
	}

	public void setUpdateTime(long updateTime)
	{
		this.updateTime = updateTime;
	}
}
