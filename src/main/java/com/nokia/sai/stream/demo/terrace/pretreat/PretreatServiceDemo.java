/*
 * Pre-treatment example that stamps a fixed "ecellEciCode" attribute onto every XDR record and
 * returns the same instance.
 */
package com.nokia.sai.stream.demo.terrace.pretreat;

import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.service.PretreatService;

public class PretreatServiceDemo implements PretreatService {

    @Override
    public <T> T pretreat(T xdr) throws AppException {
        XdrEntity xdrEntity = (XdrEntity) xdr;
        // The same code string goes on every record, whatever its contents; the input object
        // itself is modified.
        xdrEntity.addAttr("ecellEciCode", "1001");
        return xdr;
    }

}
