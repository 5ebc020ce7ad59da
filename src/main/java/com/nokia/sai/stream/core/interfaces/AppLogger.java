package com.nokia.sai.stream.core.interfaces;

/**
 * The project's logging interface. Messages may hold "{}" placeholders that the arguments fill in
 * order.
 */
public interface AppLogger {

	boolean isDebugEnabled();

	void debug(String msg);

	void debug(String format, Object... args);

	void info(String msg);

	void info(String format, Object... args);

	void warn(String msg);

	void warn(String format, Object... args);

	void error(String msg);

	void error(String msg, Throwable t);

	void error(String format, Object... args);

	void error(Throwable t);
}
