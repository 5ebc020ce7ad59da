/*
 * Holds one static, process-wide map of objects keyed by string.
 */
package com.nokia.sai.stream.core.framework.context;

import java.util.Map;

public class StormContext {
	public static Map<String, Object> boltMap;
}
