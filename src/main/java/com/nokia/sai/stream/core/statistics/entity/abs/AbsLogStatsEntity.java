/*
 * Base for log statistics made of seven descriptive string fields plus a map of named dimension
 * values. combine merges another entity's map into this one, adding numbers key by key. statsInfo
 * and toString call convert, which rewrites the map in place, and then serialise the object with
 * fastjson. Converted values are no longer Long, Integer, Double or Float, so combining only adds
 * values up before the first toString; afterwards combine keeps the converted value of a shared
 * key and drops the incoming one. equals and hashCode use only the string fields, never the map.
 */
package com.nokia.sai.stream.core.statistics.entity.abs;

import com.alibaba.fastjson.JSON;
import com.nokia.sai.stream.core.interfaces.IStatistics;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public abstract class AbsLogStatsEntity implements Serializable, IStatistics {

	private static final long serialVersionUID = -2894739248416464132L;

	private String hostip;
	private String process;
	private String module;
	private String submodule;
	/**
	 * 源数据组 Q_StreamRedirect_1
	 */
	private String service;
	/**
	 * 目标数据组 Q_StreamRedirect_2
	 */
	private String subservice;

	/**
	 * 动作，比如bulkupload,criteriamatch,paramanalysis,docanalysis,json
	 */
	private String action;
	/**
	 * 放维度值
	 */
	private Map<String, Object> dimValsMap;

	public void combine(IStatistics entity) {

		// The argument must be a LogStatsEntity. When its map is non-null, this entity's map must
		// already exist, since dimValsMap.get would otherwise throw NullPointerException.
		LogStatsEntity logStatsEntity = (LogStatsEntity) entity;
		Map<String, Object> valMap = logStatsEntity.getDimValsMap();
		if (valMap != null) {
			for (String key : valMap.keySet()) {
				Object val = dimValsMap.get(key);
				if (val != null) {
					// The incoming value is parsed from its text into the existing value's type,
					// so it must read as a number of that type: a Long 5 plus "2.5" throws
					// NumberFormatException.
					Object addVal = valMap.get(key);
					if (val instanceof Long) {
						val = (Long) val + Long.valueOf(addVal.toString());
					} else if (val instanceof Integer) {
						// Integers are widened to Long, so 3 plus 4 is stored as Long 7; Floats
						// likewise become Double.
						val = Long.valueOf((Integer) val)
								+ Long.valueOf(addVal.toString());
					} else if (val instanceof Double) {
						val = (Double) val + Double.valueOf(addVal.toString());
					} else if (val instanceof Float) {
						val = Double.valueOf((Float) val)
								+ Double.valueOf(addVal.toString());
					}
					// Any other type, such as a BigDecimal left by convert, is put back unchanged
					// and the incoming value is ignored.
					dimValsMap.put(key, val);
				} else {
					// Keys this entity lacks take the incoming value as is.
					dimValsMap.put(key, valMap.get(key));
				}
			}
		}

	}

	public String statsInfo() {
		return this.toString();
	}

	public String toString() {
		convert();
		return JSON.toJSONString(this);
	}

	/**
	 * Creates the map on first use; a repeated key replaces the earlier value.
	 */
	public void putDimVal(String key, Object val) {
		if (dimValsMap == null) {
			dimValsMap = new HashMap<String, Object>();
		}
		dimValsMap.put(key, val);
	}

	public String getHostip() {
		return hostip;
	}

	public void setHostip(String hostip) {
		this.hostip = hostip;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getSubmodule() {
		return submodule;
	}

	public void setSubmodule(String submodule) {
		this.submodule = submodule;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getSubservice() {
		return subservice;
	}

	public void setSubservice(String subservice) {
		this.subservice = subservice;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Map<String, Object> getDimValsMap() {
		return dimValsMap;
	}

	public void setDimValsMap(Map<String, Object> dimValsMap) {
		this.dimValsMap = dimValsMap;
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares; dimValsMap is left out.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((action == null) ? 0 : action.hashCode());
		result = prime * result + ((hostip == null) ? 0 : hostip.hashCode());
		result = prime * result + ((module == null) ? 0 : module.hashCode());
		result = prime * result + ((process == null) ? 0 : process.hashCode());
		result = prime * result + ((service == null) ? 0 : service.hashCode());
		result = prime * result
				+ ((submodule == null) ? 0 : submodule.hashCode());
		result = prime * result
				+ ((subservice == null) ? 0 : subservice.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so instances of different subclasses are never equal.
		if (getClass() != obj.getClass())
			return false;
		AbsLogStatsEntity other = (AbsLogStatsEntity) obj;
		if (action == null) {
			if (other.action != null)
				return false;
		} else if (!action.equals(other.action))
			return false;
		if (hostip == null) {
			if (other.hostip != null)
				return false;
		} else if (!hostip.equals(other.hostip))
			return false;
		if (module == null) {
			if (other.module != null)
				return false;
		} else if (!module.equals(other.module))
			return false;
		if (process == null) {
			if (other.process != null)
				return false;
		} else if (!process.equals(other.process))
			return false;
		if (service == null) {
			if (other.service != null)
				return false;
		} else if (!service.equals(other.service))
			return false;
		if (submodule == null) {
			if (other.submodule != null)
				return false;
		} else if (!submodule.equals(other.submodule))
			return false;
		if (subservice == null) {
			if (other.subservice != null)
				return false;
		} else if (!subservice.equals(other.subservice))
			return false;
		return true;
	}

	/**
	 * Replaces each Long, Integer, Double or Float value: keys containing "MB" get megabytes to
	 * three decimals, and other keys get a BigDecimal. Values of other types, including ones
	 * already converted, are left alone, so a second call changes nothing.
	 */
	public void convert() {
		if (this.dimValsMap != null) {
			// Values are replaced only for keys that already exist; in a HashMap that is not a
			// structural change, so the loop over keySet keeps going.
			for (String key : this.dimValsMap.keySet()) {
				Object val = this.dimValsMap.get(key);
				if (val instanceof Long) {
					if (key.indexOf("MB") > -1) {
						// Example: key "sizeMB" holding Long 3145728 becomes 3145728 / 1048576 =
						// 3.0, stored as "3.000MB".
						this.dimValsMap
								.put(key,
										String.format("%.3f",
												((Long) val) / (1024 * 1024d))
												+ "MB");
					} else {
						this.dimValsMap.put(key,
								new java.math.BigDecimal((Long) val));
					}
				} else if (val instanceof Integer) {
					if (key.indexOf("MB") > -1) {
						this.dimValsMap
								.put(key,
										String.format("%.3f",
												((Integer) val)
														/ (1024 * 1024d))
												+ "MB");
					} else {
						this.dimValsMap.put(key,
								new java.math.BigDecimal((Integer) val));
					}
				} else if (val instanceof Double) {
					if (key.indexOf("MB") > -1) {
						this.dimValsMap
								.put(key,
										String.format("%.3f",
												((Double) val) / (1024 * 1024))
												+ "MB");
					} else {
						this.dimValsMap.put(key,
								new java.math.BigDecimal((Double) val));
					}
				} else if (val instanceof Float) {
					if (key.indexOf("MB") > -1) {
						this.dimValsMap.put(key, String.format("%.3f",
								((Float) val) / (1024 * 1024)) + "MB");
					} else {
						this.dimValsMap.put(key,
								new java.math.BigDecimal((Float) val));
					}
				}
			}
		}
	}
}
