/*
 * Writes batches of AccessHbaseInOutEntity records to HBase tables and diverts records that cannot
 * be written to local error files. Each record is routed by its service and dispatch name to a
 * dispatch config, and from there to an HBase service. init builds the dispatch and HBase config
 * maps and fills in ZooKeeper connect strings. prepare then sets up per-thread state, and execute
 * passes each record to write. Table operators are cached per service and table. About once a
 * minute, trigger releases operators that report they can close and closes due error files. A
 * close message received by doMessage forces both.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.hbase.HbaseConfig;
import com.nokia.sai.stream.core.config.hbase.HbaseConfigParser;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfig;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessHbaseInOutEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.KeywordEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.statistics.enums.StatusEnum;
import com.nokia.sai.stream.core.support.hbase.HbaseOperator;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.service.FileOutputServiceCloseBySize;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as a batch unit for records, a message handler for close requests and a periodic trigger
 * for cleanup.
 */
public class Hbase4CanalOutputUnit extends BatchUnit implements MessageHandler, Trigger {

    private static final long serialVersionUID = 2647102660012698991L;

    private static final AppLogger logger = AppLoggerFactory.getLogger(Hbase4CanalOutputUnit.class);

    /**
     * Cache of table operators keyed "hbaseService|table", filled lazily by getOperator and pruned
     * by trigger.
     */
    private Map<String, HbaseOperator> hbaseOperatorMap = new HashMap<String, HbaseOperator>();
    /**
     * Holds operators chosen for removal so that hbaseOperatorMap is not changed while its key set
     * is being iterated; it is emptied after each trigger pass.
     */
    private Map<String, HbaseOperator> trashMap = new HashMap<String, HbaseOperator>();
    /**
     * Keyed by HBase service name and looked up with DispatchEntity.getHbaseService().
     */
    private Map<String, HbaseConfig> hbaseConfigs;
    /**
     * Keyed by service name joined directly to dispatch name with no separator: service "svc" and
     * dispatch "d1" give "svcd1". write, writeErrFile and closeErrFile must build keys the same
     * way.
     */
    private HashMap<String, DispatchEntity> dispatchConfigs = new HashMap<String, DispatchEntity>();

    /**
     * Created in prepare and keyed by the hash computed in writeErrFile; each entry is one open
     * error file.
     */
    private transient Map<Integer, FileOutputServiceCloseBySize> output2localServices;

    /**
     * Id of the thread that ran prepare; it goes into error file names so that threads do not
     * collide.
     */
    private long threadNumber;

    /**
     * Replaced in prepare by the local host address, which also goes into error file names.
     */
    private String IP_STR = "127.0.0.1";

    /**
     * Set by doMessage and reset at the end of the next trigger pass that runs.
     */
    private transient boolean isCloseFile=false;

    /**
     * Read from global config in init. When true, prepare obtains statCollector, and write and
     * writeErrFile report through doLogStats.
     */
    private boolean statistics_info_log=false;
    private StatCollector statCollector = null;
    //default line separated for file
    private static final String LINE_SEPARATOR = "\r\n";
    //是否是链式配置
    private boolean simpleFlag = false;

    //hbase缓冲写入是否同步提交
    private boolean hbaseBufferSyncSumbit = false;

