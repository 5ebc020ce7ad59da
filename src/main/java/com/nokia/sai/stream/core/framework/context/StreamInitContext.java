/*
 * Serializable bundle of what a bolt needs at start-up: its name, component, inputer and resource
 * config lists, a string-to-string map of global settings, a JmsConfig and a log4j configuration
 * held as a string. It is a plain holder with no checks, and fields left unset stay null. Java
 * serialization of it works only if every stored list, map and config object is itself
 * serializable.
 */
package com.nokia.sai.stream.core.framework.context;

import com.nokia.sai.stream.core.config.jms.JmsConfig;
import com.nokia.sai.stream.core.framework.config.ComponentConfig;
import com.nokia.sai.stream.core.framework.config.InputerConfig;
import com.nokia.sai.stream.core.framework.config.ResourceConfig;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class StreamInitContext implements Serializable {

	/**
	 * Changing this value makes streams written with the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 7675612380060061967L;

	private String boltName = null;
	private List<ComponentConfig> componentConfigs = null;
	private List<InputerConfig> inputerConfigs;
    private List<ResourceConfig> resourceConfigs = null;
    private Map<String,String> globalConfigs;
    private JmsConfig jmsConfig;
    private String log4jConfig;
    
    
	public Map<String, String> getGlobalConfigs() {
        return globalConfigs;
    }
    public void setGlobalConfigs(Map<String, String> globalConfigs) {
        this.globalConfigs = globalConfigs;
    }
    public JmsConfig getJmsConfig() {
        return jmsConfig;
    }
    public void setJmsConfig(JmsConfig jmsConfig) {
        this.jmsConfig = jmsConfig;
    }
    public String getLog4jConfig() {
        return log4jConfig;
    }
    public void setLog4jConfig(String log4jConfig) {
        this.log4jConfig = log4jConfig;
        
    }
    public List<ComponentConfig> getComponentConfigs() {
		return componentConfigs;
	}
	public void setComponentConfigs(List<ComponentConfig> componentConfigs) {
		this.componentConfigs = componentConfigs;
	}
	public List<InputerConfig> getInputerConfigs() {
		return inputerConfigs;
	}
	public void setInputerConfigs(List<InputerConfig> inputerConfigs) {
		this.inputerConfigs = inputerConfigs;
	}
	public List<ResourceConfig> getResourceConfigs() {
		return resourceConfigs;
	}
	public void setResourceConfigs(List<ResourceConfig> resourceConfigs) {
		this.resourceConfigs = resourceConfigs;
	}
	public String getBoltName() {
		return boltName;
	}
	public void setBoltName(String boltName) {
		this.boltName = boltName;
	}
}
