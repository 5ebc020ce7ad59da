/*
 * Builds an AppLogger for a class by wrapping the SLF4J logger for that class in a new
 * AppLoggerImpl, a new wrapper on each call.
 */
package com.nokia.sai.stream.core.logger;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.service.AppLoggerImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志类工厂方法
 */
public class AppLoggerFactory {

    public static AppLogger getLogger(Class<?> klass) {
        Logger logger = LoggerFactory.getLogger(klass);
        AppLogger applogger = new AppLoggerImpl(logger);
        return applogger;
    }

}
