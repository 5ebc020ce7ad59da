/*
 * Polls a Kafka consumer of raw byte records, turns each record value into text with one charset
 * and routes it to input configs by business code. The code is the text before the first backtick,
 * or the record's topic when there is none. The first config listing that code splits the text
 * into lines and sends each line, as its own InOutEntity, to every grouping. A volatile state
 * written by doMessage steers the run loop: 0 polls, 1 pauses, 2 closes the consumer and ends.
 * setConsumer, setGroupings and setInputConfigs must all be called before run starts.
 */
package com.nokia.sai.stream.inout.inputer;

import com.nokia.sai.stream.core.config.biz.inputer.InputConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.constants.StatisticsEnum;
import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.framework.config.StaticGlobalConfig;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.util.StringUtil;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

public class KafkaBlendInputerThread implements Runnable, MessageHandler {
	private static final AppLogger logger = AppLoggerFactory.getLogger(KafkaBlendInputerThread.class);
	protected KafkaConsumer<byte[], byte[]> consumer = null;
	protected List<IGrouping> groupings;
	protected List<InputConfig> inputConfigs;
	/**
	 * Passed to consumer.poll, so it is the longest time in milliseconds that one poll waits for
	 * records.
	 */
	private Long kafkaConsumTime = 100L;
	private Charset charset;
	
	public KafkaBlendInputerThread() {
	}
	
	public KafkaBlendInputerThread(Long kafkaConsumTime){
		this.kafkaConsumTime = kafkaConsumTime;
	}
	
	public void setConsumer(KafkaConsumer<byte[], byte[]> consumer) {
		this.consumer = consumer;
	}
	
	public void setGroupings(List<IGrouping> groupings) {
		this.groupings = groupings;
	}
	
	public void setInputConfigs(List<InputConfig> inputConfigs){
		this.inputConfigs = inputConfigs;
		// Only the first config's encoding is used, so every config on this thread shares one
		// charset; an empty list throws here.
		charset = Charset.forName(inputConfigs.get(0).getEncoding());
	}	
	
	/**
	 * Static, so every instance shares it, and each run call overwrites it from global config.
	 */
	private static boolean statistics_info_log = false;
	private StatCollector statCollector = null;
	
	@Override
	public void run() {
		if(StaticGlobalConfig.getGlobalConfig("statistics.info.log")!=null) {
			// Boolean.valueOf gives true only for "true" in any letter case; any other value turns
			// statistics off and leaves statCollector null.
			statistics_info_log = Boolean.valueOf(StaticGlobalConfig.getGlobalConfig("statistics.info.log"));
			if(statistics_info_log){
				statCollector = StatCollector.get();
			}
		}
		logger.info(StatisticsEnum.action + "=Kafka inputer thread start,"+StatisticsEnum.service+"=KafkaBlendInputerThread");
		while (true) {
			// The state is read once per pass, so a stop or pause takes effect only after the
			// current poll batch has been handled.
			if(msgType == 2){
				closeConsumer();
				logger.warn(StatisticsEnum.action + "=Kafka inputer thread stop,"+StatisticsEnum.service+"=KafkaBlendInputerThread");
				return;
			}else if(msgType == 1){
				try {
					// While paused the thread wakes every 10 seconds, logs the pause and checks
					// the state again.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					closeConsumer();
					logger.warn(StatisticsEnum.action + "=Kafka inputer thread interrupted,"+StatisticsEnum.service+"=KafkaBlendInputerThread");
					return;
				}
				logger.warn(StatisticsEnum.action + "=Kafka inputer thread pause,"+StatisticsEnum.service+"=KafkaBlendInputerThread");
			}else{
			    try {
					ConsumerRecords<byte[], byte[]> records  = consumer.poll(kafkaConsumTime);
				    for (Iterator<ConsumerRecord<byte[], byte[]>> iterator = records.iterator(); iterator.hasNext();) {
				    	ConsumerRecord<byte[], byte[]> record = iterator.next();
						// Errors are caught per record, so one bad message is logged and the rest
						// of the batch is still handled.
						try {
							kafkaMsgExecute(record.topic(),record.value());
						} catch (RuntimeException e) {
							logger.error(StatisticsEnum.action+"=Kafka inputer thread messag execute Error,"+StatisticsEnum.service+"=KafkaBlendInputerThread",e);
						}
					}
				} catch (org.apache.kafka.common.errors.InterruptException e) {
					closeConsumer();
					logger.warn(StatisticsEnum.action + "=Kafka inputer thread interrupted,"+StatisticsEnum.service+"=KafkaBlendInputerThread");
					return;
				} catch (Throwable t) {
					logger.error(StatisticsEnum.action+"=Kafka inputer thread messag execute Error,"+StatisticsEnum.service+"=KafkaBlendInputerThread",t);
				}
			}
		}
	}
		
	
	protected void kafkaMsgExecute(String topic, byte[] kafkaMsgByte){
		String kafkaMsg ;
		try {
			kafkaMsg = new String(kafkaMsgByte, charset);
		} catch (Exception e) {
			logger.error("kafka msg encoding error!",e);
			return;
		}
		String kafkaMessageBizCode =null;
		int headsplit = kafkaMsg.indexOf("`");
		// Both -1 (no backtick) and 0 (backtick first) fall back to the topic and keep the message
		// whole. For "A01`x;y" the code is "A01" and the body is "x;y".
		if (headsplit <=0){
			kafkaMessageBizCode = topic;
		}else{
			kafkaMessageBizCode = kafkaMsg.substring(0,headsplit);
			kafkaMsg = kafkaMsg.substring(headsplit+1);
		}
		// The break below means only the first config whose code list holds the business code gets
		// the message.
		for (InputConfig kafkaInputConfig : inputConfigs) {
			if (!kafkaInputConfig.getKafkaMessageBizCodeList().contains(kafkaMessageBizCode)) continue;
			String[] dataArr = StringUtil.split(kafkaMsg, kafkaInputConfig.getLineSeparate());
			for (String data : dataArr) {
				// 发送到分组
				InOutEntity inOutEntity = new InOutEntity();
				inOutEntity.setBizCode(kafkaInputConfig.getSourceCode());
				inOutEntity.getDatas().add(data);
				// Each entity carries exactly one line, so the line count is always 1.
				inOutEntity.setLineCount(1);
				if(statistics_info_log){
					// The size recorded is the line's length in characters, not in encoded bytes.
					doLogStats(kafkaInputConfig.getSourceCode(), kafkaInputConfig.getKafkaServiceName(), kafkaInputConfig.getTopic(), data.length());
				}
				// The same entity instance goes to every grouping.
				for (IGrouping grouping : groupings) {
					grouping.send(inOutEntity);
				}
			}
			break;
		}
	}
	
