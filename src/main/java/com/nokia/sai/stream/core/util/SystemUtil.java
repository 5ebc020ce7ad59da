/*
 * Returns this JVM's process id by parsing the text before '@' in the runtime name as an int.
 */
package com.nokia.sai.stream.core.util;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

public class SystemUtil {
	public static final int getProcessID() {
		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		String processId = runtimeMXBean.getName().split("@")[0];
		return Integer.valueOf(processId);
	}

}
