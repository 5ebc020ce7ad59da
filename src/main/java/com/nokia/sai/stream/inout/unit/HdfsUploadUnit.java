/*
 * Uploads local files to HDFS, each described by a message map with bizCode and fullName, and
 * announces every uploaded file over JMS, Kafka or both. init loads the HDFS outputer configs by
 * destination code, the HDFS service configs and the Kafka sender configs. prepare needs those
 * fields: it fills table oid and slice type from metadata and builds one HdfsOperator and one
 * KafkaProducer per service. execute handles each map on its own, so a failed upload skips only
 * that file's notifications.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfigParser;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfig;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.JmsSenderService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.MetaXdr2CounterEntity;
import com.nokia.sai.stream.core.support.hdfs.HdfsOperator;
import com.nokia.sai.stream.core.support.jms.JmsResource;
import com.nokia.sai.stream.core.support.jms.entity.MessageEntity;
import com.nokia.sai.stream.core.support.kafka.KafkaProducer;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.service.KafkaMessageService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HdfsUploadUnit extends BatchUnit {
    private static final long serialVersionUID = 3626328736404119186L;
    private static final AppLogger logger = AppLoggerFactory.getLogger(HdfsUploadUnit.class);
    private Map<String, FileOutputerConfig> outputerConfigs;
    private Map<String, HdfsConfig> hdfsConfigs;
    private Map<String, KafkaSenderConfig> kafkaSenderConfigs;
    private transient Map<String, HdfsOperator> hdfsOperators;
    /**
     * Producers keyed by Kafka sender service name, built in prepare and chosen per config by its
     * Kafka message service name.
     */
    private transient Map<String, KafkaProducer> KafkaProducers;
    private transient KafkaMessageService kafkaMessageService;

    @Override
    public Collection<?> execute(Collection<?> datas) {
        // datas must not be null; each element must be a map of strings, and it is changed in
        // place once its upload succeeds.
        for (Object data : datas) {
            @SuppressWarnings("unchecked")
            Map<String, String> message = (Map<String, String>) data;
            FileOutputerConfig fileOutputerConfig = outputerConfigs.get(message.get("bizCode"));
            // The same fullName serves as the path under the config's local dir and as the remote
            // path; local dir /data with fullName /out/f.csv uploads /data/out/f.csv to
            // /out/f.csv.
            String localPath = fileOutputerConfig.getLocalDir() + message.get("fullName");
            String remotePath = message.get("fullName");
            HdfsOperator hdfsOperator = hdfsOperators.get(fileOutputerConfig.getWriterServiceName());
            logger.info("upload file " + localPath + " to " + remotePath + " start...");
            long startTime = TimerUtil.currentTimeMillis;
            try {
                hdfsOperator.uploadAndDeleteLocal(localPath, remotePath);
            } catch (AppException e1) {
                // The loop moves to the next map, so no JMS or Kafka message is sent for a file
                // whose upload failed.
                logger.error("hdfs upload error;localPath=" + localPath + ",remotePath=" + remotePath, e1);
                continue;
            }
            long cost = TimerUtil.currentTimeMillis - startTime;
            logger.info("upload file " + localPath + " to " + remotePath + " success ! cost = " + cost + "ms");
            // fullName is rewritten to include the operator root dir, and this rewritten map is
            // what JMS, Kafka and the summary log receive.
            message.put("fullName", hdfsOperator.getRootDir() + remotePath);
            if (fileOutputerConfig.isSendMqMessage()) {
                // JMS and Kafka sends sit in separate try blocks, so a failure in one is logged
                // without stopping the other or the summary log.
                try {
                    JmsResource.getJmsSenderService().get(fileOutputerConfig.getJmsServiceName())
                            .sendMessage(message);
                } catch (Exception e) {
                    logger.error("jmsSender", e);
                }
            }
            if (fileOutputerConfig.isSendKafkaMessage()) {
                try {
                    // The Kafka record is keyed by the full name and carries the map wrapped as a
                    // sqlldr message, converted by KafkaMessageService.
                    MessageEntity messageEntity = new MessageEntity();
                    messageEntity.setMessageType("sqlldr");
                    messageEntity.setMessageMap(message);
                    KafkaProducers
                            .get(fileOutputerConfig.getKafkaMsgServiceName())
                            .send(fileOutputerConfig.getKafkaMsgTopic(), message.get("fullName"),
                                    kafkaMessageService.getMessage(messageEntity));
                } catch (Exception e) {
                    logger.error("kafkaMsgSender", e);
                }
            }
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append("Send jms message:");
            for (String key : message.keySet()) {
                sb.append(key).append(":").append(message.get(key)).append(",");
            }
            // substring drops the comma after the last key-value pair.
            logger.info(sb.toString().substring(0, sb.length() - 1));
        }
        // Always returns null; this unit produces no result items.
        return null;
    }

    @Override
    public void prepare() throws AppException {
        kafkaMessageService = new KafkaMessageService();
        Map<String, MetaXdr2CounterEntity> metaXdr2CounterEntityMap = new HashMap<String, MetaXdr2CounterEntity>();
        for (List<MetaXdr2CounterEntity> metaXdr2CounterEntitys : MetaDataResource.getXdr2CounterListMap().values()) {
            for (MetaXdr2CounterEntity metaXdr2CounterEntity : metaXdr2CounterEntitys) {
                metaXdr2CounterEntityMap.put(metaXdr2CounterEntity.getDestCode(), metaXdr2CounterEntity);
            }

        }

        // Every config here, whatever its output type, takes table oid and slice type from
        // Xdr2Counter metadata; a destination code missing there makes the setter call throw
        // NullPointerException.
        for (FileOutputerConfig fileOutputerConfig : outputerConfigs.values()) {
            MetaXdr2CounterEntity metaXdr2CounterEntity = metaXdr2CounterEntityMap
                    .get(fileOutputerConfig.getDestCode());
            fileOutputerConfig.setTableOid(metaXdr2CounterEntity.getTableOid());
            fileOutputerConfig.setSliceType(metaXdr2CounterEntity.getSliceType());

        }
        // Operators and producers are transient and rebuilt here, so prepare must run after init
        // has loaded hdfsConfigs and kafkaSenderConfigs.
        hdfsOperators = new HashMap<String, HdfsOperator>();
        for (String hdfsServiceName : hdfsConfigs.keySet()) {
            hdfsOperators.put(hdfsServiceName, new HdfsOperator(hdfsConfigs.get(hdfsServiceName)));
        }

        KafkaProducers = new HashMap<String, KafkaProducer>();
        for (String serviceName : kafkaSenderConfigs.keySet()) {
            KafkaProducer service = new KafkaProducer(kafkaSenderConfigs.get(serviceName));
            KafkaProducers.put(serviceName, service);
        }
    }

    @Override
    public void init() throws AppException {
        FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
        List<FileOutputerConfig> fileOutputerConfigList = fileOutputerConfigParser.getHdfsConfigList();
        outputerConfigs = new HashMap<String, FileOutputerConfig>();
        for (FileOutputerConfig fileOutputerConfig : fileOutputerConfigList) {
            outputerConfigs.put(fileOutputerConfig.getDestCode(), fileOutputerConfig);
        }
        hdfsConfigs = HdfsConfigParser.getInstance().getConfig();
        kafkaSenderConfigs = KafkaSenderConfigParser.getConfig();
    }

}
