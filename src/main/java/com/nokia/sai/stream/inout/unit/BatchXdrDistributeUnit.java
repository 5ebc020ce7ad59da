/*
 * Merges one batch of BatchXdrEntity by source code. The first entity seen for each code becomes
 * the root, and later ones append their XDR lists to it. For example, A(src1,[x]), B(src2,[y]) and
 * C(src1,[z]) give two entities: src1 with [x,z] and src2 with [y]. Output order follows HashMap
 * iteration.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.entity.BatchXdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchXdrDistributeUnit extends BatchUnit {

    private static final AppLogger logger = AppLoggerFactory.getLogger(BatchXdrDistributeUnit.class);
    private static final long serialVersionUID = 4049054141982002537L;

    private Map<String, BatchXdrEntity> batchXdrEntityMap = new HashMap<>();

    @Override
    public Collection<?> execute(Collection<?> datas) {
        List<BatchXdrEntity> singleDatas = (List<BatchXdrEntity>)datas;
        List<BatchXdrEntity> multiDatas = new ArrayList<>();
        for (BatchXdrEntity batchXdrEntity : singleDatas) {
            BatchXdrEntity rootBatchXdrEntity = batchXdrEntityMap.get(batchXdrEntity.getSourceCode());
            if (rootBatchXdrEntity == null) {
                batchXdrEntityMap.put(batchXdrEntity.getSourceCode(), batchXdrEntity);
            } else {
                // Mutates the root entity's list in place; the merged entity is not a copy.
                rootBatchXdrEntity.getXdrList().addAll(batchXdrEntity.getXdrList());
            }
        }
        multiDatas.addAll(batchXdrEntityMap.values());
        // Clearing after each call keeps merges from spanning batches.
        batchXdrEntityMap.clear();
        return multiDatas;
    }

    @Override
    public void init() throws AppException {

    }

    @Override
    public void prepare() throws AppException {

    }
}
