/*
 * Holds the per-bolt runtime state through plain getters and setters: component, inputer and
 * resource configs, the ComponentContext, an untyped collector and Storm's TopologyContext. The
 * static set and get methods store one instance in a ThreadLocal, so code on the same thread can
 * reach it without having it passed in. set must have run on that thread first.
 */
package com.nokia.sai.stream.core.framework.context;

import backtype.storm.task.TopologyContext;

import com.nokia.sai.stream.core.framework.config.ComponentConfig;
import com.nokia.sai.stream.core.framework.config.InputerConfig;
import com.nokia.sai.stream.core.framework.config.ResourceConfig;

import java.util.List;

public class BoltContext {
    /**
     * Each thread sees only the value it set itself, and get on a thread that never called set
     * returns null.
     */
    public static ThreadLocal<BoltContext> localBoltContext  = new ThreadLocal<BoltContext>();
    private List<ComponentConfig> componentConfigs = null;
    private List<InputerConfig> inputerConfigs;
    private List<ResourceConfig> resourceConfigs = null;
    private ComponentContext componentContext = null;
    private Object collector;
    private TopologyContext topologyContext;


    public List<ComponentConfig> getComponentConfigs() {
        return componentConfigs;
    }
    public void setComponentConfigs(List<ComponentConfig> componentConfigs) {
        this.componentConfigs = componentConfigs;
    }
    public ComponentContext getComponentContext() {
        return componentContext;
    }
    public void setComponentContext(ComponentContext componentContext) {
        this.componentContext = componentContext;
    }
    /**
     * collector is kept as Object, so callers must cast it back to whatever type was stored.
     */
    public Object getCollector() {
        return collector;
    }
    public void setCollector(Object collector) {
        this.collector = collector;
    }
    public TopologyContext getTopologyContext() {
        return topologyContext;
    }
    public void setTopologyContext(TopologyContext topologyContext) {
        this.topologyContext = topologyContext;
    }
    public List<InputerConfig> getInputerConfigs() {
        return inputerConfigs;
    }
    public void setInputerConfigs(List<InputerConfig> inputerConfigs) {
        this.inputerConfigs = inputerConfigs;
    }
    /**
     * After set(null), get on this thread returns null again.
     */
    public synchronized static void set(BoltContext boltContext)
    {
        localBoltContext.set(boltContext);
    }

    public synchronized static BoltContext get()
    {
        return localBoltContext.get();
    }
    public List<ResourceConfig> getResourceConfigs() {
        return resourceConfigs;
    }
    public void setResourceConfigs(List<ResourceConfig> resourceConfigs) {
        this.resourceConfigs = resourceConfigs;
    }
    
}