    /**
     * Keeps only dispatches of type "hbase". Every HBase config's ZooKeeper service must exist in
     * the ZooKeeper config map, because a missing entry fails on getConnectStr and is rethrown as
     * AppException.
     */
    @Override
    public void init() throws AppException {
        logger.info("Hbase4CanalOutputUnit.init()");
        List<OutputEntity> outputConfigs = null;
        if (simpleFlag){
            outputConfigs = AccessConfigParser.getInstance().getOutputConfigListSimple();
        }else{
            outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
        }

        for (int i = 0; i < outputConfigs.size(); i++) {
            OutputEntity outputEntity = outputConfigs.get(i);
            for (int j = 0; j < outputEntity.getDispatchs().size(); j++) {
                if (outputEntity.getDispatchs().get(j).getDispatchType().equals("hbase")) {
                    DispatchEntity dispatchEntity = outputEntity.getDispatchs().get(j);
                    dispatchConfigs.put(outputEntity.getServiceName() + dispatchEntity.getDispatchName(),dispatchEntity);
                }
            }
        }

        Map<String, ZkConfig> zkMap = ZkConfigParser.getInstance().getConfig();

        hbaseConfigs =  HbaseConfigParser.getConfig();
        for(HbaseConfig config : hbaseConfigs.values()){
            try{
                config.setZookeeperConnect(zkMap.get(config.getZookeeperService()).getConnectStr());
            }catch(Exception e){
                throw new AppException("Hbase4CanalOutputUnit init hbase commonconfig exception:" , e);
            }
        }

        // Empty configs only log a warning; later records then have no matching dispatch.
        if(dispatchConfigs.size()<=0 || hbaseConfigs.size()<=0){
            logger.warn("Hbase4CanalOutputUnit init hbase dispatch config or hbase commonconfig size equal zero");
        }

        //是否进行统计日志打印
        try{
            if(GlobalConfig.getConfigByKey("statistics.info.log") !=null){
                // Boolean.valueOf yields true only for "true" in any case; any other text gives
                // false.
                statistics_info_log=Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log")) ;
            }
        }catch(Exception e){
            throw new AppException("Hbase4CanalOutputUnit get global statistics.info.log config exception:",e);
        }

        //hbase缓冲写入是否同步提交
        try{
            if(GlobalConfig.getConfigByKey("access.hbase.buffer.syncSumbit") !=null){
                hbaseBufferSyncSumbit=Boolean.valueOf(GlobalConfig.getConfigByKey("access.hbase.buffer.syncSumbit"));
            }
        }catch(Exception e){
            throw new AppException("Hbase4AccessOutputUnit get global access.hbase.buffer.syncSumbit config exception:",e);
        }
    }

    /**
     * Must run after init and before execute, because writeErrFile and checkErrFile use the map
     * created here.
     */
    @Override
    public void prepare() throws AppException {
        try {
            logger.info("HbaseOutputUnit.prepare()!");
            output2localServices = new HashMap<Integer, FileOutputServiceCloseBySize>();
            // Recording the thread here ties the names of error files to the thread that prepared
            // the unit.
            threadNumber = Thread.currentThread().getId();
            IP_STR = InetAddress.getLocalHost().getHostAddress().toString();
            if(statistics_info_log)
                statCollector = StatCollector.get();
            logger.info("HbaseOutputUnit prepare success!");
        } catch (Exception e) {
            throw new AppException("Hbase4CanalOutputUnit prepare exception:" ,e);
        }
    }

    /**
     * simpleFlag only affects which output config list init reads, so this has effect only if it
     * runs before init. Errors are logged and not thrown.
     */
    @Override
    public void setParams(List<ParamDefConfig> params) {
        try {
            if (params == null) {
                return;
            }
            //链式流
            for (ParamDefConfig param : params) {
                if ("simpleFlag".equalsIgnoreCase(param.getParamName())) {
                    simpleFlag = Boolean.valueOf(param.getParamValue());
                }
            }
        }catch(Exception e){
            logger.error("Hbase4CanalOutputUnit setParams error,",e);
        }
    }

    /**
     * Always returns null, so nothing is passed on downstream.
     */
    @Override
    public Collection<?> execute(Collection<?> datas) {

        try {

            if (datas != null) {
                // A cast failure or write exception is logged for that record only, and the
                // remaining records of this batch are still written. The method always returns null.
                for (Object obj: datas) {
                    try {
                        AccessHbaseInOutEntity hbaseOutEntity = (AccessHbaseInOutEntity)obj;
                        write(hbaseOutEntity);
                    } catch (Exception e) {
                        logger.error("Hbase4CanalOutputUnit excute exception:",e);
                    }
                }
            }
        }
        catch(Exception e){
            logger.error("Hbase4CanalOutputUnit excute exception:",e);
        }
        return null;
    }

