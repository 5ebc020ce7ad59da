/*
 * Holds the one flag read from exchange_config.xml; false unless set.
 */
package com.nokia.sai.stream.core.config.biz.exchange;

public class ExchangeMappingConfig {
	private boolean isUpdateRuleOnline;

	public boolean isUpdateRuleOnline() {
		return isUpdateRuleOnline;
	}

	public void setUpdateRuleOnline(boolean isUpdateRuleOnline) {
		this.isUpdateRuleOnline = isUpdateRuleOnline;
	}
	
	
}