	protected volatile int msgType = 0;

	@Override
	public void doMessage(MessageEntity message) {
		// Matching ignores case; any other topic or text leaves the state unchanged.
		if("stream.inputer.handle".equalsIgnoreCase(message.getTopicName())){
			if("start".equalsIgnoreCase(message.getMessage())){
				msgType = 0;
			}else if("pause".equalsIgnoreCase(message.getMessage())){
				msgType = 1;
			}else if("stop".equalsIgnoreCase(message.getMessage())){
				msgType = 2;
			}
		}
	}
	
	public void closeConsumer(){
		try {
			if(consumer != null){
				this.consumer.close();
			}
			// This is logged even when consumer was never set.
			logger.info("kafka consumer close success!");
		} catch (Exception e) {
			logger.error("kafka consumer close  error!",e);
		}
		
	}
	
	
	/**
	 * Counts one row and the line's size under a key made of source code, Kafka service name and
	 * topic joined by "`^". The rows call's returned map is used if it is not null, otherwise the
	 * sizebytes call's map is. Each key in that map that splits back into three parts becomes a
	 * LogStatsEntity, then the kafkaIn entries are cleared.
	 */
	private void doLogStats(String serviceName,String kafkaService,String topic,Object size){
		try {
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append(serviceName).append("`^").append(kafkaService).append("`^").append(topic);
			String dimKey = sb.toString();
			
			Map<String, Map<String, Object>> map = this.statCollector.doCollect(StatsIDEnum.kafkaIn.name(), dimKey, IndexEnum.rows.name(), 1l);
			if(map == null){
				map = this.statCollector.doCollect(StatsIDEnum.kafkaIn.name(), dimKey, IndexEnum.sizebytes.name(), size);
			}else{
				this.statCollector.doCollect(StatsIDEnum.kafkaIn.name(), dimKey, IndexEnum.sizebytes.name(), size);
			}
			if(map!=null && !map.isEmpty()){
				for (String dim : map.keySet()) {
					String[] dims = StringUtil.split(dim, "`^");
					// A key part that itself holds "`^" splits into more than three pieces, so
					// that entry is only logged as an error.
					if(dims.length == 3){
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
						
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.terrace.name());
						logStats.setService(dims[0]);
						logStats.setZone(dims[1]);
						logStats.setTarget(dims[2]);
						logStats.setMedia(MediaEnum.kafka.name());
						logStats.setAction(ActionEnum.input.name());
						
						logStats.putDimVal(IndexEnum.rows.name(), rows);
						logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
						// sizeMB is given the same raw byte value as sizebytes.
						logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						
						this.statCollector.collect(logStats);
					}else{
						logger.error("KafkaBlendInputerThread doLogStats error,dimVal="+dim+",the dimVals is not match service,kafkaService,topic!");
					}
				}
				this.statCollector.clearByKey(StatsIDEnum.kafkaIn.name());
			}
		} catch (Exception e) {
			logger.error("KafkaBlendInputerThread doLogStats error,serviceName="+serviceName+",kafkaservice="+kafkaService+",topic="+topic, e);
		}  
	}
}
