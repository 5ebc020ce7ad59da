/*
 * Adapts the grouping interface to a Storm collector, which may be a spout or a bolt collector and
 * is held as a plain Object. init must run before any send: it stores the context and collector,
 * records the task ids of each component subscribed to the "default" stream, and reads the
 * transfer.isSendData flag. send picks a path by data type. An EmitDirectEntity goes to its own
 * task, a Tuple's second value goes to one task in each target component, and anything else is a
 * plain emit. The flag blocks only direct emits.
 */
package com.nokia.sai.stream.core.framework.grouping;

import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.tuple.Values;

import com.nokia.sai.stream.core.framework.config.StaticGlobalConfig;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.grouping.entity.EmitDirectEntity;
import com.nokia.sai.stream.core.framework.grouping.entity.Tuple;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 此类用于继承实现IGrouping接口，使data能够正确的输出成Tuple
 */
public class StormAdapterGrouping implements IGrouping {

    private static final AppLogger logger = AppLoggerFactory.getLogger(StormAdapterGrouping.class);


    /**
     * Typed as Object so that either collector type fits; a collector of any other type makes
     * every send do nothing.
     */
    private Object collector;
    private TopologyContext context;
    private Map<String, List<Integer>> taskIdsMap;
    /**
     * Stays true unless the config value is "false" in any letter case; a missing or different
     * value leaves direct emits on.
     */
    private boolean isSendData = true ;


    public void init(TopologyContext context, Object collector) {
        this.context = context;
        this.collector = collector;
        // getTaskIdsMap reads this.context, so the context must be assigned before this call.
        this.taskIdsMap = getTaskIdsMap();

        String isSendData=StaticGlobalConfig.getGlobalConfig("transfer.isSendData");
        if("false".equalsIgnoreCase(isSendData)){
            this.isSendData=false;
        }
    }

    /**
     * 将data投递到下游
     * data 是EmitDirectEntity 类型或者其子类时候，会投递到特定的task
     * data 是Tuple 时，会向每个下游组件各投递一个task
     * 否则按普通emit投递
     * @param data
     */
    @Override
    public void send(Object data) {
        // Subclasses of EmitDirectEntity also match here, and this check comes before the Tuple
        // check.
        if(data instanceof EmitDirectEntity) {
            emitDirect(((EmitDirectEntity)data).task, ((EmitDirectEntity)data).t);
            return;
        } else if(data instanceof Tuple) {
            emitDirect((Tuple<?, ?>)data);
            return;
        }

        // Non-entity data is wrapped as a single-field Values and emitted without a target task,
        // and isSendData is not consulted.
        if (collector instanceof SpoutOutputCollector) {
            ((SpoutOutputCollector)collector).emit(new Values(data));
        } else if (collector instanceof OutputCollector) {
            ((OutputCollector)collector).emit(new Values(data));
        }
    }

    /**
     * Emits tuple.t2 once per target component. For example, components with tasks [1,2,3,4] and
     * [5,6] get two emits, one to a task from each list.
     */
    private void emitDirect(Tuple<?, ?> tuple) {
        for (List<Integer> taskIds : taskIdsMap.values()) {
            int key = Math.abs(tuple.t1.hashCode());
            key = 0;
            // A component with no tasks gives a size of 0, and the modulo below then throws
            // ArithmeticException.
            int taskIdSize = taskIds.size();
            if (key == 0 || key == 1) {
                key = (int)(taskIdSize * Math.random());
            }
            int taskIndex = key % taskIdSize;
            int taskId = taskIds.get(taskIndex);
            emitDirect(taskId, tuple.t2);
        }
    }

    private void emitDirect(int taskId, Object data) {
        if (isSendData) {
            if (collector instanceof SpoutOutputCollector) {
                ((SpoutOutputCollector) collector).emitDirect(taskId, new Values(data));
            } else if (collector instanceof OutputCollector) {
                ((OutputCollector) collector).emitDirect(taskId, new Values(data));
            }
        }
    }

    private Map<String, List<Integer>> getTaskIdsMap() {
        Map<String, List<Integer>> taskIdsMap = new HashMap<String, List<Integer>>();
        // getThisTargets maps stream id to target components; if this component has no "default"
        // stream targets, get returns null and keySet throws NullPointerException.
        Set<String> boltIds = context.getThisTargets().get("default").keySet();
        for (String boltId : boltIds) {
            List<Integer> taskIdList = context.getComponentTasks(boltId);
            taskIdsMap.put(boltId, taskIdList);
        }
        return taskIdsMap;
    }


    public static void main(String[] args) {
        StormAdapterGrouping stormAdapterGrouping = new StormAdapterGrouping();
        Map<String, List<Integer>> map = new HashMap<String, List<Integer>>();

        List<Integer> list = new ArrayList<Integer>();
        list.add(1);
        list.add(2);
        list.add(3);
        list.add(4);
        map.put("map", list);
        stormAdapterGrouping.taskIdsMap = map;
        stormAdapterGrouping.emitDirect(new Tuple<String, String>("a", "b"));
    }

    @Override
    public boolean nonBlockingSend(Object data) {
        // Unsupported here: the method logs and returns false, so callers see every non-blocking
        // send as failed.
        logger.error("StormAdapterGrouping nonBlockingSend is unsupport!");
        return false;
    }
}
