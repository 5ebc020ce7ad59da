/*
 * Serializable holder for one resource definition, a name paired with a resourceClass string,
 * filled through setters and shown by toString.
 */
package com.nokia.sai.stream.core.framework.config;

import java.io.Serializable;

public class ResourceDefConfig implements Serializable
{
	private static final long serialVersionUID = 1839227784833735461L;
	
	private String name;
	/**
	 * Kept as a class name string; nothing here loads or checks it.
	 */
	private String resourceClass;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getResourceClass()
	{
		return resourceClass;
	}

	public void setResourceClass(String resourceClass)
	{
		this.resourceClass = resourceClass;
	}

	@Override
	public String toString()
	{
		return "ResourceDefConfig [name=" + name + ", resourceClass=" + resourceClass + "]";
	}
}
