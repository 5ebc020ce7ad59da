/*
 * Buffers incoming Kafka records into line packages for each destination topic, partition and
 * verkey, then emits full or aged packages as keyed messages. init reads the global statistics
 * flag and the per-destCode Kafka outputer settings, prepare builds the transient buffers, and
 * each execute call runs doPackage and then doCollect on one batch. doPackage maps service and
 * topic to an integer target and picks a partition through a cached partitioner. It then appends
 * the record to the newest package for that target, partition and verkey, or starts a new package.
 * doCollect walks the nested buffer, joins each due package into one string message, removes it,
 * and prunes maps that have become empty.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfig;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.util.DataTiltHashCodeFunction;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.shuffle.entity.KafkaSerializeEntity;
import com.nokia.sai.stream.core.shuffle.entity.VerkeyEntity;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.statistics.enums.StatusEnum;
import com.nokia.sai.stream.core.support.kafka.KafkaPartitioner;
import com.nokia.sai.stream.core.support.kafka.KafkaPartitionerBuilder;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.entity.DataPackageEntity;
import com.nokia.sai.stream.inout.entity.KafkaInfoEntity;
import com.nokia.sai.stream.inout.entity.KeyedMessageEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KafkaPackageDefineUnit extends AbstractPackageUnit {
	/**
	 * serial version uid
	 */
	private static final long serialVersionUID = -6035915215921178117L;
	
	/**
	 * define logger
	 */
	private static final AppLogger logger = AppLoggerFactory.getLogger(KafkaPackageDefineUnit.class);

	/**
	 * define kafka2TarMap @target
	 */
	private transient Map<String,Map<String,Integer>> kafka2TargetMap = null;
	
	/**
	 * define target2KafkaMap @kafkaInfo
	 */
	private transient Map<Integer,KafkaInfoEntity> target2KafkaMap = null;
	
	/**
	 * define package buffer @map
	 */
	private transient Map<Integer,Map<Integer,Map<VerkeyEntity,List<DataPackageEntity>>>> packageMap = null;
	
	/**
	 * define kafkaServiceMap
	 */
	private Map<String,KafkaSenderConfig> kafkaServiceMap = null;
	
	/**
	 * global config define
	 */
	private boolean statistics_info_log = false;
	/**
	 * Fetched in prepare only when statistics_info_log is true, and used only under that same
	 * flag.
	 */
	private StatCollector statCollector = null;
	/**
	 * The settings maps below are keyed by the outputer destCode filled in init, but they are read
	 * with the verkey's biz code, so the two must match.
	 */
	private Map<String,String> kfkHeaderMap;
	private Map<String,String> kfkHeaderSeperatorMap;
	private Map<String,String> kfkLineSplitMap;
	/**
	 * Every Kafka-type destCode gets an entry here and in kafkaNoDataWaitSecondsMap, because a
	 * zero config value falls back to a default.
	 */
	private  Map<String,Integer> kafkaPkgLinesMap;
	private  Map<String,Integer> kafkaNoDataWaitSecondsMap;
	/**
	 * init
	 */
	@Override
	public void init() throws AppException {
		// The maps are rebuilt on each init, so settings from an earlier init call are discarded.
		kfkHeaderMap = new HashMap<String,String>();
		kfkHeaderSeperatorMap = new HashMap<String,String>();
		kfkLineSplitMap = new HashMap<String,String>();
		kafkaPkgLinesMap = new HashMap<String,Integer>();
		kafkaNoDataWaitSecondsMap = new HashMap<String,Integer>();
		try{
			// If the key is missing the flag stays false; Boolean.valueOf yields true only for
			// "true", ignoring case.
			if(GlobalConfig.getConfigByKey("statistics.info.log") != null){
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}
			
			/**
			 * init kafkaServiceMap
			 */
			kafkaServiceMap = KafkaSenderConfigParser.getConfig();
			
			/**
			 * parse output file config
			 */
			FileOutputerConfigParser parser = new FileOutputerConfigParser();
			List<FileOutputerConfig> fileOutputerConfigList = parser.getConfigList();
			for(FileOutputerConfig fileOutputerConfig : fileOutputerConfigList ) {
				//Kafka type outputer
				if (fileOutputerConfig.getOutPutType() >= 5) {
					String kfkDestCode = fileOutputerConfig.getDestCode();
					if(fileOutputerConfig.getKafkaHeader()!=null){
						kfkHeaderMap.put(kfkDestCode, fileOutputerConfig.getKafkaHeader());
					}
					if(fileOutputerConfig.getKfkHeaderSeparator()!=null){
						kfkHeaderSeperatorMap.put(kfkDestCode, fileOutputerConfig.getKfkHeaderSeparator());
					}
					if(fileOutputerConfig.getKafkaLineSplitChar()!=null){
						kfkLineSplitMap.put(kfkDestCode, fileOutputerConfig.getKafkaLineSplitChar());
					}
					// Zero means the value is unset, so a package holds 10 lines by default.
					if(fileOutputerConfig.getKafkaPkgLines() != 0){
						kafkaPkgLinesMap.put(kfkDestCode, fileOutputerConfig.getKafkaPkgLines());
					}else{
						kafkaPkgLinesMap.put(kfkDestCode, 10);
					}
					// Zero means the value is unset, so the default is 3 seconds; doCollect
					// multiplies it by 1000 to compare against milliseconds.
					if(fileOutputerConfig.getKafkaNoDataWaitSeconds() != 0){
						kafkaNoDataWaitSecondsMap.put(kfkDestCode, fileOutputerConfig.getKafkaNoDataWaitSeconds());
					}else{
						kafkaNoDataWaitSecondsMap.put(kfkDestCode, 3);
					}
					
				}
					
			}
		}catch(Exception e){
			// Any failure while reading config lands here, including the Kafka and outputer
			// parsing, not only the statistics flag.
			throw new AppException("KafkaPackageDefineUnit get statistics.info.log error!",e);
		}
	}

	/**
	 * prepare
	 */
	@Override
	public void prepare() throws AppException {
		super.prepare();
		
		// These fields are transient runtime buffers and are created here, not in init, so prepare
		// must run before the first execute.
		kafka2TargetMap = new HashMap<String,Map<String,Integer>>();
		target2KafkaMap = new HashMap<Integer,KafkaInfoEntity>();
		packageMap = new HashMap<Integer,Map<Integer,Map<VerkeyEntity,List<DataPackageEntity>>>>();
		if(statistics_info_log){
			statCollector = StatCollector.get();
		}
	}
	
	/**
	 * execute handle
	 */
	@Override
	public Collection<?> execute(Collection<?> datas) {
		// Packaging runs first, so a package that fills up or ages out in this batch can be
		// emitted in the same call.
		doPackage(datas);
		return doCollect();
	}

	/**
	 * split KafkaEntity To PackageEntity
	 */
	@Override
	protected void doPackage(Collection<?> datas) {
		for(Object obj : datas){
			try{
				// A record of any other type throws here, is logged by the catch below, and is
				// skipped.
				KafkaSerializeEntity entity = (KafkaSerializeEntity)obj;
				int target = getKafkaTarget(entity.getServiceName(),entity.getTopic());
				KafkaInfoEntity kafkaInfo = target2KafkaMap.get(target);
				KafkaPartitioner partitioner = kafkaInfo.getPartitioner();
				// The partitioner stored in getKafkaTarget is null when its creation failed, so
				// creation is attempted again; if it still fails, the record is dropped.
				if(partitioner == null){
					partitioner = createKafkaPartitioner(kafkaServiceMap.get(entity.getServiceName()),entity.getTopic());
					if(partitioner == null){
						logger.error("KafkaPackageDefineUnit doPackage get partitioner fail; kafkaServiceName="+kafkaInfo.getServiceName()
								+", kafkaTopic="+kafkaInfo.getTopic());
						continue;
					}
				}
				
				/**
				 * compute partition id
				 */
				int partitionId = partitioner.getPartitionId(entity.getKey());
				
				// The buffer nests target, then partition id, then verkey, then a list of
				// packages; only the last package in each list receives new lines.
				Map<Integer,Map<VerkeyEntity,List<DataPackageEntity>>> partitionMap = packageMap.get(target);
				if(partitionMap == null){
					/**
					 * to init new map
					 */
					DataPackageEntity dataPkg = super.createDataPackageEntity(entity);
					
					List<DataPackageEntity> dataPkgList = new ArrayList<DataPackageEntity>();
					dataPkgList.add(dataPkg);
					
					Map<VerkeyEntity,List<DataPackageEntity>> bizMap = new HashMap<VerkeyEntity,List<DataPackageEntity>>();
					bizMap.put(entity.getVerkey(), dataPkgList);
					partitionMap = new HashMap<Integer,Map<VerkeyEntity,List<DataPackageEntity>>>();
					partitionMap.put(partitionId, bizMap);
					packageMap.put(target, partitionMap);
				}else{
					/**
					 * to get data pkg
					 */
					Map<VerkeyEntity,List<DataPackageEntity>> bizMap = partitionMap.get(partitionId);
					if(bizMap == null){
						/**
						 * to init
						 */
						DataPackageEntity dataPkg = super.createDataPackageEntity(entity);
						
						List<DataPackageEntity> dataPkgList = new ArrayList<DataPackageEntity>();
						dataPkgList.add(dataPkg);
						
						bizMap = new HashMap<VerkeyEntity,List<DataPackageEntity>>();
						bizMap.put(entity.getVerkey(), dataPkgList);
						partitionMap.put(partitionId, bizMap);
					}else{
						/**
						 * to be handled
						 */
						List<DataPackageEntity> dataPkgList = bizMap.get(entity.getVerkey());
						if(null == dataPkgList){
							dataPkgList = new ArrayList<DataPackageEntity>();
							DataPackageEntity dataPkg = super.createDataPackageEntity(entity);
							dataPkgList.add(dataPkg);
							bizMap.put(entity.getVerkey(), dataPkgList);
						} else {
							// Earlier packages in the list are already full and wait for
							// doCollect. Example: with a limit of 10 and a last package holding 10
							// lines, this record starts a second package.
							List<Object> dataList = dataPkgList.get(dataPkgList.size()-1).getDatas();
							
							// The limit is looked up by the verkey's biz code, which must match a
							// destCode loaded in init(). A missing entry throws on unboxing, and
							// the catch below then drops this record.
							if(dataList.size() < kafkaPkgLinesMap.get(entity.getVerkey().getBizCode())){
								dataList.add(entity.getData());
							} else {
								// Starts a new package from this record, which becomes the open
								// one.
								dataPkgList.add(super.createDataPackageEntity(entity));
							}
						}
					}
				}
			}catch(Exception e){
				// The catch sits inside the loop, so one bad record does not stop the rest of the
				// batch.
				logger.error("KafkaPackageDefineUnit doPackage error,",e);
			}
		}
	}
	
	/**
	 * do collect package to output
	 */
	@Override
	protected List<KeyedMessageEntity<String>> doCollect() {
		// Holds the messages produced in this pass; an empty list means nothing was due.
		List<KeyedMessageEntity<String>> packages = new ArrayList<KeyedMessageEntity<String>>();
		
		/**
		 * to handle every map
		 */
		Iterator<Map.Entry<Integer, Map<Integer,Map<VerkeyEntity,List<DataPackageEntity>>>>> targetIter = packageMap.entrySet().iterator();
		while(targetIter.hasNext()){
			Map.Entry<Integer, Map<Integer,Map<VerkeyEntity,List<DataPackageEntity>>>> targetEntry = targetIter.next();
			Map<Integer,Map<VerkeyEntity,List<DataPackageEntity>>> partitionMap = targetEntry.getValue();
			
			// Partition and target maps emptied in one pass are pruned only on a later pass,
			// because only verkey entries are removed inline.
			if(partitionMap.size() == 0){
				targetIter.remove();
			}else{
				Iterator<Map.Entry<Integer, Map<VerkeyEntity,List<DataPackageEntity>>>> partitionIter = partitionMap.entrySet().iterator();
				while(partitionIter.hasNext()){
					Map.Entry<Integer, Map<VerkeyEntity,List<DataPackageEntity>>> partitionEntry = partitionIter.next();
					Map<VerkeyEntity,List<DataPackageEntity>> bizMap = partitionEntry.getValue();
					
					if(bizMap.size() == 0){
						partitionIter.remove();
					} else {
						Iterator<Map.Entry<VerkeyEntity,List<DataPackageEntity>>> bizIter = bizMap.entrySet().iterator();
						while(bizIter.hasNext()){
							Map.Entry<VerkeyEntity,List<DataPackageEntity>> bizEntry = bizIter.next();
							List<DataPackageEntity> dataPackageEntityList = bizEntry.getValue();
							
							Iterator<DataPackageEntity> dataPackageIter = dataPackageEntityList.iterator();
							while(dataPackageIter.hasNext()){
								DataPackageEntity dataPkg = dataPackageIter.next();
								
								long startTime = dataPkg.getStartTime();
								List<Object> datas = dataPkg.getDatas();
								VerkeyEntity verkey = bizEntry.getKey();
								
								// A package is due when it has reached its line limit or has aged
								// past its wait time. Example: with a wait of 3, a package started
								// at 1000 ms is due at 4000 ms, because 3000 >= 3000, even if it
								// holds one line.
								if(datas.size() >= kafkaPkgLinesMap.get(verkey.getBizCode())
										|| (TimerUtil.currentTimeMillis -startTime) >= (kafkaNoDataWaitSecondsMap.get(verkey.getBizCode()) * 1000)){

									StringBuilder sb = Constants.getLocalStringBuilder();
									String kfkHeader = kfkHeaderMap.get(verkey.getBizCode());
									String kfkHeaderSeperator = kfkHeaderSeperatorMap.get(verkey.getBizCode());
									// A header prefix is added only when both the header and its
									// separator are non-empty.
									if(kfkHeader!=null&&!"".equals(kfkHeader)&&kfkHeaderSeperator!=null&&!"".equals(kfkHeaderSeperator)){
										sb.append(kfkHeader).append(kfkHeaderSeperator);
									}
									String kfkLineSplit = kfkLineSplitMap.get(verkey.getBizCode());
									int len = datas.size();
									// The split string goes between lines, not after the last one:
									// lines a, b and c joined by "|" give "a|b|c".
									for(int i=0;i<len;i++){
										sb.append(datas.get(i));
										if(i<(len-1)){
											sb.append(kfkLineSplit);
										}
									}
									
									/**
									 * data to send
									 */
									dataPackageIter.remove();
									// The target key leads back to the service and topic recorded
									// for it in getKafkaTarget.
									KafkaInfoEntity kafkainfo = target2KafkaMap.get(targetEntry.getKey());
									KeyedMessageEntity<String> packageEntity = new KeyedMessageEntity<String>();
									packageEntity.setServiceName(kafkainfo.getServiceName());
									packageEntity.setTopic(kafkainfo.getTopic());
									// The partition chosen in doPackage travels with the message.
									packageEntity.setPartitionId(partitionEntry.getKey());
									packageEntity.setData(sb.toString());
									packages.add(packageEntity);
									
									if(statistics_info_log){
										// The statistics receive the line count and the character
										// length of the built message.
										doLogStats(verkey.getBizCode(), kafkainfo.getServiceName(), kafkainfo.getTopic(), StatusEnum.success.name(), len ,sb.length());
									}
								}
							}
							// A verkey is removed once all of its packages have been sent, so a
							// later record creates a fresh list.
							if(dataPackageEntityList.size() == 0){
								bizIter.remove();
							}
						}
					}
				}
			}
		}
		return packages;
	}
	
	/**
	 * get kafka target from this cache
	 * @param serviceName
	 * @param topic
	 * @return target
	 */
	private int getKafkaTarget(String serviceName, String topic){
		// The two-level cache goes from service to topic, and the target is the hashCode of
		// "service_topic". The first time a pair is seen, this method records its KafkaInfoEntity
		// and partitioner in target2KafkaMap.
		Map<String,Integer> topicMap = kafka2TargetMap.get(serviceName);
		if(topicMap == null){
			String key = serviceName + "_" + topic;
			int keyHashCode = key.hashCode();	
			topicMap = new HashMap<String,Integer>();
			topicMap.put(topic, keyHashCode);
			kafka2TargetMap.put(serviceName, topicMap);
			
			KafkaInfoEntity kafkaInfo = new KafkaInfoEntity();
			kafkaInfo.setServiceName(serviceName);
			kafkaInfo.setTopic(topic);
			kafkaInfo.setPartitioner(createKafkaPartitioner(kafkaServiceMap.get(serviceName),topic));
			target2KafkaMap.put(keyHashCode, kafkaInfo);
		}
		
		Integer target = topicMap.get(topic);
		// Handles a service that is already known with a topic that has not been seen yet, using
		// the same steps as above.
		if(target == null){
			String key = serviceName + "_" + topic;
			target = key.hashCode();	
			topicMap.put(topic, target);
			
			KafkaInfoEntity kafkaInfo = new KafkaInfoEntity();
			kafkaInfo.setServiceName(serviceName);
			kafkaInfo.setTopic(topic);
			kafkaInfo.setPartitioner(createKafkaPartitioner(kafkaServiceMap.get(serviceName),topic));
			target2KafkaMap.put(target, kafkaInfo);
		}
		return target;
	}
	
	/**
	 * private method
	 * create kafka partitioner for the topic, null on failure
	 */
	private KafkaPartitioner createKafkaPartitioner(KafkaSenderConfig kafkaSenderConfig, String topic){
		try{
			// The hash function passed to the builder spreads keys whose hash codes would
			// otherwise crowd onto few partitions.
			KafkaPartitioner kafkaPatitioner = KafkaPartitionerBuilder.getKafkaPartitionerInstance(kafkaSenderConfig,topic, new DataTiltHashCodeFunction(){
				@Override
				public int reHashCode(int hashCode, int partitionCount) {
					// Hash codes 0, 1 and -1 are sent to a random partition in [0,
					// partitionCount). Example: with 8 partitions and a random value of 0.6, the
					// result is 4. Every other hash code is returned unchanged.
					if(hashCode == 0 || hashCode == 1 || hashCode == -1) {
						return (int)(partitionCount * Math.random());
					}
					return hashCode;
				}
			});
			return kafkaPatitioner;
		}catch(Exception e){
			// Failure yields null, which doPackage checks before using the partitioner.
			logger.error("KafkaPackageDefineUnit createKafkaPartitioner error !",e);
			return null;
		}
	}
	
	/**
	 * 
	 * @param serviceName
	 * @param kafkaService
	 * @param topic
	 * @param status
	 * @param lines
	 * @param size
	 */
	private void doLogStats(String serviceName, String kafkaService, String topic, String status, Object lines, Object size){
		try{
			StringBuilder sb = Constants.getLocalStringBuilder();
			// The dimension key joins four fields with "`^"; it is split back into those four
			// parts further down.
			sb.append(serviceName).append("`^").append(kafkaService).append("`^").append(topic).append("`^").append(status);
			String dimKey = sb.toString();
			
			// The first non-null map returned by the three index collects is kept as the snapshot
			// to emit; the later calls still record their index.
			Map<String,Map<String,Object>> map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.rows.name(), lines);
			if(map == null){
				map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name() , size);
			}else{
				statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name() , size);
			}
			
			if(map == null){
				map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.msges.name() , 1l);
			}else{
				statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.msges.name() , 1l);
			}
			
			if(!(map == null || map.isEmpty())){
				for(String dim : map.keySet()){
					String[] dims = StringUtil.split(dim, "`^");
					// Only keys with exactly four parts map onto service, zone, target and status.
					if(dims.length == 4){
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
						Object msges = map.get(dim).get(IndexEnum.msges.name());
						
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.terrace.name());
						logStats.setService(dims[0]);
						logStats.setZone(dims[1]);
						logStats.setMedia(MediaEnum.kafka.name());
						logStats.setAction(ActionEnum.output.name());
						logStats.setTarget(dims[2]);
						logStats.setStatus(dims[3]);
						logStats.putDimVal(IndexEnum.rows.name(), rows);
						logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
						// sizeMB receives the same raw sizebytes value.
						logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						logStats.putDimVal(IndexEnum.msges.name(), msges);
						statCollector.collect(logStats);
					}else{
						logger.error("KafkaPackageDefineUnit doLogStats error,dimVal="+dim
								+",the dimVals is not match service,kafkaService,topic,status!");
					}
				}
				
				// The out statistics are cleared after emitting, so the next snapshot starts from
				// empty.
				statCollector.clearByKey(StatsIDEnum.out.name());
			}
		}catch(Exception e){
			// Statistics errors are only logged, so doCollect still returns its packages.
			logger.error("KafkaPackageDefineUnit doLogStats error,serviceName="+serviceName+",kafkaService="+kafkaService
					+",topic="+topic+",status="+status,e);
		}
	}
}
