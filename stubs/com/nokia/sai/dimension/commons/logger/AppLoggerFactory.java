/*
 * Stand-in for the dimension client library's AppLoggerFactory, written from its callers in this
 * project.
 */
package com.nokia.sai.dimension.commons.logger;

import com.nokia.sai.dimension.commons.interfaces.AppLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes AppLoggers that write through SLF4J.
 */
public class AppLoggerFactory {

	public static AppLogger getLogger(Class<?> clazz) {
		final Logger logger = LoggerFactory.getLogger(clazz);
		return new AppLogger() {
			public void info(String msg) {
				logger.info(msg);
			}

			public void info(String format, Object... args) {
				logger.info(format, args);
			}

			public void error(String msg, Throwable t) {
				logger.error(msg, t);
			}

			public void error(String format, Object... args) {
				logger.error(format, args);
			}
		};
	}
}
