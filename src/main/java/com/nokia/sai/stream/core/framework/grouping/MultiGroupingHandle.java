/*
 * Callback through which an implementer is handed string-keyed groupings.
 */
package com.nokia.sai.stream.core.framework.grouping;

import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;

import java.util.Map;

public interface MultiGroupingHandle {
	public void setMultiGrouping(Map<String, IGrouping> multiGrouping);
}
