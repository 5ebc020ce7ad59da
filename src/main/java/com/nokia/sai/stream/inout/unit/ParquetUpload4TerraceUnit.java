/*
 * Uploads finished local Parquet files to HDFS and then optionally sends a JMS message and a Kafka
 * message for each file, chosen by per-destination file-output settings. init indexes these
 * settings by destination code and reads the HDFS and Kafka sender settings. prepare, which must
 * run after init, copies each destination's table OID and slice type from the XDR-to-counter
 * metadata into its settings and builds the HDFS operators and Kafka producers. execute uploads
 * each message's file, removes its local CRC file, points "fullName" at the HDFS copy, sends the
 * enabled notices and logs the final map.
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

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParquetUpload4TerraceUnit extends BatchUnit {

	private static final AppLogger logger = AppLoggerFactory.getLogger(ParquetUpload4TerraceUnit.class);

	private static final long serialVersionUID = 4049054141982002537L;

	/**
	 * Keyed by destination code; execute looks them up with the message's "bizCode".
	 */
	private Map<String, FileOutputerConfig> outputerConfigs;
	private Map<String, HdfsConfig> hdfsConfigs;

	private Map<String, KafkaSenderConfig> kafkaSenderConfigs;

	private transient Map<String, HdfsOperator> hdfsOperators;
	/**
	 * Transient like the operators, so they are rebuilt by prepare rather than carried through
	 * serialization.
	 */
	private transient Map<String, KafkaProducer> KafkaProducers;

	private transient KafkaMessageService kafkaMessageService;

	/**
	 * Only HDFS configs named with this suffix are used for uploads, because execute adds it to
	 * the writer service name.
	 */
	private String hdfsSuffix = "[upload]";// hdfs配置的输出文件后缀

	private String hdfsCheckFileSuffix = ".crc";

	@Override
	public void init() throws AppException {
		FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
		List<FileOutputerConfig> fileOutputerConfigList = fileOutputerConfigParser.getHdfsConfigList();
		outputerConfigs = new HashMap<String, FileOutputerConfig>();
		for (FileOutputerConfig fileOutputerConfig : fileOutputerConfigList) {
			// A later config with the same destination code replaces the earlier one.
			outputerConfigs.put(fileOutputerConfig.getDestCode(), fileOutputerConfig);
		}
		
		hdfsConfigs = HdfsConfigParser.getInstance().getConfig();
		kafkaSenderConfigs = KafkaSenderConfigParser.getConfig();
	}

	@Override
	public void prepare() throws AppException {
		kafkaMessageService = new KafkaMessageService();

		Map<String, MetaXdr2CounterEntity> metaXdr2CounterEntityMap = new HashMap<String, MetaXdr2CounterEntity>();
		for (List<MetaXdr2CounterEntity> metaXdr2CounterEntitys : MetaDataResource.getXdr2CounterListMap().values()) {
			for (MetaXdr2CounterEntity metaXdr2CounterEntity : metaXdr2CounterEntitys) {
				// All metadata lists are flattened into one map by destination code; on a
				// duplicate code the last entry seen wins.
				metaXdr2CounterEntityMap.put(metaXdr2CounterEntity.getDestCode(), metaXdr2CounterEntity);
			}
		}
		// Changes the config objects held in outputerConfigs in place, so execute and the message
		// services see the table OID and slice type.
		for (FileOutputerConfig fileOutputerConfig : outputerConfigs.values()) {
			MetaXdr2CounterEntity metaXdr2CounterEntity = metaXdr2CounterEntityMap.get(fileOutputerConfig.getDestCode());
			fileOutputerConfig.setTableOid(metaXdr2CounterEntity.getTableOid());
			fileOutputerConfig.setSliceType(metaXdr2CounterEntity.getSliceType());
		}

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

	@SuppressWarnings("unchecked")
	@Override
	public Collection<?> execute(Collection<?> datas) {

		for (Map<String, String> message : (Collection<Map<String, String>>) datas) {
			// Returns null when no output config has this bizCode as its destination code.
			FileOutputerConfig fileOutputerConfig = outputerConfigs.get(message.get("bizCode"));
			
			//配置路径信息
			String localRoot = fileOutputerConfig.getFilePath();
			String localPath = message.get("fullName");
			// What follows the root. Root "/data/out" and "/data/out/x/f.parquet" give
			// "/x/f.parquet"; ParquetOutputUnit's fullName starts with its writer's URL.
			String remotePath = localPath.substring(localPath.indexOf(localRoot) + localRoot.length());

			// For example, writer service "hdfs1" selects the operator registered as
			// "hdfs1[upload]".
			String hdfsService = fileOutputerConfig.getWriterServiceName() + hdfsSuffix;
			HdfsOperator hdfsOperator = hdfsOperators.get(hdfsService);
			
			//上传hdfs
			logger.info("ParquetUpload4TerraceUnit upload file " + localPath + " to " + remotePath + " start...");
			long startTime = TimerUtil.currentTimeMillis;
			try {
				// A successful upload also deletes the local file.
				hdfsOperator.uploadAndDeleteLocal(localPath, remotePath);
				
				String localCheckFile = getCrcFile(localPath);
				// The CRC file is never uploaded here; it is only removed from local disk if
				// present.
				if(!localCheckFile.isEmpty()) {
					File file = new File(localCheckFile);
					if(file.exists()) {
						file.delete();
						logger.error("ParquetUpload4TerraceUnit local crc file delete success,file=" + localCheckFile);
					}
				}
			}catch(AppException e1) {
				logger.error("ParquetUpload4TerraceUnit hdfs upload error;localPath="+ localPath + ",remotePath=" + remotePath,e1);
				// A failed upload skips the rename and both notices for this file, so no receiver
				// is told about a file missing from HDFS.
				continue;
			}
			long cost = TimerUtil.currentTimeMillis - startTime;
			logger.info("ParquetUpload4TerraceUnit upload file " + localPath + " to " + remotePath + " success ! "
					+ "cost = " + cost + "ms");
			// From here on, "fullName" holds the HDFS root directory plus the relative path, and
			// this is what both notices carry.
			message.put("fullName", hdfsOperator.getRootDir() + remotePath);

			// 发送mq
			if (fileOutputerConfig.isSendMqMessage()) {
				try {
					// Uses the JMS senders registered in the shared JmsResource map, under the
					// service name from this destination's config, and sends the message map
					// itself.
					JmsSenderService jmsSender = JmsResource.getJmsSenderService().get(fileOutputerConfig.getJmsServiceName());
					jmsSender.sendMessage(message);
				} catch (Exception e) {
					// Each send has its own catch block, so a JMS failure doesn't prevent the
					// Kafka send.
					logger.error("jmsSender", e);
				}
			}

			// 发送kfk Message
			if (fileOutputerConfig.isSendKafkaMessage()) {
				try {
					MessageEntity messageEntity = new MessageEntity();
					// The map is wrapped as a "sqlldr" message entity and formatted by
					// KafkaMessageService, then keyed by the HDFS path on the configured topic.
					messageEntity.setMessageType("sqlldr");
					messageEntity.setMessageMap(message);
					KafkaProducers.get(fileOutputerConfig.getKafkaMsgServiceName()).send(
							fileOutputerConfig.getKafkaMsgTopic(), message.get("fullName"),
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
			// Each entry is written as "key:value," and the final character is cut off; for
			// example, {a=1, b=2} logs "Send jms message:a:1,b:2".
			logger.info(sb.toString().substring(0, sb.length() - 1));
		}

		// Nothing is passed downstream; the only results are the uploads and the notices.
		return null;
	}

	/**
	 * Derives the hidden CRC file name: "/out/x/f.parquet" gives "/out/x/.f.crc".
	 */
	private String getCrcFile(String file) {
		StringBuilder sb = Constants.getLocalStringBuilder();
		int headIndex = file.lastIndexOf("/");
		int tailIndex = file.lastIndexOf(".");
		String head = file.substring(0,headIndex+1);
		String tail = file.substring(headIndex+1,tailIndex);
		sb.append(head).append(".").append(tail).append(hdfsCheckFileSuffix);
		String checkFile = sb.toString();
		
		return checkFile;
	}

}
