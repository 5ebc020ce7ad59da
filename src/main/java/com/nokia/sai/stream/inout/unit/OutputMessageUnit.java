/*
 * Sends file-description maps, keyed like those built by LocalOutputUnit.getMessage, to JMS,
 * Kafka, or both, as the config named by each map's "bizCode" selects. init loads the output
 * configs by dest code and the Kafka sender configs. prepare then builds the message formatter and
 * one KafkaProducer per sender config. A failed send is logged and the next send or message still
 * runs. doMessage closes every producer when it gets "close:kafka".
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfig;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.JmsSenderService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.jms.JmsResource;
import com.nokia.sai.stream.core.support.jms.entity.MessageEntity;
import com.nokia.sai.stream.core.support.kafka.KafkaProducer;
import com.nokia.sai.stream.inout.service.KafkaMessageService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OutputMessageUnit extends BatchUnit implements MessageHandler {
	private static final long serialVersionUID = 3626328736404119186L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(OutputMessageUnit.class);

	private Map<String, FileOutputerConfig> outputerConfigs;
	private Map<String, KafkaSenderConfig> kafkaSenderConfigs;
	/**
	 * One producer per Kafka sender service name, built in prepare.
	 */
	private transient Map<String, KafkaProducer> kafkaProducers;
	private transient KafkaMessageService kafkaMessageService;

	@Override
	public Collection<?> execute(Collection<?> datas) {
		// A null batch throws NullPointerException here. A map whose bizCode has no config throws
		// outside the try blocks and ends the batch.
		for (Map<String, String> message : (Collection<Map<String, String>>) datas) {
			FileOutputerConfig fileOutputerConfig = this.outputerConfigs.get(message.get("bizCode"));
			if (fileOutputerConfig.isSendMqMessage()) {
				try {
					// An unknown service name gives null, and the NullPointerException it causes
					// is caught and logged below.
					JmsSenderService jmsSender = JmsResource.getJmsSenderService()
							.get(fileOutputerConfig.getJmsServiceName());
					jmsSender.sendMessage(message);
					StringBuilder sb = Constants.getLocalStringBuilder();
					sb.append("Send mq message: ");
					sb.append("map = [");
					// Logs each entry as key=value followed by a comma, including after the last
					// one.
					for (String key : message.keySet()) {
						sb.append(key);
						sb.append("=");
						sb.append(message.get(key));
						sb.append(",");
					}
					sb.append("]");
					this.logger.info(sb.toString());
				} catch (Exception e) {
					this.logger.error("jmsSender", e);
				}
			}

			if (fileOutputerConfig.isSendKafkaMessage()) {
				try {
					MessageEntity messageEntity = new MessageEntity();
					// The type is fixed at "sqlldr" before KafkaMessageService turns the map into
					// the text to send.
					messageEntity.setMessageType("sqlldr");
					messageEntity.setMessageMap(message);
					String msg = this.kafkaMessageService.getMessage(messageEntity);

					this.kafkaProducers.get(fileOutputerConfig.getKafkaMsgServiceName())
							.send(fileOutputerConfig.getKafkaMsgTopic(), message.get("fullName"), msg);
					StringBuilder sb = Constants.getLocalStringBuilder();
					sb.append("Send kafka message: ");
					sb.append(msg);
					this.logger.info(sb.toString());
				} catch (Exception e) {
					this.logger.error("kafkaMsgSender", e);
				}
			}

		}

		// Returns null; no data is passed on from this unit.
		return null;
	}

	@Override
	public void prepare() throws AppException{
		this.kafkaMessageService = new KafkaMessageService();
		this.kafkaProducers = new HashMap<String, KafkaProducer>();
		for (String serviceName : this.kafkaSenderConfigs.keySet()) {
			KafkaProducer service = new KafkaProducer(this.kafkaSenderConfigs.get(serviceName));
			this.kafkaProducers.put(serviceName, service);
		}
	}

	@Override
	public void init() throws AppException {
		FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
		List<FileOutputerConfig> fileOutputerConfigList = fileOutputerConfigParser.getHdfsConfigList();
		this.outputerConfigs = new HashMap<String, FileOutputerConfig>();
		for (FileOutputerConfig fileOutputerConfig : fileOutputerConfigList) {
			this.outputerConfigs.put(fileOutputerConfig.getDestCode(), fileOutputerConfig);
		}

		// Parsed once here; prepare builds the producers from it.
		this.kafkaSenderConfigs = KafkaSenderConfigParser.getConfig();
	}

	@Override
	public void doMessage(com.nokia.sai.stream.core.entity.MessageEntity message) throws AppException {
		if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName()) 
				&& "close:kafka".equalsIgnoreCase(message.getMessage())) {
			// The plain "close" message is ignored here; LocalOutputUnit reacts to it instead.
			this.closeKafkaProducer();
		}
	}

	public void closeKafkaProducer() {
		try {
			// A null or empty map closes nothing but still logs success.
			if (this.kafkaProducers != null && this.kafkaProducers.size() > 0) {
				for (KafkaProducer producer : this.kafkaProducers.values()) {
					// Closed producers stay in the map. If one close throws, the remaining
					// producers are not closed and the error is logged.
					producer.close();
				}
			}
			this.logger.info("OutputMessageUnit close kafka success!");
		} catch (Exception e) {
			this.logger.error("OutputMessageUnit close kafka error,", e);
		}
	}

}
