/*
 * Selection contract that turns one data item into a list of selected entities, as
 * BaseFlatSelector consumes.
 */
package com.nokia.sai.stream.core.framework.selector;

import com.nokia.sai.stream.core.framework.grouping.entity.ISelectedEntity;

import java.util.List;

public interface IFlatSelector {
    List<ISelectedEntity> select(Object data);
}
