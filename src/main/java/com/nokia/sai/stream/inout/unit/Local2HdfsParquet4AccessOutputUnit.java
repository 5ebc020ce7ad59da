/*
 * Writes access records into Parquet files, either on HDFS or on local disk. It closes those files
 * on timeout or on request and can announce each finished file over JMS or Kafka. The host calls
 * setParams, init and prepare first: init builds a Parquet schema and a field-type array for each
 * hdfs dispatch from ExCounter metadata, and prepare creates the operators, output maps and
 * message senders in the running thread. execute passes records of outFormatType 1 to write, which
 * keeps one open output per service, dispatch, added path and slice, and falls back to a local
 * error file when the directory is missing or a step fails. On trigger, or on execute with null,
 * collect closes due outputs and renames each temporary file, and sendMessage uploads each file's
 * local copy and sends its messages; the two output maps, the shared hdfsOperator field and the
 * isCloseFile flag link these steps.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfigParser;
import com.nokia.sai.stream.core.config.jms.JmsConfig;
import com.nokia.sai.stream.core.config.jms.JmsConfigParser;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfig;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessHdfsInOutEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.JmsSenderService;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.ExCounterEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaSourceEntity;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.KeywordEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.statistics.enums.StatusEnum;
import com.nokia.sai.stream.core.support.hdfs.HdfsOperator;
import com.nokia.sai.stream.core.support.jms.JmsSenderServiceImpl;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;
import com.nokia.sai.stream.core.support.kafka.KafkaProducer;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.service.FileOutputServiceCloseBySize;
import com.nokia.sai.stream.inout.service.MessageAccembleService;
import com.nokia.sai.stream.inout.service.ParquetFileOutput4CanalService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.hadoop.ParquetWriter;

/**
 * Has three entry points: execute receives record batches, trigger runs the close-and-notify
 * cycle, and doMessage takes control messages that change what the next cycle does.
 */
public class Local2HdfsParquet4AccessOutputUnit extends BatchUnit implements MessageHandler, Trigger {
    private static final long serialVersionUID = 1L;

    private static final AppLogger logger = AppLoggerFactory.getLogger(Local2HdfsParquet4AccessOutputUnit.class);

    /**
     * Keyed by HDFS service name. prepare builds one HdfsOperator per entry into hdfsOperators,
     * and closeFile and write read the URL only for their log lines.
     */
    private Map<String, HdfsConfig> hdfsConfigs;

    /**
     * Passed unchanged to every Parquet writer; init replaces it when
     * parquet.output.compression.codec.name is set.
     */
    private String compressionCodecName = "none";

    /**
     * Bytes per Parquet block, 4 MiB by default. The global setting is given in megabytes, so a
     * value of 8 becomes 8 * 1024 * 1024 = 8388608.
     */
    private int blockSize = 4 * 1024 * 1024;

    /**
     * Bytes per Parquet page, 16 KiB by default. The global setting is given in kilobytes, so 64
     * becomes 65536.
     */
    private int pageSize = 16 * 1024;

    /**
     * Dictionary and validation switches for the Parquet writer. Both stay false unless their
     * global setting reads "true" in any letter case.
     */
    private boolean enableDictionary = false;

    private boolean validating = false;

    /**
     * Id of the thread that ran prepare. It is part of every generated file name and log line, so
     * units prepared on different threads differ in that part of their file names.
     */
    private long threadNumber;

    /**
     * Replaced in prepare by the local host address; it becomes part of each file name and the ip
     * field of each message.
     */
    private String IP_STR = "127.0.0.1";

    private List<OutputEntity> outputConfigs;

    /**
     * Keyed by service name plus dispatch name. Holds the ExCounter data type codes in metadata
     * order, the same order as the schema fields, and is passed with each record's values to the
     * output service.
     */
    private Map<String, Integer[]> writeMap;

    /**
     * One open Parquet output per key bizCode|dispatcher|addPath|sliceTimeStr. Like the other
     * transient fields, it is skipped by Java serialization and is null after a restore until
     * prepare creates it again.
     */
    private transient Map<String, ParquetFileOutput4CanalService> output2HdfsServices;

    /**
     * Local error-file outputs, keyed exactly like output2HdfsServices, so a failed record goes to
     * the error file of its own key.
     */
    private transient Map<String, FileOutputServiceCloseBySize> output2localServices;

    private Map<String, HdfsOperator> hdfsOperators;

    /**
     * Shared between write and closeFile and overwritten by both. closeFile sets it to the
     * operator of the dispatch it is closing, then uses it for the size check, delete, rename,
     * check file and the returned root directory.
     */
    private HdfsOperator hdfsOperator;

    /**
     * Operator on the local file system, used in place of an HDFS operator for dispatches that
     * have a localPath.
     */
    private transient HdfsOperator localOperator;

    /**
     * Parquet schema text per service name plus dispatch name; only hdfs dispatches get an entry.
     */
    private Map<String, String> parquetSchemas;

    /**
     * Every dispatch of every output, hdfs or not, keyed by service name and dispatch name joined
     * without a separator: service "S" with dispatch "D" is stored under "SD".
     */
    private HashMap<String, DispatchEntity> dispatchConfigs;

    /**
     * Loaded only when at least one hdfs dispatch names a file source code; otherwise it stays
     * null. getMessage reads it for CARPO messages.
     */
    private Map<String, MetaSourceEntity> metaSourceEntitys;

    private Map<String, KafkaSenderConfig> kafkaSenderConfigs;

    private JmsConfig jmsConfig;

    /**
     * JMS senders keyed by the producer's service name and looked up with the dispatch's
     * jmsService.
     */
    private transient Map<String, JmsSenderService> jmsSenderMap;

    /**
     * Kafka producers keyed by sender config name and looked up with the dispatch's kafkaService;
     * closeKafkaProducer closes all of them.
     */
    private transient Map<String, KafkaProducer> kafkaProducers;

    private MessageAccembleService messageAssembleService;

    private boolean statistics_info_log = false;

    /**
     * Set in prepare only when statistics logging is on and output configs exist. doLogStats is
     * called only while statistics_info_log is true.
     */
    private StatCollector statCollector = null;

    /**
     * Raised by doMessage on a close request and cleared at the end of collect, so the next
     * collect closes every open Parquet and error output whatever its close time.
     */
    private transient boolean isCloseFile = false;

    /**
     * When true, write takes the redo timeout model and redo timeout instead of the normal ones
     * for each new output.
     */
    private boolean redoFlag = false;


    /**
     * Reads only the redoFlag parameter, matching its name after trimming and ignoring case. Any
     * value other than "true" in any case gives false. A null list keeps the default, and a null
     * name or value throws inside the loop, which resets the flag to false and logs the error.
     */
    @Override
    public void setParams(List<ParamDefConfig> params) {
        try {
            if (params == null) {
                return;
            }

            for (ParamDefConfig param : params) {
                if ("redoFlag".equalsIgnoreCase(param.getParamName().trim())) {
                    redoFlag = Boolean.parseBoolean(param.getParamValue().trim());
                }
            }
        } catch (Exception e) {
            redoFlag = false;
            logger.error("HdfsParquet4AccessOutputUnit getParams error,", e);
        }

    }

