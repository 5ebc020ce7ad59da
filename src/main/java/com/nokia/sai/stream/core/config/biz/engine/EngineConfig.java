/*
 * Holds one engine's settings as a serializable bean. EngineConfigParser creates one per XML file,
 * sets the update-online flag from the global properties, then passes the object to XML parsing
 * under the element name "engine".
 */
package com.nokia.sai.stream.core.config.biz.engine;

import java.io.Serializable;

public class EngineConfig implements Serializable {

    private static final long serialVersionUID = -5410581892629558631L;
    private String sourceCode;
    // The class which generate dimensionDI by entity
    private String dimensionClassName;
    // The class which generate standard entity from the original log.
    private String pretreatClassName;
    private String posttreatClassName;
    /**
     * Defaults to true. getGlobalConfig may overwrite it from the engine.updateOnlineRule global
     * property before the XML file is read into the same object.
     */
    private boolean isUpdateRuleOnline = true;
    /**
     * Starts at 1, so an engine whose XML sets no value gets a single thread.
     */
    private int perEngineMaxThreads = 1;

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    public String getDimensionClassName() {
        return dimensionClassName;
    }

    public void setDimensionClassName(String dimensionClassName) {
        this.dimensionClassName = dimensionClassName;
    }

    public String getPretreatClassName() {
        return pretreatClassName;
    }

    public void setPretreatClassName(String pretreatClassName) {
        this.pretreatClassName = pretreatClassName;
    }

    public String getPosttreatClassName() {
        return posttreatClassName;
    }

    public void setPosttreatClassName(String posttreatClassName) {
        this.posttreatClassName = posttreatClassName;
    }

    public boolean isUpdateRuleOnline() {
        return isUpdateRuleOnline;
    }

    public void setUpdateRuleOnline(boolean isUpdateRuleOnline) {
        this.isUpdateRuleOnline = isUpdateRuleOnline;
    }

    public int getPerEngineMaxThreads() {
        return perEngineMaxThreads;
    }

    public void setPerEngineMaxThreads(int perEngineMaxThreads) {
        this.perEngineMaxThreads = perEngineMaxThreads;
    }

    @Override
    public String toString() {
        return "EngineConfig [sourceCode=" + sourceCode
                + ", dimensionClassName=" + dimensionClassName
                + ", pretreatClassName=" + pretreatClassName
                + ", isUpdateRuleOnline=" + isUpdateRuleOnline
                + ", perEngineMaxThreads=" + perEngineMaxThreads + "]";
    }
}
