package com.nokia.sai.stream.core.framework.config;

import java.io.Serializable;

/**
 * Pairs a unit name with the class name given for it in unit_define.xml.
 */
public class UnitDefConfig implements Serializable
{
	private static final long serialVersionUID = -5238207004513958047L;

	private String name;
	private String unitClass;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUnitClass()
	{
		return unitClass;
	}

	public void setUnitClass(String unitClass)
	{
		this.unitClass = unitClass;
	}

	@Override
	public String toString()
	{
		return "UnitDefConfig [name=" + name + ", unitClass=" + unitClass + "]";
	}
}
