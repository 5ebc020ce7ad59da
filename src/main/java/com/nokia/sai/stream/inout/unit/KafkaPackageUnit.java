/*
 * Buffers outgoing Kafka records into text packages and releases each one once it is full or old
 * enough. Each (service name, topic) pair gets a sequential integer target id, which keeps its
 * partitioner and its buffered data. Buffers are keyed by target, then by partition id, then by
 * verkey. execute runs doPackage on a batch and then doCollect, which turns every package that has
 * reached Constants.PACKAGE_SIZE records or Constants.PACKAGE_TIMEOUT in age into a
 * KeyedMessageEntity. Other packages stay buffered for later calls. When statistics.info.log is
 * set, each emitted package also updates output counters in the shared StatCollector.
 */
package com.nokia.sai.stream.inout.unit;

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
import java.util.Map.Entry;

public class KafkaPackageUnit extends AbstractPackageUnit {

	private static final long serialVersionUID = -6035915215921178117L;

	private static final AppLogger logger = AppLoggerFactory.getLogger(KafkaPackageUnit.class);

	/**
	 * Maps service name to topic to target id; together with target2KafkaMap it gives a two-way
	 * lookup that getKafkaTarget fills and keeps in step.
	 */
	private transient Map<String, Map<String, Integer>> kafka2TargetMap = null;
	/**
	 * Maps target id to its service, topic and partitioner; doCollect reads the service and topic
	 * for each emitted message from here.
	 */
	private transient Map<Integer, KafkaInfoEntity> target2KafkaMap = null;
	/**
	 * Buffered packages keyed by target id, then partition id, then verkey; records persist across
	 * execute calls until doCollect releases them.
	 */
	private transient Map<Integer, Map<Integer, Map<VerkeyEntity, DataPackageEntity>>> packageMap = null;

	/**
	 * Sender configuration per Kafka service name, loaded in init; the partitioner for each target
	 * is built from the entry for its service.
	 */
	private Map<String, KafkaSenderConfig> kafkaServiceMap = null;
	
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;

	/**
	 * Reads the statistics flag and the sender configuration. Boolean.valueOf treats any value
	 * other than a case-insensitive "true" as false, and a missing key leaves the flag false.
	 */
	@Override
	public void init() throws AppException {
		try {
			if(GlobalConfig.getConfigByKey("statistics.info.log")!=null){
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}
			kafkaServiceMap = KafkaSenderConfigParser.getConfig();
		} catch (Exception e) {
			throw new AppException("KafkaPackageUnit get statistics.info.log error!", e);
		}
	}

	/**
	 * The transient maps are created here rather than in field initializers, so every instance
	 * starts prepare with empty lookups and buffers. The StatCollector is obtained only when
	 * statistics are on, and doLogStats is only called in that case.
	 */
	@Override
	public void prepare() throws AppException {
		super.prepare();
		kafka2TargetMap = new HashMap<String, Map<String, Integer>>();
		target2KafkaMap = new HashMap<Integer, KafkaInfoEntity>();
		packageMap = new HashMap<Integer, Map<Integer, Map<VerkeyEntity, DataPackageEntity>>>();
		
		if (statistics_info_log) {//初始化序列化需要处理的状态信息
			statCollector = StatCollector.get();
		}

	}

	/**
	 * Returns only the packages ready in this round; records still under the size and age limits
	 * stay in packageMap.
	 */
	@Override
	public Collection<?> execute(Collection<?> datas) {
		doPackage(datas);
		return doCollect();
	}

