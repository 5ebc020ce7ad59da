/*
 * Pre-treatment example that turns one XDR record into a list of two: the input with its source
 * line overwritten, plus a freshly created record. Returning a collection instead of a single
 * XdrEntity is the one-to-many form that EngineUnit's stages expand into individual records.
 */
package com.nokia.sai.stream.demo.terrace.pretreat;

import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.service.PretreatService;

import java.util.ArrayList;
import java.util.List;

public class TestXPretreatService implements PretreatService {

    @Override
    public <T> Object pretreat(T xdr) throws AppException {
        List<XdrEntity> xdrEntityList = new ArrayList<XdrEntity>();
        XdrEntity xdrEntity = (XdrEntity) xdr;
        xdrEntity.setSrcLine(" src line ... ");
        xdrEntityList.add(xdrEntity);
        // A new, otherwise empty entity, so the list always holds exactly two elements for each
        // input.
        XdrEntity xdrEntity1 = new XdrEntity();
        xdrEntity1.setSrcLine(" 1 src line ... ");
        xdrEntityList.add(xdrEntity1);
        return xdrEntityList;

    }

    /**
     * Runs the expansion on an empty entity and prints "ArrayList" followed by the two source
     * lines set above.
     */
    public static void main(String[] args) throws AppException {
        Object xdr = new TestXPretreatService().pretreat(new XdrEntity());
        System.out.println(xdr.getClass().getSimpleName());
        List<XdrEntity> xdrEntityList = (List) xdr;

        for (XdrEntity xdrEntity : xdrEntityList) {
            System.out.println(xdrEntity.getSrcLine());
        }
    }
}
