/*
 * Takes each output record and picks one path for it by its service|dispatch|type key: pass it
 * downstream through the grouping, hand it to a local send queue, write it to a local error file,
 * or drop it. Closed error files are recorded in a database. init and loadDeliverConfig turn the
 * output config and the send rules into maps indexed by that key. execute calls transData, which
 * stores the record's service, dispatch, type and slice time in fields, and sendData then reads
 * those fields. trigger closes error files that are due, logs them through closeErrFile and
 * replays SQL that was queued while the database was down.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.service.ErrorFileOutputService;
import com.nokia.sai.stream.access.service.RedoTaskDBOperator;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.AccessSendConfig;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.biz.access.SendOutPutEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessEsInOutEntity;
import com.nokia.sai.stream.core.entity.AccessFtpInOutEntity;
import com.nokia.sai.stream.core.entity.AccessHbaseInOutEntity;
import com.nokia.sai.stream.core.entity.AccessHdfsInOutEntity;
import com.nokia.sai.stream.core.entity.AccessSdtpInOutEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.grouping.GroupingHandle;
import com.nokia.sai.stream.core.framework.grouping.RandomGrouping;
import com.nokia.sai.stream.core.framework.grouping.abs.BlockingQueueGrouping;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.shuffle.entity.AccessKafkaSerializeEntity;
import com.nokia.sai.stream.core.shuffle.entity.KafkaSerializeEntity;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * sl-stream-access 后端输出组件
 * 1.超时输出、超大小输出
 * 2.输出成功记入db
 */
public class DeliverUnit extends ItemUnit implements MessageHandler, GroupingHandle, Trigger {

    private static final long serialVersionUID = -5504851060374392893L;
    private static final AppLogger logger = AppLoggerFactory.getLogger(DeliverUnit.class);
    /**
     * Separates the parts of an error file name, for example
     * service#dispatch#slice#stamp_thread.dat.
     */
    private static final String FILENAME_SEPERATOR = "#";
    /**
     * Joins service, dispatch name and dispatch type into the key used by every per-destination
     * map here, for example "svcA|d1|hdfs".
     */
    private static final String KEY_SEPERATOR = "|";
    private static final String FILE_EXT = ".dat";

    /**
     * Downstream grouping injected through setGrouping. execute uses it for every record whose
     * deal is neither 2 nor 3.
     */
    private IGrouping grouping;
    /**
     * Output config by service name, captured once in init. A config reload re-reads only the send
     * rules and refills the key maps from this same map.
     */
    private HashMap<String, OutputEntity> outputConfigs;
    /**
     * Close timeout in milliseconds per key. It is the dataflow timeout if that is positive,
     * otherwise the dispatch timeout, both given in seconds.
     */
    private HashMap<String, Long> threadTimeoutMap;
    private HashMap<String, Long> maxSizeMap;
    private HashMap<String, String> errorDataPathMap;
    /**
     * Set by a close message in doMessage so the next trigger pass closes every open error file.
     * The same pass resets it.
     */
    private transient boolean isCloseFile = false;
    /**
     * True after prepare and after a reload message, so the next execute rebuilds the send rules
     * before it handles its record.
     */
    private transient boolean deliverFlag = false;//判断accessDeliver.properties配置是否更新
    private RedoTaskDBOperator redoTaskDBOperator;
    /**
     * One open error-file writer per key. Entries are created lazily by sendData and removed by
     * trigger once closed. The map exists only when sendFlag is false.
     */
    private transient Map<String, ErrorFileOutputService> output2localErrServices;
    /**
     * Keys closed in the current trigger pass. They are removed after the loop, so the map is not
     * changed while it is being iterated.
     */
    private List<String> keyList;
    /**
     * This and the next three fields describe the record currently in execute. transData
     * overwrites them for each call and sendData reads them in the same call.
     */
    private String dispatchName = "";
    private String serviceName = "";
    private String dispatchType = "";
    private String sliceTimeStr = "";
    private String jsonStr = "";
    /**
     * True when writeSendFlag is "true". Overflow records then go to the local write component's
     * queues instead of to local error files.
     */
    private boolean sendFlag = false;//是否直接投递模式 value false：会写本地文件 true：直接投递
    private String componentName;
    private BlockingQueueGrouping localSendGrouping;

