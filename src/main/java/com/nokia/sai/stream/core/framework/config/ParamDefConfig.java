package com.nokia.sai.stream.core.framework.config;

import java.io.Serializable;

/**
 * A name and value pair from the XML. Component files also read selector items into it, with
 * "select" as the name and "target" as the value.
 */
public class ParamDefConfig implements Serializable
{
	private static final long serialVersionUID = -2412297615287064526L;

	private String paramName;
	private String paramValue;

	public String getParamName()
	{
		return paramName;
	}

	public void setParamName(String paramName)
	{
		this.paramName = paramName;
	}

	public String getParamValue()
	{
		return paramValue;
	}

	public void setParamValue(String paramValue)
	{
		this.paramValue = paramValue;
	}

	@Override
	public String toString()
	{
		return "ParamDefConfig [paramName=" + paramName + ", paramValue=" + paramValue + "]";
	}
}
