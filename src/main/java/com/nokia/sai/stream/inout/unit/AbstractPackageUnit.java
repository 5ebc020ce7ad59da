/*
 * Base for units that buffer batches and release them on a trigger. execute hands each batch to
 * doPackage and returns null, so nothing passes downstream from execute. trigger calls doCollect
 * and sends its result to the node's next units. prepare loads the version map from
 * MetaDataResource into verSchemaMap for subclasses to use. createDataPackageEntity wraps one
 * entity's data in a one-element package stamped with the current time in milliseconds.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.shuffle.entity.AbstractSerializeEntity;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.entity.DataPackageEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class AbstractPackageUnit extends BatchUnit implements MessageHandler, Trigger {

    private static final long serialVersionUID = -5327911424316839836L;

    protected Map<Integer, Map<String, Integer>> verSchemaMap = null;

    @Override
    public void prepare() throws AppException {
        //Get Schema
        verSchemaMap = MetaDataResource.getBizCode2VerMap();
    }

    @Override
    public void init() throws AppException {

    }

    @Override
    public Collection<?> execute(Collection<?> datas) {
        doPackage(datas);
        // Returning null means output leaves this unit only through trigger.
        return null;
    }

    @Override
    public void doMessage(MessageEntity message) throws AppException {
    }

    @Override
    public void trigger(UnitNode unitNode) throws AppException {
        unitNode.executeNexts(doCollect());
    }

    protected abstract void doPackage(Collection<?> datas);

    protected abstract Collection<?> doCollect();

    protected DataPackageEntity createDataPackageEntity(AbstractSerializeEntity entity) {
        List<Object> list = new ArrayList<>();
        list.add(entity.getData());
        DataPackageEntity dataPkg = new DataPackageEntity();
        dataPkg.setDatas(list);
        dataPkg.setStartTime(TimerUtil.currentTimeMillis);
        return dataPkg;
    }
}
