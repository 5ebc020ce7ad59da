/*
 * Wraps one unit node and one trigger collector as the work a component thread does per loop.
 * `prepare` must run once before `execute`. Each `execute` call feeds a non-empty batch to the
 * unit node, then fires the trigger collector.
 */
package com.nokia.sai.stream.core.framework.component;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.trigger.TriggerCollector;
import com.nokia.sai.stream.core.framework.unit.UnitNode;

import java.util.Collection;

public class Component {

	private UnitNode unitNode;
	
	private TriggerCollector triggerCollector;

	public void prepare() throws AppException {
		unitNode.prepare();
	}
	
	/**
	 * A null or empty batch skips the unit node. The trigger event still fires, so triggers keep
	 * running on idle passes too.
	 */
	public void execute(Collection<?> datas) throws AppException {
		if (datas != null && datas.size() != 0) {
			unitNode.execute(datas);
		}

		// `ComponentExecuter` calls this roughly every 100 ms even with no data, which makes this
		// a steady heartbeat for the collector.
		triggerCollector.event();
	}

	public UnitNode getUnitNode() {
		return unitNode;
	}

	public void setUnitNode(UnitNode unitNode) {
		this.unitNode = unitNode;
	}

	public TriggerCollector getTriggerCollector() {
		return triggerCollector;
	}

	public void setTriggerCollector(TriggerCollector triggerCollector) {
		this.triggerCollector = triggerCollector;
	}

}
