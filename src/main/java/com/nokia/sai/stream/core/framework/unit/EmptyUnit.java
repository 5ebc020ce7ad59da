/*
 * Pass-through unit that returns its input batch unchanged and logs on init and prepare;
 * Unitbuilder uses it as the root of each unit tree.
 */
package com.nokia.sai.stream.core.framework.unit;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.Collection;

public class EmptyUnit extends BatchUnit{

    private static final long serialVersionUID = 1L;
    
    private static final AppLogger logger = AppLoggerFactory.getLogger(EmptyUnit.class);

    public EmptyUnit(){
    }
    
    @Override
    public Collection<?> execute(Collection<?> data) {
        return data;
    }
    
    @Override
    public void init() throws AppException {
        logger.info("EmptyUnit init... ");
    }

    @Override
    public void prepare() throws AppException {
        logger.info("EmptyUnit prepare... ");
    }


}
