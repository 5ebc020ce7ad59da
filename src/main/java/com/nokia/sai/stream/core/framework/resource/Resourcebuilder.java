/*
 * Turns a bolt context's serialized resource configs into resource objects and registers any that
 * implement MessageHandler with MessageService. Resources get no groupings and no context. start
 * then opens them all; it iterates only the list build fills, so build must run first.
 */
package com.nokia.sai.stream.core.framework.resource;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ResourceConfig;
import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.message.MessageService;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.SerializeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Resourcebuilder
 */
public class Resourcebuilder {

    private static final AppLogger logger = AppLoggerFactory.getLogger(Resourcebuilder.class);

    private BoltContext boltContext = null;
    private List<IResource> resources = new ArrayList<IResource>();

    /**
     * 
     * 构造函数
     *
     */
    public Resourcebuilder(BoltContext boltContext) {
        this.boltContext = boltContext;
    }

    public void build() throws AppException {
        for (ResourceConfig resourceConfig : this.boltContext.getResourceConfigs()) {
            build(resourceConfig);
        }
    }

    /**
     * A deserialization failure is wrapped in AppException and stops the outer build; resources
     * built before it stay in the list.
     */
    private void build(ResourceConfig resourceConfig) throws AppException {
        IResource resource = null;

        try {
            resource = (IResource) SerializeUtil.bytes2Obj(resourceConfig.getSerializeObject());
        } catch (Exception e) {
            throw new AppException("SerializeUtil.bytes2Obj Exception", e);
        }

        if (resource instanceof MessageHandler) {
            MessageService.getInstance().addMessageHandler((MessageHandler) resource);
        }

        resources.add(resource);
    }

    /**
     * Opens resources in config order. A Throwable from one open is logged, and the rest are still
     * opened.
     */
    public void start() throws AppException {
        for (IResource resource : resources) {
            try {
                resource.open();
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        }

    }

}
