/*
 * Reads byte records from a Kafka consumer in a loop and forwards each one, either unchanged or
 * split by an optional resolver class loaded by name, as a KafkaInputEntity to every configured
 * grouping. doMessage, called from the message framework, sets the volatile msgType field, and the
 * run loop checks it on every pass to consume, pause or stop. The consumer, groupings, encoding
 * and resolver must be set before run starts. When the global "statistics.info.log" flag is true,
 * message counts and byte sizes are gathered per service and topic.
 */
package com.nokia.sai.stream.inout.inputer;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.constants.StatisticsEnum;
import com.nokia.sai.stream.core.entity.KafkaInputEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.framework.config.StaticGlobalConfig;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.IXmlResolver;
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
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

public class KafkaInputerThread implements Runnable , MessageHandler {
	private static final AppLogger logger = AppLoggerFactory.getLogger(KafkaInputerThread.class);
	
	protected KafkaConsumer<byte[],byte[]> consumer = null;
	
	protected List<IGrouping> groupings;
	
	protected String kafkaservice;
	
	protected String kafkatopic;
	
	protected String encoding;
	
	private Charset charset;
	
	private String resolver;
	
	private IXmlResolver xmlResoslver;
	
	/**
	 * Timeout in milliseconds passed to every consumer.poll call; it bounds how long one pass can
	 * wait before a pause or stop request is seen.
	 */
	private Long kafkaConsumTime = 100l;//kafka拉取数据的超时时间(毫秒)
	
	public KafkaInputerThread(){
		
	}
	
	public KafkaInputerThread(Long kafkaConsumTime){
		this.kafkaConsumTime = kafkaConsumTime;
	}
	
	public void setConsumer(KafkaConsumer<byte[],byte[]> consumer){
		this.consumer = consumer;
	}
	
	public void setGroupings(List<IGrouping> groupings){
		this.groupings = groupings;
	}
	
	public void setKafkaservice(String kafkaservice){
		this.kafkaservice = kafkaservice;
	}
	
	public void setKafkatopic(String kafkatopic){
		this.kafkatopic = kafkatopic;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
		// The Charset is resolved once here. Charset.forName throws on a null or unknown name, so
		// a bad encoding fails at configuration time rather than later in run.
		this.charset = Charset.forName(encoding);
	}
	
	public void setResolver(String resolver){
		this.resolver = resolver;
	}
	
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;
	
