/*
 * Serializable settings for one processing unit: its name, ref, grouping options, targets,
 * parameter lists and the class name of its IUnit implementation. initInitializer turns that class
 * name into a live object. It creates an instance, passes it params, runs init, and stores the
 * serialized unit in serializeObject. serializeObject stays null until initInitializer succeeds or
 * a value is set directly.
 */
package com.nokia.sai.stream.core.framework.config;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.IUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.SerializeUtil;

import java.io.Serializable;
import java.util.List;

public class UnitConfig implements Serializable
{
	private static final long serialVersionUID = 3865626559644826780L;

	/**
	 * Being static, the logger is not written out when a UnitConfig is serialized.
	 */
	private static final AppLogger logger = AppLoggerFactory.getLogger(UnitConfig.class);

	private String name = null;
	private String ref = null;
	private String grouping = null;
	private String groupingTarget = null;
	private int groupingCacheSize = 0;
	private List<String> targets = null;
	private List<ParamDefConfig> params;
	private List<ParamDefConfig> selector;
	private List<ParamDefConfig> multiGroupingTarget;
	private String unitClass;

	/**
	 * Holds the bytes that SerializeUtil.obj2Bytes produces for the initialized unit; it is set by
	 * initInitializer or through setSerializeObject.
	 */
	private byte[] serializeObject;

	public String getRef()
	{
		return ref;
	}

	public void setRef(String ref)
	{
		this.ref = ref;
	}

	public String getGrouping()
	{
		return grouping;
	}

	public void setGrouping(String grouping)
	{
		this.grouping = grouping;
	}

	public String getGroupingTarget()
	{
		return groupingTarget;
	}

	public void setGroupingTarget(String groupingTarget)
	{
		this.groupingTarget = groupingTarget;
	}

	public List<String> getTargets()
	{
		return targets;
	}

	public void setTargets(List<String> targets)
	{
		this.targets = targets;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public List<ParamDefConfig> getParams()
	{
		return params;
	}

	public void setParams(List<ParamDefConfig> params)
	{
		this.params = params;
	}

	public String getUnitClass()
	{
		return unitClass;
	}

	public void setUnitClass(String unitClass)
	{
		this.unitClass = unitClass;
	}

	public byte[] getSerializeObject()
	{
		return serializeObject;
	}

	public void setSerializeObject(byte[] serializeObject)
	{
		this.serializeObject = serializeObject;
	}

	public List<ParamDefConfig> getSelector()
	{
		return selector;
	}

	public void setSelector(List<ParamDefConfig> selector)
	{
		this.selector = selector;
	}

	public List<ParamDefConfig> getMultiGroupingTarget()
	{
		return multiGroupingTarget;
	}

	public void setMultiGroupingTarget(List<ParamDefConfig> multiGroupingTarget)
	{
		this.multiGroupingTarget = multiGroupingTarget;
	}

	/**
	 * unitClass must name an IUnit class with an accessible no-argument constructor, because
	 * newInstance uses that constructor.
	 */
	public void initInitializer() throws AppException
	{
		try
		{
			// If unitClass is null, Class.forName throws NullPointerException, and the catch below
			// wraps that too.
			IUnit unit = (IUnit) (Class.forName(getUnitClass()).newInstance());
			unit.setParams(params);
			// params is set before init, so init can read the parameters, and the unit is
			// serialized only after init returns, so the bytes capture its initialized state.
			unit.init();
			serializeObject = SerializeUtil.obj2Bytes(unit);
		}
		catch (Exception e)
		{
			// Any failure in class lookup, instantiation, cast, init or serialization is logged
			// and rethrown as AppException with its cause. serializeObject is then left unchanged.
			logger.error("ServiceDefConfig initInitializer()", e);
			throw new AppException("ServiceDefConfig initInitializer()", e);
		}

	}

	public int getGroupingCacheSize()
	{
		return groupingCacheSize;
	}

	public void setGroupingCacheSize(int groupingCacheSize)
	{
		this.groupingCacheSize = groupingCacheSize;
	}

	@Override
	public String toString()
	{
		return "UnitConfig [name=" + name + ", ref=" + ref + ", grouping=" + grouping + ", groupingTarget="
				+ groupingTarget + ", groupingCacheSize=" + groupingCacheSize + ", targets=" + targets + ", params="
				+ params + ", selector=" + selector + ", multiGroupingTarget=" + multiGroupingTarget + ", unitClass="
				+ unitClass + "]";
	}
	
}
