/*
 * Serializable holder pairing a rule name with its rule text in the ruleDrl field; it is filled
 * and read only through plain getters and setters and has no logic of its own.
 */
package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;

public class MetaRuleEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String ruleName;
	private String ruleDrl;

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getRuleDrl() {
		return ruleDrl;
	}

	public void setRuleDrl(String ruleDrl) {
		this.ruleDrl = ruleDrl;
	}

}
