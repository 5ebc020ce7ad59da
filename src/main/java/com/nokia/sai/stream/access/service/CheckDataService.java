package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.config.biz.access.HandleEntity;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.util.HashMap;
import java.util.List;

public class CheckDataService {

    private static final AppLogger logger = AppLoggerFactory.getLogger(CheckDataService.class);
    
    private HashMap<String, Integer> dataSourceFieldSizeMap;
	
    public CheckDataService(HashMap<String, Integer> dataSourceFieldSizeMap) {
        this.dataSourceFieldSizeMap = dataSourceFieldSizeMap;
    }
	
	/**
     * Check field size more
     * @param dataSplitLength
     * @param serviceName
     * @return int
     * @throws Exception 
     */
    public int checkMore(int dataSplitLength, String serviceName) throws Exception {
        // Returns 0 when the record has more fields than configured for the service, and 1
        // otherwise. An unknown service makes the unboxing throw NullPointerException.
        if(dataSplitLength > dataSourceFieldSizeMap.get(serviceName)){
            return 0;
        }
        return 1;
    }
    
    /**
     * Check field size less
     * @param dataSplitLength
     * @param serviceName
     * @return int
     * @throws Exception 
     */
    public int checkLess(int dataSplitLength, String serviceName) throws Exception {
        // Returns 0 when the record has fewer fields than configured, and 1 otherwise.
        if(dataSplitLength < dataSourceFieldSizeMap.get(serviceName)){
            return 0;
        }
        return 1;
    }
    
    /**
     * Check time ahead
     * @param sliceTime
     * @param handleEntity
     * @return int
     * @throws Exception 
     */
    public int checkAheadMins(long sliceTime, HandleEntity handleEntity) throws Exception {
        // A limit of 0 or less disables the check. Example: 5 minutes gives 300000 ms, so a slice
        // more than 5 minutes in the future returns 1.
        if(handleEntity.getAheadtimeMins()>0 && (sliceTime-TimerUtil.currentTimeMillis) > (handleEntity.getAheadtimeMins() * 60 * 1000)){
            return 1;
        }
        return 0;
    }
    
    /**
     * Check KeepMin
     * @param sliceTime
     * @param handleEntity
     * @return int
     * @throws Exception 
     */
    public int checkKeepMin(long sliceTime, HandleEntity handleEntity) throws Exception {
        // Returns 1 when the slice is older than keepMin minutes. A value of 0 or less disables
        // the check.
        if(handleEntity.getKeepMin() > 0 && (TimerUtil.currentTimeMillis-sliceTime) > (handleEntity.getKeepMin() * 60 * 1000)){
            return 1;
        }
        return 0;
    }
    
    /**
     * Check AlarmMin
     * @param sliceTime
     * @param handleEntity
     * @return int
     * @throws Exception 
     */
    public int checkAlarmMin(long sliceTime, HandleEntity handleEntity) throws Exception {
        // Same rule as checkKeepMin, using the alarm limit.
        if(handleEntity.getAlarmMin() > 0 && (TimerUtil.currentTimeMillis-sliceTime) > (handleEntity.getAlarmMin() * 60 * 1000)){
            return 1;
        }
        return 0;
    }
    
    /**
     * Calculate GroupFieldsList values
     * @param dataSplite
     * @param handleEntity
     * @param groupFieldMap
     */
    public void groupFieldStatistic(String[] dataSplite, HandleEntity handleEntity, HashMap<String, Integer> groupFieldMap) throws Exception {
        if(handleEntity.getGroupFieldsList().size() > 0){
             List<?> groupFieldsList = handleEntity.getGroupFieldsList();
             // The builder is emptied after the key is read, so the next use starts empty.
             StringBuilder sb = Constants.getLocalStringBuilder();
             // String entries are used literally, other entries are indexes into dataSplite
             for (int j = 0; j < handleEntity.getGroupFieldsList().size(); j++) {
                 String toAdd = "";
                 if (groupFieldsList.get(j) instanceof String) {
                     toAdd = (String) groupFieldsList.get(j);
                 } else {
                     // A non-String entry must be an Integer index within dataSplite, or this
                     // throws.
                     toAdd = dataSplite[(Integer) groupFieldsList.get(j)];
                 }
                 // Parts are joined with no separator. For example, "ab","c" and "a","bc" both
                 // give the key "abc".
                 sb.append(toAdd);
             }
             
            if (groupFieldMap.containsKey(sb.toString())) {
                groupFieldMap.put(sb.toString(), groupFieldMap.get(sb.toString()) + 1);
            } else {
                groupFieldMap.put(sb.toString(), 1);
            }
            sb.setLength(0);
        }
    }
    
