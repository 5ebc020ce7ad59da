/*
 * Selection contract that turns one data item into a single selected entity, or null for none.
 */
package com.nokia.sai.stream.core.framework.selector;

import com.nokia.sai.stream.core.framework.grouping.entity.ISelectedEntity;

public interface ISelector {
    ISelectedEntity select(Object data);
}
