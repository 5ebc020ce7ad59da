/*
 * Handler that hands each record list to a counter formula and wraps failures in AppException. The
 * constructor stores config and formula before calling init(), which loads the optional pre- and
 * post-processing services.
 */
package com.nokia.sai.stream.engine.service;

import com.nokia.sai.stream.core.config.biz.engine.EngineConfig;
import com.nokia.sai.stream.core.entity.ICounterFormula;
import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.List;

public class JavaService extends AbsHandleService {

    private static final AppLogger logger = AppLoggerFactory.getLogger(JavaService.class);

    private ICounterFormula handler;

    public JavaService(EngineConfig config, ICounterFormula handler) throws AppException {
        this.config = config;
        this.handler = handler;

        super.init();
    }

    @Override
    public void executeList(List<XdrEntity> xdrs) throws AppException {
        try {
            // The whole list goes to one calculate call, and any exception, checked or not,
            // becomes AppException.
            handler.calculate(xdrs);
        } catch (Exception e) {
            throw new AppException("JavaService executeList error ! ", e);
        }
    }
}
