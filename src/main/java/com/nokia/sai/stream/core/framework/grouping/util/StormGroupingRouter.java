/*
 * Maps an int key to one task id per component subscribed to the "default" stream. The same key
 * always gives the same tasks for the same hash function. The constructor records each target's
 * task list in a StormRouterTaskPackage. route passes the key through the
 * DataTiltHashCodeFunction, which defaults to the identity, and takes the result modulo each
 * package's task count.
 */
package com.nokia.sai.stream.core.framework.grouping.util;

import backtype.storm.task.TopologyContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StormGroupingRouter {

    private List<StormRouterTaskPackage> stormRouterTaskPackages = new ArrayList<>();

    //防数据倾斜的hash偏移函数
    private DataTiltHashCodeFunction dataTiltHashCodeFunction = new DefaultDataTiltHashCodeFunction();


    public StormGroupingRouter(TopologyContext topologyContext) {
        // If this component has no "default" stream targets, get returns null and keySet throws
        // NullPointerException.
        Set<String> boltNames = topologyContext.getThisTargets().get("default").keySet();
        for (String boltName : boltNames) {
            StormRouterTaskPackage stormRouterTaskPackage = new StormRouterTaskPackage();
            stormRouterTaskPackage.setBoltName(boltName);
            List<Integer> taskIds = topologyContext.getComponentTasks(boltName);
            stormRouterTaskPackage.setTaskIds(taskIds);
            stormRouterTaskPackages.add(stormRouterTaskPackage);
        }
    }


    public StormGroupingRouter(TopologyContext topologyContext, DataTiltHashCodeFunction dataTiltHashCodeFunction) {
        this(topologyContext);
        this.dataTiltHashCodeFunction = dataTiltHashCodeFunction;

    }

    public List<Integer> route(int key) {
        // Math.abs(Integer.MIN_VALUE) stays negative; the outer Math.abs on the remainder below
        // still keeps the index non-negative.
        key = Math.abs(key);
        if (stormRouterTaskPackages.size() == 0) {
            // Returns an immutable empty list when there are no targets.
            return Collections.emptyList();
        }
        if (stormRouterTaskPackages.size() == 1) {
            StormRouterTaskPackage stormRouterTaskPackage = stormRouterTaskPackages.get(0);
            // For example, key 10 with tasks [4,5,6] gives 10 % 3 = 1 and so task 5. A package
            // with zero tasks makes the modulo throw ArithmeticException.
            int taskId = stormRouterTaskPackage.getTaskId(Math.abs(
                    dataTiltHashCodeFunction.reHashCode(key, stormRouterTaskPackage.getTaskCount()) % stormRouterTaskPackage.getTaskCount()));
            return Collections.singletonList(taskId);
        }

        // The returned list holds one entry per package, in the order the constructor added them.
        List<Integer> routes = new ArrayList<>(stormRouterTaskPackages.size());
        for (StormRouterTaskPackage stormRouterTaskPackage : stormRouterTaskPackages) {
            int taskId = stormRouterTaskPackage.getTaskId(Math.abs(
                    dataTiltHashCodeFunction.reHashCode(key, stormRouterTaskPackage.getTaskCount()) % stormRouterTaskPackage.getTaskCount()));
            routes.add(taskId);
        }
        return routes;
    }

}
