package com.nokia.sai.stream.core.statistics.entity;

import com.nokia.sai.stream.core.interfaces.IStatistics;

import java.io.Serializable;

/**
 * Base of the counter stats: action and service identify an entity, so two entities with the same
 * pair are combined by the collector. Subclasses add their counters, combine and statsInfo.
 */
public abstract class AbsStatEntity implements IStatistics, Serializable {

	private static final long serialVersionUID = -6378920152870315626L;

	protected String action;
	protected String service;

	public abstract void combine(IStatistics entity);

	public abstract String statsInfo();

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((action == null) ? 0 : action.hashCode());
		result = prime * result + ((service == null) ? 0 : service.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AbsStatEntity other = (AbsStatEntity) obj;
		if (action == null) {
			if (other.action != null)
				return false;
		} else if (!action.equals(other.action))
			return false;
		if (service == null) {
			if (other.service != null)
				return false;
		} else if (!service.equals(other.service))
			return false;
		return true;
	}
}
