/*
 * Holds the tree nodes whose unit is a Trigger and fires them all on each event, in registration
 * order.
 */
package com.nokia.sai.stream.core.framework.trigger;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.UnitNode;

import java.util.ArrayList;
import java.util.List;

public class TriggerCollector {

    private List<UnitNode> triggerList = new ArrayList<UnitNode>();

    public void putTrigger(UnitNode unitNode) {
        triggerList.add(unitNode);
    }

    public void event() throws AppException {
        for (UnitNode unitNode : triggerList) {
            // The cast requires that putTrigger receive only nodes whose current unit implements
            // Trigger, as Unitbuilder checks; an AppException from one trigger stops the rest.
            Trigger trigger = (Trigger) unitNode.getCurrent();
            trigger.trigger(unitNode);
        }
    }
}
