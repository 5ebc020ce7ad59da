/*
 * Serializable holder that bundles one engine's configuration with its rule list and a Java
 * formula entity, so they can travel together as a single value; each part is set and read through
 * plain getters and setters with no checks.
 */
package com.nokia.sai.stream.engine.entity;

import com.nokia.sai.stream.core.config.biz.engine.EngineConfig;
import com.nokia.sai.stream.core.metadata.entity.MetaJavaEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaRuleEntity;

import java.io.Serializable;
import java.util.List;

public class EngineInfoEntity implements Serializable {

    /**
     * Fixed serial version, so serialized copies stay readable while the fields keep this shape.
     */
    private static final long serialVersionUID = 1L;

    private EngineConfig engineConfig;

    private List<MetaRuleEntity> ruleList;

    private MetaJavaEntity javaEntity;

    public EngineConfig getEngineConfig() {
        return engineConfig;
    }

    public void setEngineConfig(EngineConfig engineConfig) {
        this.engineConfig = engineConfig;
    }

    public List<MetaRuleEntity> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<MetaRuleEntity> ruleList) {
        this.ruleList = ruleList;
    }

    public MetaJavaEntity getJavaEntity() {
        return javaEntity;
    }

    public void setJavaEntity(MetaJavaEntity javaEntity) {
        this.javaEntity = javaEntity;
    }

}