    /**
     * Sends one record to HBase. A table name that is empty after trimming, an empty row key, a
     * missing operator or a false result from putData each route the record to writeErrFile. A row
     * key is not trimmed, so " " passes the check. Any exception is wrapped in AppException with
     * the table name.
     */
    private void write(AccessHbaseInOutEntity hbaseOutEntity) throws AppException{

        String hbaseTable = hbaseOutEntity.getTableName();
        try{
            if(hbaseTable==null || hbaseTable.trim().isEmpty()){
                logger.error("hbase tableName is empty str,service={},dispatchName={},table={}",hbaseOutEntity.getBizCode(),hbaseOutEntity.getDispatherName(),hbaseTable);
                //add for file -  ErrorDeal4Hbase
                writeErrFile(hbaseOutEntity);
                return;
            }

            String rowkey = hbaseOutEntity.getRowKeyStr();
            if(rowkey==null || rowkey.isEmpty()){
                logger.error("hbase rowkey is empty str,service={},dispatchName={},table={}",hbaseOutEntity.getBizCode(),hbaseOutEntity.getDispatherName(),hbaseTable);
                //add for file -  ErrorDeal4Hbase
                writeErrFile(hbaseOutEntity);
                return;
            }

            String bizCode = hbaseOutEntity.getBizCode();
            String dispatchName = hbaseOutEntity.getDispatherName();
            // Same concatenation as init, so the lookup below finds the dispatch registered there.
            String key = bizCode+dispatchName;

            DispatchEntity dispatchEntity = dispatchConfigs.get(key);
            HbaseConfig config = hbaseConfigs.get(dispatchEntity.getHbaseService());
            String hbaseService = dispatchEntity.getHbaseService();

            // The dispatch timeout is used only when a new operator is constructed; a cached
            // operator keeps the timeout it was built with.
            HbaseOperator hbaseOperator = getOperator(hbaseService, hbaseTable, config, dispatchEntity.getTimeout());
            if(hbaseOperator==null){
                //add for file -  ErrorDeal4Hbase
                writeErrFile(hbaseOutEntity);
                return;
            }
            // A false result means putData did not store the record. The record is then handled
            // exactly like a routing failure.
            boolean flag = hbaseOperator.putData(hbaseOutEntity);

            if(!flag){
                writeErrFile(hbaseOutEntity);
                return;
            }
            // Success stats pass the record's data type as the keyword flag, so a value of 1 is
            // counted as "redo" and any other value as "org".
            if(statistics_info_log)
                doLogStats(bizCode, dispatchName, hbaseService, hbaseTable, StatusEnum.success.name() , hbaseOutEntity.getSliceTimeStr() ,1, hbaseOutEntity.getData().length(), hbaseOutEntity.getDataType());

        }catch(Exception e){
            throw new AppException("Hbase4CanalOutputUnit write to hbase exception, hbaseTable="+hbaseTable+"; ", e);
        }
    }

    /**
     * Returns the cached operator for the service and table, or builds one using the buffer sync
     * setting from init. A failed construction is logged and not cached, so the next record for
     * that key tries again. For example, service "zoneA" and table "t1" share the key "zoneA|t1".
     */
    private HbaseOperator getOperator(String hbaseService, String tableName, HbaseConfig config, long timeOut){
        String opkey = hbaseService+"|"+tableName;
        HbaseOperator operator = hbaseOperatorMap.get(opkey);
        if (operator == null) {
            try {
                operator = new HbaseOperator(hbaseService, config, tableName, timeOut, hbaseBufferSyncSumbit);
                hbaseOperatorMap.put(opkey, operator);
            } catch (Exception e) {
                logger.error("Hbase4CanalOutputUnit getOperator error, service={},tableName={}", hbaseService, tableName, e);
                return null;
            }
        }
        return operator;
    }

