/*
 * Groups Kafka-bound records into packages limited by line count or age, and turns ready packages
 * into keyed messages per service, topic and partition. init reads per-dispatch output settings
 * into maps keyed dispatchName|bizCode. It must run before prepare, which builds the transient
 * buffers and reads the statistics flag that init sets. Each execute call buffers the batch via
 * doPackage into a target → partition → Verkey → package-list tree. doCollect then emits each full
 * or timed-out package and keeps the rest for later calls. Target ids and their KafkaInfoEntity
 * are cached across calls and pruned by checkCapacity and clearCapacity once more than
 * max_capacity targets exist.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfig;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.util.DataTiltHashCodeFunction;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.shuffle.entity.AccessKafkaSerializeEntity;
import com.nokia.sai.stream.core.shuffle.entity.VerkeyEntity;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.KeywordEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.statistics.enums.StatusEnum;
import com.nokia.sai.stream.core.support.kafka.KafkaPartitioner;
import com.nokia.sai.stream.core.support.kafka.KafkaPartitionerBuilder4Canal;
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

/**
 * Kafka打包输出handler
 */
public class KafkaPackageUdefineUnit extends AbstractPackageUnit {

	private static final long serialVersionUID = -6035915215921178117L;

	private static final AppLogger logger = AppLoggerFactory.getLogger(KafkaPackageUdefineUnit.class);

	// <kafkaServiceName,<headerKey,target>>
	private transient Map<String, Map<String, Integer>> kafka2TargetMap = null;
	// <target,kafkainfo>
	private transient Map<Integer, KafkaInfoEntity> target2KafkaMap = null;
	// <target,partitionId,bizService,datas>
	private transient Map<Integer, Map<Integer, Map<VerkeyEntity, List<DataPackageEntity>>>> packageMap = null;

	/**
	 * Kafka sender settings by Kafka service name, loaded in init; a service with no entry gives a
	 * null config that is passed on to the partitioner builder.
	 */
	private Map<String, KafkaSenderConfig> kafkaServiceMap = null;

	/**
	 * Set only from the statistics.info.log setting in init; when false, prepare leaves
	 * statCollector null and no statistics are gathered.
	 */
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;

	// <target,头数据key>
	private Map<Integer, String> headerKeyMap;

	/**
	 * The settings maps below are keyed dispatchName|bizCode and filled in init only for
	 * dispatches of type kafka; isShare chooses whether a package header is a schema version id or
	 * the configured header.
	 */
	private Map<String, Boolean> isShareMap;
	private Map<String, String> kfkHeaderMap;
	private Map<String, String> kfkHeaderSeperatorMap;
	private Map<String, String> kfkLineSplitMap;
	private Map<String, Integer> kfkPkgLinesMap;
	private Map<String, Integer> kfkTimeOutMap;
	/**
	 * Counter code per key; in share mode it selects the version id inside verSchemaMap for the
	 * record's biz type.
	 */
	private Map<String, String> kafkaExcounterMap;

	/**
	 * 分片key的间隔符
	 */
	private static String KEY_LINK = "|";

	/**
	 * 最大缓存容量
	 */
	private int max_capacity = 10000;

	/**
	 * 清理标记
	 */
	private boolean clearFlag = false;

