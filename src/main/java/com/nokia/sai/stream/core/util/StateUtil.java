/*
 * Keeps a process-wide key-value store whose static methods all lock on the StateUtil class.
 */
package com.nokia.sai.stream.core.util;

import java.util.HashMap;
import java.util.Map;

public class StateUtil {
    private static Map<Object, Object> stateMap = new HashMap<>();

    public synchronized static <Key, Value> void set(Key key, Value value) {
        stateMap.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public synchronized static <Key, Value> Value get(Key key) {
        return (Value) stateMap.get(key);
    }

    /**
     * False when the key is absent or maps to null; otherwise compares with value.equals, so value
     * must be non-null.
     */
    public synchronized static <Key, Value> boolean is(Key key, Value value) {
		if (null != stateMap.get(key)) {
			if (value.equals(stateMap.get(key))) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