	@Override
	public void run() {
		// Read once at thread start; statCollector is obtained only when the flag is true, and
		// doLogStats relies on that.
		if(null != StaticGlobalConfig.getGlobalConfig("statistics.info.log")){
			this.statistics_info_log = Boolean.valueOf(StaticGlobalConfig.getGlobalConfig("statistics.info.log"));
			if(statistics_info_log){
				statCollector = StatCollector.get();
			}
		}

		logger.info(StatisticsEnum.action+"=Kafka inputer thread start,"+StatisticsEnum.service+"=KafkaInputerThread");

		// The resolver class needs a public no-arg constructor; if instantiation fails, the thread
		// returns before polling anything.
		if(resolver != null && !"".equals(resolver)){
			try {
				xmlResoslver = (IXmlResolver)(Class.forName(resolver).newInstance());
			} catch (Exception e) {
				logger.error("kafka xmlResoslver instance error!",e);
				return;
			}
		}

		// msgType: 0 = consume, 1 = pause, 2 = stop
		while(true){
			// msgType is checked again after each poll batch, so a stop takes effect at most one
			// batch late; once the loop breaks, a later "start" does not resume it.
			if(msgType==2){
				closeConsumer();
				logger.warn(StatisticsEnum.action+"=Kafka inputer thread stop,"+StatisticsEnum.service+"=KafkaInputerThread");
				break;
			}else if(msgType==1){
				// While paused, nothing is polled; the loop sleeps 10 seconds and checks msgType
				// again, so a resume can lag by up to that long.
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					closeConsumer();
					logger.warn(StatisticsEnum.action+"=Kafka inputer thread interrupted,"+StatisticsEnum.service+"=KafkaBlendInputerThread");
					return;
				}
				logger.warn(StatisticsEnum.action+"=Kafka inputer thread pause,"+StatisticsEnum.service+"=KafkaInputerThread");
			}else{
				try{
					// Throwable is caught so the loop survives poll or downstream failures, but
					// the rest of the current batch is skipped after the first failing record.
					ConsumerRecords<byte[], byte[]> records = consumer.poll(kafkaConsumTime);
					for (ConsumerRecord<byte[], byte[]> record : records){
						kafkaMsgExecute(record.value(),record.topic());
					}
				}catch(Throwable t){
					logger.error(StatisticsEnum.action+"=Kafka inputer thread messag execute Error,"+StatisticsEnum.service+"=KafkaInputerThread",t);
				}
			}
		}
	}

	/**
	 * With a resolver, the bytes are decoded using the encoding name and each returned object is
	 * converted with String.valueOf, re-encoded with charset and sent separately; a null or empty
	 * result sends nothing. Any exception drops only this record.
	 */
	protected void kafkaMsgExecute(byte[] kafkaMsgByte,String topic){
		try{
			if(xmlResoslver != null){
				Object[] datas = xmlResoslver.resolverXmlMessage(new String(kafkaMsgByte,encoding));
				if(datas != null && datas.length>0){
					for(Object data:datas){
						sendKafkaMessage(topic,String.valueOf(data).getBytes(charset));
					}
				}
			}else{
				sendKafkaMessage(topic,kafkaMsgByte);
			}
		}catch(Exception e){
			logger.error("kafka msg encoding error!",e);
		}
	}

	/**
	 * Every grouping receives the same entity instance, and the statistics count the byte length
	 * passed here, so each resolver piece is counted as its own message.
	 */
	public void sendKafkaMessage(String topic,byte[] kafkaMsgByte){
		KafkaInputEntity kafkaInputEntity = new KafkaInputEntity(charset);
		kafkaInputEntity.setTopic(topic);
		kafkaInputEntity.setMsgBytes(kafkaMsgByte);
		for(IGrouping grouping:groupings){
			grouping.send(kafkaInputEntity);
		}

		if(statistics_info_log){
			doLogStats(kafkaservice,topic,kafkaMsgByte.length);
		}
	}
	
	/**
	 * Written by doMessage on the messaging thread and read by the run loop: 0 consume, 1 pause, 2
	 * stop.
	 */
	protected volatile int msgType = 0;
	@Override
	public void doMessage(MessageEntity message) {
		// Only this topic is handled; any other text leaves msgType unchanged.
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
	
	/**
	 * Close failures are logged and not rethrown, so the stop and interrupt paths always finish; a
	 * null consumer is skipped.
	 */
	public void closeConsumer(){
        try{
        	if(consumer != null){
        		consumer.close();
        	}
            logger.info("kafka consumer close success!");
        }catch(Exception e){
            logger.error("kafka consumer close  error!",e);
        }
	}
	
	/**
	 * The dimension key joins service and topic with "`^", e.g. service "svcA" and topic "t1" give
	 * "svcA`^t1"; each call adds one message and its byte size under that key.
	 */
	private void doLogStats(String kafkaService,String topic,Object size){
		try{
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append(kafkaService).append("`^").append(topic);

            String dimKey = sb.toString();

            // If the msges call returns null, the map returned by the sizebytes call is used
            // instead; when a non-empty map comes back, its entries are turned into log records.
            Map<String,Map<String,Object>> map = statCollector.doCollect(StatsIDEnum.kafkaIn.name(),dimKey,IndexEnum.msges.name(),1l);
            if(map == null){
                map = statCollector.doCollect(StatsIDEnum.kafkaIn.name(),dimKey,IndexEnum.sizebytes.name(),size);
            }else{
                statCollector.doCollect(StatsIDEnum.kafkaIn.name(),dimKey,IndexEnum.sizebytes.name(),size);
            }
            if(map != null && !map.isEmpty()){
                for(String dim:map.keySet()){
                	String[] dims = StringUtil.split(dim, "`^");
                	// A key that does not split into exactly two parts, for example because the
                	// service or topic itself contains "`^", is logged and skipped.
                	if(dims.length == 2){
	                    Object msges = map.get(dim).get(IndexEnum.msges.name());
	                    Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());

	                    LogStatsEntity logStats = new LogStatsEntity();
	                    logStats.setModule(ModuleEnum.common.name());
	                    logStats.setZone(dims[0]);
	                    logStats.setTarget(dims[1]);
	                    logStats.setMedia(MediaEnum.kafka.name());
	                    logStats.setAction(ActionEnum.consume.name());
	                    logStats.putDimVal(IndexEnum.msges.name(),msges);
	                    logStats.putDimVal(IndexEnum.sizebytes.name(),sizebytes);
	                    logStats.putDimVal(IndexEnum.sizeMB.name(),sizebytes);
	                    statCollector.collect(logStats);
                	}else{
                		logger.error("KafkaInputerThread doLogStats error,dimVal="+dim+",the dimVals is not match kafkaService,topic!");
                	}
                }
                // All kafkaIn entries are cleared after being emitted, so the next batch counts
                // from zero.
                statCollector.clearByKey(StatsIDEnum.kafkaIn.name());
            }
		}catch(Exception e){
			logger.error("KafkaInputerThread doLogStats error,kafkaService="+kafkaService+",topic="+topic,e);
		}
	}
}
