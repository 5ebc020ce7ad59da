/*
 * Callback for units that react to an event, receiving the tree node that wraps them.
 */
package com.nokia.sai.stream.core.framework.trigger;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.UnitNode;

public interface Trigger {

    void trigger(UnitNode unitNode) throws AppException;
}
