/*
 * Maps a component name to the ComponentExecuters registered for it, and several executers may
 * share one name. put registers executers one at a time. getQueueList and getComponentList read
 * back each executer's queue or component in registration order, and remove drops a name together
 * with all its executers. The backing HashMap has no synchronization of its own.
 */
package com.nokia.sai.stream.core.framework.context;

import com.nokia.sai.stream.core.framework.component.Component;
import com.nokia.sai.stream.core.framework.component.ComponentExecuter;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class ComponentContext {
    @SuppressWarnings("unused")
    private final static AppLogger logger = AppLoggerFactory.getLogger(ComponentContext.class);
    private Map<String, List<ComponentExecuter>> componentExecuterMap = new HashMap<String, List<ComponentExecuter>>();

    public void put(String componentName, ComponentExecuter componentExecuter)
    {
        
        // Creates the list on the first use of a name. Registering the same executer twice adds it
        // twice.
        if(!componentExecuterMap.containsKey(componentName))
        {
            componentExecuterMap.put(componentName, new ArrayList<ComponentExecuter>());
        }
        
        componentExecuterMap.get(componentName).add(componentExecuter);
    }
    
    /**
     * Unknown names are ignored.
     */
    public void remove(String componentName)
    {
        if(componentExecuterMap.containsKey(componentName))
        {
            componentExecuterMap.remove(componentName);
        }
    }
    
    public List<BlockingQueue<Object>> getQueueList(String componentName)
    {
        List<BlockingQueue<Object>> queueList = new ArrayList<BlockingQueue<Object>>();
        // An unknown name fails here with a RuntimeException naming the component, rather than
        // returning an empty list.
        if(componentExecuterMap.get(componentName)== null){
            throw new RuntimeException("Component not found error, please check component config! componentName = "+ componentName);
        }
        for(ComponentExecuter componentExecuter: componentExecuterMap.get(componentName)){
            queueList.add(componentExecuter.getQueue());
        }
        
        return queueList;
    }
    

    
    public List<Component> getComponentList(String componentName)
    {
        List<Component> componentList = new ArrayList<Component>();
        //组件构造 用ComponentExecuter
        for(ComponentExecuter componentExecuter: componentExecuterMap.get(componentName)){
                componentList.add(componentExecuter.getComponent());
        }
        return componentList;
    }
    

}
