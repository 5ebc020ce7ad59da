/*
 * Pre-treatment step that tags each incoming XDR record with an "allnum" attribute and returns the
 * same object.
 */
package com.nokia.sai.stream.demo.terrace.pretreat;

import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.service.PretreatService;

public class FtpPretreatService implements PretreatService {

    @Override
    public <T> T pretreat(T record) throws AppException {
        XdrEntity xdrEntity = (XdrEntity) record;
        // A Long 1 on every record, so a downstream sum of this attribute equals the number of
        // records seen.
        xdrEntity.addAttr("allnum", 1L);
        return record;
    }
}
