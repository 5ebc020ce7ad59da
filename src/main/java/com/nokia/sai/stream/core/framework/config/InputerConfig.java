/*
 * Describes one inputer instance: its name, a reference, its groupings and its params.
 * `initInitializer` turns it into a prepared `IInputer` stored as serialized bytes. `inputerClass`
 * must be set before that call, because the named class is loaded and instantiated there. The
 * resulting bytes are kept in `serializeObject` for later use.
 */
package com.nokia.sai.stream.core.framework.config;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.inputer.IInputer;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.SerializeUtil;

import java.io.Serializable;
import java.util.List;

public class InputerConfig implements Serializable {

    private static final long serialVersionUID = 1839227784833735461L;

    private static final AppLogger logger = AppLoggerFactory.getLogger(InputerConfig.class);

    private String name;
    private String ref;
    private List<GroupingDefConfig> groupings;
    private List<ParamDefConfig> params;
    
    private String inputerClass;
    /**
     * Empty until `initInitializer` succeeds.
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

    public List<GroupingDefConfig> getGroupings() {
        return groupings;
    }

    public void setGroupings(List<GroupingDefConfig> groupings) {
        this.groupings = groupings;
    }

    public List<ParamDefConfig> getParams() {
        return params;
    }

    public void setParams(List<ParamDefConfig> params) {
        this.params = params;
    }

    public String getInputerClass() {
        return inputerClass;
    }

    public void setInputerClass(String inputerClass) {
        this.inputerClass = inputerClass;
    }

    public byte[] getSerializeObject() {
        return serializeObject;
    }

    public void setSerializeObject(byte[] serializeObject) {
        this.serializeObject = serializeObject;
    }
    
    public void initInitializer() throws AppException {
		try {

			// Needs a public no-argument constructor. A class that is missing or does not
			// implement `IInputer` fails here and is rethrown as `AppException`.
			IInputer inputer = (IInputer) Class.forName(getInputerClass()).newInstance();
			inputer.setParams(params);
			// Params are set before `init`, so `init` can read them. The object is serialized only
			// after `init` returns, so its initialized state goes into the bytes.
			inputer.init();
			
			this.serializeObject = SerializeUtil.obj2Bytes(inputer);

		} catch (Exception e) {
			logger.error("InputerDefConfig initInitializer()", e);
			throw new AppException("InputerDefConfig initInitializer()", e);
		}
    }

    /**
     * Leaves out the class name and the serialized bytes.
     */
    @Override
    public String toString() {
        return "InputerConfig [name=" + name + ", ref=" + ref + ", groupings=" + groupings + ", params=" + params
                + "]";
    }

}
