/*
 * Item unit that logs a banner at each lifecycle step (init, prepare, execute) and returns its
 * input unchanged, making the call order visible in the log.
 */
package com.nokia.sai.stream.demo.terrace.unit;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.Map;

public class TestPrintUnit extends ItemUnit {
    private static final AppLogger logger = AppLoggerFactory.getLogger(TestPrintUnit.class);

    private static final long serialVersionUID = 1L;

    private Map<String, String> config;

    @Override
    public void init() throws AppException {
        logger.info("=========init=========");
    }

    @Override
    public void prepare() throws AppException {
        logger.info("=========prepare=========");
    }

    @Override
    public Object execute(Object data) {
        logger.info("=========execute=========");
        // Identity pass-through: the same object continues downstream.
        return data;
    }
}
