/*
 * Passes each record through unchanged as a post-treatment step, so a caller such as EngineUnit
 * keeps the returned XdrEntity as one output record.
 */
package com.nokia.sai.stream.demo.terrace.posttreat;

import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.service.PretreatService;

public class HttpPosttreatService implements PretreatService {
    @Override
    public <T> Object pretreat(T xdr) throws AppException {
        // The cast requires every input to be an XdrEntity; any other type throws
        // ClassCastException.
        XdrEntity xdrEntity = (XdrEntity) xdr;
        return xdr;
    }
}