	/**
	 * Any exception for one record, including a failed cast, is logged and only that record is
	 * skipped; the rest of the batch goes on.
	 */
	@Override
	protected void doPackage(Collection<?> datas) {
		for (Object obj : datas) {
			try {
				KafkaSerializeEntity entity = (KafkaSerializeEntity) obj;
				// get the target id
				int target = getKafkaTarget(entity.getServiceName(), entity.getTopic());
				KafkaInfoEntity kafkaInfo = target2KafkaMap.get(target);
				//get partition id
				KafkaPartitioner partitioner = kafkaInfo.getPartitioner();
				// A null partitioner means createKafkaPartitioner failed when the target was
				// registered, so building is tried again for this record; if it fails again, the
				// record is dropped.
				if(partitioner==null){ 
					//如果初始化没有正确，partitioner为空，则再执行一次初始化
					partitioner = createKafkaPartitioner(kafkaServiceMap.get(entity.getServiceName()),entity.getTopic());
					if (partitioner == null) {
						logger.error("KafkaPackageUnit doPackage get partitioner fail,kafkaTopic="+kafkaInfo.getTopic());
						continue;
					}
				}
				
				// Records with the same key get the same partition id, unless their hash is 0, 1
				// or -1, which reHashCode spreads at random.
				int partitionId = partitioner.getPartitionId(entity.getKey());
				

				// Each missing level (target, partition or verkey) starts a new package from the
				// current entity via createDataPackageEntity. Only when all three levels exist is
				// the record's data appended to the existing package.
				Map<Integer, Map<VerkeyEntity, DataPackageEntity>> partitionMap = packageMap
						.get(target);
				if (partitionMap == null) {
					DataPackageEntity dataPkg = super
							.createDataPackageEntity(entity);
					Map<VerkeyEntity, DataPackageEntity> bizMap = new HashMap<VerkeyEntity, DataPackageEntity>();
					bizMap.put(entity.getVerkey(), dataPkg);
					partitionMap = new HashMap<Integer, Map<VerkeyEntity, DataPackageEntity>>();
					partitionMap.put(partitionId, bizMap);
					packageMap.put(target, partitionMap);
					continue;
				}
				Map<VerkeyEntity, DataPackageEntity> bizMap = partitionMap
						.get(partitionId);
				if (bizMap == null) {
					DataPackageEntity dataPkg = super
							.createDataPackageEntity(entity);
					bizMap = new HashMap<VerkeyEntity, DataPackageEntity>();
					bizMap.put(entity.getVerkey(), dataPkg);
					partitionMap.put(partitionId, bizMap);
					continue;
				}
				DataPackageEntity dataPkg = bizMap.get(entity.getVerkey());
				if (dataPkg == null) {
					dataPkg = super.createDataPackageEntity(entity);
					bizMap.put(entity.getVerkey(), dataPkg);
					continue;
				}
				dataPkg.getDatas().add(entity.getData());
			} catch (Exception e) {
				logger.error("KafkaPackageUnit doPackage error,", e);
			}
		}
	}

	/**
	 * Walks target, partition and verkey. It builds one message per package that is due and
	 * removes that package from the buffer. Partition and target maps left empty by these removals
	 * are only pruned on a later call, by the size checks below.
	 */
	@Override
	protected List<KeyedMessageEntity<String>> doCollect() {
		List<KeyedMessageEntity<String>> packages = new ArrayList<KeyedMessageEntity<String>>();
		Iterator<Entry<Integer, Map<Integer, Map<VerkeyEntity, DataPackageEntity>>>> targetIter = packageMap
				.entrySet().iterator();
		while (targetIter.hasNext()) {
			Entry<Integer, Map<Integer, Map<VerkeyEntity, DataPackageEntity>>> targetEntry = targetIter
					.next();
			Map<Integer, Map<VerkeyEntity, DataPackageEntity>> partitionMap = targetEntry
					.getValue();
			if (partitionMap.size() == 0) {
				targetIter.remove();
				continue;
			}
			Iterator<Entry<Integer, Map<VerkeyEntity, DataPackageEntity>>> partitionIter = partitionMap
					.entrySet().iterator();
			while (partitionIter.hasNext()) {
				Entry<Integer, Map<VerkeyEntity, DataPackageEntity>> partitionEntry = partitionIter
						.next();
				Map<VerkeyEntity, DataPackageEntity> bizMap = partitionEntry
						.getValue();
				if (bizMap.size() == 0) {
					partitionIter.remove();
					continue;
				}
				Iterator<Entry<VerkeyEntity, DataPackageEntity>> bizIter = bizMap
						.entrySet().iterator();
				while (bizIter.hasNext()) {
					Entry<VerkeyEntity, DataPackageEntity> bizEntry = bizIter
							.next();
					DataPackageEntity dataPkg = bizEntry.getValue();
					long startTime = dataPkg.getStartTime();
					List<Object> datas = dataPkg.getDatas();
					// A package is held back only while it is both under PACKAGE_SIZE records and
					// younger than PACKAGE_TIMEOUT milliseconds; meeting either limit releases it.
					if (datas.size() < Constants.PACKAGE_SIZE
							&& TimerUtil.currentTimeMillis - startTime < Constants.PACKAGE_TIMEOUT) {
						continue;
					}

					VerkeyEntity verkey = bizEntry.getKey();
					Integer verId = verSchemaMap.get(verkey.getBizType()).get(
							verkey.getBizCode());
					// Without a version id for the bizCode the package cannot be encoded, so its
					// data is discarded rather than retried.
					if (verId == null) {
						logger.error("KafkaPackageUnit doCollect versionId is null, please check metaOutputShare table ! bizCode = "
								+ verkey.getBizCode());
						bizIter.remove();
						continue;
					}
					StringBuilder sb = Constants.getLocalStringBuilder();
					// The message is the version id, "@", then the records joined by "~^". For
					// example, version 7 with records a, b, c gives "7@a~^b~^c".
					sb.append(verId).append("@");
					int len = datas.size();
					for (int i = 0; i < len; i++) {
						sb.append(datas.get(i));
						if (i < len - 1) {
							sb.append("~^");
						}
					}
					bizIter.remove();
					
					KafkaInfoEntity kafkainfo = target2KafkaMap.get(targetEntry.getKey());
					KeyedMessageEntity<String> packageEntity = new KeyedMessageEntity<String>();
					packageEntity.setServiceName(kafkainfo.getServiceName());
					packageEntity.setTopic(kafkainfo.getTopic());
					packageEntity.setPartitionId(partitionEntry.getKey());
					packageEntity.setData(sb.toString());
					packages.add(packageEntity);
					// The string and its length are taken before doLogStats runs, and doLogStats
					// also calls Constants.getLocalStringBuilder.
					if (statistics_info_log) {
						doLogStats(verkey.getBizCode(),kafkainfo.getServiceName(),kafkainfo.getTopic(),StatusEnum.success.name(),len,sb.length());
					}
				}
			}
		}
		return packages;
	}

