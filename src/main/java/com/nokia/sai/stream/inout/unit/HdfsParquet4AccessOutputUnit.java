/*
 * Writes access records into Parquet files on HDFS, keeping one open file per service, dispatch,
 * sub-path and slice time, and announces each finished file over JMS or Kafka. init() builds a
 * Parquet schema and a column type array for each hdfs dispatch from counter metadata, and
 * prepare() opens the HDFS operators and message senders; both must run before execute().
 * execute() with a batch writes the records whose format type is 1 and hands back the rest, while
 * execute(null) or trigger() sweeps the open files, renames those due to close and sends a message
 * for each. Records that cannot reach HDFS go to a local error file under the dispatch's
 * errorDealPath, which the same sweep renames to its final name. doMessage() can force every open
 * file closed on the next sweep, or shut the Kafka producers.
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

public class HdfsParquet4AccessOutputUnit extends BatchUnit implements MessageHandler, Trigger {

    private static final AppLogger logger = AppLoggerFactory.getLogger(HdfsParquet4AccessOutputUnit.class);

    private static final long serialVersionUID = 2000518182674963483L;

    private Map<String, HdfsConfig> hdfsConfigs;
    /**
     * Parquet writer settings. init() replaces each one when its global key is present; the size
     * keys are given in MB and KB and scaled to bytes, so a block size setting of 8 becomes 8 *
     * 1024 * 1024 = 8388608.
     */
    private String compressionCodecName = "none";
    private int blockSize = 4 * 1024 * 1024;
    private int pageSize = 16 * 1024;
    private boolean enableDictionary = false;
    private boolean validating = false;

    /**
     * Id of the thread that ran prepare(). It goes into every output file name and into the close
     * log lines, even when execute() later runs on another thread.
     */
    private long threadNumber;
    /**
     * Local host address set in prepare(). It is part of each file name and the ip field of every
     * outgoing message.
     */
    private String IP_STR = "127.0.0.1";
    private List<OutputEntity> outputConfigs;
    /**
     * Per service+dispatch key, the data type of each Parquet column in schema order, passed along
     * with every record write.
     */
    private Map<String, Integer[]> writeMap;
    /**
     * Open Parquet files keyed by bizCode|dispatcher|addPath|sliceTime. An entry lives from the
     * first record of that key until a sweep closes it and removes it.
     */
    private transient Map<String, ParquetFileOutput4CanalService> output2HdfsServices;
    /**
     * Local error files for records that did not reach HDFS, under the same four-part key as the
     * Parquet files.
     */
    private transient Map<String, FileOutputServiceCloseBySize> output2localServices;
    /**
     * One operator per HDFS service name, built in prepare(). The single hdfsOperator field below
     * holds whichever of them write() or closeFile() picked last, and closeFile() relies on the
     * value it set just before its HDFS calls.
     */
    private Map<String, HdfsOperator> hdfsOperators;
    private HdfsOperator hdfsOperator;
    /**
     * Schema text per service+dispatch key, read whenever a new Parquet writer is opened.
     */
    private Map<String, String> parquetSchemas;

    /**
     * Every dispatch of every output, keyed by service name followed directly by dispatch name
     * with no separator. write(), closeFile(), closeErrFile(), getMessage() and sendMessage() all
     * look it up with the same concatenation.
     */
    private HashMap<String, DispatchEntity> dispatchConfigs;
    /**
     * Source metadata for the file source codes of hdfs dispatches. It stays null when no dispatch
     * has a code, and only CARPO messages read it.
     */
    private Map<String, MetaSourceEntity> metaSourceEntitys;

    private Map<String, KafkaSenderConfig> kafkaSenderConfigs;
    private JmsConfig jmsConfig;

    /**
     * Senders by service name. Both maps are built in prepare() only when at least one output
     * config exists.
     */
    private transient Map<String, JmsSenderService> jmsSenderMap;
    private transient Map<String, KafkaProducer> kafkaProducers;

    private MessageAccembleService messageAssembleService;

    /**
     * When true, each record written to HDFS or diverted to an error file is counted through
     * statCollector.
     */
    private boolean statistics_info_log = false;
    private StatCollector statCollector = null;

    /**
     * Set by a close message. The next sweep closes every open file regardless of its timer and
     * then clears it again.
     */
    private transient boolean isCloseFile = false;
    /**
     * Chosen by setParams(). New files then take the dispatch's redo timeout model and redo
     * timeout instead of the normal ones.
     */
    private boolean redoFlag = false;

    @Override
    public void setParams(List<ParamDefConfig> params) {
        // Only redoFlag is read. Names match case-insensitively after trimming and the last match
        // wins; any exception, such as a null name or value, falls back to false.
        try {
            if (params == null)
                return;

            for (ParamDefConfig param : params) {
                if ("redoFlag".equalsIgnoreCase(param.getParamName().trim())) {
                    this.redoFlag = Boolean.parseBoolean(param.getParamValue().trim());
                }
            }
        } catch (Exception e) {
            this.redoFlag = false;
            logger.error("HdfsParquet4AccessOutputUnit getParams error,", e);
        }
    }

    @Override
    public void init() throws AppException {
        try {
            logger.info("HdfsParquet4AccessOutputUnit.init()");

            MetaService metaService = MetaDataResource.getMetaService();
            // The maps are rebuilt on each call, so the schemas, type arrays and dispatches always
            // reflect the configuration read here.
            this.writeMap = new HashMap<String, Integer[]>();
            this.dispatchConfigs = new HashMap<String, DispatchEntity>();
            this.parquetSchemas = new HashMap<String, String>();

            // Each global key is optional and keeps the field default when absent. A non-numeric
            // size makes Integer.parseInt throw, which ends init() with an AppException.
            if (GlobalConfig.getConfigByKey("parquet.output.compression.codec.name") != null)
                this.compressionCodecName = GlobalConfig.getConfigByKey("parquet.output.compression.codec.name");
            if (GlobalConfig.getConfigByKey("parquet.output.block.size.mb") != null)
                this.blockSize = Integer.parseInt(GlobalConfig.getConfigByKey("parquet.output.block.size.mb"))
                        * 1024 * 1024;
            if (GlobalConfig.getConfigByKey("parquet.output.page.size.kb") != null)
                this.pageSize = Integer.parseInt(GlobalConfig.getConfigByKey("parquet.output.page.size.kb")) * 1024;
            // new Boolean(String) is true only for "true" in any letter case; every other text,
            // including an empty value, gives false.
            if (GlobalConfig.getConfigByKey("parquet.output.dictionary.enabled") != null)
                this.enableDictionary = new Boolean(GlobalConfig.getConfigByKey("parquet.output.dictionary.enabled"));
            if (GlobalConfig.getConfigByKey("parquet.output.validating.enabled") != null)
                this.validating = new Boolean(GlobalConfig.getConfigByKey("parquet.output.validating.enabled"));

            if (GlobalConfig.getConfigByKey("statistics.info.log") != null)
                statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));

            this.hdfsConfigs = HdfsConfigParser.getInstance().getConfig();

            this.outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();

            Set<String> set = new HashSet<String>();
            // Walks every dispatch of every output. Only hdfs dispatches get a schema and a type
            // array, but all dispatches, of any type, are put into dispatchConfigs.
            for (int i = 0; i < this.outputConfigs.size(); i++) {
                OutputEntity outputEntity = this.outputConfigs.get(i);
                for (int j = 0; j < outputEntity.getDispatchs().size(); j++) {
                    DispatchEntity dispatchEntity = outputEntity.getDispatchs().get(j);
                    if ("hdfs".equals(dispatchEntity.getDispatchType())) {

                        // write() later builds this same key from a record's bizCode and
                        // dispatcher name, so the service name here has to equal the bizCode
                        // carried by the records.
                        String key = outputEntity.getServiceName() + dispatchEntity.getDispatchName();
                        // The counter fields for this service and counter code, in one order that
                        // both the schema text and the type array follow.
                        List<ExCounterEntity> exCounterFieldList = metaService.getExCounterEntity(outputEntity.getServiceName(),
                                dispatchEntity.getExCounterCode());

                        // For code C with fields a of type 1 and b of type 3 this gives "message C
                        // {  optional int64 a;  optional binary b (UTF8) ; }".
                        String schemaStr = excounterParquetSchema(exCounterFieldList, dispatchEntity.getExCounterCode());
                        logger.info("access parquet schema init:" + schemaStr);

                        this.parquetSchemas.put(key, schemaStr);

                        List<Integer> fieldTypeList = new ArrayList<Integer>();
                        for (ExCounterEntity field : exCounterFieldList) {
                            fieldTypeList.add(field.getDataType());
                        }

                        // Entry i of this array is the data type of column i in the schema built
                        // above. Both come from the same exCounterFieldList in the same order,
                        // and each record's values are written against that positional pairing.
                        writeMap.put(key, fieldTypeList.toArray(new Integer[fieldTypeList.size()]));
                        // Only non-empty file source codes are gathered, and the set keeps a code
                        // shared by several dispatches once.
                        if ((dispatchEntity.getFileSourceCode() != null) && (!"".equals(dispatchEntity.getFileSourceCode())))
                            set.add(dispatchEntity.getFileSourceCode());

                    }
                    this.dispatchConfigs.put(outputEntity.getServiceName() + dispatchEntity.getDispatchName(), dispatchEntity);
                }
            }

            // The source lookup runs only when at least one hdfs dispatch named a file source
            // code.
            if (set.size() > 0) {
                this.metaSourceEntitys = metaService.getSourceInfo4Access(set);
            }

            // Both lists are read from their parsers again; these are the values prepare() and the
            // later lookups use.
            this.outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
            this.hdfsConfigs = HdfsConfigParser.getInstance().getConfig();

            JmsConfigParser parser = new JmsConfigParser();
            // JMS producers come from the shared jmsConfig.xml under the configuration path.
            this.jmsConfig = parser.getConfig(Constants.CONFIG_PATH + "commons/jmsConfig.xml");

            this.kafkaSenderConfigs = KafkaSenderConfigParser.getConfig();

        } catch (Exception e) {
            // Any failure here, from a bad number in a global key to missing metadata, stops the
            // unit with an AppException.
            throw new AppException("HdfsParquet4AccessOutputUnit init exception:", e);
        }
    }

    @Override
    public void prepare() throws AppException {
        try {

            // Captured on the thread that runs prepare() and reused for every file name this unit
            // creates.
            this.threadNumber = Thread.currentThread().getId();
            this.hdfsOperators = new HashMap<String, HdfsOperator>();

            // Resolving the local host can throw, which aborts prepare() with an AppException.
            this.IP_STR = InetAddress.getLocalHost().getHostAddress().toString();

            output2HdfsServices = new HashMap<String, ParquetFileOutput4CanalService>();
            output2localServices = new HashMap<String, FileOutputServiceCloseBySize>();

            // One HdfsOperator per HDFS service, keyed as in hdfsConfigs. Dispatches name their
            // service through getHdfsService().
            Iterator iter = this.hdfsConfigs.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                this.hdfsOperators.put(entry.getKey().toString(),
                        new HdfsOperator((HdfsConfig) entry.getValue()));
            }

            // The senders and the message assembler are created only inside this block. With an
            // empty output list they stay null.
            if (!this.outputConfigs.isEmpty()) {
                this.jmsSenderMap = new HashMap<String, JmsSenderService>();
                // A null or empty producer list leaves the JMS map empty, so every ETL message is
                // then logged as having no sender.
                if ((jmsConfig.getProducerList() != null) && (jmsConfig.getProducerList().size() > 0)) {
                    for (MqThemeEntity config : jmsConfig.getProducerList()) {
                        JmsSenderService service = new JmsSenderServiceImpl(config);
                        jmsSenderMap.put(config.getServiceName(), service);
                    }
                }

                this.kafkaProducers = new HashMap<String, KafkaProducer>();
                // One producer per Kafka sender config, keyed by service name; a dispatch picks
                // its producer through getKafkaService().
                for (String serviceName : kafkaSenderConfigs.keySet()) {
                    KafkaProducer service = new KafkaProducer(kafkaSenderConfigs.get(serviceName));
                    kafkaProducers.put(serviceName, service);
                }

                messageAssembleService = new MessageAccembleService();

                // statCollector stays null unless statistics logging is on, and doLogStats() is
                // called only under the same flag.
                if (statistics_info_log) {
                    statCollector = StatCollector.get();
                }
            }
        } catch (Exception e) {
            throw new AppException(" HdfsParquet4AccessOutputUnit prepare exception:", e);
        }

    }

    /**
     * Builds Parquet message-type text from the counter fields in list order; an empty list gives
     * "message C { }". Column order here must match the order of the type array in writeMap.
     */
    private String excounterParquetSchema(List<ExCounterEntity> excounterList, String excounterCode) {

        StringBuilder sbs = Constants.getLocalStringBuilder();
        sbs.append("message ");
        sbs.append(excounterCode).append(" { ");

        for (ExCounterEntity excounter : excounterList) {
            sbs.append(transParquetFormat(excounter.getDataType(), excounter.getFieldName())).append("; ");
        }

        sbs.append("}");
        return sbs.toString();
    }

    // dataType 1 maps to int64, 2 to double, anything else to a UTF8 binary column
    private String transParquetFormat(int dataType, String dataName) {

        // Every column is declared optional, so a record may leave any field without a value.
        String schemaType = " optional";
        if (dataType == 1)
            return schemaType + " int64 " + dataName;
        else if (dataType == 2)
            return schemaType + " double " + dataName;
        else
            return schemaType + " binary " + dataName + " (UTF8) ";

    }

    /**
     * Runs in two modes. With a batch, records whose outFormatType is 1 are written here and all
     * others are returned for the next unit; a record that fails to write is logged and left out
     * of the result. With null, it sweeps open files, sends their messages and returns null. An
     * exception outside a single write, such as an element of another class, is logged and null is
     * returned.
     */
    @Override
    public Collection<?> execute(Collection<?> datas) {
        try {
            if (datas != null) {
                List<AccessHdfsInOutEntity> result = new ArrayList<AccessHdfsInOutEntity>();
                for (Object obj : datas) {
                    AccessHdfsInOutEntity inOutEntity = (AccessHdfsInOutEntity) obj;
                    if (inOutEntity.getOutFormatType() == 1) {
                        try {
                            this.write(inOutEntity);
                        } catch (Exception e) {
                            logger.error("HdfsParquet4AccessOutputUnit write record exception:", e);
                        }
                    } else {
                        result.add(inOutEntity);
                    }
                }
                return result;
            } else {
                sendMessage(this.collect());
            }
        } catch (Exception e) {
            logger.error("HdfsParquet4AccessOutputUnit excute exception:", e);
        }
        return null;
    }

    /**
     * Sweeps both file maps. An entry is closed when its timer says so at the current second or
     * when a close was requested. It is removed in every case, even if closing failed, so the next
     * record of that key opens a new file. Only Parquet files that closed and renamed give a
     * message; local error files give none.
     */
    private List<Map<String, String>> collect() throws AppException {
        try {
            List<Map<String, String>> resultMsgs = new ArrayList<Map<String, String>>();

            Iterator<Map.Entry<String, ParquetFileOutput4CanalService>> out2HdfsIter = output2HdfsServices.entrySet()
                    .iterator();

            while (out2HdfsIter.hasNext()) {
                Map.Entry<String, ParquetFileOutput4CanalService> entry = out2HdfsIter.next();
                ParquetFileOutput4CanalService outputService = entry.getValue();
                // TimerUtil.currentTimeMillis is read as a field and divided down to seconds
                // before being passed to isCloseTime().
                if (outputService.isCloseTime((TimerUtil.currentTimeMillis / 1000)) || this.isCloseFile) {
                    String filename;
                    try {
                        filename = closeFile(outputService);
                        Map<String, String> message = this.getMessage(outputService, filename);
                        resultMsgs.add(message);

                    } catch (Exception e) {
                        logger.error("close hdfsFile AppException!", e);
                    } finally {
                        // Removal through the iterator keeps the loop valid while the map shrinks.
                        out2HdfsIter.remove();
                    }

                }
            }

            Iterator<Map.Entry<String, FileOutputServiceCloseBySize>> output2LocalIter = output2localServices.entrySet()
                    .iterator();

            while (output2LocalIter.hasNext()) {
                Map.Entry<String, FileOutputServiceCloseBySize> entry = output2LocalIter.next();
                FileOutputServiceCloseBySize outputService = entry.getValue();
                if (outputService.isCloseTime((TimerUtil.currentTimeMillis / 1000)) || this.isCloseFile) {

                    try {
                        closeErrFile(outputService);
                    } catch (AppException e) {
                        logger.error("close errorDealFile AppException!", e);
                    } finally {
                        output2LocalIter.remove();
                    }
                }
            }

            // The forced close applies to a single sweep only.
            this.isCloseFile = false;
            return resultMsgs;
        } catch (Exception e) {
            throw new AppException("HdfsParquet4AccessOutputUnit collect error,", e);
        }
    }

    /**
     * Closes one Parquet file and publishes it under its final name. The service's bizCode splits
     * into service, dispatch and addPath, and the temporary file sits at
     * hdfsPath/addPath/fileName. A failed close or an empty file is deleted and reported as an
     * AppException; otherwise the file is renamed and its full path under the operator's root
     * directory is returned.
     */
    private String closeFile(ParquetFileOutput4CanalService outputService) throws AppException {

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
            String[] sdp = StringUtil.split(outputService.getBizCode(), "|");
            serviceName = sdp[0];
            dispatchName = sdp[1];

            dispatchConfig = this.dispatchConfigs.get(serviceName + dispatchName);
            hdfsOperator = this.hdfsOperators.get(dispatchConfig.getHdfsService());
            hdfsConfig = this.hdfsConfigs.get(dispatchConfig.getHdfsService());
            hdfsUrl = hdfsConfig.getUrl();

            // Seconds the file stayed open, used only in the log lines.
            costt = (TimerUtil.currentTimeMillis / 1000) - outputService.getStartTime();
            // final name drops the leading "_" and the trailing ".tmp"
            destfileName = dispatchConfig.getHdfsPath() + "/" + sdp[2] + "/"
                    + outputService.getFileName().substring(1,
                    outputService.getFileName().lastIndexOf("."));

            // For fileName "_C_S_T_H_7.parquet.tmp" the source is
            // hdfsPath/addPath/_C_S_T_H_7.parquet.tmp and the destination is
            // hdfsPath/addPath/C_S_T_H_7.parquet.
            srcFileName = dispatchConfig.getHdfsPath() + "/" + sdp[2] + "/" + outputService.getFileName();

            // A close failure is kept in ex rather than thrown, so the block below can still
            // delete the partial file.
            outputService.close();
        } catch (Exception e) {
            closeFlag = false;
            ex = e;
        }

        try {
            Path path = new Path(srcFileName);
            // Size is read after the close, so a file with no bytes on HDFS is treated as failed
            // even when the close itself worked.
            long size = this.hdfsOperator.getHdfsFileSize(path);

            // The AppException thrown in this branch is caught at the end of this block and
            // wrapped again as a rename error.
            if (!closeFlag || (size == 0)) {
                logger.info("service:{} {}/{} error count:{} size:{} cost:{} id:{} dispatch:{}",
                        serviceName, hdfsUrl, srcFileName, outputService.getCurrentLines(),
                        outputService.getCurrentSize(), costt, this.threadNumber, dispatchName);
                boolean delFalg = this.hdfsOperator.delete(path);
                if (!delFalg) {
                    logger.error("Delete hdfs file fail,file={}", srcFileName);
                }
                throw new AppException("HdfsParquet4AccessOutputUnit closeFile error,file=" + hdfsUrl + "/"
                        + srcFileName, ex);
            } else {
                // Renaming makes the file appear under the name without the leading underscore and
                // the .tmp suffix.
                boolean flag = this.hdfsOperator.rename(srcFileName, destfileName);
                if (!flag)
                    throw new AppException("HdfsParquet4AccessOutputUnit renamefile fail,srcfile=" + hdfsUrl + "/"
                            + srcFileName);
                else {
                    logger.info("service:{} {}/{} done count:{} size:{} cost:{} id:{} dispatch:{}", serviceName,
                            hdfsUrl, destfileName, outputService.getCurrentLines(), outputService.getCurrentSize(),
                            costt, this.threadNumber, dispatchName);
                }
            }

        } catch (Exception e) {
            throw new AppException("HdfsParquet4AccessOutputUnit renamefile error,srcfile=" + hdfsUrl + "/"
                    + srcFileName, e);
        }

        // The check file sits next to the data file with the data extension swapped for the check
        // extension, so C_S_T_H_7.parquet with ".chk" gives C_S_T_H_7.chk. It is written empty and
        // only after the rename succeeded.
        if (dispatchConfig.isSendCheckFile()) {
            try (FSDataOutputStream checkFileOS = (FSDataOutputStream) this.hdfsOperator.getOutputStream(
                        destfileName.substring(0, destfileName.lastIndexOf("."))
                                + dispatchConfig.getCheckFileExtName())) {
                checkFileOS.write(new String("").getBytes());
                checkFileOS.flush();
            } catch (Exception e) {
                throw new AppException("HdfsParquet4AccessOutputUnit write check file err，destfileName:"
                        + destfileName, e);
            }
        }
        // This path becomes fullName in the message map built by getMessage().
        return this.hdfsOperator.getRootDir() + "/" + destfileName;
    }

    /**
     * Appends one record to the Parquet file for its key, opening that file on first use. When the
     * target directory is missing, or any HDFS step fails, the raw data goes to the local error
     * file of the same key instead.
     */
    private void write(AccessHdfsInOutEntity hdfsOutEntity) throws AppException {
        String filename = "";
        DispatchEntity fileOutputerConfig = null;
        HdfsConfig hdfsConfig;

        StringBuilder sb = Constants.getLocalStringBuilder();
        // bizCode S, dispatcher D, addPath P and slice time T give the key "S|D|P|T", so every
        // slice time of every sub-path gets its own file.
        sb.append(hdfsOutEntity.getBizCode()).append("|").append(hdfsOutEntity.getDispatherName()).append("|")
                .append(hdfsOutEntity.getAddPath()).append("|").append(hdfsOutEntity.getSliceTimeStr());

        String key = sb.toString();

        // A record for an unknown dispatch fails here, outside the try, so no error file is
        // written and execute() only logs it.
        fileOutputerConfig = this.dispatchConfigs.get(hdfsOutEntity.getBizCode()
                + hdfsOutEntity.getDispatherName());
        hdfsConfig = this.hdfsConfigs.get(fileOutputerConfig.getHdfsService());

        try {

            // Points the shared hdfsOperator at this dispatch's service before any HDFS call
            // below.
            this.hdfsOperator = this.hdfsOperators.get(fileOutputerConfig.getHdfsService());
            if (!output2HdfsServices.containsKey(key)) {

                // The file name uses datafilePrefix when set and the counter code otherwise.
                String fileCode = fileOutputerConfig.getExCounterCode();
                if ((fileOutputerConfig.getDatafilePrefix() != null)
                        && (!"".equals(fileOutputerConfig.getDatafilePrefix())))
                    fileCode = fileOutputerConfig.getDatafilePrefix();

                filename = getOutputFileName(
                        fileOutputerConfig.getDataFileExtName(),
                        fileCode,
                        hdfsOutEntity.getSliceTimeStr());

                // 判断目录是否存在
                if (fileOutputerConfig.isAutoCreatePath()) {
                    // With autoCreatePath the directory is created, and its permission set when
                    // one is configured, each time a new file is opened for a key.
                    this.hdfsOperator.mkdirs(fileOutputerConfig.getHdfsPath() + "/" + hdfsOutEntity.getAddPath());
                    if (!fileOutputerConfig.getPathPermission().equals("")) {
                        this.hdfsOperator.chmodPath(fileOutputerConfig.getPathPermission(),
                                fileOutputerConfig.getHdfsPath() + "/" + hdfsOutEntity.getAddPath());
                    }
                } else {
                    Path path = new Path(
                            fileOutputerConfig.getHdfsPath() + "/" + hdfsOutEntity.getAddPath());
                    // Without autoCreatePath a missing directory is never created. The record goes
                    // to the local error file instead and no Parquet file is registered, so the
                    // next record of this key checks the directory again.
                    if (!this.hdfsOperator.existsDir(path)) {
                        try {
                            if ((fileOutputerConfig.getErrorDealPath() != null)
                                    && (!"".equals(fileOutputerConfig.getErrorDealPath()))) {
                                if (!output2localServices.containsKey(key)) {
                                    Writer writer = getWriter(filename, fileOutputerConfig);
                                    FileOutputServiceCloseBySize errOutputService
                                            = new FileOutputServiceCloseBySize(
                                            hdfsOutEntity.getBizCode() + "|" + hdfsOutEntity.getDispatherName(),
                                            hdfsOutEntity.getSliceTime(),
                                            filename, writer,
                                            fileOutputerConfig.getFileMaxDatasize(),
                                            fileOutputerConfig.getTimeout());

                                    output2localServices.put(key, errOutputService);
                                }

                                FileOutputServiceCloseBySize errOutputService = output2localServices.get(key);
                                errOutputService.write(hdfsOutEntity.getData());
                            }

                            if (statistics_info_log) {
                                doLogStats(hdfsOutEntity.getBizCode(), hdfsOutEntity.getDispatherName(),
                                        fileOutputerConfig.getHdfsService(), String.valueOf(hdfsOutEntity.getSliceTime()),
                                        StatusEnum.fail.name(), hdfsOutEntity.getData().length(), hdfsOutEntity.getDataType());
                            }
                        } catch (AppException e1) {
                            logger.error(hdfsOutEntity.getBizCode() + "write errorDealFile error, file:" + filename, e1);
                        }
                        // Returns here whether or not the error write worked; on this path an
                        // error-file failure is only logged.
                        return;
                    } else if (!fileOutputerConfig.getPathPermission().equals("")) {
                        this.hdfsOperator.chmodPath(fileOutputerConfig.getPathPermission(),
                                fileOutputerConfig.getHdfsPath() + "/" + hdfsOutEntity.getAddPath());
                    }
                }

                // The slice time string must be numeric; otherwise Long.valueOf throws and the
                // record goes down the error path below.
                Long sliceTime = Long.valueOf(hdfsOutEntity.getSliceTimeStr());
                ParquetWriter<?> writer = getWriter(filename, hdfsOutEntity, fileOutputerConfig);

                // sb still holds the key text, so it is cleared before the log line is built.
                sb.setLength(0);
                sb.append("service:").append(hdfsOutEntity.getBizCode()).append(" ").append(hdfsConfig.getUrl())
                        .append("/").append(fileOutputerConfig.getHdfsPath()).append("/")
                        .append(hdfsOutEntity.getAddPath()).append("/").append(filename).append(" start id:")
                        .append(this.threadNumber).append(" dispatch:").append(fileOutputerConfig.getDispatchName());
                String info = sb.toString();
                sb.setLength(0);
                logger.info(info);

                ParquetFileOutput4CanalService hdfsOutputService = null;

                int model = 0;
                int timeout = 60;

                // timeout starts at 60, but one of the two branches always replaces it along with
                // the model.
                if (this.redoFlag) {
                    model = fileOutputerConfig.getRedoTimeoutModel();
                    timeout = fileOutputerConfig.getRedoTimeout();
                } else {
                    model = fileOutputerConfig.getTimeoutModel();
                    timeout = fileOutputerConfig.getTimeout();
                }

                // The bizCode handed to the service is the key without the slice time, "S|D|P";
                // closeFile() splits it back into exactly these three parts.
                sb.append(hdfsOutEntity.getBizCode()).append("|").append(hdfsOutEntity.getDispatherName()).append("|")
                        .append(hdfsOutEntity.getAddPath());
                String bizCode = sb.toString();
                sb.setLength(0);

                // Models 1 and 2 are passed to the service; every other model uses the constructor
                // without a model.
                if (model == 1 || model == 2)
                    hdfsOutputService = new ParquetFileOutput4CanalService(bizCode,
                            sliceTime,
                            filename,
                            writer,
                            fileOutputerConfig.getFileMaxDatasize(),
                            timeout,
                            model);
                else
                    hdfsOutputService = new ParquetFileOutput4CanalService(bizCode,
                            sliceTime,
                            filename,
                            writer,
                            fileOutputerConfig.getFileMaxDatasize(),
                            timeout);

                // Registered only after the writer opened, so a failure above leaves no entry for
                // this key and the next record tries again.
                output2HdfsServices.put(key, hdfsOutputService);
            }

            ParquetFileOutput4CanalService hdfsOutputService = output2HdfsServices.get(key);
            filename = hdfsOutputService.getFileName();
            // Values are written with the type array of this dispatch, in the column order of the
            // schema, and the raw data length counts toward the file's size.
            hdfsOutputService.write(hdfsOutEntity.getValues(),
                    writeMap.get(hdfsOutEntity.getBizCode() + hdfsOutEntity.getDispatherName()),
                    hdfsOutEntity.getData().length());


            if (statistics_info_log) {
                doLogStats(hdfsOutEntity.getBizCode(), hdfsOutEntity.getDispatherName(),
                        fileOutputerConfig.getHdfsService(), String.valueOf(hdfsOutEntity.getSliceTime()),
                        StatusEnum.success.name(), hdfsOutEntity.getData().length(), hdfsOutEntity.getDataType());
            }
        } catch (Exception e) {
            // Any failure on the HDFS path sends the record to the local error file when
            // errorDealPath is set. A failure there is rethrown, and execute() logs it and goes on
            // with the rest of the batch.
            logger.error(hdfsOutEntity.getBizCode() + " write hdfsFile error, file:" + filename, e);
            try {
                // The local error file is opened once per key and reused for later failures of the
                // same key until a sweep closes it.
                if ((fileOutputerConfig.getErrorDealPath() != null)
                        && (!"".equals(fileOutputerConfig.getErrorDealPath()))) {
                    if (!output2localServices.containsKey(key)) {
                        Writer writer = getWriter(filename, fileOutputerConfig);
                        FileOutputServiceCloseBySize errOutputService
                                = new FileOutputServiceCloseBySize(
                                hdfsOutEntity.getBizCode() + "|" + hdfsOutEntity.getDispatherName(),
                                hdfsOutEntity.getSliceTime(),
                                filename, writer,
                                fileOutputerConfig.getFileMaxDatasize(),
                                fileOutputerConfig.getTimeout());

                        output2localServices.put(key, errOutputService);
                    }

                    FileOutputServiceCloseBySize errOutputService = output2localServices.get(key);
                    errOutputService.write(hdfsOutEntity.getData());
                }

                // The record counts as fail only when the error write itself did not throw.
                if (statistics_info_log) {
                    doLogStats(hdfsOutEntity.getBizCode(), hdfsOutEntity.getDispatherName(),
                            fileOutputerConfig.getHdfsService(), String.valueOf(hdfsOutEntity.getSliceTime()),
                            StatusEnum.fail.name(), hdfsOutEntity.getData().length(), hdfsOutEntity.getDataType());
                }
            } catch (Exception e1) {
                throw new AppException(hdfsOutEntity.getBizCode() + "write errorDealFile error, file:" + filename, e1);
            }

        }
    }

    /**
     * Opens a Parquet writer at hdfsPath/addPath/fileName on the dispatch's HDFS service, using
     * the schema built in init() and the codec, block, page, dictionary and validation settings.
     */
    private ParquetWriter<?> getWriter(String fileName, AccessHdfsInOutEntity inOutEntity, DispatchEntity dispatchEntity) throws AppException {
        ParquetWriter<?> writer = null;
        try {
            HdfsOperator hdfsOperator = this.hdfsOperators.get(dispatchEntity.getHdfsService());

            StringBuilder sb = Constants.getLocalStringBuilder();

            sb.append(dispatchEntity.getHdfsPath()).append("/").append(inOutEntity.getAddPath()).append("/").append(fileName);

            String resFileName = sb.toString();

            writer = hdfsOperator.getParquetWriter(
                    resFileName,
                    this.parquetSchemas.get(inOutEntity.getBizCode() + dispatchEntity.getDispatchName()),
                    this.compressionCodecName,
                    this.blockSize,
                    this.pageSize,
                    this.enableDictionary,
                    this.validating);
            return writer;
        } catch (Exception e) {
            // writer is non-null here only if the failure came after getParquetWriter returned, so
            // a half-opened writer is not left behind.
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
     * Opens the local text file errorDealPath/fileName for records that could not go to HDFS,
     * creating the directory first. FileOutputStream without append truncates any file of the same
     * name, and OutputStreamWriter uses the platform default charset.
     */
    private Writer getWriter(String fileName, DispatchEntity fileOutputerConfig) throws AppException {
        BufferedWriter bw = null;
        OutputStreamWriter osw = null;
        FileOutputStream fos = null;

        File dir = new File(fileOutputerConfig.getErrorDealPath());
        // If mkdirs() cannot create the directory, opening the file below throws and is reported
        // as an AppException.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            logger.info("write errorDealFile " + fileOutputerConfig.getErrorDealPath() + "/" + fileName
                    + " start...");
            fos = new FileOutputStream(new File(fileOutputerConfig.getErrorDealPath() + "/" + fileName));
            osw = new OutputStreamWriter(fos);
            bw = new BufferedWriter(osw);
            return bw;
        } catch (Exception e) {
            // Whichever streams were opened before the failure are closed; a close failure is
            // logged and the original error is still thrown.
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
     * For code C, slice time T, extension ".parquet", host H and thread 7 it returns
     * "_C_T_<now>_H_7.parquet.tmp", where now is the current time in day14_format. The leading
     * underscore and .tmp mark the file as in progress; closeFile() and closeErrFile() strip both.
     */
    private String getOutputFileName(String fileExtName, String serviceName, String sliceTime) throws AppException {
        try {
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append("_").append(serviceName).append("_").append(sliceTime).append("_")
                    .append(DateTimeUtil.day14_format.get().format(new Date())).append("_").append(this.IP_STR)
                    .append("_").append(this.threadNumber).append(fileExtName).append(".tmp");
            return sb.toString();
        } catch (Exception e) {
            throw new AppException("HdfsParquet4AccessOutputUnit getOutputFileName error,", e);
        }

    }

    /**
     * ETL goes to the JMS service of the dispatch, while CARPO and LOACH go to its Kafka service
     * with fullName as the record key. A missing sender is logged and skipped. An exception is
     * logged and the remaining messages of this sweep still go.
     */
    public void sendMessage(List<Map<String, String>> resultMsgs) throws AppException {
        String msg = "";
        // Each map comes from collect(), one per closed Parquet file; its bizCode and dispatchName
        // rebuild the dispatch key.
        for (Map<String, String> message : resultMsgs) {
            try {
                String serviceName = message.get("bizCode");
                String dispatchName = message.get("dispatchName");
                DispatchEntity dispatchEntity = this.dispatchConfigs.get(serviceName + dispatchName);

                // A dispatch may list several message types, and each listed type sends its own
                // message for the same file. Types other than ETL, CARPO and LOACH are ignored,
                // and an exception skips the remaining types of that file only.
                if ((dispatchEntity.getSendMessageArray() != null)
                        && (dispatchEntity.getSendMessageArray().length > 0)) {
                    for (String messageType : dispatchEntity.getSendMessageArray()) {
                        if (messageType.equals("ETL")) {
                            msg = messageAssembleService.getXmlMsg(message);
                            logger.info("send MQ message:" + msg);

                            JmsSenderService jmsService = this.jmsSenderMap.get(dispatchEntity.getJmsService());
                            if (jmsService != null) {
                                jmsService.sendMessage(msg);
                            } else {
                                logger.error("HdfsParquet4AccessOutputUnit sendMessage error,jmsService is null,please check,serviceName={},dispatchName={}",
                                        serviceName, dispatchName);
                            }
                        }

                        // CARPO and LOACH differ only in the message format; both go to the
                        // dispatch's topic on its Kafka service.
                        if (messageType.equals("CARPO")) {
                            msg = messageAssembleService.getXmlMsg4Carpo(message);
                            logger.info("send CARPO message:" + msg);

                            KafkaProducer kfkProducer = this.kafkaProducers.get(dispatchEntity.getKafkaService());
                            if (kfkProducer != null) {
                                kfkProducer.send(dispatchEntity.getKafkaTopic(), message.get("fullName"), msg);
                            } else {
                                logger.error("HdfsParquet4AccessOutputUnit sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",
                                        serviceName, dispatchName);
                            }
                        }

                        if (messageType.equals("LOACH")) {
                            msg = messageAssembleService.getStrMsg(message);
                            logger.info("send LOACH message:" + msg);

                            KafkaProducer kfkProducer = this.kafkaProducers.get(dispatchEntity.getKafkaService());
                            if (kfkProducer != null) {
                                kfkProducer.send(dispatchEntity.getKafkaTopic(), message.get("fullName"), msg);
                            } else {
                                logger.error("HdfsParquet4AccessOutputUnit sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",
                                        serviceName, dispatchName);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("HdfsParquet4AccessOutputUnit sendMessage exception:", e);
            }
        }
    }

    /**
     * Same sweep as execute(null), but a collect() failure reaches the caller as an AppException
     * instead of being logged.
     */
    @Override
    public void trigger(UnitNode unitNode) throws AppException {
        sendMessage(collect());
    }

    /**
     * Closes a local error file and renames it inside errorDealPath, dropping the leading
     * underscore and .tmp. A failed close is only logged and the rename is still tried; a failed
     * rename throws, which collect() logs.
     */
    private void closeErrFile(FileOutputServiceCloseBySize outputService) throws AppException {
        try {
            outputService.close4Access();
        } catch (Exception e1) {

            logger.error("HdfsParquet4AccessOutputUnit closeErrFile error,file:" + outputService.getFileName(), e1);
        }

        try {
            // Local services carry "service|dispatch" as bizCode, so only the first two parts are
            // used.
            String[] sdp = StringUtil.split(outputService.getBizCode(), "|");
            DispatchEntity dispatchConfig = this.dispatchConfigs.get(sdp[0] + sdp[1]);
            String fileName = dispatchConfig.getErrorDealPath()
                    + "/"
                    + outputService.getFileName().substring(1,
                    outputService.getFileName().lastIndexOf("."));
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
     * Builds the key/value map for one closed Parquet file; fullName is the path closeFile()
     * returned. Common fields are filled first, and sliceTime, createTime and fileSourceId depend
     * on the dispatch's single sendMessage type.
     */
    private Map<String, String> getMessage(ParquetFileOutput4CanalService outputService, String fullName)
            throws Exception {
        try {
            String[] sdp = StringUtil.split(outputService.getBizCode(), "|");
            DispatchEntity dispatchConfig = this.dispatchConfigs.get(sdp[0] + sdp[1]);

            String fileName;
            // fileName is the last path segment; with a check file it names the check file
            // instead, so C_S_T_H_7.parquet becomes C_S_T_H_7.chk.
            fileName = fullName.substring(fullName.lastIndexOf("/") + 1);

            if (dispatchConfig.isSendCheckFile()) {
                fileName = fileName.substring(0, fileName.lastIndexOf("."))
                        + dispatchConfig.getCheckFileExtName();
            }

            Map<String, String> message = new HashMap<String, String>();

            message.put("rowNumber", outputService.getCurrentLines() + "");
            message.put("fullName", fullName);
            message.put("sliceType", dispatchConfig.getSliceTimeType());
            message.put("ip", this.IP_STR);
            message.put("fileName", fileName);
            message.put("bizCode", sdp[0]);
            message.put("fieldSeparator", dispatchConfig.getFieldSeparator());
            message.put("fileSize", BigDecimal.valueOf(outputService.getCurrentSize()).toString());
            message.put("compressType", dispatchConfig.getCompressType());

            message.put("fileType", "parquet");

            message.put("fieldWrapper", (dispatchConfig.getFieldWrapper() == null) ? ""
                    : dispatchConfig.getFieldWrapper());
            message.put("code", (dispatchConfig.getCode() == null) ? "" : dispatchConfig.getCode());

            // pad the slice time to 14 digits (yyyyMMddHHmmss)
            String sliceTime = outputService.getSliceTime() + "";
            // For example 1234567890 becomes 12345678900000; a value of 14 or more digits is kept
            // as it is.
            for (int i = sliceTime.length(); i < 14; i++) {
                sliceTime = sliceTime + "0";
            }

            // getSendMessage() must be non-null here. A failure is wrapped, and collect() logs it
            // and sends no message for the already renamed file.
            if (dispatchConfig.getSendMessage().equalsIgnoreCase("CARPO")) {
                // CARPO reports the counter code as fileName and the numeric oid of the file
                // source, which needs metaSourceEntitys to hold that code.
                message.put("fileName", dispatchConfig.getExCounterCode());
                message.put("sliceTime", DateTimeUtil.time_format.get().format(DateTimeUtil.day14_format.get().parse(sliceTime)));
                message.put("createTime", DateTimeUtil.time_format.get().format(new Date()));
                message.put("fileSourceId", this.metaSourceEntitys.get(dispatchConfig.getFileSourceCode()).getOid() + "");
            } else if (dispatchConfig.getSendMessage().equalsIgnoreCase("LOACH")) {
                // LOACH keeps the raw slice time and writes createTime in day14_format; ETL and
                // CARPO format both with time_format.
                message.put("sliceTime", outputService.getSliceTime() + "");
                message.put("createTime", DateTimeUtil.day14_format.get().format(new Date()));
                message.put("fileSourceId", dispatchConfig.getFileSourceCode());
            } else if (dispatchConfig.getSendMessage().equalsIgnoreCase("ETL")) {
                message.put("sliceTime", DateTimeUtil.time_format.get().format(DateTimeUtil.day14_format.get().parse(sliceTime)));
                message.put("createTime", DateTimeUtil.time_format.get().format(new Date()));
                message.put("fileSourceId", dispatchConfig.getFileSourceCode());
            }
            // dispatchName goes in with bizCode so sendMessage() can find the dispatch again.
            message.put("dispatchName", sdp[1]);

            return message;
        } catch (Exception e) {
            throw new AppException("HdfsParquet4AccessOutputUnit getMessage error,file:" + fullName, e);
        }

    }

    /**
     * Reacts only to topic stream.outputer.closefile, ignoring case: "close" flags a forced close
     * that the next sweep carries out, and "close:kafka" closes the producers at once.
     */
    @Override
    public void doMessage(MessageEntity message) throws AppException {
        if (("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName()))
                && ("close".equalsIgnoreCase(message.getMessage())))
            this.isCloseFile = true;

        if (("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName()))
                && ("close:kafka".equalsIgnoreCase(message.getMessage())))
            closeKafkaProducer();
    }

    /**
     * Closes every producer but leaves them in the map; an exception from one producer ends the
     * loop and is logged.
     */
    public void closeKafkaProducer() {
        try {
            if ((this.kafkaProducers != null) && (this.kafkaProducers.size() > 0)) {
                for (KafkaProducer producer : this.kafkaProducers.values())
                    producer.close();
            }
            logger.info("HdfsParquet4AccessOutputUnit close kafka success!");
        } catch (Exception e) {
            logger.error("HdfsParquet4AccessOutputUnit close kafka error,", e);
        }
    }


    /**
     * Counts one record in the output statistics of its service, dispatch, HDFS service, status,
     * slice time and keyword, with size being the data length.
     */
    private void doLogStats(String serviceName,
                            String dispatchName,
                            String hdfsService,
                            String sliceTime,
                            String status,
                            Object size,
                            int keywd) {

        try {

            StringBuilder sb = Constants.getLocalStringBuilder();
            // The dimension key joins six parts with "`^", for example "S`^D`^H`^success`^T`^org".
            // Keys in the returned map are split on the same separator and must have exactly six
            // parts.
            sb.append(serviceName).append("`^").append(dispatchName)
                    .append("`^").append(hdfsService)
                    .append("`^").append(status)
                    .append("`^").append(sliceTime)
                    .append("`^");

            // keywd is the record's data type: 1 marks redo data and any other value original
            // data.
            if (keywd == 1) {
                sb.append(KeywordEnum.redo.name());
            } else {
                sb.append(KeywordEnum.org.name());
            }

            String dimKey = sb.toString();
            // rows grows by 1 and sizebytes by size under the same key. If the rows call returns
            // no map, the map from the sizebytes call is used; a null or empty map means nothing
            // is emitted on this call.
            Map<String, Map<String, Object>> map = this.statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.rows.name(), 1L);

            if (map == null) {
                map = this.statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(), size);
            } else {
                this.statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(), size);
            }

            if (map == null || map.isEmpty()) return;

            String[] dims;
            for (String dim : map.keySet()) {
                dims = StringUtil.split(dim, "`^");
                if (dims.length == 6) {

                    Object rows = map.get(dim).get(IndexEnum.rows.name());
                    Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());

                    LogStatsEntity logStats = new LogStatsEntity();
                    // Each six-part key becomes one LogStatsEntity for the canal module, hdfs
                    // media and output action; sizeMB is given the same value as sizebytes.
                    logStats.setModule(ModuleEnum.canal.name());
                    logStats.setService(dims[0]);
                    logStats.setSubservice(dims[1]);
                    logStats.setZone(dims[2]);
                    logStats.setMedia(MediaEnum.hdfs.name());
                    logStats.setAction(ActionEnum.output.name());
                    logStats.setStatus(dims[3]);
                    logStats.setSlicetime(dims[4]);
                    logStats.setKeyword(dims[5]);
                    logStats.putDimVal(IndexEnum.rows.name(), rows);
                    logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
                    logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);

                    this.statCollector.collect(logStats);
                } else {
                    logger.error("HdfsParquet4AccessOutputUnit doLogStats error,dimVal=" + dim
                            + ",the dimVals is not match service,dispatch,hdfsService,status,sliceTime!");
                }
            }

            // Reached only when a map was emitted; the out entries of the collector are then
            // cleared by key.
            this.statCollector.clearByKey(StatsIDEnum.out.name());
        } catch (Exception e) {
            // Exceptions are logged only, so a statistics problem never stops a record write.
            logger.error("HdfsParquet4AccessOutputUnit doLogStats error,serviceName=" + serviceName + ",dispatchName="
                    + dispatchName + ",hdfsService=" + hdfsService + ",status=" + status + "sliceTime:" + sliceTime, e);
        }
    }
}
