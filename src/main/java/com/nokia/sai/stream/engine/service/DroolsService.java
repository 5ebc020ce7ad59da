/*
 * Handler that passes records to a DroolsHandler, one at a time or as a list, and wraps any
 * exception in AppException.
 */
package com.nokia.sai.stream.engine.service;

import com.nokia.sai.stream.core.config.biz.engine.EngineConfig;
import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.engine.drools.DroolsHandler;

import java.util.List;

public class DroolsService extends AbsHandleService {

    private static final AppLogger logger  = AppLoggerFactory.getLogger(DroolsService.class);

    private DroolsHandler handler;

    public DroolsService(EngineConfig config, DroolsHandler handler) throws Exception {
        this.config = config;
        this.handler = handler;

        // Must come after config is assigned, because init reads the source code and class names
        // from it.
        super.init();
    }

    /**
     * Single-record path alongside executeList, which is the method the base class declares.
     */
    public void execute(XdrEntity xdr) throws AppException {
        try {
            handler.execute(xdr);
        } catch (Exception e) {
            throw new AppException("DroolsService execute error ! ", e);
        }
    }

    @Override
    public void executeList(List<XdrEntity> xedrs) throws AppException {
        try {
            handler.executeList(xedrs);
        } catch (Exception e) {
            throw new AppException("DroolsService executeList error ! ", e);
        }
    }

}
