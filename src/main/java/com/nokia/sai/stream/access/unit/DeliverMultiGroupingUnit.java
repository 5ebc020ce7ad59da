/*
 * Routes each access output record to a downstream grouping chosen by service and dispatch
 * filters. When a send fails or a rule says so, it hands the record's text either to a local write
 * component's queues or to per-key local error data files. setParams builds configMap from
 * parameters. init loads per-key paths, line endings, timeouts, size limits and send rules, each
 * keyed as service|dispatch|type, and prepare builds either the local send grouping or the file
 * and database helpers, depending on sendFlag. execute sets per-message fields through transData,
 * resolves a grouping key through getSendKey and getkey, and then applies the deal code from
 * sendDealMap. trigger, called separately, closes files that are due and records each one through
 * RedoTaskDBOperator, queuing the SQL while the database status is negative.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.service.ErrorFileOutputService;
import com.nokia.sai.stream.access.service.RedoTaskDBOperator;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.AccessSendConfig;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.biz.access.SendOutPutEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessEsInOutEntity;
import com.nokia.sai.stream.core.entity.AccessFtpInOutEntity;
import com.nokia.sai.stream.core.entity.AccessHbaseInOutEntity;
import com.nokia.sai.stream.core.entity.AccessHdfsInOutEntity;
import com.nokia.sai.stream.core.entity.AccessSdtpInOutEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.grouping.MultiGroupingHandle;
import com.nokia.sai.stream.core.framework.grouping.RandomGrouping;
import com.nokia.sai.stream.core.framework.grouping.abs.BlockingQueueGrouping;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.shuffle.entity.AccessKafkaSerializeEntity;
import com.nokia.sai.stream.core.shuffle.entity.KafkaSerializeEntity;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

public class DeliverMultiGroupingUnit extends ItemUnit implements
		MultiGroupingHandle, MessageHandler, Trigger {

	private static final long serialVersionUID = 1L;
	private static final AppLogger logger = AppLoggerFactory
			.getLogger(DeliverMultiGroupingUnit.class);
	/**
	 * Downstream groupings keyed by the values stored in configMap; execute picks one with the key
	 * that getkey returns.
	 */
	public Map<String, IGrouping> groupings;
	/**
	 * Built by initFilterConfig: service name to dispatch name, where the value is either a
	 * grouping key String (dispatch given without cities) or a map from city to grouping key.
	 */
	private Map<String, Map<String, Object>> configMap;// 存放分发的配置进行过滤的配置[servicecode:[JY[0,12,14]]]
	private static final String FILENAME_SEPERATOR = "#";
	private static final String KEY_SEPERATOR = "|";

	private static final String FILE_EXT = ".dat";

	/**
	 * Output definitions per service name, read in init and walked by loadDeliverConfig to fill
	 * the per-key maps below.
	 */
	private HashMap<String, OutputEntity> outputConfigs;

	/**
	 * Close timeout in milliseconds per service|dispatch|type key, passed to each new
	 * ErrorFileOutputService.
	 */
	private HashMap<String, Long> threadTimeoutMap;

	/**
	 * File size limit per key, taken from the dispatch's file max data size and passed to
	 * ErrorFileOutputService.
	 */
	private HashMap<String, Long> maxSizeMap;

	/**
	 * Error file directory per key; a key with no non-empty path gets no file, and sendData writes
	 * nothing for it.
	 */
	private HashMap<String, String> errorDataPathMap;

	/**
	 * Set by doMessage on a close message; the next trigger closes every open file and then resets
	 * it.
	 */
	private transient boolean isCloseFile = false;

	/**
	 * True after prepare or after a reload message; the next execute reloads the deliver config
	 * and clears it.
	 */
	private transient boolean deliverFlag = false;

	private RedoTaskDBOperator redoTaskDBOperator;

	/**
	 * Open error files per key, created on first write in sendData and removed in trigger after
	 * closing.
	 */
	private transient Map<String, ErrorFileOutputService> output2localErrServices;

	/**
	 * Keys closed during one trigger pass, removed after the loop so the map is not changed while
	 * its key set is iterated.
	 */
	private List<String> keyList;

	/**
	 * This field and the next three hold the current message's values. transData sets them and
	 * getSendKey, getkey, sendData and execute read them, so transData must run first, and
	 * concurrent execute calls would share them.
	 */
	private String dispatchName = "";// 分发点

	private String serviceName = "";

	private String dispatchType = "";// 分发类型

	private String sliceTimeStr = "";

	/**
	 * Text form of the current record, built by sendData.
	 */
	private String jsonStr = "";

	/**
	 * When true, fallback records go to the local write component's queues instead of local files,
	 * and trigger does nothing.
	 */
	private boolean sendFlag = false;// 是否需要写本地发送kafka的开关

	private String componentName;// 下级kafka组件名

	private BlockingQueueGrouping localSendGrouping;// 下级kafka关联

	private List<BlockingQueue<Object>> queueList;// 下级kafka队列

	/**
	 * When true, execute calls the blocking send with no fallback; otherwise it tries
	 * nonBlockingSend writeSendTimes times before handing the record to sendData.
	 */
	private boolean isBlockSend = false; // 是否为阻塞发送

	/**
	 * Line ending per key, appended to hbase, kafka, sdtp and es records; it is \r\n when the
	 * dispatch gives none.
	 */
	private HashMap<String, String> lineSpliteMap; // 每行分割

	/**
	 * Rules parsed by AccessSendConfig; the first one that matches sets a key's entry in
	 * sendDealMap.
	 */
	private List<SendOutPutEntity> sendList; // 覆写或丢弃的配置

	/**
	 * Deal code per key: 2 writes only to the fallback output, 3 drops the record, and any other
	 * value sends to the grouping. Keys with no matching rule have no entry and are sent the same
	 * way.
	 */
	private Map<String, Integer> sendDealMap;

	/**
	 * Filled by closeErrFile while DB_STATUS is negative and drained by trigger once it is zero or
	 * more.
	 */
	private List<String> sqlList; // 数据库不可用时暂存的SQL

	/**
	 * Maps dispatch name followed by counter code to a service name, so kafka records can be filed
	 * under the configured service instead of their own biz code.
	 */
	private Map<String, String> kafkaServiceMap;

	/**
	 * setParams replaces this only with values above 3, so the count never drops below 3.
	 */
	private int writeSendTimes = 3; // 非阻塞发送重试次数

	// 统计开关添加(表统计)
	private boolean statistics_info_log = false;
	/**
	 * Set in prepare only when statistics_info_log is true; logStat is called only under that
	 * flag.
	 */
	private StatCollector statCollector = null;

	/**
	 * Timeout model per key; only models 1 and 3 are passed on to ErrorFileOutputService.
	 */
	private Map<String, Integer> timeoutModelMap;

	/**
	 * Reusable buffer for keys and file names; each use resets it before and after, and it is
	 * shared by execute, getkey and sendData.
	 */
	private StringBuilder sb = new StringBuilder();

	/**
	 * Expects configMap to have been set by setParams, since it is logged here. Creates the
	 * per-key maps, fills them through loadDeliverConfig and reads the statistics.info.log switch;
	 * failures inside the try become an AppException.
	 */
	@Override
	public void init() throws AppException {
		logger.info("DeliverMultiGroupingUnit init.");
		logger.info("DeliverMultiGroupingUnit configMap={}", configMap.toString());
		// 构造输出对象
		try {
			outputConfigs = AccessConfigParser.getInstance().getOutputConfigMap();
			// loadDeliverConfig only puts into these maps, so they are created once here and their
			// entries persist across reloads.
			errorDataPathMap = new HashMap<String, String>();
			threadTimeoutMap = new HashMap<String, Long>();
			maxSizeMap = new HashMap<String, Long>();
			lineSpliteMap = new HashMap<String, String>();
			timeoutModelMap = new HashMap<String, Integer>();
			sqlList = new ArrayList<String>();
			kafkaServiceMap = new HashMap<String, String>();
			loadDeliverConfig();
			// Boolean.valueOf treats any value other than a case-insensitive true as false, which
			// leaves the switch off.
			if (GlobalConfig.getConfigByKey(
					"statistics.info.log") != null) {
				statistics_info_log = Boolean.valueOf(GlobalConfig
						.getConfigByKey("statistics.info.log"));
			}
		} catch (Exception e) {
			throw new AppException("DeliverMultiGroupingUnit init  error!", e);
		}
	}

	/*
	 * @see com.nokia.sai.stream.core.framework.unit.IUnit#prepare()
	 * 
	 * @throws AppException
	 */
	@Override
	public void prepare() throws AppException {
		// Builds only what the chosen mode needs. With sendFlag, that is a RandomGrouping over the
		// local write component's queues; otherwise, the file map, the key list and the database
		// operator.
		try {
			if (sendFlag) {
				// 构造发本地消息的BlockingQueueGrouping
				queueList = BoltContext.get().getComponentContext()
						.getQueueList(componentName);
				localSendGrouping = new RandomGrouping();
				localSendGrouping.setQueueList(queueList);
			} else {
				// 构建本地输出
				output2localErrServices = new HashMap<String, ErrorFileOutputService>();
				keyList = new ArrayList<String>();
				redoTaskDBOperator =new RedoTaskDBOperator();
			}
			// 统计开关添加(表统计)
			if (statistics_info_log) {
				statCollector = StatCollector.get();
			}
			// Makes the first execute call reload the deliver config.
			deliverFlag = true;
		} catch (Exception e) {
			throw new AppException(
					"DeliverMultiGroupingUnit prepare exception,", e);
		}
	}

	/**
	 * Does nothing in send mode, where no files are kept. Otherwise closes each file whose close
	 * time has come, or every file after a close message, and then replays queued SQL if DB_STATUS
	 * is zero or more. Errors are logged, not thrown.
	 */
	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		if (sendFlag) {
			return;
		}
		try {
			for (String key : output2localErrServices.keySet()) {
				ErrorFileOutputService outputService = output2localErrServices
						.get(key);

				if (outputService.isCloseTime(TimerUtil.currentTimeMillis)
						|| isCloseFile) {
					try {
						closeErrFile(outputService, key);
						keyList.add(key);
					} catch (AppException e) {
						// The key is removed even when closing fails, so that file service is not
						// tried again.
						keyList.add(key);
						logger.error("close errorDataFile error,", e);
					}
				}
			}
			for (String key : keyList) {
				output2localErrServices.remove(key);
			}
			keyList.clear();
			// A close request applies to one pass only.
			isCloseFile = false;
			// 数据库可用时执行暂存的SQL
			if (StaticGlobalControl.DB_STATUS >= 0 && sqlList.size() > 0) {
				// Each statement is removed once it has run, so a failure part-way leaves only the
				// remaining statements queued.
				while (!sqlList.isEmpty()) {
					String sql = sqlList.get(0);
					// If this throws, the outer catch ends the pass, and the failed statement
					// stays first in the queue for the next trigger.
					redoTaskDBOperator.excuteSql(sql);
					sqlList.remove(0);
					logger.info("sqlListdeal:" + sql);
				}
				sqlList.clear();
			}
		} catch (Exception e) {
			logger.error("DeliverMultiGroupingUnit trigger error,", e);
		}
	}

	/**
	 * Acts on two messages only, both compared case-insensitively. A close message on
	 * stream.outputer.closefile makes the next trigger close all files, and reload:accessDeliver
	 * on stream.config.reload makes the next execute reload the deliver config.
	 */
	@Override
	public void doMessage(MessageEntity message) throws AppException {
		if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())
				&& "close".equalsIgnoreCase(message
						.getMessage())) {
			isCloseFile = true;
		}
		if ("stream.config.reload".equalsIgnoreCase(message
				.getTopicName())
				&& "reload:accessDeliver"
						.equalsIgnoreCase(message.getMessage())) {
			deliverFlag = true;
		}
	}

	@Override
	public void setMultiGrouping(Map<String, IGrouping> groupings) {
		this.groupings = groupings;
	}

	// 格式serviceCode:dispatchName@city
	@Override
	public void setParams(List<ParamDefConfig> params) {
		// A null list leaves configMap null. writeSendFlag and blockSendFlag take effect only for
		// the exact value true; writeSendTimes sets the retry count. Every other parameter name
		// becomes a grouping key, and initFilterConfig parses its value.
		if (params == null) {
			return;
		}
		// Rebuilt on every call, so a second call discards the filters from the first.
		configMap = new HashMap<String, Map<String, Object>>();
		for (ParamDefConfig param : params) {
			if ("writeSendFlag"
					.equalsIgnoreCase(param.getParamName())) {
				if ("true".equals(param.getParamValue())) {
					componentName = "accessLocalWriteComponent";
					sendFlag = true;
				}
			} else if ("blockSendFlag".equalsIgnoreCase(param
					.getParamName())) {
				// 判断是阻塞发送还是非阻塞
				if ("true".equals(param.getParamValue())) {
					isBlockSend = true;
				}
			} else if ("writeSendTimes"
					.equalsIgnoreCase(param.getParamName())) {
				String writeSendTimes_tmp = param.getParamValue();
				if (writeSendTimes_tmp != null && !"".equals(writeSendTimes_tmp)) {
					// A non-numeric value throws NumberFormatException out of setParams. Example:
					// 5 gives five tries, while 2 leaves the default of 3.
					if (Integer.valueOf(writeSendTimes_tmp) > 3) {
						writeSendTimes = Integer.valueOf(writeSendTimes_tmp);
					}
				}
			} else {
				String key = param.getParamName().trim();
				String value = param.getParamValue();
				initFilterConfig(key, value);
				logger.info("DeliverMultiGroupingUnit filter conifig="
						+ configMap);
			}
		}
	}

	/**
	 * Parses a value under grouping key key. Entries are split on ; and the service is split from
	 * its dispatch list on :. Dispatches are split on , and each dispatch is split from its cities
	 * on @. Example: with key K, A:d1@CZ|HY,d2 gives A -> {d1 -> {CZ -> K, HY -> K}, d2 -> K}. A
	 * city map already present is merged into, not replaced.
	 */
	private void initFilterConfig(String key, String pv) {
		// JIKE_HTTP:hdfs_e@CZ|HY,hdfs_r@,mr_e@|MZ|QY
		String[] filters = StringUtil.split(pv, ";");
		for (String filter : filters) {
			String[] sd = StringUtil.split(filter, ":");
			String serviceName = sd[0];
			Map<String, Object> dispatchMap = configMap.get(serviceName);
			if (dispatchMap == null) {
				dispatchMap = new HashMap<String, Object>();
				configMap.put(serviceName.trim(), dispatchMap);
			}
			// A service with no dispatch list still gets an empty entry; getkey then finds the
			// service but returns null.
			if (sd.length == 1) {
				continue;
			}
			String[] dispatchs = StringUtil.split(sd[1], ",");
			for (String dispatch : dispatchs) {
				String[] dc = StringUtil.split(dispatch, "@");
				String dispatchName = dc[0];
				if (dc.length == 1) {
					// A dispatch without cities maps straight to the key, overwriting any earlier
					// value for that dispatch.
					dispatchMap.put(dispatchName, key);
				} else {
					@SuppressWarnings("unchecked")
					Map<String, String> dp = (Map<String, String>) dispatchMap
							.get(dispatchName);
					if (dp == null) {
						Map<String, String> cityMap = new HashMap<String, String>();
						dispatchMap.put(dispatchName, cityMap);
						dp = cityMap;
					}
					String[] citys = StringUtil.split(dc[1], "|");
					for (String city : citys) {
						dp.put(city, key);
					}
				}
			}
		}
	}

	/**
	 * Reloads the config first if flagged, then reads the record's fields and asks getSendKey for
	 * a grouping key; with none, the record is dropped. Deal 3 drops the record and deal 2 goes
	 * straight to sendData. Any other or missing deal sends to the grouping, falling back to
	 * sendData after writeSendTimes refused non-blocking tries. Always returns null, and
	 * exceptions are logged.
	 */
	@Override
	public Object execute(Object data) {
		try {
			// 重新加载配置文件
			if (deliverFlag) {
				logger.info("accessDeliver.properties reload start...");
				loadDeliverConfig();
				logger.info("accessDeliver.properties reload end...");
				deliverFlag = false;
			}
			transData(data);
			sb.setLength(0);
			// Example: service JIKE_HTTP, dispatch hdfs_e and type hdfs give
			// JIKE_HTTP|hdfs_e|hdfs, the same form as the keys loadDeliverConfig builds.
			sb.append(serviceName).append(KEY_SEPERATOR)
					.append(dispatchName).append(KEY_SEPERATOR)
					.append(dispatchType);
			String dataKey = sb.toString();
			sb.setLength(0);
			String sendKey = getSendKey(data);
			// Records with no matching filter are dropped here before any deal rule applies, as
			// are all sdtp and engine records, which never get a key.
			if (sendKey == null) {
				return null;
			}

			// 容灾输出过滤
			Integer deal = sendDealMap.get(dataKey);
			if (deal != null) {
				// Deal 2 leaves this chain having done nothing and reaches the sendData call that
				// follows it.
				if (deal == 2) {
					// 不发送集群，直接写灾备输出
				} else if (deal == 3) {
					return null;
				} else {
					if (isBlockSend) {
						// A blocking send has no fallback; the method returns right after it.
						groupings.get(sendKey).send(data);
					} else {

						// Example: with writeSendTimes at 3, three refusals in a row send the
						// record to sendData, while any success returns at once.
						for (int i = 0; i < writeSendTimes; i++) {
							if (groupings.get(sendKey).nonBlockingSend(data)) {
								return null;
							}
						}
						sendData(data, dataKey);

					}
					return null;
				}
				// 发送到灾备集群
				sendData(data, dataKey);
			} else {
				// Keys with no deal entry take the same send path as above.
				if (isBlockSend) {
					groupings.get(sendKey).send(data);
				} else {

					for (int i = 0; i < writeSendTimes; i++) {
						if (groupings.get(sendKey).nonBlockingSend(data)) {
							return null;
						}
					}
					sendData(data, dataKey);

				}
				return null;
			}

		} catch (Exception e) {
			logger.error("DeliverMultiGroupingUnit excute exception,", e);
		}
		return null;

	}

	/**
	 * Takes the routing value from the record by type: the path for hdfs and ftp (matched by path
	 * segment), the table name for hbase, the topic for kafka and the index for es. sdtp, any
	 * other type and a null value all return null. Relies on transData having set dispatchType to
	 * match the record's class.
	 */
	private String getSendKey(Object data) {
		String keyVal = null;
		boolean regFlag = false;
		switch (dispatchType) {
		case "hdfs":
			AccessHdfsInOutEntity hdfsOutput = (AccessHdfsInOutEntity) data;
			keyVal = hdfsOutput.getAddPath();
			// 需要正则处理
			regFlag = true;
			break;
		case "hbase":
			AccessHbaseInOutEntity hbaseOutput = (AccessHbaseInOutEntity) data;
			keyVal = hbaseOutput.getTableName();
			break;
		case "kafka":
			AccessKafkaSerializeEntity kafkasoe = (AccessKafkaSerializeEntity) data;
			keyVal = kafkasoe.getTopic();
			break;
		case "ftp":
			AccessFtpInOutEntity ftpOutput = (AccessFtpInOutEntity) data;
			keyVal = ftpOutput.getAddPath();
			regFlag = true;
			break;
		case "es":
			AccessEsInOutEntity esOutput = (AccessEsInOutEntity) data;
			keyVal = esOutput.getIndex();
			break;
		case "sdtp":
			break;
		default:
			break;
		}
		if (keyVal == null) {
			return null;
		}
		return getkey(keyVal, regFlag);
	}

	/**
	 * Looks up configMap by the current serviceName and dispatchName. A plain String value is
	 * returned whatever keyValue is. A city map is matched exactly when regFlag is false; when it
	 * is true, the first city found as /city/ inside keyValue wins. Example: map {CZ -> K} with
	 * path /data/CZ/x/ returns K, and /data/CZX/ returns null.
	 */
	private String getkey(String keyValue, boolean regFlag) {
		Map<String, Object> dispatchMap = configMap.get(serviceName);
		if (dispatchMap != null) {
			Object val = dispatchMap.get(dispatchName);
			if (val != null) {
				if (val instanceof String) {
					return (String) val;
				}
				@SuppressWarnings("unchecked")
				Map<String, String> valMap = (Map<String, String>) val;
				if (!regFlag) {
					return valMap.get(keyValue);
				} else {
					// HashMap order is unspecified, so if a path holds two configured cities,
					// either one's key may be returned.
					for (String k : valMap.keySet()) {
						sb.setLength(0);
						sb.append("/").append(k)
								.append("/");
						String key = sb.toString();
						sb.setLength(0);
						if (keyValue.indexOf(key) > -1) {
							return valMap.get(k);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Serializes the record with obj2Str, adding the key's line ending for hbase, kafka, sdtp and
	 * es but not for hdfs or ftp. In send mode the text is wrapped in a QueueEntity for the local
	 * write component; otherwise it is appended to the key's error file.
	 */
	private void sendData(Object data, String key) throws AppException {
		switch (dispatchType) {
		case "hdfs":
			AccessHdfsInOutEntity hdfsOutput = (AccessHdfsInOutEntity) data;
			jsonStr = hdfsOutput.obj2Str();
			break;
		case "hbase":
			AccessHbaseInOutEntity hbaseOutput = (AccessHbaseInOutEntity) data;
			jsonStr = hbaseOutput.obj2Str() + lineSpliteMap.get(key);
			break;
		case "kafka":
			AccessKafkaSerializeEntity kafkasoe = (AccessKafkaSerializeEntity) data;
			jsonStr = kafkasoe.obj2Str() + lineSpliteMap.get(key);
			break;
		case "ftp":
			AccessFtpInOutEntity ftpOutput = (AccessFtpInOutEntity) data;
			jsonStr = ftpOutput.obj2Str();
			break;
		case "sdtp":
			AccessSdtpInOutEntity sdtpOutput = (AccessSdtpInOutEntity) data;
			jsonStr = sdtpOutput.obj2Str() + lineSpliteMap.get(key);
			break;
		case "es":
			AccessEsInOutEntity esOutput = (AccessEsInOutEntity) data;
			jsonStr = esOutput.obj2Str() + lineSpliteMap.get(key);
			break;
		default:
			break;
		}
		if (sendFlag) {
			QueueEntity queueEntity = new QueueEntity();
			queueEntity.setServiceName(serviceName);
			queueEntity.setDispatherName(dispatchName);
			queueEntity.setSliceTime(sliceTimeStr);
			queueEntity.setData(jsonStr);
			localSendGrouping.send(queueEntity);
		} else {
			// 写本地文件
			String errorDataPath = errorDataPathMap.get(key);
			if (errorDataPath != null) {
				ErrorFileOutputService localOutputService = output2localErrServices
						.get(key);
				// 生成文件
				if (localOutputService == null) {
					String outFilePath = errorDataPath + "/";
					sb.setLength(0);
					// The name is service#dispatch#slice#stamp_thread.dat. The stamp is the
					// current time plus a random offset below 100000, followed by the calling
					// thread's id.
					sb.append(serviceName).append(FILENAME_SEPERATOR)
							.append(dispatchName).append(FILENAME_SEPERATOR)
							.append(sliceTimeStr).append(FILENAME_SEPERATOR)
							.append(TimerUtil.currentTimeMillis
									+ (long) (Math.random() * 100000))
							.append("_").append(Thread.currentThread().getId())
							.append(FILE_EXT);
					String fileName = sb.toString();
					sb.setLength(0);

					Writer writer = getWriter(outFilePath, fileName);
					// A key with no model counts as model 0.
					Integer model = timeoutModelMap.get(key);
					if (model == null) {
						model = 0;
					}
					// Only models 1 and 3 are passed on; others use the constructor without a
					// model. An empty slice time becomes 0, and a non-numeric one throws
					// NumberFormatException.
					if (model != 1 && model != 3) {
						localOutputService = new ErrorFileOutputService(key,
								Long.valueOf(
										""
												.equals(sliceTimeStr) ? "0"
												: sliceTimeStr), fileName,
								writer, 0l, threadTimeoutMap.get(key),
								maxSizeMap.get(key));
					} else {
						localOutputService = new ErrorFileOutputService(key,
								Long.valueOf(
										""
												.equals(sliceTimeStr) ? "0"
												: sliceTimeStr), fileName,
								writer, 0l, threadTimeoutMap.get(key),
								maxSizeMap.get(key), model);
					}
					output2localErrServices.put(key, localOutputService);
				}
				localOutputService.write(jsonStr);
			}
		}
	}

	// 组装数据
	private void transData(Object data) throws Exception {
		// Copies the dispatch name, service name and slice time from the record and sets
		// dispatchType from its class. A QueueEntity gets the type engine, which getSendKey never
		// routes. An unknown class is only logged, and the fields keep their earlier values.
		if (data instanceof AccessHdfsInOutEntity) {
			AccessHdfsInOutEntity hdfsOutput = (AccessHdfsInOutEntity) data;
			dispatchName = hdfsOutput.getDispatherName();
			serviceName = hdfsOutput.getBizCode();
			sliceTimeStr = hdfsOutput.getSliceTimeStr();
			dispatchType = "hdfs";
		} else if (data instanceof AccessHbaseInOutEntity) {
			AccessHbaseInOutEntity hbaseOutput = (AccessHbaseInOutEntity) data;
			dispatchName = hbaseOutput.getDispatherName();
			serviceName = hbaseOutput.getBizCode();
			sliceTimeStr = hbaseOutput.getSliceTimeStr();
			dispatchType = "hbase";
		} else if (data instanceof KafkaSerializeEntity) {
			AccessKafkaSerializeEntity kafkasoe = (AccessKafkaSerializeEntity) data;
			dispatchType = "kafka";
			dispatchName = kafkasoe.getDispatchName();
			// Example: dispatch k1 with biz code X looks up k1X, which loadDeliverConfig stores
			// for a kafka dispatch named k1 with counter code X.
			if (kafkaServiceMap.containsKey(dispatchName
					+ kafkasoe.getVerkey().getBizCode())) {
				serviceName = kafkaServiceMap.get(dispatchName
						+ kafkasoe.getVerkey().getBizCode());
			} else {
				serviceName = kafkasoe.getVerkey().getBizCode();
			}
			sliceTimeStr = kafkasoe.getSliceTimeStr();
		} else if (data instanceof AccessFtpInOutEntity) {
			AccessFtpInOutEntity ftpOutput = (AccessFtpInOutEntity) data;
			dispatchName = ftpOutput.getDispatherName();
			serviceName = ftpOutput.getBizCode();
			sliceTimeStr = ftpOutput.getSliceTimeStr();
			dispatchType = "ftp";
		} else if (data instanceof AccessSdtpInOutEntity) {
			AccessSdtpInOutEntity sdtpOutput = (AccessSdtpInOutEntity) data;
			dispatchName = sdtpOutput.getDispatherName();
			serviceName = sdtpOutput.getBizCode();
			sliceTimeStr = sdtpOutput.getSliceTimeStr();
			dispatchType = "sdtp";
		} else if (data instanceof AccessEsInOutEntity) {
			AccessEsInOutEntity esOutput = (AccessEsInOutEntity) data;
			dispatchName = esOutput.getDispatherName();
			serviceName = esOutput.getBizCode();
			sliceTimeStr = esOutput.getSliceTimeStr();
			dispatchType = "es";
		} else if (data instanceof QueueEntity) {
			QueueEntity output = (QueueEntity) data;
			dispatchName = output.getDispatherName();
			serviceName = output.getServiceName();
			sliceTimeStr = output.getSliceTime();
			dispatchType = "engine";
		} else {
			logger.error("DeliverMultiGroupingUnit transData warn unknow dispatchType,dispatchName:"
					+ dispatchName);
		}
	}

	/**
	 * Creates the directory if it is missing, then opens a new buffered writer with the platform
	 * default charset, overwriting any file with that name. Open failures become AppException,
	 * including the case where the directory could not be made.
	 */
	private Writer getWriter(String outFilePath, String fileName)
			throws AppException {
		BufferedWriter bw = null;
		File dir = new File(outFilePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			logger.info("access write redodatafile,file=" + outFilePath
					+ fileName + " start...");
			bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(outFilePath + fileName)));
			return bw;
		} catch (Exception e) {
			throw new AppException("access write redodatafile,file="
					+ outFilePath + fileName + " error,", e);
		}
	}

	/**
	 * For every dispatch of every service in outputConfigs, records under service|dispatch|type
	 * the error path, line ending, close timeout, size limit and timeout model, then the deal of
	 * the first matching rule in sendList. Only sendDealMap is rebuilt on each call. Called from
	 * init and from execute when deliverFlag is set.
	 */
	private void loadDeliverConfig() throws Exception {
		// 重新加载直接丢弃的配置文件
		sendList = AccessSendConfig.parsePropConfigOutput();
		sendDealMap = new HashMap<String, Integer>();
		String jiqunServiceName = "";
		for (String serviceName : outputConfigs.keySet()) {
			for (DispatchEntity dispatch : outputConfigs.get(serviceName)
					.getDispatchs()) {
				String key = serviceName + KEY_SEPERATOR
						+ dispatch.getDispatchName() + KEY_SEPERATOR
						+ dispatch.getDispatchType();
				if (dispatch.getErrorDataPath() != null
						&& !"".equals(dispatch
								.getErrorDataPath())) {
					errorDataPathMap.put(key, dispatch.getErrorDataPath());
				}
				if (dispatch.getLineSplitE() != null && !"".equals(dispatch
								.getLineSplitE())) {
					lineSpliteMap.put(key, dispatch.getLineSplitE());
				} else {
					lineSpliteMap.put(key, "\r\n");
				}
				// jiqunServiceName holds the cluster service used in rule matching; ftp and sftp
				// both use the ftp service, and other types use an empty name.
				if ("hdfs".equals(dispatch.getDispatchType())) {
					jiqunServiceName = dispatch.getHdfsService(); 
				} else if ("hbase".equals(dispatch
						.getDispatchType())) {
					jiqunServiceName = dispatch.getHbaseService(); 
				} else if ("kafka".equals(dispatch
						.getDispatchType())) {
					jiqunServiceName = dispatch.getKafkaService(); 
					kafkaServiceMap.put(
							dispatch.getDispatchName()
									+ dispatch.getExCounterCode(), serviceName);
				} else if ("ftp".equals(dispatch.getDispatchType())
						|| "sftp".equals(dispatch.getDispatchType())) {
					jiqunServiceName = dispatch.getFtpService(); 
				} else if ("es".equals(dispatch.getDispatchType())) {
					jiqunServiceName = dispatch.getEsService(); 
				} else {
					jiqunServiceName = ""; 
				} 
				// Converts seconds to milliseconds, preferring the data flow timeout when it is
				// positive. Example: data flow timeout 0 and timeout 30 give 30000.
				if(dispatch.getDataflowTimeout()>0){
					threadTimeoutMap.put(key, dispatch.getDataflowTimeout()*1000L);
				}else{
					threadTimeoutMap.put(key, dispatch.getTimeout()*1000L);
				} 
				maxSizeMap.put(key, dispatch.getFileMaxDatasize());
				timeoutModelMap.put(key, dispatch.getTimeoutModel());
				
				// With no rules, every key gets deal 1, which sends to the grouping.
				if (sendList == null || sendList.size() == 0) {
					sendDealMap.put(key, 1);
					continue;
				}

				for (SendOutPutEntity sendOutPutEntity : sendList) {
					String dispatchNameC = sendOutPutEntity.getDispatchName(); // 获取转发模块配置分发的名称
					String dispatchTypeC = sendOutPutEntity.getDispatchType(); // 分发的数据库类型配置的类型
					String srouceCodeC = sendOutPutEntity.getSourceCode(); // 获取指定的采集点配置（需要过滤的数据）
					String serviceNameC = sendOutPutEntity.getServiceName(); /**
					 * 分发方式为hdfs是获取的是HDFS集群名称
					 * ，hbase为hbase集群名称，kafka为kafka集群名称,模块之间定义services
					 **/
					if ((!srouceCodeC.equals("*") && !srouceCodeC.equals(serviceName))
							|| (!dispatchTypeC.equals("*") && !dispatchTypeC
									.equals(dispatch.getDispatchType()))
							|| (!serviceNameC.equals("*") && !serviceNameC
									.equals(jiqunServiceName))
							|| (!dispatchNameC.equals("*") && !dispatchNameC
									.equals(dispatch.getDispatchName()))) {
						continue;
					}
					// Reached only when each of the rule's four fields is * or equals the
					// dispatch's value: source code against the service, then type, cluster
					// service name and dispatch name. The break keeps the first match.
					logger.info(
							"sourceCode:{},dispatchType:{},serviceName:{},dispatchName:{},Overwriting or discarding:{}",
							serviceName, dispatch.getDispatchType(),
							jiqunServiceName, dispatch.getDispatchName(),
							sendOutPutEntity.getDeal());
					sendDealMap.put(key, sendOutPutEntity.getDeal());
					break;
				}

			}
		}
	}

	/**
	 * Closes the file, then records it with the full file path, line count, byte size and a log
	 * date. While DB_STATUS is negative, the insert SQL is queued in sqlList for trigger to
	 * replay; otherwise it is inserted now. Stats are sent either way under statistics_info_log.
	 * Errors from close propagate as thrown, and later ones become AppException.
	 */
	private void closeErrFile(ErrorFileOutputService outputService, String key)
			throws AppException {
		outputService.close();
		// The key service|dispatch|type splits into params 0, 1 and 2; the operator receives the
		// type before the dispatch.
		String[] params = StringUtil.split(key, KEY_SEPERATOR);
		String logDate = "";
		try {
			// Example: a twelve-digit slice time keeps its first eight digits, and a shorter one
			// is used whole.
			if (String.valueOf(outputService.getSliceTime()).length() > 8) {
				logDate = String.valueOf(outputService.getSliceTime())
						.substring(0, 8);
			} else {
				logDate = String.valueOf(outputService.getSliceTime());
			}
			if (StaticGlobalControl.DB_STATUS < 0) {
				String sql = redoTaskDBOperator.getInsertErrorLogSql(
						params[0],
						errorDataPathMap.get(key) + "/"
								+ outputService.getFileName(), params[2],
						params[1], logDate, outputService.getCurrentLines(),
						outputService.getCurrentSize(),
						StaticGlobalControl.IP_STR);
				sqlList.add(sql);
				logger.info("sqlListadd:" + sql);
				if (statistics_info_log) {
					logStat(params[0], params[1], params[2], logDate,
							outputService.getCurrentLines(),
							outputService.getCurrentSize(),
							StaticGlobalControl.IP_STR);
				}
				return;
			} else {
				redoTaskDBOperator.insertErrorLog(params[0], errorDataPathMap
						.get(key)
						+ "/"
						+ outputService.getFileName(), params[2], params[1],
						logDate, outputService.getCurrentLines(), outputService
								.getCurrentSize(), StaticGlobalControl.IP_STR);
				logger.info("access write redodatafile,file="
						+ errorDataPathMap.get(key) + "/"
						+ outputService.getFileName() + " success...");
				if (statistics_info_log) {
					logStat(params[0], params[1], params[2], logDate,
							outputService.getCurrentLines(),
							outputService.getCurrentSize(),
							StaticGlobalControl.IP_STR);
				}
			}
		} catch (Exception e) {
			throw new AppException(
					"DeliverMultiGroupingUnit redoTaskDBOperator insertErrorLog exception,",
					e);
		}
	}

	/**
	 * Sends one overflow record to StatCollector with the row count and byte size; sizeMB receives
	 * the same byte count as sizebytes.
	 */
	private void logStat(String serviceName, String dispatchName, String type,
			String sliceTime, long rows, long sizebytes, String ip) {
		LogStatsEntity logStats = new LogStatsEntity();
		logStats.setModule(ModuleEnum.canal.name());
		logStats.setService(serviceName);
		logStats.setSubservice(dispatchName);
		logStats.setAction(ActionEnum.overflow.name());
		logStats.setMedia(type);
		logStats.setHostip(ip);
		logStats.setSlicetime(sliceTime);
		logStats.putDimVal(IndexEnum.rows.name(), rows);
		logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
		logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
		statCollector.collect(logStats);
	}

	/**
	 * Standalone run that parses a sample filter the way initFilterConfig does, prints the map,
	 * then calls getkey with regFlag true for service JIKE_HTTP and dispatch hdfs_e.
	 */
	public static void main(String[] args) {
		String key = "JIKE_HTTP_OTHER";
		String pv = "JIKE_HTTP:hdfs_e@CZ|HY|JM|JY|MM|MZ|QY|SG|ST|SW|YF|YJ|ZH|ZJ|ZQ|ZS|OTHER";
		// JIKE_HTTP:hdfs_e@CZ,hdfs_r@,mr_e@|MZ|QY
		Map<String, Map<String, Object>> configMap = new HashMap<String, Map<String, Object>>();
		String[] filters = StringUtil.split(pv, ";");
		for (String filter : filters) {
			String[] sd = StringUtil.split(filter, ":");
			String serviceName = sd[0];
			Map<String, Object> dispatchMap = configMap.get(serviceName);
			if (dispatchMap == null) {
				dispatchMap = new HashMap<String, Object>();
				configMap.put(serviceName.trim(), dispatchMap);
			}
			if (sd.length == 1) {
			}
			String[] dispatchs = StringUtil.split(sd[1], ",");
			for (String dispatch : dispatchs) {
				String[] dc = StringUtil.split(dispatch, "@");
				String dispatchName = dc[0];
				if (dc.length == 1) {
					dispatchMap.put(dispatchName, key);
				} else {
					@SuppressWarnings("unchecked")
					Map<String, String> dp = (Map<String, String>) dispatchMap
							.get(dispatchName);
					if (dp == null) {
						Map<String, String> cityMap = new HashMap<String, String>();
						dispatchMap.put(dispatchName, cityMap);
						dp = cityMap;
					}
					String[] citys = StringUtil.split(dc[1], "|");
					for (String city : citys) {
						dp.put(city, key);
					}
				}
			}
		}
		System.err.println(configMap);
		DeliverMultiGroupingUnit unit = new DeliverMultiGroupingUnit();
		unit.configMap = configMap;
		unit.serviceName = "JIKE_HTTP";
		unit.dispatchName = "hdfs_e";
		// None of the configured cities appears as a /city/ segment of this path, so the printed
		// result is null.
		String result = unit
				.getkey("/ca/sda/dasda/",
						true);
		System.err.println("----" + result);
	}
}
