/*
 * Forwards every AppLogger call to the wrapped SLF4J logger at the same level and with the same
 * arguments. Level filtering and the filling of {} placeholders are left to SLF4J.
 */
package com.nokia.sai.stream.core.logger.service;

import com.nokia.sai.stream.core.interfaces.AppLogger;

import org.slf4j.Logger;

/**
 * AppLogger over an SLF4J logger.
 */
public class AppLoggerImpl implements AppLogger {

	private final Logger logger;

	public AppLoggerImpl(Logger logger) {
		this.logger = logger;
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public void debug(String msg) {
		logger.debug(msg);
	}

	public void debug(String format, Object... args) {
		logger.debug(format, args);
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void info(String format, Object... args) {
		logger.info(format, args);
	}

	public void warn(String msg) {
		logger.warn(msg);
	}

	public void warn(String format, Object... args) {
		logger.warn(format, args);
	}

	public void error(String msg) {
		logger.error(msg);
	}

	public void error(String msg, Throwable t) {
		logger.error(msg, t);
	}

	public void error(String format, Object... args) {
		logger.error(format, args);
	}

	/**
	 * SLF4J needs a message string, and String.valueOf turns a null exception message into the
	 * text "null". t itself must not be null, since getMessage is called on it.
	 */
	public void error(Throwable t) {
		logger.error(String.valueOf(t.getMessage()), t);
	}
}
