/*
 * Base for engine handlers that process a list of records; subclasses assign config and then call
 * init() from their constructors. init loads the optional pre- and post-processing classes named
 * in the config, caches each loaded Class by source code in shared static maps, and creates a
 * fresh instance for this handler. A blank class name leaves the matching service null with only a
 * warning, so callers of the getters must allow for null.
 */
package com.nokia.sai.stream.engine.service;

import com.nokia.sai.stream.core.config.biz.engine.EngineConfig;
import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.PretreatService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbsHandleService {

    private static final AppLogger logger = AppLoggerFactory.getLogger(AbsHandleService.class);

    protected EngineConfig        config;

    protected PretreatService     pretreatService;

    protected PretreatService     posttreatService;

    /**
     * Shared by all handlers and keyed by source code, so the first class loaded for a source code
     * is reused by later handlers of that code, even if their config names another class.
     */
    protected static Map<String, Class<PretreatService>> pretreatClazzMap = Collections.synchronizedMap(new HashMap<String, Class<PretreatService>>());

    protected static Map<String, Class<PretreatService>> posttreatClazzMap = Collections.synchronizedMap(new HashMap<String, Class<PretreatService>>());

    @SuppressWarnings("unchecked")
    public void init() throws AppException {
        String sourceCode = config.getSourceCode();
        try {
            String pretreatClassName = config.getPretreatClassName();
            if (pretreatClassName != null && !"".equals(pretreatClassName)) {
                Class<PretreatService> pretreatClazz = pretreatClazzMap.get(sourceCode);
                if (pretreatClazz == null) {
                    // Checked again inside the lock so two threads cannot both load and store the
                    // class for the same source code.
                    synchronized (pretreatClazzMap) {
                        pretreatClazz = pretreatClazzMap.get(sourceCode);
                        if (pretreatClazz == null) {
                            pretreatClazz = (Class<PretreatService>) Class.forName(pretreatClassName);
                            pretreatClazzMap.put(sourceCode, pretreatClazz);
                        }
                    }
                }
                // A new instance on every call, so each handler owns its own service while only
                // the Class object is shared.
                pretreatService = pretreatClazz.newInstance();
            } else {
                logger.warn("init pretreatClassName is null ; sourceCode={}", sourceCode);
            }

            String posttreatClassName = config.getPosttreatClassName();
            if (posttreatClassName != null && !"".equals(posttreatClassName)) {
                Class<PretreatService> posttreatClazz = posttreatClazzMap.get(sourceCode);
                if (posttreatClazz == null) {
                    synchronized (posttreatClazzMap) {
                        posttreatClazz = posttreatClazzMap.get(sourceCode);
                        if (posttreatClazz == null) {
                            posttreatClazz = (Class<PretreatService>) Class.forName(posttreatClassName);
                            posttreatClazzMap.put(sourceCode, posttreatClazz);
                        }
                    }
                }
                posttreatService = posttreatClazz.newInstance();
            } else {
                logger.warn("init posttreatClassName is null ; sourceCode={}", sourceCode);
            }
        } catch (Exception e) {
            throw new AppException("Engine : " + sourceCode + " init fail ! ", e);
        }
        logger.info("Engine : " + sourceCode + " init success.");
    }

    public abstract void executeList(List<XdrEntity> xdrs) throws AppException;

    public PretreatService getPretreatService() {
        return pretreatService;
    }

    public PretreatService getPosttreatService() {
        return posttreatService;
    }
}