    /**
     * Calculate GroupFieldsList values
     * @param dataSplite
     * @param handleEntity
     * @return string
     */
    public String getGroupFieldsStatsVal(String[] dataSplite, HandleEntity handleEntity) throws Exception {
        if(handleEntity.getGroupFieldsList().size() > 0){
             List<?> groupFieldsList = handleEntity.getGroupFieldsList();
             StringBuilder sb = Constants.getLocalStringBuilder();
             // String entries are used literally, other entries are indexes into dataSplite
             for (int j = 0; j < handleEntity.getGroupFieldsList().size(); j++) {
                 String toAdd = "";
                 if (groupFieldsList.get(j) instanceof String) {
                     toAdd = (String) groupFieldsList.get(j);
                 } else {
                     toAdd = dataSplite[(Integer) groupFieldsList.get(j)];
                 }
                 sb.append(toAdd);
             }
             return sb.toString();
        }
        // Null means no group fields are configured.
        return null;
    }
    
    /**
     * Derived data filter
     * @param queueEntity
     * @param serviceName
     * @param handleEntity
     * @return int
     * @throws Exception 
     */
    public int derivedFilter(QueueEntity queueEntity, String serviceName, HandleEntity handleEntity) throws Exception {
        // Derived data filter
        if(handleEntity.getFirstPosI() != -1 && handleEntity.getFirstPosI() >= dataSourceFieldSizeMap.get(serviceName)){
            String ipKey = queueEntity.getDataSplit()[handleEntity.getFirstPosI()];
            if(handleEntity.getFirstMap().containsKey(ipKey)){
                return -11;
            }
            
            if(handleEntity.getSecondPosI() == -1){
                return -1;
            }
            
            // A second position within the original fields is left to preFilter, and 1 is
            // returned.
            if(handleEntity.getSecondPosI() >= dataSourceFieldSizeMap.get(serviceName)){
                String ipKey2 = queueEntity.getDataSplit()[handleEntity.getSecondPosI()];
                if(handleEntity.getSecondMap().containsKey(ipKey2)){
                    return -12;
                }
                return -1;
            }

        }
        return 1;
    }

    /**
     * Pre filter
     * @param queueEntity
     * @param serviceName
     * @param handleEntity
     * @return
     * @throws Exception
     */
    public int preFilter(QueueEntity queueEntity, String serviceName, HandleEntity handleEntity) throws Exception {
        // Pre filter on original data fields
        if(handleEntity.getFirstPosI() != -1 && handleEntity.getFirstPosI() < dataSourceFieldSizeMap.get(serviceName)){
            String ipKey = queueEntity.getDataSplit()[handleEntity.getFirstPosI()];
            if(handleEntity.getFirstMap().containsKey(ipKey)){
                return -11;
            }
            
            if(handleEntity.getSecondPosI() == -1){
                return -1;
            }
            
            // A second position at or above the field count is left to derivedFilter, and 1 is returned.
            if(handleEntity.getSecondPosI() < dataSourceFieldSizeMap.get(serviceName)){
                String ipKey2 = queueEntity.getDataSplit()[handleEntity.getSecondPosI()];
                if(handleEntity.getSecondMap().containsKey(ipKey2)){
                    return -12;
                }
                return -1;
            }

        }
        return 1;
    }
    
}
