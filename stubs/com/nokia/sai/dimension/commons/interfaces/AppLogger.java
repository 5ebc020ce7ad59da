/*
 * Stand-in for the dimension client library's AppLogger, written from its callers in this
 * project.
 */
package com.nokia.sai.dimension.commons.interfaces;

/**
 * Logger of the dimension client; {} in a format is replaced by the next argument, as in SLF4J.
 */
public interface AppLogger {

	void info(String msg);

	void info(String format, Object... args);

	void error(String msg, Throwable t);

	void error(String format, Object... args);
}