    /**
     * Builds the state that comes from configuration: global settings, access output configs and
     * ExCounter metadata. Any failure, including a non-numeric block or page size, is rethrown as
     * an AppException with its cause.
     */
    @Override
    public void init() throws AppException {
        try {
            logger.info("HdfsParquet4AccessOutputUnit.init()");
            MetaService metaService = MetaDataResource.getMetaService();

            // The maps are recreated here, so a second init call drops the schemas and dispatch
            // entries of the first.
            writeMap = new HashMap<String, Integer[]>();
            dispatchConfigs = new HashMap<String, DispatchEntity>();
            parquetSchemas = new HashMap<String, String>();

            if (GlobalConfig.getConfigByKey("parquet.output.compression.codec.name") != null) {
                compressionCodecName = GlobalConfig.getConfigByKey("parquet.output.compression.codec.name");
            }

            // A value that is not an integer throws NumberFormatException here and fails init.
            if (GlobalConfig.getConfigByKey("parquet.output.block.size.mb") != null) {
                blockSize = Integer.parseInt(GlobalConfig.getConfigByKey("parquet.output.block.size.mb")) * 1024 * 1024;
            }
            if (GlobalConfig.getConfigByKey("parquet.output.page.size.kb") != null) {
                pageSize = Integer.parseInt(GlobalConfig.getConfigByKey("parquet.output.page.size.kb")) * 1024;
            }
            if (GlobalConfig.getConfigByKey("parquet.output.dictionary.enabled") != null) {
                // new Boolean(String) is true only for "true" ignoring case, so any other text
                // turns the option off.
                enableDictionary = new Boolean(GlobalConfig.getConfigByKey("parquet.output.dictionary.enabled"));
            }
            if (GlobalConfig.getConfigByKey("parquet.output.validating.enabled") != null) {
                validating = new Boolean(GlobalConfig.getConfigByKey("parquet.output.validating.enabled"));
            }
            if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
                statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
            }
            hdfsConfigs = HdfsConfigParser.getInstance().getConfig();

            outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();

            // Gathers the distinct non-empty file source codes of hdfs dispatches, so the metadata
            // service is queried once for all of them.
            Set<String> set = new HashSet<String>();
            for (int i = 0; i < outputConfigs.size(); i++) {
                OutputEntity outputEntity = outputConfigs.get(i);

                for (int j = 0; j < outputEntity.getDispatchs().size(); j++) {
                    DispatchEntity dispatchEntity = outputEntity.getDispatchs().get(j);
                    // Only hdfs dispatches get a schema and a type array. Other dispatch types are
                    // still registered in dispatchConfigs below but have no entry in
                    // parquetSchemas or writeMap.
                    if ("hdfs".equals(dispatchEntity.getDispatchType())) {
                        // This is the same key write, getWriter and getLocalWriter build from a
                        // record's bizCode and dispatch name when they look up these maps.
                        String key = outputEntity.getServiceName() + dispatchEntity.getDispatchName();
                        List<ExCounterEntity> exCounterFieldList = metaService.getExCounterEntity(
                                outputEntity.getServiceName(), dispatchEntity.getExCounterCode());

                        // The ExCounter fields fetched for this service and counter code become
                        // both the schema and the type array, so the two stay aligned field by
                        // field.
                        String schemaStr = excounterParquetSchema(exCounterFieldList,
                                dispatchEntity.getExCounterCode());

                        logger.info("access parquet schema init:" + schemaStr);
                        parquetSchemas.put(key, schemaStr);

                        List<Integer> fieldTypeList = new ArrayList<Integer>();
                        for (ExCounterEntity field : exCounterFieldList) {
                            fieldTypeList.add(field.getDataType());
                        }
                        writeMap.put(key, fieldTypeList.toArray(new Integer[fieldTypeList.size()]));

                        if (dispatchEntity.getFileSourceCode() != null
                                && !"".equals(dispatchEntity.getFileSourceCode())) {
                            set.add(dispatchEntity.getFileSourceCode());
                        }
                    }
                    dispatchConfigs
                            .put(outputEntity.getServiceName() + dispatchEntity.getDispatchName(), dispatchEntity);
                }
            }
            // Skipped when no hdfs dispatch has a source code, which leaves metaSourceEntitys
            // null.
            if (set.size() > 0) {
                metaSourceEntitys = metaService.getSourceInfo4Access(set);
            }
            outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
            hdfsConfigs = HdfsConfigParser.getInstance().getConfig();

            JmsConfigParser parser = new JmsConfigParser();
            // JMS producers are read from commons/jmsConfig.xml under the configured root; Kafka
            // sender settings come from their own parser.
            jmsConfig = parser.getConfig(Constants.CONFIG_PATH + "commons/jmsConfig.xml");
            kafkaSenderConfigs = KafkaSenderConfigParser.getConfig();
        } catch (Exception e) {
            throw new AppException("HdfsParquet4AccessOutputUnit init exception:", e);
        }
    }

    /**
     * Runs in the worker thread before any data arrives. It records the thread id and host address
     * used in file names and creates the output maps, operators and senders. Failures are rethrown
     * as AppException.
     */
    @Override
    public void prepare() throws AppException {
        try {
            threadNumber = Thread.currentThread().getId();
            hdfsOperators = new HashMap<String, HdfsOperator>();
            // If the local host name cannot be resolved, getLocalHost throws and prepare fails.
            IP_STR = InetAddress.getLocalHost().getHostAddress().toString();
            output2HdfsServices = new HashMap<String, ParquetFileOutput4CanalService>();
            output2localServices = new HashMap<String, FileOutputServiceCloseBySize>();

            // One HdfsOperator per configured HDFS service, stored under the name that dispatch
            // entries reference through hdfsService.
            Iterator<?> iter = hdfsConfigs.entrySet().iterator();

            while (iter.hasNext()) {
                @SuppressWarnings("rawtypes")
                Map.Entry entry = (Map.Entry) iter.next();
                hdfsOperators.put(entry.getKey().toString(), new HdfsOperator((HdfsConfig) entry.getValue()));
            }
            HdfsConfig local = new HdfsConfig();
            local.setFs("fs.defaultFS");
            local.setUrl("file:///");
            localOperator = new HdfsOperator(local);

            // With no output configs the block never runs, and the JMS senders, Kafka
            // producers and assemble service stay null.
            if (!outputConfigs.isEmpty()) {
                jmsSenderMap = new HashMap<String, JmsSenderService>();
                // With no producers in the JMS config the map stays empty, and ETL messages are
                // then logged as having no sender.
                if (jmsConfig.getProducerList() != null && jmsConfig.getProducerList().size() > 0) {
                    for (MqThemeEntity config : jmsConfig.getProducerList()) {
                        JmsSenderService service = new JmsSenderServiceImpl(config);
                        jmsSenderMap.put(config.getServiceName(), service);
                    }
                }

                kafkaProducers = new HashMap<String, KafkaProducer>();
                // One producer per Kafka sender config, created whether or not any dispatch refers
                // to it.
                for (String serviceName : kafkaSenderConfigs.keySet()) {
                    KafkaProducer service = new KafkaProducer(kafkaSenderConfigs.get(serviceName));
                    kafkaProducers.put(serviceName, service);
                }
                messageAssembleService = new MessageAccembleService();
                if (statistics_info_log) {
                    statCollector = StatCollector.get();
                }
            }
        } catch (Exception e) {
            throw new AppException(" HdfsParquet4AccessOutputUnit prepare exception:", e);
        }
    }

    /**
     * Builds Parquet message-type text from the field list. For code C1 and fields a (type 1), b
     * (type 2) and c (type 3) it returns "message C1 {  optional int64 a;  optional double b;
     * optional binary c (UTF8) ; }". An empty list gives "message C1 { }".
     */
    private String excounterParquetSchema(List<ExCounterEntity> excounterList, String excounterCode) {
        StringBuilder sbs = Constants.getLocalStringBuilder();
        sbs.append("message").append(" ");
        sbs.append(excounterCode).append(" { ");
        for (ExCounterEntity excounter : excounterList) {
            sbs.append(transParquetFormat(excounter.getDataType(), excounter.getFieldName())).append("; ");
        }
        sbs.append("}");
        return sbs.toString();
    }

    /**
     * Maps a data type code to a Parquet field: 1 to int64, 2 to double, and every other code to a
     * UTF8 binary. Each field is declared optional, which lets it hold null.
     */
    private String transParquetFormat(int dataType, String dataName) {
        String schemaType = " optional";
        if (dataType == 1) {
            return schemaType + " int64" + " " + dataName;
        } else if (dataType == 2) {
            return schemaType + " double" + " " + dataName;
        } else {
            return schemaType + " binary " + dataName + " (UTF8) ";
        }
    }

    /**
     * excute message list and write to file and kafka
     */
    @Override
    public Collection<?> execute(Collection<?> datas) {
        // A null batch is the timer path: it closes due files, sends their messages and returns
        // null. Otherwise records of outFormatType 1 are written here and the rest are returned.
        // An exception outside the per-record catch, such as an element that is not an
        // AccessHdfsInOutEntity, is logged and null is returned instead of the partial result.
        try {
            if (datas == null) {
                sendMessage(collect());
            } else {
                List<AccessHdfsInOutEntity> result = new ArrayList<AccessHdfsInOutEntity>();
                for (Object obj : datas) {
                    AccessHdfsInOutEntity inOutEntity = (AccessHdfsInOutEntity) obj;
                    // Only outFormatType 1 is written here. Other entities are returned for the
                    // next unit.
                    if (inOutEntity.getOutFormatType() == 1) {
                        // A record that cannot be written, not even to its error file, is logged
                        // and dropped; the loop goes on with the next record, and the failed one
                        // is not returned.
                        try {
                            write(inOutEntity);
                        } catch (Exception e) {
                            logger.error("HdfsParquet4AccessOutputUnit write record exception:", e);
                        }
                    } else {
                        result.add(inOutEntity);
                    }
                }
                return result;
            }
        } catch (Exception e) {
            logger.error("HdfsParquet4AccessOutputUnit excute exception:", e);
        }
        return null;
    }

    /**
     * check file close time , if timeout, close file and get hdfsPath
     *
     * @return
     * @throws AppException
     */
    private List<Map<String, String>> collect() throws AppException {
        try {
            // Returns one message map per Parquet file that closed and was renamed without error.
            // An output is due when isCloseTime, given the current time in seconds, says so, or
            // when a close was requested.
            List<Map<String, String>> resultMsgs = new ArrayList<Map<String, String>>();
            Iterator<Map.Entry<String, ParquetFileOutput4CanalService>> out2HdfsIter = output2HdfsServices.entrySet()
                    .iterator();
            while (out2HdfsIter.hasNext()) {
                Map.Entry<String, ParquetFileOutput4CanalService> entry = out2HdfsIter.next();
                ParquetFileOutput4CanalService outputService = entry.getValue();

                if (outputService.isCloseTime((TimerUtil.currentTimeMillis / 1000)) || isCloseFile) {
                    String filename = "";
                    try {
                        filename = closeFile(outputService);
                        resultMsgs.add(getMessage(outputService, filename));
                    } catch (Exception e) {
                        logger.error("close hdfsFile AppException!", e);
                    } finally {
                        // Removal sits in finally, so an output whose close or message building
                        // failed leaves the map and is not tried again; the next record for its
                        // key opens a new file.
                        out2HdfsIter.remove();
                    }
                }
            }

            Iterator<Map.Entry<String, FileOutputServiceCloseBySize>> output2LocalIter = output2localServices.entrySet()
                    .iterator();
            while (output2LocalIter.hasNext()) {
                Map.Entry<String, FileOutputServiceCloseBySize> entry = output2LocalIter.next();
                FileOutputServiceCloseBySize outputService = entry.getValue();

                // Error files follow the same close rule as Parquet outputs but produce no
                // message.
                if (outputService.isCloseTime((TimerUtil.currentTimeMillis / 1000)) || isCloseFile) {
                    try {
                        closeErrFile(outputService);
                    } catch (AppException e) {
                        logger.error("close errorDealFile AppException!", e);
                    } finally {
                        output2LocalIter.remove();
                    }
                }
            }
            // Cleared only after both maps were scanned, so one close request closes every open
            // output once. If an exception escapes first, the flag stays set for the next run.
            isCloseFile = false;
            return resultMsgs;
        } catch (Exception e) {
            throw new AppException("HdfsParquet4AccessOutputUnit collect error,", e);
        }
    }

    /**
     * Closes one Parquet output. It deletes the file when the close failed or the file is empty;
     * otherwise it renames the file from its temporary name and may write an empty check file.
     * Returns the operator's root directory plus the final path, of which getMessage keeps only
     * the part after the last slash.
     */
    private String closeFile(ParquetFileOutput4CanalService outputService) throws AppException {
        String[] sdp = null;
        DispatchEntity dispatchConfig = null;
        String destfileName = "";
        String srcFileName = "";
        String serviceName = null;
        String dispatchName = null;
        HdfsConfig hdfsConfig = null;
        String hdfsUrl = "";
        long costt = 0;
        boolean closeFlag = true;
        Exception ex = null;

        try {
            // write built this bizCode as service|dispatch|addPath, so indexes 0, 1 and 2 hold
            // those parts; a "|" inside any part would shift them.
            sdp = StringUtil.split(outputService.getBizCode(), "|");
            serviceName = sdp[0];
            dispatchName = sdp[1];
            dispatchConfig = dispatchConfigs.get(serviceName + dispatchName);

            boolean local = dispatchConfig.getLocalPath() != null && !"".equals(dispatchConfig.getLocalPath());
            // Sets the shared hdfsOperator field: the local operator when the dispatch has a
            // localPath, otherwise the dispatch's HDFS operator. The rest of this method works
            // through that field.
            hdfsOperator = local ? localOperator : hdfsOperators.get(dispatchConfig.getHdfsService());
            hdfsConfig = hdfsConfigs.get(dispatchConfig.getHdfsService());
            hdfsUrl = hdfsConfig.getUrl();
            // Seconds the output stayed open, used only in the log lines.
            costt = TimerUtil.currentTimeMillis / 1000 - outputService.getStartTime();

            String dir = local ? new File(dispatchConfig.getLocalPath()).getAbsolutePath() : dispatchConfig.getHdfsPath();
            // The final name drops the leading underscore and the last extension of the temporary
            // name: "_C1_<slice>_<now>_<ip>_7.pq.tmp" becomes "C1_<slice>_<now>_<ip>_7.pq" in the
            // same directory.
            destfileName = dir + "/" + sdp[2] + "/"
                    + outputService.getFileName().substring(1, outputService.getFileName().lastIndexOf("."));
            srcFileName = dir + "/" + sdp[2] + "/"
                    + outputService.getFileName();
            // Closing comes before the size check below, so the size read next is that of the
            // closed file. Any failure up to here is kept in closeFlag and ex instead of being
            // thrown, so the cleanup step still runs.
            outputService.close();
        } catch (Exception e1) {
            closeFlag = false;
            ex = e1;
        }

        try {
            Path path = new Path(srcFileName);
            // If srcFileName was never set because an earlier step failed, building a Hadoop Path
            // from an empty string throws, and the catch below turns that into an AppException.
            long size = hdfsOperator.getHdfsFileSize(path);
            // if closing failed or the file is empty, delete the file
            if (!closeFlag || size == 0) {
                logger.info("service:{} {}/{} error count:{} size:{} cost:{} id:{} dispatch:{}", serviceName, hdfsUrl,
                        srcFileName, Long.valueOf(outputService.getCurrentLines()),
                        Long.valueOf(outputService.getCurrentSize()), Long.valueOf(costt), Long.valueOf(threadNumber),
                        dispatchName);
                boolean delFalg = hdfsOperator.delete(path);
                if (!delFalg) {
                    logger.error("Delete hdfs file fail,file={}", srcFileName);
                }
                // Thrown inside the try, so the catch below wraps it once more; collect logs it
                // and sends no message for the file.
                throw new AppException("HdfsParquet4AccessOutputUnit closeFile error,file=" + hdfsUrl + "/" + srcFileName, ex);
            }
            // A false result from rename is raised as an error, and the file keeps its temporary
            // name.
            boolean flag = hdfsOperator.rename(srcFileName, destfileName);
            if (!flag) {
                throw new AppException("HdfsParquet4AccessOutputUnit renamefile fail,srcfile=" + hdfsUrl + "/"
                        + srcFileName);
            }
            logger.info("service:{} {}/{} done count:{} size:{} cost:{} id:{} dispatch:{}", serviceName, hdfsUrl,
                    destfileName, Long.valueOf(outputService.getCurrentLines()),
                    Long.valueOf(outputService.getCurrentSize()), Long.valueOf(costt), Long.valueOf(threadNumber),
                    dispatchName);
        } catch (Exception e1) {
            throw new AppException("HdfsParquet4AccessOutputUnit renamefile error,srcfile=" + hdfsUrl + "/"
                    + srcFileName, e1);
        }

        // The check file is named after the final file with its last extension replaced by
        // checkFileExtName, so "C1_x.pq" with ".chk" gives "C1_x.chk", and it has no content. For
        // local dispatches it is created on local disk and uploaded later by localFileUpload2Hdfs.
        if (dispatchConfig.isSendCheckFile()) {
            try (FSDataOutputStream checkFileOS = (FSDataOutputStream) hdfsOperator.getOutputStream(destfileName.substring(
                        0, destfileName.lastIndexOf(".")) + dispatchConfig.getCheckFileExtName())) {
                checkFileOS.write(new String("").getBytes());
                checkFileOS.flush();
            } catch (Exception e) {
                throw new AppException("HdfsParquet4AccessOutputUnit write check file err，destfileName:" + destfileName, e);
            }
        }
        return hdfsOperator.getRootDir() + "/" + destfileName;
    }

    /**
     * Appends one record to the Parquet output for its key, creating the directory, file and
     * output service on the first record of that key. If the directory is missing and may not be
     * created, or any step throws, the raw data goes to a local error file under errorDealPath
     * instead, and statistics count the record as failed.
     */
    private void write(AccessHdfsInOutEntity hdfsOutEntity) throws AppException {
        String filename = "";
        DispatchEntity fileOutputerConfig = null;

        StringBuilder sb = Constants.getLocalStringBuilder();
        // Key example: bizCode S, dispatcher D, addPath a/b and sliceTimeStr 100 give
        // "S|D|a/b|100", so each slice and sub-path gets its own file.
        sb.append(hdfsOutEntity.getBizCode()).append("|");
        sb.append(hdfsOutEntity.getDispatherName()).append("|");
        sb.append(hdfsOutEntity.getAddPath()).append("|").append(hdfsOutEntity.getSliceTimeStr());
        String key = sb.toString();

        // These lookups run outside the try, so a record whose service and dispatcher have no
        // dispatch entry throws straight out of write, skipping the error-file fallback, and
        // execute logs it.
        fileOutputerConfig = dispatchConfigs.get(hdfsOutEntity.getBizCode() + hdfsOutEntity.getDispatherName());
        HdfsConfig hdfsConfig = hdfsConfigs.get(fileOutputerConfig.getHdfsService());
        try {
            // Sets the shared field to the dispatch's HDFS operator even for local dispatches, so
            // the directory checks below run against hdfsPath on HDFS in both cases.
            hdfsOperator = hdfsOperators.get(fileOutputerConfig.getHdfsService());
            // Everything up to the put below runs only for the first record of a key; later
            // records reuse the stored output.
            if (!output2HdfsServices.containsKey(key)) {

                String fileCode = fileOutputerConfig.getExCounterCode();
                // A non-empty datafilePrefix replaces the ExCounter code as the leading part of
                // the file name.
                if (fileOutputerConfig.getDatafilePrefix() != null
                        && !"".equals(fileOutputerConfig.getDatafilePrefix())) {
                    fileCode = fileOutputerConfig.getDatafilePrefix();
                }

                // generate fileName
                filename = getOutputFileName(fileOutputerConfig.getDataFileExtName(), fileCode,
                        hdfsOutEntity.getSliceTimeStr());

                // 判断是否自动创建目录，True自动创建，False则判断目录不存在将写到错误文件目录
                if (fileOutputerConfig.isAutoCreatePath()) {
                    // Creates hdfsPath/addPath and then applies the configured permission unless
                    // pathPermission is empty.
                    hdfsOperator.mkdirs(fileOutputerConfig.getHdfsPath() + "/" + hdfsOutEntity.getAddPath());

                    if (!fileOutputerConfig.getPathPermission().equals("")) {
                        hdfsOperator.chmodPath(fileOutputerConfig.getPathPermission(), fileOutputerConfig.getHdfsPath()
                                + "/" + hdfsOutEntity.getAddPath());
                    }

                } else {
                    // Without auto-creation, a missing directory sends the record to the error
                    // file and returns without creating a Parquet output, so each later record of
                    // this key repeats the check.
                    Path path = new Path(fileOutputerConfig.getHdfsPath() + "/"
                            + hdfsOutEntity.getAddPath());
                    if (!hdfsOperator.existsDir(path)) {
                        try {
                            if (fileOutputerConfig.getErrorDealPath() != null
                                    && !"".equals(fileOutputerConfig.getErrorDealPath())) {

                                // 没有文件创建时获取写句柄
                                if (!output2localServices.containsKey(key)) {
                                    // The error file takes the generated temporary name under
                                    // errorDealPath; closeErrFile later strips the underscore and
                                    // last extension from it.
                                    Writer writer = getWriter(filename, fileOutputerConfig);

                                    // Its bizCode holds only service and dispatch, which is all
                                    // that closeErrFile splits out.
                                    FileOutputServiceCloseBySize errOutputService = new FileOutputServiceCloseBySize(
                                            hdfsOutEntity.getBizCode() + "|"
                                                    + hdfsOutEntity.getDispatherName(), hdfsOutEntity.getSliceTime(), filename, writer,
                                            fileOutputerConfig.getFileMaxDatasize(), fileOutputerConfig.getTimeout()
                                    );

                                    output2localServices.put(key, errOutputService);
                                }
                                FileOutputServiceCloseBySize errOutputService = output2localServices.get(key);
                                errOutputService.write(hdfsOutEntity.getData());
                            }
                            // Counted as failed even when no errorDealPath is set and the record
                            // is stored nowhere.
                            if (statistics_info_log) {
                                doLogStats(hdfsOutEntity.getBizCode(), hdfsOutEntity.getDispatherName(),
                                        fileOutputerConfig.getHdfsService(), String.valueOf(hdfsOutEntity.getSliceTime()), StatusEnum.fail.name(), hdfsOutEntity.getData().length(), hdfsOutEntity.getDataType());
                            }

                        } catch (AppException e1) {
                            logger.error(hdfsOutEntity.getBizCode() + "write errorDealFile error, file:" + filename, e1);
                        }
                        return;
                    }
                    if (!fileOutputerConfig.getPathPermission().equals("")) {
                        hdfsOperator.chmodPath(fileOutputerConfig.getPathPermission(), fileOutputerConfig.getHdfsPath()
                                + "/" + hdfsOutEntity.getAddPath());
                    }

                }

                // sliceTimeStr must be numeric. Otherwise Long.valueOf throws before any writer is
                // opened, and the record falls into the error-file path below.
                Long sliceTime = Long.valueOf(hdfsOutEntity.getSliceTimeStr());
                // 获取hdfs写句柄
                ParquetWriter<?> writer;
                // A non-empty localPath sends the Parquet file to local disk through
                // localOperator; localFileUpload2Hdfs moves it to HDFS after the file is closed.
                if (fileOutputerConfig.getLocalPath() != null && !"".equals(fileOutputerConfig.getLocalPath())) {
                    writer = getLocalWriter(filename, hdfsOutEntity, fileOutputerConfig);
                } else {
                    writer = getWriter(filename, hdfsOutEntity, fileOutputerConfig);
                }

                // The builder still holds the key text, so it is cleared before the log line and
                // again before bizCode is built.
                sb.setLength(0);
                sb.append("service:").append(hdfsOutEntity.getBizCode()).append(" ");
                sb.append(hdfsConfig.getUrl()).append("/").append(fileOutputerConfig.getHdfsPath());
                sb.append("/").append(hdfsOutEntity.getAddPath()).append("/");
                sb.append(filename).append(" start id:").append(threadNumber);
                sb.append(" dispatch:").append(fileOutputerConfig.getDispatchName());
                String info = sb.toString();
                sb.setLength(0);
                logger.info(info);

                // initial hdfsFileOutputService
                ParquetFileOutput4CanalService hdfsOutputService = null;
                // Both branches below overwrite these initial values.
                int model = 0;
                int timeout = 60;
                if (redoFlag) {
                    model = fileOutputerConfig.getRedoTimeoutModel();
                    timeout = fileOutputerConfig.getRedoTimeout();
                } else {
                    model = fileOutputerConfig.getTimeoutModel();
                    timeout = fileOutputerConfig.getTimeout();
                }
                sb.append(hdfsOutEntity.getBizCode()).append("|");
                sb.append(hdfsOutEntity.getDispatherName()).append("|").append(hdfsOutEntity.getAddPath());
                String bizCode = sb.toString();
                sb.setLength(0);

                // Models 1 and 2 are passed on to the output service; any other model uses the
                // constructor that takes no model.
                if (model == 1 || model == 2) {
                    hdfsOutputService = new ParquetFileOutput4CanalService(bizCode, sliceTime,
                            filename, writer, fileOutputerConfig.getFileMaxDatasize(), timeout, model);
                } else {
                    hdfsOutputService = new ParquetFileOutput4CanalService(bizCode, sliceTime,
                            filename, writer, fileOutputerConfig.getFileMaxDatasize(), timeout);
                }
                // Registered only after the writer opened, so a failure above leaves no entry and
                // the next record of the key tries again.
                output2HdfsServices.put(key, hdfsOutputService);
            }

            ParquetFileOutput4CanalService hdfsOutputService = output2HdfsServices.get(key);
            filename = hdfsOutputService.getFileName();
            // Values go in with the type array of this service and dispatch, in schema order,
            // together with the raw data length.
            hdfsOutputService.write(hdfsOutEntity.getValues(),
                    writeMap.get(hdfsOutEntity.getBizCode() + hdfsOutEntity.getDispatherName()), hdfsOutEntity.getData().length());
            if (statistics_info_log) {
                doLogStats(hdfsOutEntity.getBizCode(), hdfsOutEntity.getDispatherName(),
                        fileOutputerConfig.getHdfsService(), String.valueOf(hdfsOutEntity.getSliceTime()), StatusEnum.success.name(), hdfsOutEntity.getData().length(), hdfsOutEntity.getDataType());
            }

        } catch (Exception e) {
            // Reached on any failure above, including a writer that cannot be opened or a
            // non-numeric slice. The record's raw data then goes to the error file of the same
            // key; if that also fails, write throws and execute logs it.
            logger.error(hdfsOutEntity.getBizCode() + " write hdfsFile error, file:" + filename, e);

            try {
                if (fileOutputerConfig.getErrorDealPath() != null
                        && !"".equals(fileOutputerConfig.getErrorDealPath())) {
                    // 没有文件创建时获取写句柄
                    if (!output2localServices.containsKey(key)) {
                        Writer writer = getWriter(filename, fileOutputerConfig);

                        FileOutputServiceCloseBySize errOutputService = new FileOutputServiceCloseBySize(
                                hdfsOutEntity.getBizCode() + "|" + hdfsOutEntity.getDispatherName(),
                                hdfsOutEntity.getSliceTime(), filename, writer, fileOutputerConfig.getFileMaxDatasize(),
                                fileOutputerConfig.getTimeout()
                        );

                        output2localServices.put(key, errOutputService);
                    }
                    FileOutputServiceCloseBySize errOutputService = output2localServices.get(key);
                    errOutputService.write(hdfsOutEntity.getData());
                }
                if (statistics_info_log) {
                    doLogStats(hdfsOutEntity.getBizCode(), hdfsOutEntity.getDispatherName(),
                            fileOutputerConfig.getHdfsService(), String.valueOf(hdfsOutEntity.getSliceTime()), StatusEnum.fail.name(), hdfsOutEntity.getData().length(), hdfsOutEntity.getDataType());
                }

            } catch (Exception e1) {
                throw new AppException(hdfsOutEntity.getBizCode() + "write errorDealFile error, file:" + filename, e1);
            }

        }

    }

    /**
     * get hdfs output writer
     *
     * @param fileName
     * @return
     * @throws AppException
     */
    private ParquetWriter<?> getWriter(String fileName, AccessHdfsInOutEntity inOutEntity, DispatchEntity dispatchEntity)
            throws AppException {
        // Opens a Parquet writer at hdfsPath/addPath/fileName on the dispatch's HDFS operator,
        // with the schema stored for this service and dispatch and the codec, block, page and flag
        // settings from init. A local variable shadows the shared hdfsOperator field, which stays
        // unchanged.
        ParquetWriter<?> writer = null;
        try {
            HdfsOperator hdfsOperator = hdfsOperators.get(dispatchEntity.getHdfsService());
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append(dispatchEntity.getHdfsPath()).append("/").append(inOutEntity.getAddPath()).append("/")
                    .append(fileName);
            String resFileName = sb.toString();

            // The schema is looked up by bizCode plus dispatchName; a dispatch without a schema
            // entry passes null here.
            writer = hdfsOperator.getParquetWriter(resFileName, parquetSchemas.get(inOutEntity.getBizCode()
                    + dispatchEntity.getDispatchName()), compressionCodecName, blockSize, pageSize, enableDictionary,
                    validating);
            return writer;
        } catch (Exception e) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {
                    logger.error("close ParquetWriter error,", e1);
                }
            }

            throw new AppException("ParquetWriter getWriter error,file=" + dispatchEntity.getHdfsPath() + "/"
                    + inOutEntity.getAddPath() + "/" + fileName, e);
        }
    }

    private ParquetWriter<?> getLocalWriter(String fileName, AccessHdfsInOutEntity inOutEntity,
                                            DispatchEntity dispatchEntity) throws AppException {
        // Same as the HDFS writer but on the local operator, under the absolute form of localPath,
        // so a relative localPath resolves against the process working directory.
        ParquetWriter<?> writer = null;
        try {
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append(new File(dispatchEntity.getLocalPath()).getAbsolutePath()).append("/").append(inOutEntity.getAddPath()).append("/")
                    .append(fileName);
            String resFileName = sb.toString();

            writer = localOperator.getParquetWriter(resFileName, parquetSchemas.get(inOutEntity.getBizCode()
                    + dispatchEntity.getDispatchName()), compressionCodecName, blockSize, pageSize, enableDictionary,
                    validating);
            return writer;
        } catch (Exception e) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {
                    logger.error("close ParquetWriter error,", e1);
                }
            }

            throw new AppException("ParquetWriter getWriter error,file=" + dispatchEntity.getHdfsPath() + "/"
                    + inOutEntity.getAddPath() + "/" + fileName, e);
        }
    }

    /**
     * get error file output writer
     *
     * @param fileName
     * @return
     * @throws AppException
     */
    private Writer getWriter(String fileName, DispatchEntity fileOutputerConfig) throws AppException {
        // Opens a buffered text writer for a file under errorDealPath. FileOutputStream truncates
        // any existing file of that name, and OutputStreamWriter without a charset uses the
        // platform default encoding. The returned writer is handed to a
        // FileOutputServiceCloseBySize.
        BufferedWriter bw = null;
        OutputStreamWriter osw = null;
        FileOutputStream fos = null;

        File dir = new File(fileOutputerConfig.getErrorDealPath());
        if (!dir.exists()) {
            // The mkdirs result is not checked; if the directory still does not exist, opening the
            // file fails and an AppException is thrown.
            dir.mkdirs();
        }

        try {
            logger.info("write errorDealFile " + fileOutputerConfig.getErrorDealPath() + "/" + fileName + " start...");
            fos = new FileOutputStream(new File(fileOutputerConfig.getErrorDealPath() + "/" + fileName));
            osw = new OutputStreamWriter(fos);
            bw = new BufferedWriter(osw);
            return bw;
        } catch (Exception e) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    fos = null;
                    logger.error("close FileOutputStream error,", e1);
                }
            }
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e1) {
                    osw = null;
                    logger.error("close OutputStreamWriter error,", e1);
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e1) {
                    bw = null;
                    logger.error("close BufferedWriter error,", e1);
                }
            }

            throw new AppException("DispatchName:" + fileOutputerConfig.getDispatchName() + "getWriter error,file:"
                    + fileName, e);
        }
    }

    /**
     * get temporary file name, rule is _code_sliceTime_date_ip_threadNumber + extName + .tmp
     *
     * @param fileExtName
     * @param serviceName
     * @param sliceTime
     * @return
     * @throws AppException
     */
    private String getOutputFileName(String fileExtName, String serviceName, String sliceTime) throws AppException {
        // For fileExtName ".pq", code C1, slice S and thread 7 the name is
        // "_C1_S_<now>_<ip>_7.pq.tmp", where <now> is the current time formatted by day14_format.
        // The extension is appended as given, so it must carry its own dot. The leading underscore
        // and the ".tmp" suffix are what closeFile and closeErrFile strip to get the final name.
        try {
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append("_").append(serviceName).append("_").append(sliceTime)
                    .append("_").append(DateTimeUtil.day14_format.get().format(new Date()))
                    .append("_").append(IP_STR).append("_").append(threadNumber)
                    .append(fileExtName).append(".tmp");
            return sb.toString();
        } catch (Exception e) {
            throw new AppException("HdfsParquet4AccessOutputUnit getOutputFileName error,", e);
        }
    }

    /**
     * upload local files to hdfs and send the file information messages
     *
     * @param resultMsgs
     * @throws AppException
     */
    public void sendMessage(List<Map<String, String>> resultMsgs) throws AppException {
        // Handles each closed file separately, so a failure for one file is logged and the loop
        // moves on. localFileUpload2Hdfs also rewrites fullName and fileName in the map, so the
        // assembled messages carry the HDFS path, not the local one.
        String msg = "";

        for (Map<String, String> message : resultMsgs) {
            try {
                String serviceName = message.get("bizCode");
                String dispatchName = message.get("dispatchName");
                DispatchEntity dispatchEntity = dispatchConfigs.get(serviceName + dispatchName);
                boolean uploadFlag = true;
                try {
                    //local file upload to HDFS
                    localFileUpload2Hdfs(message, dispatchEntity);
                } catch (AppException e) {
                    // A failed upload suppresses every message for the file; the upload method has
                    // already logged the cause.
                    uploadFlag = false;
                }
                // Channels come from getSendMessageArray: ETL goes as XML over JMS, CARPO as XML
                // over Kafka, and LOACH as a plain string over Kafka, keyed by fullName. A missing
                // sender is logged and skipped. Any other exception is logged for this file only.
                if (uploadFlag) {
                    if (dispatchEntity.getSendMessageArray() != null
                            && dispatchEntity.getSendMessageArray().length > 0) {
                        for (String messageType : dispatchEntity.getSendMessageArray()) {

                            // Types are compared case-sensitively here, while getMessage chooses
                            // its fields with equalsIgnoreCase on getSendMessage, a separate
                            // setting.
                            if (messageType.equals("ETL")) {
                                msg = messageAssembleService.getXmlMsg(message);
                                logger.info("send MQ message:" + msg);
                                JmsSenderService jmsService = jmsSenderMap.get(dispatchEntity.getJmsService());

                                if (jmsService != null) {
                                    jmsService.sendMessage(msg);
                                } else {
                                    logger.error(
                                            "HdfsParquet4AccessOutputUnit sendMessage error,jmsService is null,please check,serviceName={},dispatchName={}",
                                            serviceName, dispatchName);
                                }
                            }

                            if (messageType.equals("CARPO")) {
                                msg = messageAssembleService.getXmlMsg4Carpo(message);
                                logger.info("send CARPO message:" + msg);
                                KafkaProducer kfkProducer = kafkaProducers.get(dispatchEntity.getKafkaService());
                                if (kfkProducer != null) {
                                    kfkProducer.send(dispatchEntity.getKafkaTopic(), message.get("fullName"), msg);
                                } else {
                                    logger.error(
                                            "HdfsParquet4AccessOutputUnit sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",
                                            serviceName, dispatchName);
                                }

                            }

                            if (messageType.equals("LOACH")) {
                                msg = messageAssembleService.getStrMsg(message);
                                logger.info("send LOACH message:" + msg);
                                KafkaProducer kfkProducer = kafkaProducers.get(dispatchEntity.getKafkaService());
                                if (kfkProducer != null) {
                                    kfkProducer.send(dispatchEntity.getKafkaTopic(), message.get("fullName"), msg);
                                } else {
                                    logger.error(
                                            "HdfsParquet4AccessOutputUnit sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",
                                            serviceName, dispatchName);
                                }

                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("HdfsParquet4AccessOutputUnit sendMessage exception:", e);
            }
        }
    }

    public void localFileUpload2Hdfs(Map<String, String> resultMsg, DispatchEntity dispatchConfig) throws AppException {
        try {
            // fullName from getMessage is addPath plus a slash, so with localPath /l, hdfsPath /h,
            // addPath a and fileName f.pq the file is uploaded from /l/a/f.pq to /h/a/f.pq. On
            // success the map's fullName becomes the HDFS root plus that path. Any failure is
            // logged and rethrown as an AppException with no message or cause.
            HdfsOperator hdfsOperator = hdfsOperators.get(dispatchConfig.getHdfsService());
            String tmpPath = resultMsg.get("fullName");
            String fileName = resultMsg.get("fileName");
            String localPath = dispatchConfig.getLocalPath() + "/" + tmpPath;
            String hdfsPath = dispatchConfig.getHdfsPath() + "/" + tmpPath;

            Path path = new Path(hdfsPath);
            // A missing directory with auto-create off fails the upload, so sendMessage sends no
            // message for the file.
            if (hdfsOperator.existsDir(path) == false) {
                if (!dispatchConfig.isAutoCreatePath()) {
                    logger.error("hdfsPath is not exist,hdfsPath:" + hdfsOperator.getRootDir() + hdfsPath + ",fileName:"
                            + fileName);
                    throw new AppException("hdfsPath is not exist,hdfsPath:" + hdfsOperator.getRootDir() + hdfsPath);
                }

                // Auto-creation makes the directory and applies the permission when one is set; an
                // existing directory gets the permission applied again on every upload.
                hdfsOperator.mkdirs(hdfsPath);
                if (!"".equals(dispatchConfig.getPathPermission())) {
                    hdfsOperator.chmodPath(dispatchConfig.getPathPermission(), hdfsPath);
                }

            } else {
                if (!"".equals(dispatchConfig.getPathPermission())) {
                    hdfsOperator.chmodPath(dispatchConfig.getPathPermission(), hdfsPath);
                }
            }

            String localFile = localPath + fileName;
            String hdfsFile = hdfsPath + fileName;
            logger.info("upload file " + localFile + " to " + hdfsOperator.getRootDir() + hdfsFile + " start...");
            long startTime = TimerUtil.currentTimeMillis;
            // For a dispatch without a local path, upload errors are only logged. The success log
            // and the fullName update below still run.
            try {
                hdfsOperator.uploadAndDeleteLocal(localFile, hdfsFile);
            } catch (AppException e) {
                logger.error("hdfs upload file error;localPath=" + localFile + ",remotePath=" + hdfsOperator.getRootDir()
                        + hdfsFile, e);
                if (dispatchConfig.getLocalPath() != null && !"".equals(dispatchConfig.getLocalPath())) {
                    throw e;
                }
            }
            long endTime = TimerUtil.currentTimeMillis;
            logger.info("upload file " + localFile + " to " + hdfsOperator.getRootDir() + hdfsFile + " success ! cost = "
                    + (endTime - startTime) + " ms");

            /**
             * 发送校验文件
             */
            if (dispatchConfig.isSendCheckFile()) {

                // The name mirrors the one closeFile gave the check file: the data file name with
                // its last extension replaced by checkFileExtName.
                String tmpCheckFile = fileName.substring(0, fileName.lastIndexOf("."))
                        + dispatchConfig.getCheckFileExtName();
                String localCheckFile = localPath + tmpCheckFile;
                String hdfsCheckFile = hdfsPath + tmpCheckFile;
                logger.info("upload checkfile " + localCheckFile + " to " + hdfsOperator.getRootDir() + hdfsCheckFile
                        + " start...");
                // A failed check-file upload is only logged; the data file still counts as
                // uploaded and the success line below is logged anyway.
                try {
                    hdfsOperator.uploadAndDeleteLocal(localCheckFile, hdfsCheckFile);
                } catch (Exception e) {
                    logger.error("hdfs upload checkfile error;localPath=" + localCheckFile + ",remotePath="
                            + hdfsOperator.getRootDir() + hdfsCheckFile, e);
                }
                long costCheck = TimerUtil.currentTimeMillis - endTime;
                logger.info("upload checkfile " + localCheckFile + " to " + hdfsOperator.getRootDir() + hdfsCheckFile
                        + " success ! cost = " + costCheck + " ms");
            }
            resultMsg.put("fullName", hdfsOperator.getRootDir() + hdfsFile);
            // When check files are sent, the message names the check file instead of the data
            // file.
            if (dispatchConfig.isSendCheckFile()) {
                resultMsg.put("fileName", fileName.substring(0, fileName.lastIndexOf(".")) + dispatchConfig.getCheckFileExtName());
            }
            // CARPO replaces the file name with the ExCounter code.
            if (dispatchConfig.getSendMessage().equalsIgnoreCase("CARPO")) {
                resultMsg.put("fileName", dispatchConfig.getExCounterCode());
            }

        } catch (Exception e) {
            logger.error("Local2Hdfs4AccessUnit localFileUpload2Hdfs error,", e);
            throw new AppException();

        }

    }

    /**
     * Timer path for the unit: closes due outputs and sends their messages. Unlike execute with
     * null, a failure in collect reaches the caller.
     */
    @Override
    public void trigger(UnitNode unitNode) throws AppException {
        sendMessage(collect());
    }

    /**
     * close the local error file and rename it to its final name
     *
     * @param outputService
     * @throws AppException
     */
    private void closeErrFile(FileOutputServiceCloseBySize outputService) throws AppException {

        // A failed close is only logged and the rename is still tried. The rename turns
        // "_name.ext.tmp" into "name.ext" inside errorDealPath with File.renameTo, whose false
        // result becomes an AppException.
        try {
            outputService.close4Access();
        } catch (Exception e1) {
            logger.error("HdfsParquet4AccessOutputUnit closeErrFile error,file:" + outputService.getFileName(), e1);
        }
        try {
            // The error output's bizCode is service|dispatch, so its two parts rebuild the
            // dispatchConfigs key.
            String[] sdp = StringUtil.split(outputService.getBizCode(), "|");
            DispatchEntity dispatchConfig = dispatchConfigs.get(sdp[0] + sdp[1]);
            String fileName = dispatchConfig.getErrorDealPath() + "/"
                    + outputService.getFileName().substring(1, outputService.getFileName().lastIndexOf("."));
            boolean flag = new File(dispatchConfig.getErrorDealPath() + "/" + outputService.getFileName())
                    .renameTo(new File(fileName));
            if (!flag) {
                throw new AppException("HdfsParquet4AccessOutputUnit renamErrorFile fail,fileName:" + fileName);
            }

            logger.info("HdfsParquet4AccessOutputUnit write errorDealFile " + fileName + " success...");
        } catch (Exception e) {
            throw new AppException("HdfsParquet4AccessOutputUnit renamErrorFile error,file:"
                    + outputService.getFileName(), e);
        }

    }

    /**
     * get message list
     *
     * @param outputService
     * @param fullName
     * @return
     * @throws Exception
     */
    private Map<String, String> getMessage(ParquetFileOutput4CanalService outputService, String fullName) throws Exception {
        // Builds the key-value map for one closed Parquet file. fullName holds addPath plus a
        // slash until localFileUpload2Hdfs replaces it with the HDFS path, and fileName is the
        // final file name without directories.
        try {
            String[] sdp = StringUtil.split(outputService.getBizCode(), "|");
            DispatchEntity dispatchConfig = dispatchConfigs.get(sdp[0] + sdp[1]);
            String fileName = fullName.substring(fullName.lastIndexOf("/") + 1);
            Map<String, String> message = new HashMap<String, String>();

            message.put("rowNumber", outputService.getCurrentLines() + "");
            message.put("fullName", sdp[2] + "/");
            message.put("sliceType", dispatchConfig.getSliceTimeType());
            message.put("ip", IP_STR);
            message.put("fileName", fileName);
            message.put("bizCode", sdp[0]);
            message.put("fieldSeparator", dispatchConfig.getFieldSeparator());
            message.put("fileSize", BigDecimal.valueOf(outputService.getCurrentSize()).toString());
            message.put("compressType", dispatchConfig.getCompressType());
            message.put("fileType", "parquet");
            message.put("fieldWrapper", dispatchConfig.getFieldWrapper() == null ? "" : dispatchConfig.getFieldWrapper());
            message.put("code", dispatchConfig.getCode() == null ? "" : dispatchConfig.getCode());
            String sliceTime = outputService.getSliceTime() + "";
            // Right-pads the slice with zeros to 14 characters before day14_format parses it:
            // "1234567890" becomes "12345678900000". Longer values are left as they are.
            for (int i = sliceTime.length(); i < 14; i++) {
                sliceTime += "0";
            }

            /**
             * carpo msg
             */
            if (dispatchConfig.getSendMessage().equalsIgnoreCase("CARPO")) {
                // CARPO takes fileSourceId from the loaded source entity.
                message.put("sliceTime",
                        DateTimeUtil.time_format.get().format(DateTimeUtil.day14_format.get().parse(sliceTime)));
                message.put("createTime", DateTimeUtil.time_format.get().format(new Date()));
                // Needs the source entity loaded in init for this code. When it is missing the
                // lookup throws, getMessage fails, and collect sends no message for the already
                // renamed file.
                message.put("fileSourceId",
                        metaSourceEntitys.get(dispatchConfig.getFileSourceCode()).getOid() + "");
            } else if (dispatchConfig.getSendMessage().equalsIgnoreCase("LOACH")) {
                /**
                 * loach msg
                 */
                message.put("sliceTime", outputService.getSliceTime() + "");
                // LOACH keeps the raw slice value and the raw source code, and formats createTime
                // with day14_format instead of time_format.
                message.put("createTime", DateTimeUtil.day14_format.get().format(new Date()));
                message.put("fileSourceId", dispatchConfig.getFileSourceCode());
            } else if (dispatchConfig.getSendMessage().equalsIgnoreCase("ETL")) {
                message.put("sliceTime",
                        DateTimeUtil.time_format.get().format(
                                DateTimeUtil.day14_format.get().parse(sliceTime)));
                message.put("createTime", DateTimeUtil.time_format.get().format(new Date()));
                message.put("fileSourceId", dispatchConfig.getFileSourceCode());
            }
            // Any other sendMessage value adds no sliceTime, createTime or fileSourceId.
            // dispatchName is set in every case so that sendMessage can find the dispatch again.
            message.put("dispatchName", sdp[1]);
            return message;
        } catch (Exception e) {
            throw new AppException("HdfsParquet4AccessOutputUnit getMessage error,file:" + fullName, e);
        }
    }

    /**
     * Reacts only to the topic stream.outputer.closefile, matched ignoring case. "close" marks
     * every open output for closing at the next collect, and "close:kafka" closes all Kafka
     * producers at once; other messages are ignored.
     */
    @Override
    public void doMessage(MessageEntity message) throws AppException {

        if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())
                && "close".equalsIgnoreCase(message.getMessage())) {
            isCloseFile = true;
        }

        if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())
                && "close:kafka".equalsIgnoreCase(message.getMessage())) {
            closeKafkaProducer();
        }
    }

    public void closeKafkaProducer() {
        // All producers are closed inside one try, so an exception from one ends the loop, leaves
        // the rest open and is logged. The closed producers stay in the map.
        try {
            if (kafkaProducers != null && kafkaProducers.size() > 0) {
                for (KafkaProducer producer : kafkaProducers.values()) {
                    producer.close();
                }
            }
            logger.info("HdfsParquet4AccessOutputUnit close kafka success!");
        } catch (Exception e) {
            logger.error("HdfsParquet4AccessOutputUnit close kafka error,", e);
        }
    }

    /**
     * Adds one row and the record's size to the output counters under a six-part dimension key,
     * then turns whatever the collector hands back into log entries. Failures are logged and
     * swallowed, so statistics never fail a write.
     */
    private void doLogStats(String serviceName, String dispatchName, String hdfsService, String sliceTime, String status, Object size, int keywd) {
        try {
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append(serviceName).append("`^");
            sb.append(dispatchName).append("`^");
            sb.append(hdfsService).append("`^");
            sb.append(status).append("`^");
            sb.append(sliceTime).append("`^");
            // keywd is the record's data type: 1 marks redo data, any other value marks original
            // data. Example: S, D, H, success, slice 100 and type 0 give
            // "S`^D`^H`^success`^100`^org".
            if (keywd == 1) {
                sb.append(KeywordEnum.redo.name());
            } else {
                sb.append(KeywordEnum.org.name());
            }
            String dimKey = sb.toString();

            Map<String, Map<String, Object>> map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey,
                    IndexEnum.rows.name(), 1L);
            // When the rows call returns null, the result of the size call is used instead;
            // otherwise the size call's result is ignored.
            if (map == null) {
                map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(), size);
            } else {
                statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(), size);
            }
            if (map != null && !map.isEmpty()) {
                for (String dim : map.keySet()) {
                    String[] dims = StringUtil.split(dim, "`^");
                    // Keys that do not split into six parts are logged and skipped.
                    if (dims.length != 6) {
                        logger.error("HdfsParquet4AccessOutputUnit doLogStats error,dimVal=" + dim
                                + ",the dimVals is not match service,dispatch,hdfsService,status,sliceTime!");
                        continue;
                    }
                    Object rows = map.get(dim).get(IndexEnum.rows.name());
                    Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());

                    LogStatsEntity logStats = new LogStatsEntity();
                    logStats.setModule(ModuleEnum.canal.name());
                    logStats.setService(dims[0]);
                    logStats.setSubservice(dims[1]);
                    // The HDFS service name is reported as the zone.
                    logStats.setZone(dims[2]);
                    logStats.setMedia(MediaEnum.hdfs.name());
                    logStats.setAction(ActionEnum.output.name());
                    logStats.setStatus(dims[3]);
                    logStats.setSlicetime(dims[4]);
                    logStats.setKeyword(dims[5]);
                    logStats.putDimVal(IndexEnum.rows.name(), rows);
                    logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
                    logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);

                    statCollector.collect(logStats);

                }
                statCollector.clearByKey(StatsIDEnum.out.name());
            }
        } catch (Exception e) {
            logger.error("HdfsParquet4AccessOutputUnit doLogStats error,serviceName=" + serviceName + ",dispatchName="
                    + dispatchName + ",hdfsService=" + hdfsService + ",status=" + status + "sliceTime:" + sliceTime, e);
        }
    }
}
