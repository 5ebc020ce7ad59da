/*
 * Turns component configurations into runnable unit trees for a bolt. For each component config it
 * finds the root units (those no other unit targets), deserializes the units from their stored
 * bytes, and gives every Component instance an EmptyUnit root whose children follow the units'
 * target lists. It also collects each tree's Trigger nodes into a TriggerCollector and wires
 * groupings that send a unit's output to other components' queues or to Storm. build must run once
 * boltContext holds the configs, the component list and the queue lists.
 */
package com.nokia.sai.stream.core.framework.unit;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.component.Component;
import com.nokia.sai.stream.core.framework.config.ComponentConfig;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.config.UnitConfig;
import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.grouping.EmptyGrouping;
import com.nokia.sai.stream.core.framework.grouping.FieldGrouping;
import com.nokia.sai.stream.core.framework.grouping.GroupingHandle;
import com.nokia.sai.stream.core.framework.grouping.MultiGroupingHandle;
import com.nokia.sai.stream.core.framework.grouping.RandomGrouping;
import com.nokia.sai.stream.core.framework.grouping.RehashFieldGrouping;
import com.nokia.sai.stream.core.framework.grouping.StormAdapterGrouping;
import com.nokia.sai.stream.core.framework.grouping.abs.BlockingQueueGrouping;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.message.MessageService;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.trigger.TriggerCollector;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.SerializeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class Unitbuilder {

    private static final AppLogger logger = AppLoggerFactory.getLogger(Unitbuilder.class);

    /**
     * Source of the component configs, the Component instances, the per-component queues, and the
     * topology context and collector used for Storm groupings.
     */
    private BoltContext boltContext = null;

    public Unitbuilder(BoltContext boltContext) {
        this.boltContext = boltContext;
    }

    public void build() throws AppException {
        for (ComponentConfig componentConfig : boltContext.getComponentConfigs()) {
            build(componentConfig);
        }
    }

    /**
     * Config-level lookups (roots and the name-to-config map) are computed once, while units,
     * nodes, triggers and groupings are built per Component instance.
     */
    private void build(ComponentConfig componentConfig) throws AppException {
        // get first service. current is empty tool
        List<String> rootServices = getRootServices(componentConfig.getUnits(), componentConfig.getComponentName());
        // key is service name
        Map<String, UnitConfig> serviceConfigMap = getServiceConfigMap(componentConfig.getUnits());
        // set unit node to component
        List<Component> components = boltContext.getComponentContext().getComponentList(
                componentConfig.getComponentName());
        for (Component component : components) {
            // Units are built inside the loop, so each Component gets the units from its own
            // deserialization call, and the groupings below attach to this instance's units.
            Map<String, IUnit> serviceMap = getServiceMap(componentConfig.getUnits());
            UnitNode unitNode = new UnitNode();
            // The EmptyUnit root returns its input unchanged, so with several root units each one
            // receives the same batch.
            unitNode.setCurrent(new EmptyUnit());
            unitNode.setNextList(getServiceNode(rootServices, serviceConfigMap, serviceMap));
            component.setUnitNode(unitNode);
            // build trigger collector. service need trigger will be collected to
            // trigger collector
            TriggerCollector triggerCollector = new TriggerCollector();
            // Must follow setNextList, since the walk only reaches nodes already linked under the
            // root.
            buildTriggerCollector(triggerCollector, unitNode);
            component.setTriggerCollector(triggerCollector);
            // build grouping
            setGrouping(serviceConfigMap, serviceMap);
            // Runs after setGrouping; a unit implementing both GroupingHandle and
            // MultiGroupingHandle receives both kinds of wiring.
            setMultiGrouping( serviceConfigMap, serviceMap);
        }
    }

    /**
     * Pre-order walk that registers every node whose unit is a Trigger; a unit reached through two
     * parents has two nodes and is registered twice.
     */
    private void buildTriggerCollector(TriggerCollector triggerCollector, UnitNode unitNode) throws AppException {
        if (unitNode.getCurrent() instanceof Trigger) {
            triggerCollector.putTrigger(unitNode);
        }
        if (unitNode.getNextList() != null) {
            for (UnitNode nextUnitNode : unitNode.getNextList()) {
                buildTriggerCollector(triggerCollector, nextUnitNode);
            }
        }
    }

    /**
     * Only units implementing GroupingHandle are touched. With both grouping and groupingTarget
     * set, the type "stormGrouping" (in any case) gets a StormAdapterGrouping bound to the
     * topology context and collector, and any other type gets a queue grouping on the target
     * component. With either setting missing, an error is logged and EmptyGrouping is set.
     */
    private void setGrouping(Map<String, UnitConfig> serviceConfigMap, Map<String, IUnit> serviceMap)
            throws AppException {
        for (String serviceConfigName : serviceConfigMap.keySet()) {
            UnitConfig serviceConfig = serviceConfigMap.get(serviceConfigName);
            IUnit service = serviceMap.get(serviceConfigName);
            if (serviceConfig.getGrouping() != null && serviceConfig.getGroupingTarget() != null
                    && service instanceof GroupingHandle) {
                GroupingHandle groupingHandle = (GroupingHandle) service;
                if (serviceConfig.getGrouping().equalsIgnoreCase("stormGrouping")) {
                    StormAdapterGrouping stormAdapterGrouping = new StormAdapterGrouping();
                    stormAdapterGrouping.init(boltContext.getTopologyContext(),
                            boltContext.getCollector());
                    groupingHandle.setGrouping(stormAdapterGrouping);
                } else {
                    groupingHandle.setGrouping(getBlockingQueueGrouping(serviceConfig.getName(),
                            serviceConfig.getGrouping(), serviceConfig.getGroupingTarget(),
                            serviceConfig.getGroupingCacheSize()));
                }
            } else {
                if (service instanceof GroupingHandle) {
                    logger.error("Unit [" + serviceConfigName
                            + "] config error. grouping or groupingTarget is not found! record will send to [EmptyGrouping]");
                    GroupingHandle groupingHandle = (GroupingHandle) service;
                    groupingHandle.setGrouping(new EmptyGrouping());
                }
            }
        }
    }
    
    /**
     * Wires units implementing MultiGroupingHandle with one queue grouping per entry of
     * multiGroupingTarget, keyed by the entry's name and aimed at the component named by its
     * value. There is no stormGrouping branch here, so every type goes through
     * getBlockingQueueGrouping. When grouping or the target list is missing, such a unit gets an
     * empty map after an error log.
     */
    private void setMultiGrouping( Map<String, UnitConfig> serviceConfigMap, Map<String, IUnit> serviceMap) throws AppException{
        for (String serviceConfigName : serviceConfigMap.keySet()) {
            UnitConfig serviceConfig = serviceConfigMap.get(serviceConfigName);
            IUnit service = serviceMap.get(serviceConfigName);
            if (serviceConfig.getGrouping() != null && serviceConfig.getMultiGroupingTarget() != null && service instanceof MultiGroupingHandle) {
                MultiGroupingHandle groupingHandle = (MultiGroupingHandle) service;
                Map<String, IGrouping> groupings = new HashMap<String, IGrouping>();
                // An empty target list only logs; the loop then adds nothing and the unit still
                // receives an empty map.
                if(serviceConfig.getMultiGroupingTarget().size() == 0){
                    logger.error("Unit [" + serviceConfigName
                            + "] config error. grouping or groupingTarget is not found! record will send to [EmptyGrouping]");
                }
                for(ParamDefConfig groupingTarget : serviceConfig.getMultiGroupingTarget()){
                    BlockingQueueGrouping grouping = getBlockingQueueGrouping(serviceConfig.getName(),
                            serviceConfig.getGrouping(), groupingTarget.getParamValue(),
                            serviceConfig.getGroupingCacheSize());
                    // Entries with the same name overwrite earlier ones, so the last one wins.
                    groupings.put(groupingTarget.getParamName(), grouping);
                }
                groupingHandle.setMultiGrouping(groupings);
            } else {
                if (service instanceof MultiGroupingHandle) {
                    logger.error("Unit [" + serviceConfigName
                            + "] config error. grouping or groupingTarget is not found! record will send to [EmptyGrouping]");
                    MultiGroupingHandle groupingHandle = (MultiGroupingHandle) service;
                    groupingHandle.setMultiGrouping(new HashMap<String, IGrouping>());
                }
            }
        }
    }

    /**
     * The target's queue list is looked up first, so an undefined target throws before the type is
     * checked. Type names match case-insensitively: e.g. ("randomgrouping", target X, cache 0)
     * gives a RandomGrouping over X's queues with the cache size left as the grouping sets it,
     * while cache 500 would set 500.
     */
    private BlockingQueueGrouping getBlockingQueueGrouping(String name, String groupingType, String groupingTarget,
            int groupingCacheSize) throws AppException {
        List<BlockingQueue<Object>> queueList = boltContext.getComponentContext().getQueueList(groupingTarget);
        if (queueList == null) {
            throw new AppException(name + " Grouping target component:" + groupingTarget + " undefined!");
        }
        BlockingQueueGrouping grouping = null;
        if (groupingType.equalsIgnoreCase("FieldGrouping")) {
            grouping = new FieldGrouping();
        } else if (groupingType.equalsIgnoreCase("RandomGrouping")) {
            grouping = new RandomGrouping();
        } else if (groupingType.equalsIgnoreCase("RehashFieldGrouping")) {
            grouping = new RehashFieldGrouping();
        } else {
            throw new AppException(name + " grouping " + groupingType + " unsupport!");
        }
        if (groupingCacheSize != 0) {
            grouping.setCacheSize(groupingCacheSize);
        }
        grouping.setQueueList(queueList);
        return grouping;
    }

    /**
     * Starts from every unit name and removes each name listed as a target; e.g. A targets [B], B
     * targets [C] and D has none gives roots [A, D] and a warning. Each listing removes one
     * occurrence.
     */
    private List<String> getRootServices(List<UnitConfig> services, String componentName) {
        List<String> rootServices = new LinkedList<String>();
        for (UnitConfig serviceConfig : services) {
            rootServices.add(serviceConfig.getName());
        }
        for (UnitConfig serviceConfig : services) {
            if (serviceConfig.getTargets() != null) {
                for (String targetService : serviceConfig.getTargets()) {
                    rootServices.remove(targetService);
                }
            }
        }
        if (rootServices.size() > 1) {
            logger.warn(componentName + " has multi root services. check component config!");
        }
        return rootServices;
    }

    /**
     * Units sharing a name collapse to the last config in the list.
     */
    private Map<String, UnitConfig> getServiceConfigMap(List<UnitConfig> services) {
        Map<String, UnitConfig> serviceConfigMap = new HashMap<String, UnitConfig>();
        for (UnitConfig serviceConfig : services) {
            serviceConfigMap.put(serviceConfig.getName(), serviceConfig);
        }
        return serviceConfigMap;
    }

    /**
     * Builds a fresh name-to-unit map; units that are MessageHandlers are registered with the
     * MessageService singleton on each call, so once per Component instance.
     */
    private Map<String, IUnit> getServiceMap(List<UnitConfig> services) throws AppException {
        Map<String, IUnit> serviceMap = new HashMap<String, IUnit>();
        for (UnitConfig serviceConfig : services) {
            IUnit service = buildService(serviceConfig.getRef(), serviceConfig);
            if(service instanceof MessageHandler){
                MessageService.getInstance().addMessageHandler((MessageHandler)service);
            }
            serviceMap.put(serviceConfig.getName(), service);
        }
        return serviceMap;
    }

    /**
     * Recursively builds nodes for the named units and their targets. A unit targeted by several
     * parents gets a separate node per path, each wrapping the same IUnit from serviceMap. A name
     * with no built unit throws AppException.
     */
    private List<UnitNode> getServiceNode(List<String> targetServices, Map<String, UnitConfig> serviceConfigMap,
            Map<String, IUnit> serviceMap) throws AppException {

        List<UnitNode> targetServiceNodes = new ArrayList<UnitNode>();
        for (String serviceName : targetServices) {
            UnitNode serviceNode = new UnitNode();
            IUnit service = serviceMap.get(serviceName);
            if (service == null) {
                throw new AppException("unit:" + serviceName + " undefined!");
            }
            serviceNode.setCurrent(service);
            List<String> nextTargetServices = serviceConfigMap.get(serviceName).getTargets();
            if (nextTargetServices != null) {
                serviceNode.setNextList(getServiceNode(nextTargetServices, serviceConfigMap, serviceMap));
            }
            targetServiceNodes.add(serviceNode);
        }
        return targetServiceNodes;
    }

    /**
     * The unit comes only from the config's serialized bytes; any failure, including the cast to
     * IUnit, is rethrown as an AppException.
     */
    private IUnit buildService(String serviceName, UnitConfig serviceConfig) throws AppException {
        IUnit service = null;
        try {
            service = (IUnit) SerializeUtil.bytes2Obj(serviceConfig.getSerializeObject());
        } catch (Exception e) {
            throw new AppException("SerializeUtil.bytes2Obj Exception", e);
        }

        return service;
    }

}
