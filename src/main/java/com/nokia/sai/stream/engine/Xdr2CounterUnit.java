/*
 * Converts each XDR record into zero or more counters, as described by mapping metadata keyed by
 * the record's class name. For each mapping it creates a counter of the target class, sets its
 * time slice from the record, copies dimension attributes and then count attributes by array
 * index, and keeps the counter only when at least one count is present. The metadata map is
 * fetched in prepare, which must run before execute.
 */
package com.nokia.sai.stream.engine;

import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.FlatUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.MetaCountAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaXdr2CounterEntity;
import com.nokia.sai.stream.core.util.JavassistUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Xdr2CounterUnit extends FlatUnit {

    private static final long serialVersionUID = 2887467904998531385L;
    private static final AppLogger logger = AppLoggerFactory.getLogger(Xdr2CounterUnit.class);

    /**
     * Transient, so it is not serialized with the unit and is reloaded in prepare on each
     * instance.
     */
    private transient Map<String, List<MetaXdr2CounterEntity>> metaXdr2CounterEntitys;

    @Override
    public void init() throws AppException {
    }

    @Override
    public void prepare() throws AppException {
        metaXdr2CounterEntitys = MetaDataResource.getXdr2CounterListMap();
    }

    @Override
    public Collection<?> execute(Object data) {
        List<CounterEntity> result = new ArrayList<CounterEntity>();

        XdrEntity xdr = (XdrEntity) data;
        // Mappings are looked up by the XDR's full class name; one record yields one counter per
        // mapping at most.
        for (MetaXdr2CounterEntity metaXdr2CounterEntity : metaXdr2CounterEntitys.get(xdr.getClass()
            .getName())) {
            CounterEntity counter;
            try {
                counter = getCounterInstance(metaXdr2CounterEntity.getDestCode());
            } catch (AppException e) {
                logger.error("xdr to counter error!descCode=" + metaXdr2CounterEntity.getDestCode(), e);
                // A counter class that cannot be instantiated skips only this mapping, not the
                // whole record.
                continue;
            }
            counter.setSliceType(metaXdr2CounterEntity.getSliceType());
            // Slice type must be set before initSlice, which derives the slice from the record.
            counter.initSlice(xdr);
            for (MetaCountAttrEntity metaCountAttrEntity : metaXdr2CounterEntity.getDimList()) {
                int xdrArrIndex = metaCountAttrEntity.getXdrArrIndex();
                int arrIndex = metaCountAttrEntity.getArrIndex();

                // -1 means the dimension has no source attribute in the xdr
                if (xdrArrIndex == -1) {
                    continue;
                }

                // Out-of-range indexes are only logged here; the addDim call below still runs and
                // any exception it throws is caught and logged.
                if (xdrArrIndex >= xdr.getAttrs().length) {
                    logger.error(xdr.getClass()
                        .getSimpleName()
                        + ",length:"
                        + xdr.getAttrs().length
                        + ",index:"
                        + xdrArrIndex);
                }
                if (arrIndex >= counter.getDims().length) {
                    logger.error(counter.getClass()
                        .getSimpleName()
                        + ",length:"
                        + counter.getDims().length
                        + ",index:"
                        + arrIndex);
                }
                try {
                    counter.addDim(arrIndex, xdr.getAttr(xdrArrIndex));
                } catch (Exception e) {
                    logger.error("Counter set Dimension error ! Dimension code = "
                        + metaCountAttrEntity.getAttrName() + "; Dimension array index = " + arrIndex
                        + "; Xdr array index = " + xdrArrIndex);
                }
            }
            //过滤掉count为空的计数器
            boolean counterNullFlag = true;
            // Counts have no -1 skip; a bad index is caught below and leaves that count unset.
            for (MetaCountAttrEntity metaCountAttrEntity : metaXdr2CounterEntity.getCountList()) {
                int xdrArrIndex = metaCountAttrEntity.getXdrArrIndex();
                int arrIndex = metaCountAttrEntity.getArrIndex();

                try {
                    // The null check decides the flag, so a single non-null count keeps the
                    // counter; for example, counts null, 5 and null give a kept counter.
                    Object count = xdr.getAttr(xdrArrIndex);
                    counter.addCount(arrIndex, count);
                    if (count != null) {
                        counterNullFlag = false;
                    }
                } catch (Exception e) {
                    logger.error("Counter set count error ! Count code = "
                        + metaCountAttrEntity.getAttrName() + "; Count array index = " + arrIndex
                        + "; Xdr array index = " + xdrArrIndex);
                }
            }
            // A counter with every count null, or no count mappings at all, is left out of the
            // result.
            if (!counterNullFlag) {
                result.add(counter);
            }
        }
        return result;
    }

    /**
     * Wraps any instantiation failure in AppException, which execute catches to skip that mapping.
     */
    private CounterEntity getCounterInstance(String destCode) throws AppException {
        try {
            return JavassistUtil.getCounterInstance(destCode);
        } catch (Exception e) {
            throw new AppException("Xdr2CounterUnit getCounterInstance error ! ", e);
        }
    }
}
