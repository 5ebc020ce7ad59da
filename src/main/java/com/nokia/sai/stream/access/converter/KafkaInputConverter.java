/*
 * Turns each raw message from a queue topic into one QueueEntity per line and pushes them to the
 * grouping given through setGrouping, optionally recording row and size counts. init reads the
 * input configs and builds a topic-to-service map. prepare needs those configs and builds the
 * header and line-separator tables and the AccessKafkaInputResolver from them. convert then finds
 * the service by the message topic when that topic is in the map, or by a header the resolver
 * finds in the message body. Results leave only through the grouping, so convert returns null.
 */
package com.nokia.sai.stream.access.converter;

import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.interfaces.service.AccessKafkaInputResolver;
import com.nokia.sai.stream.access.util.ReportTime2DateUtil;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.KafkaInputEntity;
import com.nokia.sai.stream.core.entity.KeyValueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.framework.grouping.GroupingHandle;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KafkaInputConverter extends BaseConverter implements GroupingHandle {

	private static final long serialVersionUID = -3737519826343753598L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(KafkaInputConverter.class);

	/**
	 * Maps each message header value to the service that owns it; filled in prepare and handed to
	 * the resolver.
	 */
	private Map<String, String> header2BizCodeMap;
	/**
	 * Line separator for each service, used by the resolver to cut a message into lines.
	 */
	private Map<String, String> lineSeparatorMap;
	private AccessKafkaInputResolver kfkInResolver;

	private HashMap<String, InputEntity> inputConfigs;
	/**
	 * Topic to service name, merged from every input config; when two configs list the same topic,
	 * the one merged later wins.
	 */
	private HashMap<String, String> kfkTop2headMap;
	/**
	 * One header separator serves every input: an input later in map iteration order that sets one
	 * replaces the earlier value, and a shared input sets "@".
	 */
	private String headSeparator = "`";

	/**
	 * Turns on doLogStats; false when the global key statistics.info.log is absent.
	 */
	private boolean statistics_info_log = false;

	private StatCollector statCollector = null;
	private IGrouping grouping;
	

	@Override
	public void init() throws AppException {
		inputConfigs = AccessConfigParser.getInstance().getInputConfigMap();
		try {
			// The key is optional; Boolean.valueOf gives true only for "true" in any letter case.
			if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}
			kfkTop2headMap = new HashMap<String, String>();
			for (String key : inputConfigs.keySet()) {
				InputEntity inputEntity = inputConfigs.get(key);
				kfkTop2headMap.putAll(inputEntity.getKfkTop2HeadMap());
			}
		} catch (Exception e) {
			throw new AppException("KafkaInputConverter init error!", e);
		}
	}

	@Override
	public void prepare() throws AppException {
		try {
			// Stays null until a shared input is met; the version map is fetched again for every
			// shared input.
			Map<String, Integer> datasourceBizCode2VerMap = null;
			header2BizCodeMap = new HashMap<String, String>();
			lineSeparatorMap = new HashMap<String, String>();
			for (String serviceName : inputConfigs.keySet()) {
				InputEntity inputEntity = inputConfigs.get(serviceName);
				if (inputEntity.isShare()) {
					// shared inputs are identified by the datasource version as header
					try {
						datasourceBizCode2VerMap = MetaDataResource.getBizCode2VerMap(0);
					} catch (Exception e) {
						logger.error("KafkaInputConverter prepare getBizCode2VerMap error!", e);
					}
					header2BizCodeMap.put(String.valueOf(datasourceBizCode2VerMap.get(serviceName)), serviceName);
					headSeparator = "@";
					lineSeparatorMap.put(serviceName, "~^");
				} else {
					String kafkaHeader = inputEntity.getKfkHeader();
					if (kafkaHeader == null || "".equals(kafkaHeader)) {
						// An input with no header is registered under the empty string key.
						header2BizCodeMap.put("", serviceName);
					} else {
						// A header list such as "A,B" registers both "A" and "B" for this service.
						String[] headers = StringUtil.split(kafkaHeader, ",");
						for (String str : headers) {
							header2BizCodeMap.put(str, serviceName);
						}
					}
					if (inputEntity.getKfkHeaderSeparatorE() != null && !"".equals(inputEntity.getKfkHeaderSeparatorE())) {
						headSeparator = inputEntity.getKfkHeaderSeparatorE();
					}

					if (inputEntity.getLineSplitE() != null && !"".equals(inputEntity.getLineSplitE())) {
						lineSeparatorMap.put(serviceName, inputEntity.getLineSplitE());
					} else {
						// Default line separator when the input sets none.
						lineSeparatorMap.put(serviceName, "\r\n");
					}
				}
			}
			// The collector is only fetched when statistics are on, and doLogStats is only called
			// under the same flag.
			if (statistics_info_log) {
				statCollector = StatCollector.get();
			}
			// Comes last, after all three tables are complete.
			kfkInResolver = new AccessKafkaInputResolver(header2BizCodeMap, headSeparator, lineSeparatorMap);
		} catch (Exception e) {
			throw new AppException("KafkaInputConverter prepare error!", e);
		}
	}

	/**
	 * Any failure, including data that is not a KafkaInputEntity, is logged and yields null, so
	 * one bad message does not stop the stream.
	 */
	@Override
	public Object convert(Object data) {
		try {
			KafkaInputEntity kafkaInputEntity = (KafkaInputEntity) data;
			return doResolve(kafkaInputEntity);
		} catch (Exception e) {
			logger.error("KafkaInputConverter convert error!", e);
			return null;
		}
	}

	/**
	 * Decodes the message bytes with the charset the message carries and sends one QueueEntity per
	 * non-empty line; always returns null.
	 */
	public QueueEntity doResolve(KafkaInputEntity kafkaInputEntity) throws Exception {
		String topic = kafkaInputEntity.getTopic();
		String kafkaMsg = new String(kafkaInputEntity.getMsgBytes(), kafkaInputEntity.getCharset());
		String serviceName = "";
		// Line numbers restart at 1 for each message and advance only for non-empty lines, so the
		// lines "a", "", "b" get numbers 1 and 2.
		long linenum=1;
		if (this.kfkTop2headMap.containsKey(topic)) {
			serviceName = this.kfkTop2headMap.get(topic);
			// Known topic: the service comes from the topic, with no header lookup.
			List<String> msgList = this.kfkInResolver.readObjectList(serviceName, kafkaMsg);
			if (!msgList.isEmpty()) {
				if (statistics_info_log) {
					// The row count includes empty lines, and the size is the character length of
					// the decoded text, not its byte count.
					this.doLogStats(serviceName, topic, msgList.size(), kafkaMsg.length());
				}
				// All lines of one message share one file name, e.g. service "svcA" and topic "t1"
				// give "svcA_t1_" followed by the slice of the current time.
				String filename = serviceName + "_" + topic + "_" + ReportTime2DateUtil.getSliceTime(new Date(),"5");
				for (String str : msgList) {
					if ("".equals(str)) {
						continue;
					}
					QueueEntity queueE = new QueueEntity();
					queueE.setServiceName(serviceName);
					queueE.setTopic(topic);
					queueE.setFileName(filename);
					queueE.setData(str);
					queueE.setLineNum(linenum++);
					this.grouping.send(queueE);
				}
			}
		} else {
			// Unknown topic: the resolver picks the service from the message header and returns it
			// together with the lines.
			KeyValueEntity<String, String[]> kvObjs = this.kfkInResolver.readObjectList(kafkaMsg);
			// Nothing resolved or no lines: the message is dropped without stats.
			if (kvObjs == null || kvObjs.getValue().length == 0) {
				return null;
			}
			serviceName = kvObjs.getKey();
			String[] lines = kvObjs.getValue();
			if (statistics_info_log) {
				this.doLogStats(serviceName, topic, lines.length, kafkaMsg.length());
			}
			String filename = serviceName + "_" + topic + "_" + ReportTime2DateUtil.getSliceTime(new Date(),"5");

			for (String line : lines) {
				if (!"".equals(line)) {
					QueueEntity queueE = new QueueEntity();
					queueE.setServiceName(serviceName);
					queueE.setTopic(topic);
					queueE.setFileName(filename);
					queueE.setData(line);
					queueE.setLineNum(linenum++);
					this.grouping.send(queueE);
				}
			}
		}
		return null;
	}

	/**
	 * Adds rows and size to the key service`^topic. When the collector returns a non-empty map of
	 * keys, each key becomes a LogStatsEntity and the convert stats are cleared.
	 */
	private void doLogStats(String serviceName, String topic, Object num, Object size) {
		try {
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append(serviceName).append("`^").append(topic);
			String dimKey = sb.toString();
			Map<String, Map<String, Object>> map = this.statCollector.doCollect(StatsIDEnum.convert.name(), dimKey, IndexEnum.rows.name(), num);
			// The size is always recorded; the map to publish comes from the rows call, or from
			// the size call when the rows call returned null.
			if (map == null) {
				map = this.statCollector.doCollect(StatsIDEnum.convert.name(), dimKey, IndexEnum.sizebytes.name(), size);
			} else {
				this.statCollector.doCollect(StatsIDEnum.convert.name(), dimKey, IndexEnum.sizebytes.name(), size);
			}
			if (map != null && !map.isEmpty()) {
				for (String dim : map.keySet()) {
					// Keys are split back into service and topic; a name containing "`^" gives
					// more than two parts, and that key is only logged.
					String[] dims = StringUtil.split(dim, "`^");
					if (dims.length == 2) {
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.canal.name());
						logStats.setService(dims[0]);
						logStats.setAction(ActionEnum.input.name());
						logStats.setTarget(dims[1]);
						logStats.setMedia(MediaEnum.kafka.name());
						logStats.putDimVal(IndexEnum.rows.name(), rows);
						logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
						logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						this.statCollector.collect(logStats);
					} else {
						logger.error("KafkaInputConverter doLogStats error,dimVal=" + dim + ",the dimVals is not match service,topic!");
					}
				}
				// Clears the convert stats once, after every key in the map is handled.
				this.statCollector.clearByKey(StatsIDEnum.convert.name());
			}
		} catch (Exception e) {
			// Statistics failures are logged here and never reach doResolve.
			logger.error("KafkaInputConverter doLogStats error,serviceName=" + serviceName, e);
		}
	}

	/**
	 * Must be set before convert runs, since doResolve sends through it directly.
	 */
	@Override
	public void setGrouping(IGrouping grouping) {
		this.grouping = grouping;
	}
}