    /**
     * Queues of the component named by componentName, looked up in prepare. They feed
     * localSendGrouping.
     */
    private List<BlockingQueue<Object>> queueList;//投递队列
    /**
     * With blockSendFlag true, execute waits in grouping.send. Otherwise it tries writeSendTimes
     * non-blocking sends and then spills through sendData.
     */
    private boolean isBlockSend = false;//当满足条件时是否能丢数据 true：强制阻塞 false：非阻塞

    private HashMap<String, String> lineSpliteMap;
    private List<SendOutPutEntity> sendList;
    /**
     * Deal per key from the send rules: 2 sends through sendData at once, 3 drops the record, and
     * any other value goes through the grouping. A key missing from the map takes the grouping
     * path too.
     */
    private Map<String, Integer> sendDealMap;
    /**
     * Insert statements built while the database status is negative. trigger replays them once the
     * status is zero or more.
     */
    private List<String> sqlList;
    /**
     * Maps dispatchName followed by exCounterCode to the service name for kafka dispatches.
     * transData looks it up with dispatchName followed by the record's bizCode.
     */
    private Map<String, String> kafkaServiceMap;
    /**
     * Non-blocking send attempts before spilling. It stays 3 unless a larger value is configured.
     */
    private int writeSendTimes = 3;

    private boolean statistics_info_log = false;
    private StatCollector statCollector = null;

    //数据流超时时间计算模式
    private Map<String, Integer> timeoutModelMap;

    @Override
    public void setParams(List<ParamDefConfig> params) {
        // Parameters are matched by name without regard to case. Each flag is set only by the
        // exact value "true", so any other value leaves its default in place.
        for (ParamDefConfig param : params) {
            if ("writeSendFlag".equalsIgnoreCase(param.getParamName())) {
                if ("true".equals(param.getParamValue())) {
                    componentName = "accessLocalWriteComponent";
                    sendFlag = true;
                }
            }
            if ("blockSendFlag".equalsIgnoreCase(param.getParamName())) {//阻塞模式，保证数据不丢
                if ("true".equals(param.getParamValue())) {
                    isBlockSend = true;
                }
            }
            if ("writeSendTimes".equalsIgnoreCase(param.getParamName())) {//非阻塞模式循环投递次数，默认为3次
                String writeSendTimes_tmp = param.getParamValue();
                // Only values above 3 are accepted, so 1, 2 or 3 keep the default of 3. A
                // non-numeric value makes Integer.valueOf throw out of setParams.
                if (writeSendTimes_tmp != null && !"".equals(writeSendTimes_tmp) && Integer.valueOf(writeSendTimes_tmp) > 3) {
                    writeSendTimes = Integer.valueOf(writeSendTimes_tmp);
                }
            }
        }
    }

    @Override
    public void init() throws AppException {
        logger.info("DeliverUnit init()!");
        try {
            // All maps are created here before loadDeliverConfig fills them, and any failure is
            // wrapped in AppException. statistics_info_log becomes true only for "true", in any
            // case, through Boolean.valueOf.
            this.outputConfigs = AccessConfigParser.getInstance().getOutputConfigMap();
            this.errorDataPathMap = new HashMap<String, String>();
            this.threadTimeoutMap = new HashMap<String, Long>();
            this.maxSizeMap = new HashMap<String, Long>();
            this.lineSpliteMap = new HashMap<String, String>();
            this.timeoutModelMap = new HashMap<String, Integer>();
            this.sqlList = new ArrayList<String>();
            this.kafkaServiceMap = new HashMap<String, String>();
            loadDeliverConfig();
            if (null != GlobalConfig.getConfigByKey("statistics.info.log")) {
                statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
            }
        } catch (Exception e) {
            throw new AppException("loading DeliverUnit init  error!", e);
        }
    }

