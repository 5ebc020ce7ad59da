/*
 * Uploads finished local Parquet files to HDFS and then announces each upload on JMS or Kafka,
 * with the routing for each file taken from dispatch settings. init reads the output, HDFS, JMS
 * and Kafka settings and indexes each dispatch by its service name plus its dispatch name. prepare
 * must run after init: it builds the HDFS operators, JMS senders, Kafka producers and the message
 * assembler from those settings. execute then handles each message map in turn: it uploads the
 * file, deals with its local CRC companion, rewrites "fullName" to the HDFS location and passes
 * the map to sendMessage, which formats and sends one notice per configured message type.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfigParser;
import com.nokia.sai.stream.core.config.jms.JmsConfig;
import com.nokia.sai.stream.core.config.jms.JmsConfigParser;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfig;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.JmsSenderService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.hdfs.HdfsOperator;
import com.nokia.sai.stream.core.support.jms.JmsSenderServiceImpl;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;
import com.nokia.sai.stream.core.support.kafka.KafkaProducer;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.service.MessageAccembleService;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ParquetUpload4CanalUnit extends BatchUnit {

	private static final AppLogger logger = AppLoggerFactory.getLogger(ParquetUpload4CanalUnit.class);
	private static final long serialVersionUID = 4049054141982002537L;

	private List<OutputEntity> outputConfigs;
	/**
	 * Keyed by serviceName followed directly by dispatchName, with no separator; execute and
	 * sendMessage build the same key from a message's "bizCode" and "dispatchName".
	 */
	private HashMap<String, DispatchEntity> dispatchConfigs;

	private JmsConfig jmsConfig;

	private Map<String, HdfsConfig> hdfsConfigs;
	private Map<String, KafkaSenderConfig> kafkaSenderConfigs;

	/**
	 * Transient, so Java serialization skips these; prepare rebuilds them from the config maps
	 * above.
	 */
	private transient Map<String, HdfsOperator> hdfsOperators;
	private transient Map<String, KafkaProducer> kafkaProducers;
	private transient Map<String, JmsSenderService> jmsSenderMap;

	private MessageAccembleService messageAssembleService;

	/**
	 * Appended to a dispatch's HDFS service name to choose the operator, so only HDFS configs
	 * whose names end in "[upload]" are ever used for uploads here.
	 */
	private String hdfsSuffix = "[upload]";
	private String hdfsCheckFileSuffix = ".crc";

	@Override
	public void init() throws AppException {
		logger.info("Parquet4CanalOutputUnit.init()");
		
		// load detail output config for application
		hdfsConfigs = HdfsConfigParser.getInstance().getConfig();
		outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
		dispatchConfigs = new HashMap<String, DispatchEntity>();
		for (int i = 0; i < outputConfigs.size(); i++) {
			OutputEntity outputEntity = outputConfigs.get(i);
			for (int j = 0; j < outputEntity.getDispatchs().size(); j++) {
				DispatchEntity dispatchEntity = outputEntity.getDispatchs().get(j);
				// For example, service "billing" with dispatch "d1" gives the key "billingd1"; a
				// later dispatch with the same key replaces the earlier one.
				dispatchConfigs.put(outputEntity.getServiceName() + dispatchEntity.getDispatchName(), dispatchEntity);
			}
		}
		
		// load output config for application
		outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
		hdfsConfigs = HdfsConfigParser.getInstance().getConfig();
		
		JmsConfigParser parser = new JmsConfigParser();		
		jmsConfig = parser.getConfig(Constants.CONFIG_PATH + "commons/jmsConfig.xml");
		kafkaSenderConfigs = KafkaSenderConfigParser.getConfig();
	}
	
	@Override
	public void prepare() throws AppException {
		//load hdfs config
		hdfsOperators = new HashMap<String, HdfsOperator>();
		// One operator per HDFS config, under the config's own name, including the "[upload]"
		// entries that execute looks up.
		Iterator<?> iter = hdfsConfigs.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			hdfsOperators.put(entry.getKey().toString(),
					new HdfsOperator((HdfsConfig) entry.getValue()));
		}
		
		//init
		if (!outputConfigs.isEmpty()) {
			jmsSenderMap = new HashMap<String, JmsSenderService>();
			// A missing or empty producer list leaves jmsSenderMap empty, so ETL sends are only
			// logged as errors.
			if(jmsConfig.getProducerList()!=null && jmsConfig.getProducerList().size()>0) {
				JmsSenderService service;
				for (MqThemeEntity config : jmsConfig.getProducerList()) {
					service = new JmsSenderServiceImpl(config);
					jmsSenderMap.put(config.getServiceName(), service);
				} 
			}
			
			kafkaProducers = new HashMap<String, KafkaProducer>();
			for (String serviceName : kafkaSenderConfigs.keySet()) {
				KafkaProducer service = new KafkaProducer(kafkaSenderConfigs.get(serviceName));
				kafkaProducers.put(serviceName, service);
			}
			
			messageAssembleService = new MessageAccembleService();
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override	
	public Collection<?> execute(Collection<?> datas) {
		
		for(Map<String, String> message : (Collection<Map<String, String>>)datas) {			
			//配置路径信息
			DispatchEntity dispatchEntity = dispatchConfigs.get(message.get("bizCode")+message.get("dispatchName")); 
			String localRoot = dispatchEntity.getHdfsPath();
			String localPath = message.get("fullName");
			// Removes every occurrence of the dispatch's root from the path; for example, root
			// "/data/hdfs" and "/data/hdfs/biz/f.parquet" give "/biz/f.parquet".
			String remotePath = localPath.replace(localRoot, "");

			String hdfsService = dispatchEntity.getHdfsService() + hdfsSuffix;
			HdfsOperator hdfsOperator = hdfsOperators.get(hdfsService);
			//上传hdfs
			logger.info("ParquetUpload4CanalUnit upload file " + localPath + " to " + remotePath + " start...");
			long startTime = TimerUtil.currentTimeMillis;
			try {
				// The local file is deleted as part of a successful upload, so the same message
				// can't be uploaded again from here.
				hdfsOperator.uploadAndDeleteLocal(localPath, remotePath);
				
				String localCheckFile = getCrcFile(localPath);
				// With sendCheckFile set, the CRC file goes to the same relative location; its
				// failure is only logged and doesn't stop the message from being sent.
				if(dispatchEntity.isSendCheckFile()) {
					String destCheckFile = localCheckFile.replace(localRoot, "");
					try {
						hdfsOperator.uploadAndDeleteLocal(localCheckFile, destCheckFile);
					}catch(AppException e2) {
						logger.error("ParquetUpload4CanalUnit hdfs check file upload error;localCheckFile=" + localCheckFile + ",destCheckFile=" + destCheckFile, e2);
					}
				}else if(!localCheckFile.isEmpty()) {
					File file = new File(localCheckFile);
					if(file.exists()) {
						file.delete();
						logger.error("ParquetUpload4CanalUnit local crc file delete success,file=" + localCheckFile);
					}
				}
			}catch(AppException e1) {
				logger.error("ParquetUpload4CanalUnit hdfs upload error;localPath="+ localPath + ",remotePath=" + remotePath,e1);
				// A failed main upload skips the rename and all messaging for this file and moves
				// on to the next message.
				continue;
			}
			long cost = TimerUtil.currentTimeMillis - startTime;
			logger.info("ParquetUpload4CanalUnit upload file " + localPath + " to " + remotePath + " success ! "
					+ "cost = " + cost + "ms");
			// Receivers see the HDFS path: the operator's root directory plus the relative path,
			// which is also the Kafka key in sendMessage.
			message.put("fullName", hdfsOperator.getRootDir() + remotePath);
			
			//记录发送消息
			try {
				// A sending failure is logged for this message only; the other messages in the
				// batch are still processed.
				sendMessage(message);			
			}catch(AppException e) {
				logger.error("ParquetUpload4CanalUnit send message error,msg="+message,e);
			}
		}
		// Nothing is passed downstream; the only results are the uploads and the notices.
		return null;
	}
	
	/**
	 * Builds the hidden CRC name beside a file: "/data/a/f.parquet" has head "/data/a/" and tail
	 * "f", giving "/data/a/.f.crc".
	 */
	private String getCrcFile(String file) {
		StringBuilder sb = Constants.getLocalStringBuilder();
		int headIndex = file.lastIndexOf("/");
		int tailIndex = file.lastIndexOf(".");
		String head = file.substring(0,headIndex+1);
		String tail = file.substring(headIndex+1,tailIndex);
		sb.append(head).append(".").append(tail).append(hdfsCheckFileSuffix);

		return sb.toString();
	}
	
	/**
	 * Each entry of the dispatch's message-type array is checked against the three known types and
	 * triggers one send; an entry that matches none of them sends nothing, and a repeated entry
	 * sends twice.
	 */
	public void sendMessage(final Map<String, String> message) throws AppException {
		String msg = "";
		try {
			String serviceName = message.get("bizCode");
			String dispatchName = message.get("dispatchName");
			DispatchEntity dispatchEntity = dispatchConfigs.get(serviceName+dispatchName);
			// A null or empty array sends nothing.
			if(dispatchEntity.getSendMessageArray()!=null && dispatchEntity.getSendMessageArray().length>0) {
				for(String messageType : dispatchEntity.getSendMessageArray()) {
					// ETL: an XML notice built from the whole map, sent through the JMS sender
					// named by the dispatch.
					if(messageType.equals("ETL")) {
						msg = messageAssembleService.getXmlMsg(message);
						logger.info("send MQ message:" + msg);
						JmsSenderService jmsService = jmsSenderMap.get(dispatchEntity.getJmsService());
						if(jmsService!=null) {
							jmsService.sendMessage(msg);
						}else {
							logger.error("Parquet4CanalOutputUnit sendMessage error,jmsService is null,please check,serviceName={},dispatchName={}",serviceName,dispatchName);
						}
					}
					// CARPO: an XML notice in the Carpo layout, sent to the dispatch's Kafka topic
					// with the HDFS path as the record key.
					if(messageType.equals("CARPO")) {
						msg = messageAssembleService.getXmlMsg4Carpo(message);
						logger.info("send CARPO message:" + msg);
						KafkaProducer kfkProducer=kafkaProducers.get(dispatchEntity.getKafkaService());
						if(kfkProducer!=null)
							kfkProducer.send(dispatchEntity.getKafkaTopic(), message.get("fullName"), msg);
						else {
							logger.error("Parquet4CanalOutputUnit sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",serviceName,dispatchName);
						}
					}
					// LOACH: a string notice, sent through the same Kafka service and topic as
					// CARPO.
					if(messageType.equals("LOACH")) {
						msg = messageAssembleService.getStrMsg(message);
						logger.info("send LOACH message:" + msg);
						KafkaProducer kfkProducer=kafkaProducers.get(dispatchEntity.getKafkaService());
						if(kfkProducer!=null)
							kfkProducer.send(dispatchEntity.getKafkaTopic(), message.get("fullName"), msg);
						else {
							logger.error("Parquet4CanalOutputUnit sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",serviceName,dispatchName);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing dispatch, is wrapped in AppException, so execute
			// logs it and goes on.
			throw new AppException("Parquet4CanalOutputUnit sendMessage exception:", e);
		}
	}
}
