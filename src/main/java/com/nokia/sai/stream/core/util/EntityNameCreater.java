/*
 * Builds a fully qualified counter entity class name: a fixed package prefix, then the code
 * converted by StringUtil.converCode2ClassName, then the CounterEntity suffix.
 */
package com.nokia.sai.stream.core.util;

public class EntityNameCreater {

	public static String createrCounterName(String counterCode) {
		StringBuffer counterClassNameBuffer = new StringBuffer();
		counterClassNameBuffer.append("com.nokia.sai.stream.core.entity.counter.");
		counterClassNameBuffer.append(StringUtil.converCode2ClassName(counterCode));
		counterClassNameBuffer.append("CounterEntity");
		return counterClassNameBuffer.toString();
	}

}
