/*
 * Grouping that discards everything and reports every non-blocking send as accepted.
 */
package com.nokia.sai.stream.core.framework.grouping;

import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;

public class EmptyGrouping implements IGrouping {

	@Override
	public void send(Object data) {
		// empty grouping
	}
	
	@Override
	public boolean nonBlockingSend(Object data) {
		return true;
	}
}
