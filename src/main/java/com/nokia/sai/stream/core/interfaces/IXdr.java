package com.nokia.sai.stream.core.interfaces;

import java.util.Date;

/**
 * 所有Xdr对象的父接口
 * 
 */
public interface IXdr {

	/**
	 * get xdr report time
	 */
	long getReportTime();
	
	/**
	 * add attribute
	 */
	void addAttr(String key, Object value);

	/**
	 * get attribute
	 */
	Object getAttr(String key);

	/**
	 * get attribute as String
	 */
	String getAttr2String(String attr);

	/**
	 * get attribute as Long
	 */
	Long getAttr2Long(String attr);

	/**
	 * get attribute as Double
	 */
	Double getAttr2Double(String attr);

	/**
	 * get attribute as Date
	 */
	Date getAttr2Date(String attr);
}