    /**
     * Creates the error directory if needed and opens errorDealPath/fileName. FileOutputStream
     * without append truncates any existing file of that name, and OutputStreamWriter uses the
     * platform default charset. A failure to open is rethrown with the file name as the message.
     */
    private Writer getWriter(String fileName, DispatchEntity fileOutputerConfig) throws AppException {
        BufferedWriter bw = null;
        File dir = new File(fileOutputerConfig.getErrorDealPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            logger.info("write errorDealFile " + fileOutputerConfig.getErrorDealPath() + "/" + fileName + " start...");
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(fileOutputerConfig.getErrorDealPath() + "/" + fileName))));
            return bw;
        } catch (Exception e) {
            throw new AppException(fileName, e);
        }
    }

    //写入hbase失败的记录/rowkey到file
    private void writeErrFile(AccessHbaseInOutEntity hbaseOutEntity){
        String filename = "";
        try{
            String key = hbaseOutEntity.getBizCode()+hbaseOutEntity.getDispatherName();
            // Error files are keyed by the hashCode of service, dispatch and slice time, so records
            // with the same values share one open file.
            Integer hashCode = (key + "|" + hbaseOutEntity.getDispatherName() + "|" + hbaseOutEntity.getSliceTimeStr()).hashCode();
            DispatchEntity outputerConfig = dispatchConfigs.get(key);
            //no errorDealPath configured: nothing is written to file
            if(outputerConfig.getErrorDealPath()!= null && !"".equals(outputerConfig.getErrorDealPath())){
                // The file name embeds the current time, so a file opened after an earlier one was
                // closed gets a new name instead of reusing the old one.
                if (!output2localServices.containsKey(hashCode)) {
                    filename = getOutputFileName(outputerConfig.getDataFileExtName(), hbaseOutEntity.getBizCode(), hbaseOutEntity.getSliceTimeStr());
                    Writer writer = getWriter(filename,outputerConfig);
                    // The slice time must parse as a long. The service is stored as
                    // "bizCode|dispatch" because closeErrFile splits it on "|" to find the
                    // dispatch config.
                    FileOutputServiceCloseBySize errOutputService = new FileOutputServiceCloseBySize(hbaseOutEntity.getBizCode()+"|"+hbaseOutEntity.getDispatherName(),Long.valueOf(hbaseOutEntity.getSliceTimeStr()),filename,writer,outputerConfig.getFileMaxDatasize(),outputerConfig.getTimeout());
                    output2localServices.put(hashCode, errOutputService);
                }
                FileOutputServiceCloseBySize errOutputService2 = output2localServices.get(hashCode);
                errOutputService2.write(hbaseOutEntity.getData() + LINE_SEPARATOR);
            }
            if(statistics_info_log)
                doLogStats(hbaseOutEntity.getBizCode(), hbaseOutEntity.getDispatherName(), outputerConfig.getHbaseService(), hbaseOutEntity.getTableName(), StatusEnum.fail.name(), hbaseOutEntity.getSliceTimeStr(), 1, hbaseOutEntity.getData().length(), hbaseOutEntity.getDataType());
        } catch (AppException e1) {
            logger.error(hbaseOutEntity.getBizCode()+"write errorDealFile error, file:"+filename,e1);
        }
    }

    //关闭写入hbase失败的记录的文件
    private void closeErrFile(FileOutputServiceCloseBySize outputService) throws AppException {
        try{
            outputService.close4Access();
        }catch(Exception e1){
            logger.error("Hbase4CanalOutputUnit closeErrFile error,",e1);
        }

        try{
            // Recovers the service and dispatch names from the "bizCode|dispatch" label set in
            // writeErrFile, so that their concatenation matches the dispatchConfigs key.
            String[]  sdp = StringUtil.split(outputService.getBizCode(),"|");
            DispatchEntity dispatchConfig = dispatchConfigs.get(sdp[0]+sdp[1]);
            String fileName = dispatchConfig.getErrorDealPath() + "/" +outputService.getFileName().substring(0, outputService.getFileName().lastIndexOf("."));
            new File(dispatchConfig.getErrorDealPath() + "/" +outputService.getFileName()).renameTo(new File(fileName));

            logger.info("Hbase4CanalOutputUnit write errorDealFile " + fileName + " success...");
        }catch(Exception e){
            throw new AppException("Hbase4CanalOutputUnit closeErrFile error,",e);
        }
    }

    /**
     * Only the topic "stream.outputer.closefile" with the message "close" (both case-insensitive)
     * sets the flag. Other messages are ignored.
     */
    @Override
    public void doMessage(MessageEntity message) throws AppException {
        if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName()) && "close".equalsIgnoreCase(message.getMessage())) {
            isCloseFile = true;
        }
    }


    /**
     * Starts at the minute value at construction, so the first cleanup waits until that minute
     * value advances.
     */
    private long lastTriggerTime = TimerUtil.currentTimeMinutes;

    @Override
    public void trigger(UnitNode unitNode) throws AppException {
        // Runs at most once per change of TimerUtil's minute value, however often trigger is
        // called.
        if (TimerUtil.currentTimeMinutes > lastTriggerTime) {
            lastTriggerTime = TimerUtil.currentTimeMinutes;

            for(String key : hbaseOperatorMap.keySet()){
                HbaseOperator operator = hbaseOperatorMap.get(key);
                if(operator == null){
                    continue;
                }
                // checkClose is given the forced-close flag. Operators for which it returns true
                // are staged for release.
                if (operator.checkClose(isCloseFile)){
                    trashMap.put(key, operator);
                }
            }

            // Removal happens after the scan, so the key set being iterated is never modified.
            for(String k : trashMap.keySet()){
                hbaseOperatorMap.remove(k);
                trashMap.get(k).release();
            }

            trashMap.clear();

            //处理错误日志文件
            checkErrFile();

            // Cleared only after both operators and error files have seen the flag, so one close
            // message affects exactly one cleanup pass.
            isCloseFile = false;
        }
    }

    /**
     * Builds "service_slice_time14_ip_thread" plus the extension plus ".tmp". For example, service
     * "svc", slice "S" and extension ".txt" give "svc_S_<14 digits>_<ip>_<thread>.txt.tmp".
     */
    private String getOutputFileName(String fileExtName, String serviceName, String sliceTime) {
        StringBuilder sb = Constants.getLocalStringBuilder();
        sb.append(serviceName).append("_")
                .append(sliceTime).append("_")
                .append(DateTimeUtil.day14_format.get().format(new Date()))
                .append("_").append(IP_STR).append("_").append(threadNumber)
                .append(fileExtName).append(".tmp");  //temporary suffix, removed when the file is closed
        return sb.toString();
    }

    /**
     * Closes every error file whose close time has passed, or every error file when a close
     * message is pending. The entry is dropped even if closing threw, so a failed file is not
     * retried. Removal waits until the scan ends.
     */
    private void checkErrFile() {
        List<Integer> rmErrList = new ArrayList<Integer>();

        for (Integer hashCode : output2localServices.keySet()) {
            FileOutputServiceCloseBySize fileOutputService = output2localServices.get(hashCode);

            if (fileOutputService.isCloseTime(TimerUtil.currentTimeSeconds)|| isCloseFile) {
                try {
                    closeErrFile(fileOutputService);
                } catch (Exception e) {
                    logger.error("Hbase4CanalOutputUnit close errorDealFile error,",e);
                }
                rmErrList.add(hashCode);
            }

        }
        for (Integer rmHashCode : rmErrList) {
            output2localServices.remove(rmHashCode);
        }

        rmErrList = null;
    }

    //统计数据的写入稳定性：分存储类型，分成功（第一次写入）和重做成功（统计log中重做成功的累加和）和失败，再根据bizCode、dispatch、zone(hbaseService)、表级别统计
    private void doLogStats(String serviceName,String dispatchName,String hbaseService, String table,String status,String slicetime,Object lines,Object size,int keywd) {
        try{
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append(serviceName).append("`^").append(dispatchName).append("`^").append(hbaseService).append("`^").append(table).append("`^").append(status).append("`^").append(slicetime).append("`^");
            // keywd 1 is counted as "redo"; every other value is counted as "org".
            if(keywd==1){
                sb.append(KeywordEnum.redo.name());
            }else{
                sb.append(KeywordEnum.org.name());
            }
            String dimKey = sb.toString();
            // The size call reuses the map from the rows call if that call already returned one.
            // Otherwise its own result decides whether there is anything to emit.
            Map<String, Map<String, Object>> map =statCollector.doCollect(StatsIDEnum.out.name(), dimKey,IndexEnum.rows.name(), lines);
            if(map ==null){
                map =statCollector.doCollect(StatsIDEnum.out.name(), dimKey,IndexEnum.sizebytes.name(), size);
            }else{
                statCollector.doCollect(StatsIDEnum.out.name(), dimKey,IndexEnum.sizebytes.name(), size);
            }

            if (map != null && !map.isEmpty()) {
                for (String dim : map.keySet()) {
                    String[] dims = StringUtil.split(dim, "`^");
                    // A name that contains "`^" would split into more than seven parts, so its
                    // entry is logged as an error instead of being emitted.
                    if (dims.length == 7) {
                        Object rows = map.get(dim).get(IndexEnum.rows.name());
                        Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
                        LogStatsEntity logStats = new LogStatsEntity();
                        logStats.setModule(ModuleEnum.canal.name());
                        logStats.setService(dims[0]);
                        logStats.setSubservice(dims[1]);
                        logStats.setZone(dims[2]);
                        logStats.setMedia(MediaEnum.hbase.name());
                        logStats.setAction(ActionEnum.output.name());
                        logStats.setTarget(dims[3]);
                        logStats.setStatus(dims[4]);
                        logStats.setSlicetime(dims[5]);
                        logStats.setKeyword(dims[6]);
                        logStats.putDimVal(IndexEnum.rows.name(), rows);
                        logStats.putDimVal(IndexEnum.sizebytes.name(),sizebytes);
                        // sizeMB is given the same raw sizebytes value that the collector
                        // returned.
                        logStats.putDimVal(IndexEnum.sizeMB.name(),sizebytes);
                        statCollector.collect(logStats);
                    }else{
                        logger.error("Hbase4CanalOutputUnit doLogStats error,dimVal="+dim+",the dimVals is not match service,dispatch,hbaseService,table,status,slicetime!");
                    }
                }
                // Clears the collected "out" stats after they are emitted, so the same counts are
                // not emitted again on a later call.
                statCollector.clearByKey(StatsIDEnum.out.name());
            }
        }catch(Exception e){
            logger.error("Hbase4CanalOutputUnit doLogStats error,serviceName="+serviceName+",dispatchName="+dispatchName+",hbaseService="+hbaseService+",table="+table+",status="+status+"slicetime="+slicetime, e);
        }
    }
}
