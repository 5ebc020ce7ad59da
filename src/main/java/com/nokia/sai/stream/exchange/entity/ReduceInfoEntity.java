/*
 * Serializable settings for one output, looked up by counter class name. AggrService picks heap or
 * off-heap caching from cacheType, and CollectServiceAdaptor rejects any collectorType other than
 * 0 or 1. The adaptor also drains every counter of a class whose isDebugOut is true.
 */
package com.nokia.sai.stream.exchange.entity;

import com.nokia.sai.stream.core.framework.config.ParamDefConfig;

import java.io.Serializable;
import java.util.List;

public class ReduceInfoEntity implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	// 输出到目标
	private String destCode;
	// 切片类型
	private char sliceType;
	//延迟x秒后输出
	private int delayOutSeconds;
	// 是否输出用于测试
	private boolean isDebugOut;
	// 缓存类型 0:堆内缓存 其他:堆外缓存
	private int cacheType = 0;
	// 采集类型, 取值0或1
	private int collectorType = 0;
	
	/**
	 * Parameter definitions for this output; the field stays null until setParams is called.
	 */
	private List<ParamDefConfig> params;

	public String getDestCode() {
		return destCode;
	}

	public void setDestCode(String destCode) {
		this.destCode = destCode;
	}

	public char getSliceType() {
		return sliceType;
	}

	public void setSliceType(char sliceType) {
		this.sliceType = sliceType;
	}

	public int getDelayOutSeconds() {
		return delayOutSeconds;
	}

	public void setDelayOutSeconds(int delayOutSeconds) {
		this.delayOutSeconds = delayOutSeconds;
	}

	/**
	 * The getter and setter follow the JavaBean boolean style, so the bean property is named
	 * debugOut.
	 */
	public boolean isDebugOut() {
		return isDebugOut;
	}

	public void setDebugOut(boolean isDebugOut) {
		this.isDebugOut = isDebugOut;
	}
	
	public int getCacheType() {
		return cacheType;
	}

	public void setCacheType(int cacheType) {
		this.cacheType = cacheType;
	}

	public int getCollectorType() {
		return collectorType;
	}

	public void setCollectorType(int collectorType) {
		this.collectorType = collectorType;
	}

	public List<ParamDefConfig> getParams() {
		return params;
	}

	public void setParams(List<ParamDefConfig> params) {
		this.params = params;
	}

	@Override
	public String toString() {
		return "ReduceInfoEntity [destCode=" + destCode + ", sliceType=" + sliceType + ", delayOutSeconds="
				+ delayOutSeconds + ", isDebugOut=" + isDebugOut + ", collectorType=" + collectorType + ", params="
				+ params + "]";
	}

}
