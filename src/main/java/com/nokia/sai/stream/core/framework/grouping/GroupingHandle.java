/*
 * Callback through which an implementer is handed its IGrouping.
 */
package com.nokia.sai.stream.core.framework.grouping;

import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;

public interface GroupingHandle {
    public void setGrouping(IGrouping grouping);
}
