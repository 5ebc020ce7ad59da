/*
 * Terminal unit that hands every item of a batch to its grouping, which Unitbuilder points at
 * another component's queues, at Storm, or at EmptyGrouping.
 */
package com.nokia.sai.stream.core.framework.unit;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.GroupingHandle;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.Collection;

public class ComponentGroupingUnit extends BatchUnit implements GroupingHandle{

    private static final long serialVersionUID = 1L;
    
    /**
     * Set by Unitbuilder before use; execute dereferences it for every item.
     */
    private IGrouping grouping;
    
    private static final AppLogger logger = AppLoggerFactory.getLogger(ComponentGroupingUnit.class);

    public ComponentGroupingUnit(){
     
    }
    
    @Override
    public Collection<?> execute(Collection<?> datas) {
        for (Object o : datas) {
            grouping.send(o);
        }
        return null;
    }

    @Override
    public void init() throws AppException {
        
    }

    @Override
    public void prepare() throws AppException {
    }
    
    @Override
    public void setGrouping(IGrouping grouping) {
        this.grouping = grouping;
    }

}