    private void loadDeliverConfig() throws Exception {
        // sendList and sendDealMap are rebuilt on each call. The other key maps are only written
        // into, so keys from earlier loads remain and repeated keys are overwritten.
        this.sendList = AccessSendConfig.parsePropConfigOutput();
        this.sendDealMap = new HashMap<String, Integer>();
        for (String serviceName : outputConfigs.keySet()) {
            for (DispatchEntity dispatch : outputConfigs.get(serviceName).getDispatchs()) {
                // Builds one key per service and dispatch.
                String key = serviceName + KEY_SEPERATOR + dispatch.getDispatchName() + KEY_SEPERATOR + dispatch.getDispatchType();
                if (dispatch.getErrorDataPath() != null && !"".equals(dispatch.getErrorDataPath())) {
                    this.errorDataPathMap.put(key, dispatch.getErrorDataPath());
                }
                // With no line separator configured, records for this key end with CRLF when they
                // are spilled.
                if (dispatch.getLineSplitE() != null && !"".equals(dispatch.getLineSplitE())) {
                    this.lineSpliteMap.put(key, dispatch.getLineSplitE());
                } else {
                    this.lineSpliteMap.put(key, "\r\n");
                }

                // Holds the cluster service name of the dispatch's type. A send rule's serviceName
                // is compared with it. Types not listed here keep an empty string, so only a "*"
                // rule matches them.
                String jiqunServiceName = "";
                if ("hdfs".equals(dispatch.getDispatchType())) {
                    jiqunServiceName = dispatch.getHdfsService();
                } else if ("hbase".equals(dispatch.getDispatchType())) {
                    jiqunServiceName = dispatch.getHbaseService();
                } else if ("kafka".equals(dispatch.getDispatchType())) {
                    jiqunServiceName = dispatch.getKafkaService();
                    this.kafkaServiceMap.put(dispatch.getDispatchName() + dispatch.getExCounterCode(), serviceName);
                } else if ("ftp".equals(dispatch.getDispatchType()) || "sftp".equals(dispatch.getDispatchType())) {
                    jiqunServiceName = dispatch.getFtpService();
                } else if ("es".equals(dispatch.getDispatchType())) {
                    jiqunServiceName = dispatch.getEsService();
                }
                // A configured value of 30 seconds is stored as 30000 ms.
                if (dispatch.getDataflowTimeout() > 0) {//优先使用数据流超时时间
                    this.threadTimeoutMap.put(key, dispatch.getDataflowTimeout() * 1000L);
                } else {
                    this.threadTimeoutMap.put(key, dispatch.getTimeout() * 1000L);
                }
                this.maxSizeMap.put(key, dispatch.getFileMaxDatasize());
                this.timeoutModelMap.put(key, dispatch.getTimeoutModel());

                // With no send rules, every key gets deal 1, the grouping path. Otherwise the
                // first rule whose four fields each equal "*" or the matching value sets the deal,
                // and the break skips later rules. A key that no rule matches gets no entry.
                if (sendList == null || sendList.size() == 0) {
                    sendDealMap.put(key, 1);
                } else {
                    for (SendOutPutEntity sendOutPutEntity : sendList) {
                        String dispatchNameC = sendOutPutEntity.getDispatchName();
                        String dispatchTypeC = sendOutPutEntity.getDispatchType();
                        String srouceCodeC = sendOutPutEntity.getSourceCode();
                        String serviceNameC = sendOutPutEntity.getServiceName();
                        if ((srouceCodeC.equals("*") || srouceCodeC.equals(serviceName)) && (dispatchTypeC.equals("*") || dispatchTypeC.equals(dispatch.getDispatchType())) && (serviceNameC.equals("*") || serviceNameC.equals(jiqunServiceName)) && (dispatchNameC.equals("*") || dispatchNameC.equals(dispatch.getDispatchName()))) {
                            logger.info("sourceCode:" + serviceName + ",dispatchType:" + dispatch.getDispatchType() + ",serviceName:" + jiqunServiceName + ",dispatchName:" + dispatch.getDispatchName() + ",Overwriting or discarding:" + sendOutPutEntity.getDeal());
                            sendDealMap.put(key, sendOutPutEntity.getDeal());//1:会写模式;2：直接投递模式3;丢数据
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void prepare() throws AppException {
        logger.info("DeliverUnit prepare()!");
        try {
            // In direct-send mode, overflow goes to the local write component through a random
            // grouping. Otherwise prepare creates the error-file services, the key list and the
            // database operator that sendData, trigger and closeErrFile use.
            if (sendFlag) {//直接投递程序配置标识
                this.queueList = BoltContext.get().getComponentContext().getQueueList(componentName);
                this.localSendGrouping = new RandomGrouping();
                this.localSendGrouping.setQueueList(this.queueList);
            } else {
                this.output2localErrServices = new HashMap<String, ErrorFileOutputService>();
                this.keyList = new ArrayList<String>();
                this.redoTaskDBOperator = new RedoTaskDBOperator();
            }

            if (statistics_info_log) {//是否开启统计实时处理记录 对应statistics.info.log参数值
                // The collector is fetched only when statistics logging is on, and logStat is only
                // called under that same flag.
                this.statCollector = StatCollector.get();
            }
            // Forces execute to reload the send rules on the first record, so rules written after
            // init take effect.
            deliverFlag = true;//第一条消息开始执行加载配置常量方法
        } catch (Exception e) {
            throw new AppException("DeliverUnit prepare exception,", e);
        }
    }

    @Override
    public Object execute(Object data) {
        try {
            if (deliverFlag) {//判断accessDeliver.properties配置是否更新，更新则重新加载
                logger.info("accessDeliver.properties reload start...");
                loadDeliverConfig();
                logger.info("accessDeliver.properties reload end...");
                deliverFlag = false;
            }
            // transData must run first, because dataKey and sendData both read the fields it sets.
            transData(data);
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append(serviceName).append(KEY_SEPERATOR).append(dispatchName).append(KEY_SEPERATOR).append(dispatchType);
            String dataKey = sb.toString();
            if (sendDealMap.containsKey(dataKey)) {
                int deal = sendDealMap.get(dataKey);
                // Deal 2 skips the grouping altogether. The record goes straight to the local
                // queue, or to the error file in write mode.
                if (deal == 2) {
                    sendData(data, dataKey);
                } else if (deal == 3) {
                    //丢弃数据
                } else {
                    if (isBlockSend) {//阻塞模式，保证数据不丢
                        grouping.send(data);
                    } else {
                        // Each attempt that fails moves on to the next. With the default of 3, a
                        // record is spilled through sendData only after three refused non-blocking
                        // sends.
                        for (int i = 0; i < writeSendTimes; i++) {//防止正常包丢失
                            if (grouping.nonBlockingSend(data)) {
                                return null;
                            }
                        }
                        sendData(data, dataKey);
                    }
                }

            } else {
                // With no deal configured for the key, the record follows the same path as deal 1.
                if (isBlockSend) {
                    grouping.send(data);
                } else {
                    for (int i = 0; i < writeSendTimes; i++) {//防止正常包丢失
                        if (grouping.nonBlockingSend(data)) {
                            return null;
                        }
                    }
                    sendData(data, dataKey);
                }

            }
        } catch (Exception e) {
            // Any failure, including a config reload or a ClassCastException, is logged and the
            // record is not retried. execute always returns null.
            logger.error("DeliverUnit excute exception,", e);
            return null;
        }
        return null;
    }


    private void sendData(Object data, String key) throws AppException {
        // Serializes the record according to the type transData detected. Each cast must match the
        // record's class. hdfs and ftp text is used as is, and the other types get the key's line
        // separator appended. For any other type, jsonStr keeps the previous record's text.
        if ("hdfs".equals(dispatchType)) {
            AccessHdfsInOutEntity hdfsOutput = (AccessHdfsInOutEntity) data;
            this.jsonStr = hdfsOutput.obj2Str();
        } else if ("hbase".equals(dispatchType)) {
            AccessHbaseInOutEntity hbaseOutput = (AccessHbaseInOutEntity) data;
            this.jsonStr = hbaseOutput.obj2Str() + lineSpliteMap.get(key);
        } else if ("kafka".equals(dispatchType)) {
            AccessKafkaSerializeEntity kafkasoe = (AccessKafkaSerializeEntity) data;
            this.jsonStr = kafkasoe.obj2Str() + lineSpliteMap.get(key);
        } else if ("ftp".equals(dispatchType)) {
            AccessFtpInOutEntity ftpOutput = (AccessFtpInOutEntity) data;
            this.jsonStr = ftpOutput.obj2Str();
        } else if ("sdtp".equals(dispatchType)) {
            AccessSdtpInOutEntity sdtpOutput = (AccessSdtpInOutEntity) data;
            this.jsonStr = sdtpOutput.obj2Str() + lineSpliteMap.get(key);
        } else if ("es".equals(dispatchType)) {
            AccessEsInOutEntity esOutput = (AccessEsInOutEntity) data;
            this.jsonStr = esOutput.obj2Str() + lineSpliteMap.get(key);
        }
        // Direct-send mode wraps the text with service, dispatch and slice time and sends it to
        // one of the local write component's queues.
        if (sendFlag) {
            QueueEntity queueEntity = new QueueEntity();
            queueEntity.setServiceName(serviceName);
            queueEntity.setDispatherName(dispatchName);
            queueEntity.setSliceTime(sliceTimeStr);
            queueEntity.setData(jsonStr);
            this.localSendGrouping.send(queueEntity);
        } else {
            // In write mode, text is kept only for keys with an error data path. For any other key
            // nothing is written.
            if (this.errorDataPathMap.containsKey(key)) {
                ErrorFileOutputService localOutputService = null;
                // Opens one file per key on first use. Later records for the key, even with
                // another slice time, are appended to it until trigger closes it.
                if (!output2localErrServices.containsKey(key)) {
                    String outFilePath = this.errorDataPathMap.get(key) + "/";
                    StringBuilder sb = Constants.getLocalStringBuilder();
                    // The stamp is the current time plus a random value from 0 to 99999, followed
                    // by the thread id. Names stay distinct when several files for one key open in
                    // the same millisecond.
                    sb.append(serviceName).append(FILENAME_SEPERATOR).append(dispatchName).append(FILENAME_SEPERATOR).append(sliceTimeStr).append(FILENAME_SEPERATOR).append(TimerUtil.currentTimeMillis + (long) (Math.random() * 1000 * 100)).append("_").append(Thread.currentThread().getId()).append(FILE_EXT);
                    String fileName = sb.toString();
                    // An empty slice time is stored as 0.
                    long sliceTime = Long.valueOf("".equals(sliceTimeStr) ? "0" : sliceTimeStr);
                    Writer writer = getWriter(outFilePath, fileName);
                    int model = 0;
                    if (timeoutModelMap.containsKey(key)) {
                        model = timeoutModelMap.get(key);
                    }
                    // The starting size is 0, and the key's timeout and size limit are passed on.
                    // Only models 1 and 3 hand the model to the service.
                    if (model == 1 || model == 3) {//模式1、3时传入超时模式
                        localOutputService = new ErrorFileOutputService(key, sliceTime, fileName, writer, 0, threadTimeoutMap.get(key), maxSizeMap.get(key), model);
                    } else {
                        localOutputService = new ErrorFileOutputService(key, sliceTime, fileName, writer, 0, threadTimeoutMap.get(key), maxSizeMap.get(key));
                    }
                    this.output2localErrServices.put(key, localOutputService);
                }
                localOutputService = this.output2localErrServices.get(key);
                localOutputService.write(this.jsonStr);
            }
        }
    }

    @Override
    public void setGrouping(IGrouping grouping) {
        this.grouping = grouping;
    }


    @Override
    public void trigger(UnitNode unitNode) throws AppException {
        // Nothing here applies in direct-send mode. The error-file map and the key list were never
        // created, so the early return also keeps them from being touched.
        if (this.sendFlag) {
            return;
        }
        try {
            for (String key : output2localErrServices.keySet()) {
                ErrorFileOutputService outputService = output2localErrServices.get(key);
                // Closes a file when its service reports that its close time has passed, or when a
                // close message asked for all files to be closed.
                if (outputService.isCloseTime(TimerUtil.currentTimeMillis) || isCloseFile) {
                    try {
                        closeErrFile(outputService, key);
                        keyList.add(key);
                    } catch (AppException e) {
                        // A file whose close or logging failed is still dropped from the map, so a
                        // later record for the key starts a new file.
                        keyList.add(key);
                        logger.error("close errorDataFile error,", e);
                    }
                }
            }
            for (String key : keyList) {
                output2localErrServices.remove(key);
            }
            keyList.clear();
            isCloseFile = false;
            // A negative DB_STATUS means the database is down, and closeErrFile then queues
            // statements instead of running them.
            if (StaticGlobalControl.DB_STATUS >= 0 && sqlList.size() > 0) {
                // Cached inserts are replayed in the order they were queued. Each statement is
                // removed once it has run, so a failure part-way leaves only the remaining
                // statements queued for the next pass.
                while (!sqlList.isEmpty()) {//数据库可用后执行缓存的sql
                    String sql = sqlList.get(0);
                    redoTaskDBOperator.excuteSql(sql);
                    sqlList.remove(0);
                    logger.info("sqlListdeal:" + sql);
                }
                sqlList.clear();
            }
        } catch (Exception e) {
            logger.error("DeliverUnit trigger error,", e);
        }

    }

    private void transData(Object data) throws Exception {
        // Only the kafka branch tests the interface KafkaSerializeEntity but casts to
        // AccessKafkaSerializeEntity. Its service name comes from kafkaServiceMap when dispatch
        // name plus bizCode is found there, and from the bizCode otherwise.
        if (data instanceof AccessHdfsInOutEntity) {
            AccessHdfsInOutEntity hdfsOutput = (AccessHdfsInOutEntity) data;
            this.dispatchName = hdfsOutput.getDispatherName();
            this.serviceName = hdfsOutput.getBizCode();
            this.sliceTimeStr = hdfsOutput.getSliceTimeStr();
            this.dispatchType = "hdfs";
        } else if (data instanceof AccessHbaseInOutEntity) {
            AccessHbaseInOutEntity hbaseOutput = (AccessHbaseInOutEntity) data;
            this.dispatchName = hbaseOutput.getDispatherName();
            this.serviceName = hbaseOutput.getBizCode();
            this.sliceTimeStr = hbaseOutput.getSliceTimeStr();
            this.dispatchType = "hbase";
        } else if (data instanceof KafkaSerializeEntity) {
            AccessKafkaSerializeEntity kafkasoe = (AccessKafkaSerializeEntity) data;
            this.dispatchType = "kafka";
            this.dispatchName = kafkasoe.getDispatchName();
            if (this.kafkaServiceMap.containsKey(this.dispatchName + kafkasoe.getVerkey().getBizCode())) {
                this.serviceName = this.kafkaServiceMap.get(this.dispatchName + kafkasoe.getVerkey().getBizCode());
            } else {
                this.serviceName = kafkasoe.getVerkey().getBizCode();
            }
            this.sliceTimeStr = kafkasoe.getSliceTimeStr();
        } else if (data instanceof AccessFtpInOutEntity) {
            AccessFtpInOutEntity ftpOutput = (AccessFtpInOutEntity) data;
            this.dispatchName = ftpOutput.getDispatherName();
            this.serviceName = ftpOutput.getBizCode();
            this.sliceTimeStr = ftpOutput.getSliceTimeStr();
            this.dispatchType = "ftp";
        } else if (data instanceof AccessSdtpInOutEntity) {
            AccessSdtpInOutEntity sdtpOutput = (AccessSdtpInOutEntity) data;
            this.dispatchName = sdtpOutput.getDispatherName();
            this.serviceName = sdtpOutput.getBizCode();
            this.sliceTimeStr = sdtpOutput.getSliceTimeStr();
            this.dispatchType = "sdtp";
        } else if (data instanceof AccessEsInOutEntity) {
            AccessEsInOutEntity esOutput = (AccessEsInOutEntity) data;
            this.dispatchName = esOutput.getDispatherName();
            this.serviceName = esOutput.getBizCode();
            this.sliceTimeStr = esOutput.getSliceTimeStr();
            this.dispatchType = "es";
        } else {
            // An unknown class leaves the fields of the previous record in place, so the key and
            // sendData use those values.
            logger.error("DeliverUnit transData warn unknow dispatchType,data:" + data.getClass());
        }
    }


    /**
     * Missing parent directories are created first. FileOutputStream creates or truncates the
     * file, and OutputStreamWriter without a charset uses the platform default encoding.
     */
    private Writer getWriter(String outFilePath, String fileName) throws AppException {
        BufferedWriter bw = null;
        File dir = new File(outFilePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            logger.info("access write redodatafile,file=" + outFilePath + fileName + " start...");
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFilePath + fileName)));
        } catch (Exception e) {
            throw new AppException("access write redodatafile,file=" + outFilePath + fileName + " error,", e);
        }
        return bw;
    }

    private void closeErrFile(ErrorFileOutputService outputService, String key) throws AppException {
        // The file is closed before it is logged, so the line and size counts are final.
        outputService.close();
        // The key is split back into service, dispatch name and type. Those parts appear in the
        // database row and the statistics in that order.
        String[] params = StringUtil.split(key, KEY_SEPERATOR);
        String logDate = "";
        try {
            // A slice time longer than 8 digits is cut to its first 8. For example 123456789012
            // becomes "12345678".
            if (String.valueOf(outputService.getSliceTime()).length() > 8) {
                logDate = String.valueOf(outputService.getSliceTime()).substring(0, 8);
            } else {
                logDate = String.valueOf(outputService.getSliceTime());
            }
            // While the database is down, the insert SQL is queued for trigger and the statistics
            // are still reported.
            if (StaticGlobalControl.DB_STATUS < 0) {
                String sql = redoTaskDBOperator.getInsertErrorLogSql(params[0], this.errorDataPathMap.get(key) + "/" + outputService.getFileName(), params[2],
                        params[1], logDate, outputService.getCurrentLines(), outputService.getCurrentSize(),
                        StaticGlobalControl.IP_STR);
                sqlList.add(sql);
                logger.info("sqlListadd:" + sql);
                if (statistics_info_log) {//是否开启统计实时处理记录 对应statistics.info.log参数值
                    logStat(params[0], params[1], params[2], logDate, outputService.getCurrentLines(), outputService.getCurrentSize(), StaticGlobalControl.IP_STR);
                }
                return;//数据库不可用，缓存sql等待重试
            }
            redoTaskDBOperator.insertErrorLog(params[0], this.errorDataPathMap.get(key) + "/" + outputService.getFileName(), params[2],
                    params[1], logDate, outputService.getCurrentLines(), outputService.getCurrentSize(),
                    StaticGlobalControl.IP_STR);
            logger.info("access write redodatafile,file=" + this.errorDataPathMap.get(key) + "/" + outputService.getFileName() + " success...");
            if (statistics_info_log) {//是否开启统计实时处理记录 对应statistics.info.log参数值
                logStat(params[0], params[1], params[2], logDate, outputService.getCurrentLines(), outputService.getCurrentSize(), StaticGlobalControl.IP_STR);
            }
        } catch (Exception e) {
            // Any failure, from building SQL or inserting the row, reaches trigger as an
            // AppException.
            throw new AppException("DeliverUnit redoTaskDBOperator insertErrorLog exception,", e);
        }
    }

    @Override
    public void doMessage(MessageEntity message) throws AppException {
        // Topic and message are compared without regard to case. The close message only raises a
        // flag that the next trigger pass acts on.
        if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())) {
            if ("close".equalsIgnoreCase(message.getMessage())) {
                this.isCloseFile = true;
            }
        }
        if ("stream.config.reload".equalsIgnoreCase(message.getTopicName())) {
            // Here too only a flag is set, and execute performs the reload on its next record.
            if ("reload:accessDeliver".equalsIgnoreCase(message.getMessage())) {
                deliverFlag = true;//控制配置加载方法
            }
        }

    }

    //上报溢写统计信息
    private void logStat(String serviceName, String dispatchName, String type, String sliceTime, long rows, long sizebytes, String ip) {
        // Reports one closed error file as an overflow statistic with its service, dispatch name,
        // type, host and slice date. The byte count is stored under both the sizebytes and sizeMB
        // dimensions.
        LogStatsEntity logStats = new LogStatsEntity();
        logStats.setModule(ModuleEnum.canal.name());
        logStats.setService(serviceName);
        logStats.setSubservice(dispatchName);
        logStats.setAction(ActionEnum.overflow.name());
        logStats.setMedia(type);
        logStats.setHostip(ip);
        logStats.setSlicetime(sliceTime);
        logStats.putDimVal(IndexEnum.rows.name(), rows);
        logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
        logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
        statCollector.collect(logStats);
    }

}
