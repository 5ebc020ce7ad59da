/*
 * Sends each batch item to downstream tasks through the injected IGrouping, so setGrouping must be
 * called before execute. prepare records the task ids of every bolt subscribed to this component's
 * default stream. execute forwards EmitDirectEntity items unchanged. For any other item, it picks
 * one task per downstream bolt and wraps the item in an EmitDirectEntity aimed at that task.
 */
package com.nokia.sai.stream.inout.unit;

import backtype.storm.task.TopologyContext;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.grouping.GroupingHandle;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.grouping.entity.CustomEmitDirectEntity;
import com.nokia.sai.stream.core.framework.grouping.entity.EmitDirectEntity;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShuffleSenderUnit extends BatchUnit implements GroupingHandle {

	private static final long serialVersionUID = 1L;
	
	private IGrouping grouping;

	private Map<String, List<Integer>> taskIdsMap = new HashMap<String, List<Integer>>();

	@Override
	public Collection<?> execute(Collection<?> datas) {
		for (Object o : datas) {
			if(o instanceof EmitDirectEntity) {
				grouping.send(o);
			} else if(o instanceof CustomEmitDirectEntity) {
				CustomEmitDirectEntity<?> entity = (CustomEmitDirectEntity<?>)o;
				for(List<Integer> tasks : taskIdsMap.values()) {
					// The entity's index modulo the bolt's task count picks the task: index 7 with
					// 3 tasks selects tasks.get(1).
					int mod = entity.index % tasks.size();
					EmitDirectEntity<Object> emitDirectEntity = new EmitDirectEntity<Object>(tasks.get(mod), entity.t); 
					grouping.send(emitDirectEntity);
				}
			} else {
				for(List<Integer> tasks : taskIdsMap.values()) {
					// Taking the absolute value after the modulo keeps the index in range for
					// negative hash codes: -7 % 3 is -1, which selects tasks.get(1).
					int mod = Math.abs(o.hashCode() % tasks.size());
					EmitDirectEntity<Object> emitDirectEntity = new EmitDirectEntity<Object>(tasks.get(mod), o); 
					grouping.send(emitDirectEntity);
				}
			}
		}
		// Returns the input collection unchanged.
		return datas;
	}

	@Override
	public void init() throws AppException {

	}

	@Override
	public void prepare() throws AppException {
		TopologyContext context = BoltContext.get().getTopologyContext();
		// The keys are the ids of the components subscribed to this component's default stream.
		Set<String> boltIds = context.getThisTargets().get("default").keySet();
		for(String boltId : boltIds) {
			List<Integer> taskIdList = context.getComponentTasks(boltId);
			taskIdsMap.put(boltId, taskIdList);
		}
	}

	@Override
	public void setGrouping(IGrouping grouping) {
		this.grouping = grouping;
	}

}
