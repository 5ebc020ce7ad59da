/*
 * Holds one grouping entry, parsed from XML: a grouping type, a target and a cache size.
 */
package com.nokia.sai.stream.core.framework.config;

import java.io.Serializable;

public class GroupingDefConfig implements Serializable {

	/**
	 * Fixed so serialized copies keep matching when the class changes.
	 */
	private static final long serialVersionUID = 7220825743088569978L;
	
	private String groupingType;
	private String groupingTarget;
	/**
	 * Stays 0 when an object is built normally and no size is set.
	 */
	private int groupingCacheSize = 0;

	public String getGroupingType() {
		return groupingType;
	}

	public void setGroupingType(String groupingType) {
		this.groupingType = groupingType;
	}

	public String getGroupingTarget() {
		return groupingTarget;
	}

	public void setGroupingTarget(String groupingTarget) {
		this.groupingTarget = groupingTarget;
	}

	public int getGroupingCacheSize() {
		return groupingCacheSize;
	}

	public void setGroupingCacheSize(int groupingCacheSize) {
		this.groupingCacheSize = groupingCacheSize;
	}

}
