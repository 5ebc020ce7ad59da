/*
 * Serializable bag of shared settings and lookups that is handed to steps when they are prepared.
 * Callers fill only the fields they need through the setters and then pass this one context to
 * each step's prepare. Nothing is built or checked here, so any field that is not set stays null.
 * The setters keep the given maps and service by reference, so later changes to those maps are
 * seen by every step holding the context.
 */
package com.nokia.sai.stream.access.context;

import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;
import com.nokia.sai.stream.access.entity.MetaAttrFuncEntity;
import com.nokia.sai.stream.core.config.biz.access.HandleEntity;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上下文,用于dim的prepare执行参数,init数据量文件读取等场景
 */
public class StepContext implements Serializable {

    private static final long serialVersionUID = -7973009769103370076L;

    private HashMap<String, InputEntity> inputConfigs;

    private HashMap<String, HandleEntity> handleConfigs;

    private HashMap<String, OutputEntity> outputConfigs;

    private HashMap<String, Integer> fieldSizeMap;

    private HashMap<String, List<MetaAttrFuncEntity>> attrFuncMap;

    private Object2ObjectMap<String, Object2ObjectMap<String, String[]>> odmMap;

    /**
     * EsInOutEntityConverter.prepare fills this with a dimension model service built from the
     * parsed dimension configuration. One such service is shared by all of that converter's
     * dimension steps.
     */
    private DimensionModelService dimensionModelService;

    /**
     * As EsInOutEntityConverter fills it, this is keyed by service name, and each inner map gives
     * a data source field name's position number in the record.
     */
    private HashMap<String, Map<String, Integer>> dataSourceAttrFieldMap;

	/**
	 * The getters return the stored map itself, so callers read or change the same instance that
	 * was set.
	 */
	public HashMap<String, Map<String, Integer>> getDataSourceAttrFieldMap() {
		return dataSourceAttrFieldMap;
	}

	public void setDataSourceAttrFieldMap(
			HashMap<String, Map<String, Integer>> dataSourceAttrFieldMap) {
		this.dataSourceAttrFieldMap = dataSourceAttrFieldMap;
	}

	public DimensionModelService getDimensionModelService() {
        return dimensionModelService;
    }

    public void setDimensionModelService(DimensionModelService dimensionModelService) {
        this.dimensionModelService = dimensionModelService;
    }

    public HashMap<String, InputEntity> getInputConfigs() {
        return inputConfigs;
    }

    public void setInputConfigs(HashMap<String, InputEntity> inputConfigs) {
        this.inputConfigs = inputConfigs;
    }

    public HashMap<String, HandleEntity> getHandleConfigs() {
        return handleConfigs;
    }

    public void setHandleConfigs(HashMap<String, HandleEntity> handleConfigs) {
        this.handleConfigs = handleConfigs;
    }

    public HashMap<String, OutputEntity> getOutputConfigs() {
        return outputConfigs;
    }

    public void setOutputConfigs(HashMap<String, OutputEntity> outputConfigs) {
        this.outputConfigs = outputConfigs;
    }

    public HashMap<String, Integer> getFieldSizeMap() {
        return fieldSizeMap;
    }

    public void setFieldSizeMap(HashMap<String, Integer> fieldSizeMap) {
        this.fieldSizeMap = fieldSizeMap;
    }

    public HashMap<String, List<MetaAttrFuncEntity>> getAttrFuncMap() {
        return attrFuncMap;
    }

    public void setAttrFuncMap(HashMap<String, List<MetaAttrFuncEntity>> attrFuncMap) {
        this.attrFuncMap = attrFuncMap;
    }

    public Object2ObjectMap<String, Object2ObjectMap<String, String[]>> getOdmMap() {
        return odmMap;
    }

    public void setOdmMap(Object2ObjectMap<String, Object2ObjectMap<String, String[]>> odmMap) {
        this.odmMap = odmMap;
    }

}
