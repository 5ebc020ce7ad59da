/*
 * Narrows each queued record to only the fields listed in its dispatch's excounter metadata, in
 * metadata order. init reads every output configuration and dispatch, asks the meta service for
 * excounter entries and stores their field positions under the service name joined directly to the
 * dispatch name. prepare checks that at least one such position list was found. convert then
 * copies those positions out of the record's split values into a new array, which it writes back
 * onto the same entity. Records that cannot be mapped are logged and yield null.
 */
package com.nokia.sai.stream.access.converter;

import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.ExCounterEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Attr2ExcounterConverter extends BaseConverter {

    private static final long serialVersionUID = -7854556258267617353L;

    private static final AppLogger logger = AppLoggerFactory.getLogger(Attr2ExcounterConverter.class);

    private HashMap<String, DispatchEntity> dispatchConfig = new HashMap<String, DispatchEntity>();

    /**
     * Keys have no separator between service and dispatch name, so "ab"+"c" and "a"+"bc" share an
     * entry. Only dispatches with at least one excounter entry get a key.
     */
    private Map<String, int[]> sfieldNums = null; //service+dispatcherName  -> excounterField

    /**
     * Static, so every instance of the class shares one lock, and prepare holds it only while
     * checking the map.
     */
    private static final Lock lock = new ReentrantLock();

    /**
     * Holds the current record's values on the instance during convert and is cleared after a
     * successful conversion.
     */
    private String[] attrDatas = null;

    @Override
    public void init() throws AppException {
        logger.info("Attr2ExcounterConverter.init()");
        sfieldNums = new HashMap<String, int[]>();
        MetaService metaService = MetaDataResource.getMetaService();
        try {
            for (OutputEntity ouputEntity : AccessConfigParser.getInstance().getOutputConfigList()) {
                for (DispatchEntity dispatchEntity : ouputEntity.getDispatchs()) {
                    dispatchConfig.put(ouputEntity.getServiceName() + dispatchEntity.getDispatchName(), dispatchEntity);

                    List<ExCounterEntity> exCounterEntityList = metaService.getExCounterEntity(ouputEntity.getServiceName(), dispatchEntity.getExCounterCode());
                    int exSize = exCounterEntityList.size();
                    if (exSize > 0) {
                        int[] fieldNums = new int[exSize];
                        for (int i = 0; i < exSize; i++) {
                            ExCounterEntity exCounterEntity = exCounterEntityList.get(i);
                            // This is a position within the record's split array; for example,
                            // entries with sub numbers 4 and 1 give {4, 1}.
                            fieldNums[i] = exCounterEntity.getFieldNumberSub();
                        }
                        sfieldNums.put(ouputEntity.getServiceName() + dispatchEntity.getDispatchName(), fieldNums);
                    }
                }
            }
        } catch (Exception e) {
            throw new AppException("Attr2ExcounterConverter get biz config err!", e);
        }
    }

    @Override
    public void prepare() throws AppException {
        logger.info("Attr2ExcounterConverter.prepare()");
        lock.lock();
        try {
            // Fails when no dispatch produced any excounter position, which is the only condition
            // prepare checks.
            if (sfieldNums == null || sfieldNums.size() == 0) {
                logger.error("Attr2ExcounterConverter get excounterFields fail ,please check excounterCode !");
                throw new AppException("Attr2ExcounterConverter get excounterFields fail ,please check excounterCode !");
            }
        } catch (Exception e) {
            throw new AppException("Attr2ExcounterConverter prepare err!", e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Object convert(Object data) {
        try {
            QueueEntity queueEntity = (QueueEntity) data;
            attrDatas = queueEntity.getDataSplit();
            if (attrDatas == null || attrDatas.length <= 0) {
                return null;
            }
            // Records whose service and dispatch pair had no excounter entries are dropped with an
            // error log rather than passed through unchanged.
            if(!sfieldNums.containsKey(queueEntity.getServiceName() + queueEntity.getDispatherName())) {
                logger.error("service:" + queueEntity.getServiceName() + " dipatchName:" + queueEntity.getDispatherName() + " get excounterFields fail !");
                return null;
            }
            int[] excounterNums = sfieldNums.get(queueEntity.getServiceName() + queueEntity.getDispatherName());
            // Only the counts are compared here. A position past the end of the record still
            // throws and is handled by the catch below.
            if (excounterNums.length > attrDatas.length) {
                logger.error("service:" + queueEntity.getServiceName() + "  datasourceAttr'size < excounter'size,please check meta_datasource_attr_func!");
                return null;
            }
            String[] excounterDatas = new String[excounterNums.length];
            // Example: positions {3, 0} over values {"a","b","c","d"} give {"d","a"}, and the
            // output length always equals the number of positions.
            for (int i = 0; i < excounterNums.length; i++) {
                excounterDatas[i] = attrDatas[excounterNums[i]];
            }
            queueEntity.setDataSplit(excounterDatas);
            attrDatas = null;
            return queueEntity;
        } catch (Exception e) {
            logger.error("Attr2ExcounterConverter convert error:", e);
            e.printStackTrace();
            return null;
        }
    }
}