	@Override
	public void init() throws AppException {
		// Any failure while reading configs, not only the statistics flag, is rethrown as this one
		// AppException.
		try {
			if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}
			kafkaServiceMap = KafkaSenderConfigParser.getConfig();

			isShareMap = new HashMap<String, Boolean>();
			kfkHeaderMap = new HashMap<String, String>();
			kfkHeaderSeperatorMap = new HashMap<String, String>();
			kfkLineSplitMap = new HashMap<String, String>();
			kfkPkgLinesMap = new HashMap<String, Integer>();
			kfkTimeOutMap = new HashMap<String, Integer>();
			kafkaExcounterMap = new HashMap<String, String>();

			for (OutputEntity outputConfig : AccessConfigParser.getInstance().getOutputConfigList()) {
				String bizCode = outputConfig.getServiceName();
				for (DispatchEntity dispatchE : outputConfig.getDispatchs()) {
					if ("kafka".equals(dispatchE.getDispatchType())) {
						// Key example: dispatch d under service x gives "d|x"; a later kafka
						// dispatch with the same pair overwrites the values it sets.
						String key = dispatchE.getDispatchName() + KEY_LINK + bizCode;
						// 是否共享
						isShareMap.put(key, dispatchE.isShare());
						if (dispatchE.getKafkaHeader() != null) {
							kfkHeaderMap.put(key, dispatchE.getKafkaHeader());
						}
						if (dispatchE.getKfkHeaderSeparatorE() != null) {
							kfkHeaderSeperatorMap.put(key, dispatchE.getKfkHeaderSeparatorE());
						}
						if (dispatchE.getLineSplitE() != null) {
							kfkLineSplitMap.put(key, dispatchE.getLineSplitE());
						}
						// Lines per package fall back to 10 and timeout to 3000 when configured as
						// zero or less; doCollect multiplies the timeout by 1000, so 3000 means
						// 3,000,000 ms.
						if (dispatchE.getKafkaPkgLines() > 0) {
							kfkPkgLinesMap.put(key, dispatchE.getKafkaPkgLines());
						} else {
							kfkPkgLinesMap.put(key, 10);
							// 默认10
						}
						if (dispatchE.getTimeout() > 0) {
							kfkTimeOutMap.put(key, dispatchE.getTimeout());
						} else {
							kfkTimeOutMap.put(key, 3000);
						}
						kafkaExcounterMap.put(key, dispatchE.getExCounterCode());
					}
				}
			}

		} catch (Exception e) {
			throw new AppException("KafkaPackageUdefineUnit get statistics.info.log error!", e);
		}

	}

	@Override
	public void prepare() throws AppException {
		super.prepare();

		// The transient buffers are recreated here, so packages buffered before this call are
		// dropped.
		kafka2TargetMap = new HashMap<String, Map<String, Integer>>();
		target2KafkaMap = new HashMap<Integer, KafkaInfoEntity>();
		packageMap = new HashMap<Integer, Map<Integer, Map<VerkeyEntity, List<DataPackageEntity>>>>();

		headerKeyMap = new HashMap<Integer, String>(); // 头数据

		// statCollector is set only here, and doLogStats calls it without a null check, so it is
		// reached only when this flag was already true at prepare time.
		if (statistics_info_log) {
			statCollector = StatCollector.get();
		}
	}

	@Override
	public Collection<?> execute(Collection<?> datas) {
		// Packaging, capacity check, collection and clearing run in this order, so pruned target
		// info is dropped only after doCollect has used it for ready packages.
		doPackage(datas);
		checkCapacity();
		List<KeyedMessageEntity<String>> results = doCollect();
		clearCapacity();
		return results;
	}

	@Override
	protected void doPackage(Collection<?> datas) {
		for (Object obj : datas) {
			try {
				AccessKafkaSerializeEntity entity = (AccessKafkaSerializeEntity) obj;
				String dispatchName = entity.getDispatchName();
				String bizCode = entity.getVerkey().getBizCode();
				// The target id depends on Kafka service, dispatch and topic; bizCode only selects
				// the cache entry.
				int target = getKafkaTarget(bizCode, entity.getServiceName(), dispatchName, entity.getTopic());
				KafkaInfoEntity kafkaInfo = target2KafkaMap.get(target);
				KafkaPartitioner partitioner = kafkaInfo.getPartitioner();
				// A partitioner that failed at target creation is rebuilt for each record; the
				// rebuilt one is used for this record only and is not stored in kafkaInfo.
				if (partitioner == null) {
					partitioner = createKafkaPartitioner(kafkaServiceMap.get(entity.getServiceName()), entity.getTopic());
					if (partitioner == null) {
						logger.error("KafkaPackageUdefineUnit doPackage get partitioner fail,kafkaTopic=" + kafkaInfo.getTopic() + ",data=" + entity.getData());
						if (statistics_info_log) {
							doLogStats(bizCode, dispatchName, entity.getServiceName(), entity.getTopic(), StatusEnum.fail.name(), 1,
									entity.getData().length(), entity.getDataType());
						}
						continue;
					}
				}
				// The partition comes from the record key through the partitioner, whose rehash
				// function spreads keys that hash to 0, 1 or -1 at random.
				int partitionId = partitioner.getPartitionId(entity.getKey());
				Map<Integer, Map<VerkeyEntity, List<DataPackageEntity>>> partitionMap = packageMap.get(target);
				// First record for a target also stores its header key, this record's
				// dispatchName|bizCode; doCollect uses it for the settings of every package under
				// the target, whatever bizCode later records carry.
				if (partitionMap == null) {
					DataPackageEntity dataPkg = super.createDataPackageEntity(entity);
					Map<VerkeyEntity, List<DataPackageEntity>> bizMap = new HashMap<VerkeyEntity, List<DataPackageEntity>>();
					List<DataPackageEntity> dataPkgList = new ArrayList<DataPackageEntity>();
					dataPkgList.add(dataPkg);
					bizMap.put(entity.getVerkey(), dataPkgList);
					partitionMap = new HashMap<Integer, Map<VerkeyEntity, List<DataPackageEntity>>>();
					partitionMap.put(partitionId, bizMap);
					packageMap.put(target, partitionMap);
					headerKeyMap.put(target, dispatchName + KEY_LINK + entity.getVerkey().getBizCode());
				} else {
					Map<VerkeyEntity, List<DataPackageEntity>> bizMap = partitionMap.get(partitionId);
					if (bizMap == null) {
						DataPackageEntity dataPkg = super.createDataPackageEntity(entity);
						List<DataPackageEntity> dataPkgList = new ArrayList<DataPackageEntity>();
						dataPkgList.add(dataPkg);
						bizMap = new HashMap<VerkeyEntity, List<DataPackageEntity>>();
						bizMap.put(entity.getVerkey(), dataPkgList);
						partitionMap.put(partitionId, bizMap);
					} else {
						List<DataPackageEntity> dataPkgList = bizMap.get(entity.getVerkey());
						DataPackageEntity dataPkg = null; // 初始化pkg
						
						if (null == dataPkgList || dataPkgList.size() == 0) {//空的就添加
							dataPkgList = new ArrayList<DataPackageEntity>(); // 初始化pkgList
							dataPkg = super.createDataPackageEntity(entity); // 初始化pkg
							dataPkgList.add(dataPkg); //新的pkg添加到pkgList中
							bizMap.put(entity.getVerkey(), dataPkgList); //新的pkgList放到biz中
						} else { //不空则判断最后一个包是否已满，满了就新建包
							// Example with 10 lines per package: a last package holding 10 records
							// gets a new package for the 11th record, while one holding 9 takes
							// the record.
							List<Object> dataList = dataPkgList.get(dataPkgList.size() - 1).getDatas();// 获取已有数据
							StringBuilder sb = Constants.getLocalStringBuilder();
							sb.append(dispatchName).append(KEY_LINK).append(entity.getVerkey().getBizCode());
							// This lookup uses the record's own dispatchName|bizCode, while
							// doCollect uses the target's stored header key; a missing key means
							// one record per package.
							Integer pkLines = kfkPkgLinesMap.get(sb.toString());
							if (pkLines == null) {
								pkLines = 1; // 默认一行一个包
							}
							if (dataList.size() < pkLines.intValue()) { //不满，添加数据即可
								dataList.add(entity.getData());
							} else { //已满,新建包添加至pkgList
								dataPkgList.add(super.createDataPackageEntity(entity));
							}
						}
					}
				}
				// Counts one line and the data's character length as its size; the length is in
				// chars, not encoded bytes.
				if (statistics_info_log) {
					doLogStats(bizCode, dispatchName, entity.getServiceName(), entity.getTopic(), StatusEnum.success.name(), 1, entity.getData().length(),
							entity.getDataType());
				}

			} catch (Exception e) {
				// Any exception, including a ClassCastException from input that is not an
				// AccessKafkaSerializeEntity or data that is not a String, skips only that
				// entity. Later entities of the batch are still packaged.
				logger.error("KafkaPackageUdefineUnit doPackage error,", e);
			}
		}
		checkCapacity();
	}

	@Override
	protected List<KeyedMessageEntity<String>> doCollect() {
		// Walks the whole buffer on each call and prunes emptied containers lazily: a Verkey entry
		// goes once all its packages are sent, the partition entry on the next call, and the
		// target with its header key on the call after that.
		List<KeyedMessageEntity<String>> packages = new ArrayList<KeyedMessageEntity<String>>();
		Iterator<Entry<Integer, Map<Integer, Map<VerkeyEntity, List<DataPackageEntity>>>>> targetIter = packageMap.entrySet().iterator();
		while (targetIter.hasNext()) {
			Entry<Integer, Map<Integer, Map<VerkeyEntity, List<DataPackageEntity>>>> targetEntry = targetIter.next();
			Map<Integer, Map<VerkeyEntity, List<DataPackageEntity>>> partitionMap = targetEntry.getValue();
			Integer target = targetEntry.getKey();

			if (partitionMap.size() == 0) {
				targetIter.remove();
				headerKeyMap.remove(target);
			} else {
				String headerKey = headerKeyMap.get(target);
				Iterator<Entry<Integer, Map<VerkeyEntity, List<DataPackageEntity>>>> partitionIter = partitionMap.entrySet().iterator();
				while (partitionIter.hasNext()) {
					Entry<Integer, Map<VerkeyEntity, List<DataPackageEntity>>> partitionEntry = partitionIter.next();
					Map<VerkeyEntity, List<DataPackageEntity>> bizMap = partitionEntry.getValue();
					if (bizMap.size() == 0) {
						partitionIter.remove();
					} else {
						Iterator<Entry<VerkeyEntity, List<DataPackageEntity>>> bizIter = bizMap.entrySet().iterator();
						while (bizIter.hasNext()) {
							Entry<VerkeyEntity, List<DataPackageEntity>> bizEntry = bizIter.next();
							List<DataPackageEntity> dataPkgList = bizEntry.getValue();

							List<DataPackageEntity> tmpPkgs = new ArrayList<DataPackageEntity>();
							for (DataPackageEntity dataPkg : dataPkgList) {
								long startTime = dataPkg.getStartTime();
								List<Object> datas = dataPkg.getDatas();
								VerkeyEntity verkey = bizEntry.getKey();
								// Lines, timeout and header settings come from the target's header
								// key, not from the package's own Verkey.
								Integer pkLines = kfkPkgLinesMap.get(headerKey);
								if (pkLines == null) {
									pkLines = 1;
								}

								boolean sizeFlag = datas.size() >= pkLines;
								// Timeout defaults to 10 when the header key has no entry; values
								// count seconds, e.g. 5 means a package is sent once 5000 ms have
								// passed since its start time.
								Integer timeout = 10;
								if (kfkTimeOutMap.containsKey(headerKey)) {
									timeout = kfkTimeOutMap.get(headerKey);
								}
								// 已满或已超时则构建消息，否则保留该包
								if (sizeFlag || (TimerUtil.currentTimeMillis - startTime) >= (timeout * 1000)) {
									boolean isShare = true;
									String kfkHeader = "";
									String kfkheaderSeperator = "";
									String kfkLineSplit = "";
									
									if (isShareMap.containsKey(headerKey)){
										isShare = isShareMap.get(headerKey);
									}
									// In share mode the header is the version id and both
									// separators stay empty, so records are joined with nothing
									// between them.
									if (isShare == true) {
										String exCounterCode = kafkaExcounterMap.get(headerKey);//meta_output_share
										Integer verId = verSchemaMap.get(verkey.getBizType()).get(exCounterCode);//schemaMeta
										
										// 版本号不存在则失败
										if (verId == null) {
											// Because the continue also skips tmpPkgs, this
											// package is not put back into the list for a later
											// call.
											logger.error("KafkaPackageUdefineUnit doCollect versionId is null, please check metaOutputShare table ! bizCode = " + exCounterCode);
											// The package is skipped; messages built so far in
											// this call are kept.
											continue;
										}
										kfkHeader = verId + "";
									} else {
										if (kfkHeaderMap.containsKey(headerKey)) {
											kfkHeader = kfkHeaderMap.get(headerKey);
										}
										if (kfkHeaderSeperatorMap.containsKey(headerKey)) {
											kfkheaderSeperator = kfkHeaderSeperatorMap.get(headerKey);
										}
										if (kfkLineSplitMap.containsKey(headerKey)) {
											kfkLineSplit = kfkLineSplitMap.get(headerKey);
										}
									}

									// Example: header "H", separator "," and line split ";" with
									// records a and b give "H,a;b"; an empty header drops the
									// separator too.
									StringBuilder sb = Constants.getLocalStringBuilder();
									if ((kfkHeader.length()) > 0) {
										sb.append(kfkHeader).append(kfkheaderSeperator);
									}
									int len = datas.size();
									for (int i = 0; i < len; i++) {
										sb.append(datas.get(i));
										if (i < (len - 1)) {
											sb.append(kfkLineSplit);
										}
									}
									// Service and topic come from the cached target info; the
									// partition is the map key chosen in doPackage.
									KafkaInfoEntity kafkainfo = target2KafkaMap.get(targetEntry.getKey());
									KeyedMessageEntity<String> packageEntity = new KeyedMessageEntity<String>();
									packageEntity.setServiceName(kafkainfo.getServiceName());
									packageEntity.setTopic(kafkainfo.getTopic());
									packageEntity.setPartitionId(partitionEntry.getKey());
									packageEntity.setData(sb.toString());
									packages.add(packageEntity);
								} else {
									tmpPkgs.add(dataPkg);
								}

							}
							// All packages left unsent are kept, in order, as the list's entries.
							// If every package was sent, the Verkey entry is removed.
							if (!tmpPkgs.isEmpty()) { //有未发送的包则保留
								dataPkgList.clear(); //数据列表清空
								dataPkgList.addAll(tmpPkgs); //重新放入未发送的包
							} else {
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
	 * The target id is the String hash of "service_dispatch_topic", e.g. "s_d_t".hashCode(). The
	 * lookup key is bizCode, dispatchName and topic joined with "|", e.g. "x|d|t". Header keys that
	 * share service, dispatch and topic map to the same target and the same KafkaInfoEntity. The
	 * id is recomputed from the key, so it stays the same after clearCapacity clears the maps.
	 */
	private int getKafkaTarget(String bizCode, String serviceName, String dispatchName, String topic) {
		Map<String, Integer> topicMap = kafka2TargetMap.get(serviceName);
		StringBuilder sb = Constants.getLocalStringBuilder();//分片id=kafkaserver_dispatchName_topic
		sb.append(serviceName).append("_").append(dispatchName).append("_").append(topic);
		String key = sb.toString();
		sb = Constants.getLocalStringBuilder();//分片key=bizcode+dispatchName+topic
		sb.append(bizCode).append(KEY_LINK).append(dispatchName).append(KEY_LINK).append(topic);
		String headerKey = sb.toString();

		// First bizCode seen for a service builds its inner map and target info; the lookup just
		// below then finds the entry and skips the second block.
		if (topicMap == null) {
			int keyHashCode = key.hashCode();
			topicMap = new HashMap<String, Integer>();
			topicMap.put(headerKey, keyHashCode);
			kafka2TargetMap.put(serviceName, topicMap);

			KafkaInfoEntity kafkaInfo = new KafkaInfoEntity();
			kafkaInfo.setServiceName(serviceName);
			kafkaInfo.setTopic(topic);
			kafkaInfo.setPartitioner(createKafkaPartitioner(kafkaServiceMap.get(serviceName), topic));
			target2KafkaMap.put(keyHashCode, kafkaInfo);
		}
		Integer target = topicMap.get(headerKey);
		// Another bizCode, dispatch or topic under a known service adds an entry; when its id
		// equals an existing target, the put replaces that target's KafkaInfoEntity with a new one
		// and a new partitioner.
		if (target == null) {
			target = key.hashCode();
			topicMap.put(headerKey, target);

			KafkaInfoEntity kafkaInfo = new KafkaInfoEntity();
			kafkaInfo.setServiceName(serviceName);
			kafkaInfo.setTopic(topic);
			kafkaInfo.setPartitioner(createKafkaPartitioner(kafkaServiceMap.get(serviceName), topic));
			target2KafkaMap.put(target, kafkaInfo);
		}
		return target;
	}

	private void checkCapacity() {
		// Only target2KafkaMap is checked against max_capacity. The flag makes clearCapacity empty
		// kafka2TargetMap and drop target2KafkaMap entries without buffered packages after the
		// next doCollect.
		if (target2KafkaMap.size() > max_capacity) {
			clearFlag = true;
			logger.info("KafkaPackageUdefineUnit target2KafkaMap's size > {}, target2KafkaMap and kafka2TargetMap clear remarked...", max_capacity);
			logger.warn("checkCapacity packageMap size {}", packageMap.size());
		}
	}

	private void clearCapacity() {
		if (clearFlag) {
			clearFlag = false;
			// Keeps target info only for targets still in packageMap, including emptied ones not
			// yet pruned, so buffered packages can still be sent. With kafka2TargetMap emptied,
			// the next lookup for a service rebuilds its entry and replaces the kept
			// KafkaInfoEntity with a fresh one.
			target2KafkaMap.keySet().retainAll(packageMap.keySet());
			kafka2TargetMap.clear();
			logger.info("KafkaPackageUdefineUnit target2KafkaMap's size > {}, target2KafkaMap and kafka2TargetMap clear success...", max_capacity);
			logger.warn("clearCapacity packageMap size {}", packageMap.size());
		}
	}

	private KafkaPartitioner createKafkaPartitioner(KafkaSenderConfig kafkaSenderConfig, String topic) {
		try {
			// A new partitioner is built on each call, so targets never share one. Hash codes 0, 1
			// and -1 get a random group in [0, groupCount), e.g. groupCount 8 gives 0 to 7; other
			// codes are returned unchanged.
			KafkaPartitioner kafkaPatitioner = KafkaPartitionerBuilder4Canal.getKafkaPartitionerInstance(kafkaSenderConfig, topic, new DataTiltHashCodeFunction() {
				@Override
				public int reHashCode(int hashCode, int groupCount) {
					if (hashCode == 0 || hashCode == 1 || hashCode == -1) {
						return (int) (groupCount * Math.random());
					}
					return hashCode;
				}
			});
			return kafkaPatitioner;
		} catch (Exception e) {
			logger.error("KafkaPackageUdefineUnit createKafkaPartitioner error !", e);
			return null;
		}
	}

	/**
	 * Callers pass bizCode as serviceName and the Kafka service name as kafkaService; keywd 1
	 * marks the record as redo, any other value as org.
	 */
	private void doLogStats(String serviceName, String dispatchName, String kafkaService, String topic, String status, Object lines, Object size, int keywd) {
		try {
			StringBuilder sb = Constants.getLocalStringBuilder();
			// Dimension key example: "x`^d`^k`^t`^success`^org", split back into its six parts
			// below.
			sb.append(serviceName).append("`^").append(dispatchName).append("`^")
					.append(kafkaService).append("`^").append(topic).append("`^").append(status)
					.append("`^");
			if (keywd == 1) {
				sb.append(KeywordEnum.redo.name());
			} else {
				sb.append(KeywordEnum.org.name());
			}
			String dimKey = sb.toString();
			// 行数
			Map<String, Map<String, Object>> map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.rows.name(), lines);
			// 数据量字节
			if (map == null) {
				// The map from the rows call is kept if it is non-null, otherwise the sizebytes
				// call's result is used; only a non-empty result is turned into log entries.
				map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(), size);
			} else {
				statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(), size);
			}
			if (map != null && !map.isEmpty()) {
				for (String dim : map.keySet()) {
					String[] dims = StringUtil.split(dim, "`^");
					// 格式：service,dispatchName,kafkaService,topic,status,keyword
					if (dims.length == 6) {
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
						LogStatsEntity logStats = new LogStatsEntity();
						// service is dims[0] (the bizCode), subservice the dispatch, zone the
						// Kafka service and target the topic.
						logStats.setModule(ModuleEnum.canal.name());
						logStats.setService(dims[0]);
						logStats.setSubservice(dims[1]);
						logStats.setZone(dims[2]);
						logStats.setMedia(MediaEnum.kafka.name());

						logStats.setAction(ActionEnum.output.name());

						logStats.setTarget(dims[3]);
						logStats.setStatus(dims[4]);
						logStats.setKeyword(dims[5]);
						logStats.putDimVal(IndexEnum.rows.name(), rows);
						logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
						// sizeMB receives the same raw byte value as sizebytes.
						logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						statCollector.collect(logStats);
					} else {
						logger.error("KafkaPackageUdefineUnit doLogStats error,dimVal=" + dim + ",the dimVals is not match service,kafkaService,topic,status!");
					}
				}
				// The out statistics are cleared by key once the returned dimensions are reported.
				statCollector.clearByKey(StatsIDEnum.out.name());
			}
		} catch (Exception e) {
			// Statistics failures are only logged and never stop packaging.
			logger.error("KafkaPackageUdefineUnit doLogStats error,serviceName=" + serviceName + ",kafkaService=" + kafkaService + ",topic=" + topic + ",status=" + status, e);
		}
	}
}
