/*
 * Pre-treatment step that adds an "allnum" attribute of 1 to each XDR record and hands back that
 * same record.
 */
package com.nokia.sai.stream.demo.terrace.pretreat;

import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.service.PretreatService;

public class HttpPrettreatService implements PretreatService {

    @Override
    public <T> Object pretreat(T xdr) throws AppException {
        XdrEntity xdrEntity = (XdrEntity) xdr;
        // The record is changed in place, not copied, so a caller holding the input sees the new
        // attribute too.
        xdrEntity.addAttr("allnum", 1L);
        return xdr;
    }
}
