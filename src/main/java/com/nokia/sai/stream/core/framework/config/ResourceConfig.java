/*
 * Describes one resource: its name, a reference and its params. `initInitializer` creates the
 * resource, initializes it and keeps it as serialized bytes. `resourceClass` must be set before
 * `initInitializer`, which loads that class, passes it the params and calls `init`. The result is
 * stored in `serializeObject`.
 */
package com.nokia.sai.stream.core.framework.config;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.resource.IResource;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.SerializeUtil;

import java.io.Serializable;
import java.util.List;

public class ResourceConfig implements Serializable {

    private static final long serialVersionUID = 1839227784833735461L;

    private static final AppLogger logger = AppLoggerFactory.getLogger(ResourceConfig.class);

    private String name;
    private String ref;
    private List<ParamDefConfig> params;

    private String resourceClass;
    /**
     * Stays null until `initInitializer` succeeds.
     */
    private byte[] serializeObject;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public List<ParamDefConfig> getParams() {
        return params;
    }

    public void setParams(List<ParamDefConfig> params) {
        this.params = params;
    }

    public String getResourceClass() {
        return resourceClass;
    }

    public void setResourceClass(String resourceClass) {
        this.resourceClass = resourceClass;
    }

    public byte[] getSerializeObject() {
        return serializeObject;
    }

    public void setSerializeObject(byte[] serializeObject) {
        this.serializeObject = serializeObject;
    }

    public void initInitializer() throws AppException {
        try {

            // Needs a public no-argument constructor. A missing class, or one that does not
            // implement `IResource`, fails here.
            IResource resource = (IResource) Class.forName(resourceClass).newInstance();
            resource.setParams(params);
            resource.init();

            // Serialized after `init`, so the stored bytes carry the initialized state.
            this.serializeObject = SerializeUtil.obj2Bytes(resource);

        } catch (Exception e) {
            logger.error("InputerDefConfig initInitializer()", e);
            throw new AppException("InputerDefConfig initInitializer()", e);
        }
    }

    @Override
    public String toString() {
        // Leaves out the class name and the serialized bytes.
        return "ResourceConfig [name=" + name + ", ref=" + ref + ", params=" + params + "]";
    }

}
