/*
 * Builds a DroolsService for one engine by compiling the engine's rules into a DroolsHandler and
 * pairing that handler with the engine's config; any failure during either step is rethrown as an
 * AppException carrying the cause.
 */
package com.nokia.sai.stream.engine.drools;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.engine.entity.EngineInfoEntity;
import com.nokia.sai.stream.engine.service.DroolsService;

public class DroolsFactory {
    
    private static final AppLogger      logger = AppLoggerFactory.getLogger(DroolsFactory.class);
    
    private EngineInfoEntity engineInfo;
    
    public DroolsFactory(EngineInfoEntity engineInfo) throws AppException{
        this.engineInfo = engineInfo;
    }
    
    /**
     * Returns a non-null service on success; on failure nothing is logged here, and the wrapped
     * exception is left for the caller.
     */
    public DroolsService buildEngine() throws AppException {
        DroolsService service = null;
        try {
            DroolsHandler handler = new DroolsHandler(engineInfo);
            service = new DroolsService(engineInfo.getEngineConfig(), handler);
        } catch (Exception e) {
            throw new AppException("DroolsFactory build Engine error : ", e);
        }
        logger.info("DroolsFactory build engine success.");
        return service;
    }

}
