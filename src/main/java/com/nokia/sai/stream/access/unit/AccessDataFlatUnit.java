/*
 * Expands one access record into several when its service and dispatch have flat columns
 * configured. init reads the output config once and indexes each dispatch's non-empty flat list
 * under the service name joined directly to the dispatch name. execute looks up the incoming
 * QueueEntity's pair under that same key, splits each configured column by its separator and emits
 * one QueueEntity per piece. Each emitted entity copies the service, dispatch, slice time and line
 * number of the input. Records with no flat config pass through unchanged as a one-element list.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.FlatEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.FlatUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccessDataFlatUnit extends FlatUnit {
	private static final long serialVersionUID = -4357529410941445434L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(AccessDataFlatUnit.class);
    /**
     * Output config per service name, read once in init and used only there to build flatFieldMap.
     */
    private HashMap<String, OutputEntity> outputConfigs;
    /**
     * dispatchName, serviceName and dataArray are overwritten at the start of each execute call
     * and hold only the current record's values.
     */
    private String dispatchName = "";
    private String serviceName = "";
    /**
     * Keyed by serviceName + dispatchName with no separator, matching the key built in execute; a
     * missing key means the record is passed through.
     */
    private HashMap<String, List<FlatEntity>> flatFieldMap;
    private String[] dataArray;

    @Override
    public void init() throws AppException {
        logger.info("AccessDataFlatUnit init()!");
        try {
            this.outputConfigs = AccessConfigParser.getInstance().getOutputConfigMap();
            this.flatFieldMap = new HashMap<String,List<FlatEntity>>();
            for (String serviceName:this.outputConfigs.keySet()){
                for (DispatchEntity dispatch:this.outputConfigs.get(serviceName).getDispatchs()){
                    String key = serviceName + dispatch.getDispatchName();
                    List<FlatEntity> flats = dispatch.getFlats();
                    // Dispatches with a null or empty flat list are left out, so their records
                    // take the pass-through branch in execute.
                    if (flats != null && flats.size() > 0){
                        this.flatFieldMap.put(key, dispatch.getFlats());
                    }
                }
            }
        } catch (Exception e) {
            throw new AppException("loading AccessDataFlatUnit init  error!", e);
        }
    }

    @Override
    public void prepare() throws AppException {
        logger.info("AccessDataFlatUnit prepare()!");
    }

    @Override
    public Collection<?> execute(Object data) {
        List<QueueEntity> list = new ArrayList<QueueEntity>();
        try {
            QueueEntity queueEntity = (QueueEntity)data;
            this.dispatchName = queueEntity.getDispatherName();
            this.serviceName = queueEntity.getServiceName();
            this.dataArray = queueEntity.getDataSplit();
            String key = this.serviceName+this.dispatchName;

            if (flatFieldMap.containsKey(key)){
                int size = 0;
                // Maps column index to its split pieces; a second flat on the same column replaces
                // the first one's pieces.
                Map<Integer, String[]> colStrsMap = new HashMap<Integer, String[]>();
                List<FlatEntity> flats = this.flatFieldMap.get(key);
                for (FlatEntity flat:flats){
                    int index = flat.getColI();
                    String flatStr = dataArray[index];
                    String splite = flat.getSpliteE();
                    String[] css = StringUtil.split(flatStr, splite);
                    // The row count comes from the first flat column only; later columns with
                    // fewer pieces are padded with empty strings below.
                    if (size == 0){
                        size = css.length;
                        if (size == 0){
                            //将原数据插入list返回
                            list.add(queueEntity);
                            return list;
                        }
                    }
                    colStrsMap.put(index, css);
                }
                long lineNum = queueEntity.getLineNum();
                String sliceTime = queueEntity.getSliceTime();
                for (int n=0 ; n<size ; n++){
                    QueueEntity queueE = new QueueEntity();
                    // Cloning gives each output row its own array, so replacing flat columns
                    // touches neither the input nor earlier rows. Example: data [x, 1|2|3, a|b]
                    // with flats on columns 1 and 2 split by | gives rows [x,1,a], [x,2,b] and
                    // [x,3,""].
                    String[] datas = dataArray.clone();
                    for (int k:colStrsMap.keySet()){
                        String[] colStrs = colStrsMap.get(k);
                        try {
                            datas[k] = colStrs[n];
                        } catch (Exception e) {
                            // A column with fewer pieces than the row count gets an empty string
                            // at each missing position.
                            datas[k] = "";
                        }
                    }
                    queueE.setServiceName(this.serviceName);
                    queueE.setDispatherName(this.dispatchName);
                    queueE.setSliceTime(sliceTime);
                    queueE.setLineNum(lineNum);
                    queueE.setDataSplit(datas);
                    list.add(queueE);
                }
            }else{
                list.add(queueEntity);
            }
        } catch (Exception e) {
            // On any failure the error is only logged, and whatever rows were already added are
            // returned, possibly an empty list.
            logger.error("AccessDataFlatUnit excute exception,",e);
        }
        return list;
    }

}