	/**
	 * Returns the id for the pair and registers it on first sight, building its partitioner at the
	 * same time.
	 */
	private int getKafkaTarget(String serviceName, String topic) {
		Map<String, Integer> topicMap = kafka2TargetMap.get(serviceName);
		if (topicMap == null) {
			// Ids come from target2KafkaMap's size, so they run 0, 1, 2 in order of first
			// appearance. For example, (svcA, t1) gets 0, then (svcA, t2) gets 1, then (svcB, t1)
			// gets 2.
			int targetId = target2KafkaMap.size();
			topicMap = new HashMap<String, Integer>();
			topicMap.put(topic, targetId);
			kafka2TargetMap.put(serviceName, topicMap);

			KafkaInfoEntity kafkaInfo = new KafkaInfoEntity();
			kafkaInfo.setServiceName(serviceName);
			kafkaInfo.setTopic(topic);
			kafkaInfo.setPartitioner(createKafkaPartitioner(kafkaServiceMap.get(serviceName),topic));
			target2KafkaMap.put(targetId, kafkaInfo);
		}
		Integer target = topicMap.get(topic);
		if (target == null) {
			target = target2KafkaMap.size();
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
	 * Returns null instead of throwing when building fails, so callers must check the result.
	 */
	private KafkaPartitioner createKafkaPartitioner(KafkaSenderConfig kafkaSenderConfig,String topic){
		try {
			KafkaPartitioner kafkaPatitioner = KafkaPartitionerBuilder.getKafkaPartitionerInstance(kafkaSenderConfig,topic,
					new DataTiltHashCodeFunction() {
						public int reHashCode(int hashCode, int groupCount) {
							// Hash codes 0, 1 and -1 are spread at random over [0, groupCount).
							// With groupCount 8 and Math.random() 0.6, the result is 4. Every
							// other hash code passes through unchanged.
							if (hashCode == 0 || hashCode == 1 || hashCode == -1) {
								return (int) (groupCount * Math.random());
							}
							return hashCode;
						}
					});
			return kafkaPatitioner;
		} catch (Exception e) {
			logger.error("KafkaPackageUnit createKafkaPartitioner error !",e);
		}
		return null;
	}
	/**
	 * The first dimension is whatever the caller passes as serviceName; doCollect passes the
	 * bizCode. Errors are logged and never reach doCollect.
	 */
	private void doLogStats(String serviceName, String kafkaService, String topic,String status, Object lines, Object size) {
		try {
			/*4个维度：服务名、输出kafka服务名、输出topic、sucess/fail*/
			StringBuilder sb  = Constants.getLocalStringBuilder();
			// The dimension key joins four values with "`^"; the loop below splits on the same
			// separator and keeps only keys with exactly four parts.
			sb.append(serviceName).append("`^").append(kafkaService).append("`^").append(topic).append("`^").append(status);
			String dimKey = sb.toString();
			// The first non-null map returned by the rows, sizebytes or msges calls is kept. When
			// it is non-empty, its entries are turned into log records.
			Map<String, Map<String, Object>> map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.rows.name(),lines);
			if (map == null) {
				map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey,IndexEnum.sizebytes.name(), size);
			}else{
				statCollector.doCollect(StatsIDEnum.out.name(), dimKey,IndexEnum.sizebytes.name(), size);
			}
			if (map == null) {
				map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey,IndexEnum.msges.name(), 1l);
			}else{
				statCollector.doCollect(StatsIDEnum.out.name(), dimKey,IndexEnum.msges.name(), 1l);
			}
			if (map != null && !map.isEmpty()) {
				for (String dim :map.keySet()) {
					String[] dims = StringUtil.split(dim, "`^");
					if (dims.length == 4) {
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
						Object msges = map.get(dim).get(IndexEnum.msges.name());
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.common.name());
						logStats.setService(dims[0]);
						logStats.setZone(dims[1]);//zone代表kafka 服务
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
					} else {
						logger.error("KafkaPackageUnit doLogStats error,dimVal="+dim+",the dimVals is not match service,kafkaService,topic,status!");
					}
				}
				// Counters under the "out" id are cleared after they are logged.
				statCollector.clearByKey(StatsIDEnum.out.name());
			}
		} catch (Exception e) {
			logger.error("KafkaPackageUnit doLogStats error,serviceName="+serviceName+",kafkaService="+kafkaService+",topic="+topic+",status="+status,e);
		}

	}
	
}
