/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.bone.RuleStringEntity, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.bone;

import java.io.Serializable;

/**
 * One rule: its descriptor and its DRL text.
 */
public class RuleStringEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private DrlEntity newDrlEntity;
	private String drlString;

	public DrlEntity getNewDrlEntity() {
		return newDrlEntity;
	}

	public void setNewDrlEntity(DrlEntity newDrlEntity) {
		this.newDrlEntity = newDrlEntity;
	}

	public String getDrlString() {
		return drlString;
	}

	public void setDrlString(String drlString) {
		this.drlString = drlString;
	}

}
