/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.entity.bone.DrlEntity, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.entity.bone;

import java.io.Serializable;

/**
 * Descriptor of a rule: its name.
 */
public class DrlEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ruleName;

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

}
