/*
 * Validates and routes queued input records for configured services. select takes a QueueEntity
 * and splits its raw line into fields, by fixed byte widths or by a separator with optional
 * quoting. It then checks column count, report time and filters, runs metadata attribute
 * functions, and returns one SelectedEntity per output dispatch. init loads the input, handle and
 * output configs and the field, slice-time and attribute-function metadata, and must run before
 * prepare. prepare builds per-instance services, while a static, lock-guarded step builds the
 * attribute-function and time-adapter maps that all instances share. Rejected records are buffered
 * as text and written to per-service, per-city error files that trigger closes on a timer.
 */
package com.nokia.sai.stream.access.selector;

import com.nokia.sai.dimension.client.DimensionClientAPI;
import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.entity.MetaAttrFuncEntity;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.entity.SliceTimeEntity;
import com.nokia.sai.stream.access.entity.SourceServiceEntity;
import com.nokia.sai.stream.access.service.CheckDataService;
import com.nokia.sai.stream.access.service.DataHandleService;
import com.nokia.sai.stream.access.service.DerivedDataService;
import com.nokia.sai.stream.access.service.LoadDataSourceKeyService;
import com.nokia.sai.stream.access.service.LocalErrOutputService;
import com.nokia.sai.stream.access.service.MetaAttrFuncService;
import com.nokia.sai.stream.access.util.ReportTime2DateUtil;
import com.nokia.sai.stream.access.util.SourceServiceUtil;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.FlatEntity;
import com.nokia.sai.stream.core.config.biz.access.HandleEntity;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.config.biz.access.LocationEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.biz.access.TransformEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.grouping.entity.ISelectedEntity;
import com.nokia.sai.stream.core.framework.grouping.entity.SelectedEntity;
import com.nokia.sai.stream.core.framework.selector.BaseFlatSelector;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.DataFileEntity;
import com.nokia.sai.stream.core.metadata.entity.DataSourceAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmEntity;
import com.nokia.sai.stream.core.metadata.entity.ExCounterEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaDataSourceFieldEntity;
import com.nokia.sai.stream.core.metadata.util.MetaUtil;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.KeywordEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.core.interfaces.service.DataFilterAdapter;
import com.jalrorio.bighead.roe.meta.common.WebServiceEnum;
import com.jalrorio.bighead.roe.meta.webservice.entity.WebServiceEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-record state (combineFlag, city, topic and the error text in strBuilder) lives in instance
 * fields. select sets it, and doCheck, markErrorData and writeErrData read it during the same
 * call.
 */
public class ProcessingDataSelector extends BaseFlatSelector implements Trigger {
	private static final long serialVersionUID = -1217913495944373779L;
	// log object
	private static final AppLogger logger = AppLoggerFactory.getLogger(ProcessingDataSelector.class);
	// metadata detail info
	private HashMap<String, InputEntity> inputConfigs;
	/**
	 * Handle and output configs keyed by service name, taken from AccessConfigParser in init.
	 * dealAttrFuncs needs a fieldSizeMap entry for every service that appears here.
	 */
	private HashMap<String, HandleEntity> handleConfigs;
	private HashMap<String, OutputEntity> outputConfigs;

	/**
	 * Number of metadata fields per service. Column indices at or above this count are
	 * attribute-function (derived) columns, and CheckDataService receives this map to judge column
	 * counts.
	 */
	private HashMap<String, Integer> fieldSizeMap;
	/**
	 * For each service, the split column holding the report time and its date format.
	 * initSliceTime throws if a service has none.
	 */
	private HashMap<String, SliceTimeEntity> sliceTimeMap;
	// filter,derived,check attrFunc
	private HashMap<String, List<DataSourceAttrEntity>> dataSourceAttrMap;
	/**
	 * Static and shared by every instance in the JVM. It is built once in attrFuncPrepare, and its
	 * size per service sets how many empty slots are appended to each split record.
	 */
	private static HashMap<String, List<MetaAttrFuncEntity>> attrFuncMap;
	/**
	 * For each service, the TimeFormatAdapter function on the report-time column. It is taken out
	 * of attrFuncMap so that timeFormat can run it before the slice date is parsed.
	 */
	private static Map<String, MetaAttrFuncEntity> timeAdapterMap;

	/**
	 * These three services are created per instance in prepare and are not usable before it.
	 */
	private CheckDataService checkDataService;
	private LocalErrOutputService localErrOutPutService;
	private DerivedDataService derivedDataService;

	/**
	 * closeErrFilePeriod is in seconds (default 60, config key
	 * access.errorFile.closePeriodSeconds). lastCloseErrFileTime is also in seconds and is set
	 * first in prepare.
	 */
	private boolean closeErrFileFlag = false;
	private Long closeErrFilePeriod = 60L;
	private Long lastCloseErrFileTime;

	/**
	 * Guarded by lock; its states are described on attrFuncPrepare.
	 */
	private static int doneFlag = 0;
	private static final Lock lock = new ReentrantLock();
	/**
	 * Passed to closeErrorDataOutPut by trigger and reset to false afterwards.
	 */
	private transient boolean isCloseFile = false;
	/**
	 * Thread id captured in prepare. It prefixes error file names so that each thread writes its
	 * own files.
	 */
	private Long threadNO = 0L;

	/**
	 * Filled by initSliceTime with every input service name; loadDataFileEntities reads it.
	 */
	private List<String> serviceNames;

	/**
	 * Attribute-function metadata for all input services. dealAttrFuncs marks the unneeded entries
	 * with the function name NOMETA before attrFuncPrepare reads the list.
	 */
	private List<DataFileEntity> dataFileEntitys;
	/**
	 * Loaded in init. attrFuncPrepare replaces it with only the ODM entries that some attribute
	 * function refers to.
	 */
	private List<DatasourceOdmEntity> datasourceOdmEntityList;
	private LoadDataSourceKeyService loadDataSourceKeyService;

	/**
	 * Collects the error lines of the current record. writeErrData flushes it, and select empties
	 * it in its finally block.
	 */
	private StringBuilder strBuilder;

	/**
	 * Every statistics call in doCheck sits behind this flag, and statCollector is only created
	 * when it is true.
	 */
	private boolean statistics_info_log = false;

	private StatCollector statCollector = null;
	/**
	 * Loaded only when MetaUtil.restFlag is false; otherwise getWebServiceEntity returns an empty
	 * entity.
	 */
	private SourceServiceEntity sourceServiceE;

	// 传输过来的动态变量
	private String city;

	/**
	 * Shared instance from DataHandleService.getInstance; it receives init in init and prepare in
	 * prepare.
	 */
	private DataHandleService dataHandleService;
	// key=serviceName+city,value=path
	private HashMap<String, String> pathMap;

	/**
	 * Set from each record in select and cleared in its finally block; attrFunc4Nometa uses it for
	 * topic transforms.
	 */
	private String topic;

	// 定长表的serviceName和fieldLen,数组
	private Map<String, int[]> fieldLengthMap;

	/**
	 * For fixed-width services only: each field's occurrences of orgStr are replaced with
	 * replaceStr. init refuses an orgStr that has no replacement.
	 */
	private HashMap<String, String> orgStrMap;

	/**
	 * Replacement text matching orgStrMap, keyed by the same service name.
	 */
	private HashMap<String, String> replaceStrMap;

	// 定长表的数据长度
	private HashMap<String, Long> dataLengthMap;

	// 数据合并标志
	private boolean combineFlag = false;

	/**
	 * Services listed in the combineServices parameter. Their records skip the length check and
	 * splitting, and they are logged by their split array instead of their raw data.
	 */
	private Map<String, Boolean> combineServiceMap = new HashMap<String, Boolean>();
	/**
	 * Copied from StaticGlobalControl.odmHdfsFlag at the end of init.
	 */
	private boolean odmHdfsFlag = false;

	/**
	 * Parsed in init and later handed to StaticGlobalControl.initDimensionOdmInfo when ODM entries
	 * are matched.
	 */
	public DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity;

	/**
	 * Only the combineServices parameter is read. A null list leaves combineServiceMap empty, and
	 * any exception is logged rather than thrown, so the map may be only partly filled.
	 */
	public void setParams(List<ParamDefConfig> params) {
		try {
			if (params == null)
				return;
			for (ParamDefConfig param : params) {

				if ("combineServices".equals(param.getParamName())) {
					String serviceStr = param.getParamValue();
					// An empty or missing value adds nothing. For example, "a,b" marks services a
					// and b as combined.
					if (serviceStr == null || "".equals(serviceStr))
						continue;
					String[] services = StringUtil.split(serviceStr, ",");
					for (String s : services)
						combineServiceMap.put(s, true);
				}
			}

		} catch (Exception e) {
			logger.error("DataProcessingUnit setParams error:", e);
		}
	}

	/**
	 * Step order matters. initSliceTime fills serviceNames and dataSourceAttrMap.
	 * loadDataFileEntities needs serviceNames. dealAttrFuncs needs dataFileEntitys and fieldSizeMap.
	 * prepare later relies on all of them.
	 */
	public void init() throws AppException {
		// Fresh maps on each call, so init rebuilds all derived lookup state from the current
		// configs and metadata.
		fieldSizeMap = new HashMap<String, Integer>();
		dataSourceAttrMap = new HashMap<String, List<DataSourceAttrEntity>>();
		sliceTimeMap = new HashMap<String, SliceTimeEntity>();

		serviceNames = new ArrayList<String>();

		pathMap = new HashMap<String, String>();
		fieldLengthMap = new HashMap<String, int[]>();
		orgStrMap = new HashMap<String, String>();
		replaceStrMap = new HashMap<String, String>();
		dataLengthMap = new HashMap<String, Long>();
		try {
			// 使能开关配置
			if (GlobalConfig.getConfigByKey("statistics.info.log") != null)
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));

			// A non-numeric period makes parseLong throw; the outer catch turns that into the init
			// AppException.
			if (GlobalConfig.getConfigByKey("access.errorFile.closePeriodSeconds") != null)
				closeErrFilePeriod = Long.parseLong(GlobalConfig.getConfigByKey("access.errorFile.closePeriodSeconds"));
			inputConfigs = AccessConfigParser.getInstance().getInputConfigMap();
			handleConfigs = AccessConfigParser.getInstance().getHandleConfigMap();
			outputConfigs = AccessConfigParser.getInstance().getOutputConfigMap();
			dimensionConfigEntity = DimensionClientAPI.parseConfig();

			// A missing handle or output entry only logs a warning here. A service present in
			// output.xml or handle.xml but absent from input fails later in dealAttrFuncs when its
			// fieldSizeMap entry is looked up.
			for (String key : inputConfigs.keySet()) {
				if (!handleConfigs.containsKey(key))
					logger.warn("serviceName:" + key + " not in handleConfigs,please Check!");
				if (!outputConfigs.containsKey(key))
					logger.warn("serviceName:" + key + " not in outputConfigs,please Check!");
			}
			MetaService metaService = MetaDataResource.getMetaService();
			if (!MetaUtil.restFlag) {
				sourceServiceE = SourceServiceUtil.getSourceServiceEntity(Constants.WS_CONFIG_FILE,
						WebServiceEnum.SOURCE_SERVICE.getValue());
			}
			for (String serviceName : inputConfigs.keySet()) {
				List<MetaDataSourceFieldEntity> list = metaService.getDatasourceFieldEntity(serviceName);

				InputEntity inputerE = inputConfigs.get(serviceName);
				// Fixed-width service: field widths come from metadata DataLength, in metadata
				// field order, and their sum is the exact byte length that doCheck requires. For
				// example, widths 4, 2 and 8 give a required length of 14.
				if (inputerE.isText()) {// 定长表
					int[] dlarry = new int[list.size()];
					for (int i = 0; i < list.size(); i++) {
						MetaDataSourceFieldEntity ds = list.get(i);
						dlarry[i] = Integer.valueOf(ds.getDataLength().toString());
					}
					long length = 0;
					for (int len : dlarry)
						length += len;
					// 定长表的数据长度
					dataLengthMap.put(serviceName, length);
					// 定长表的列长度
					fieldLengthMap.put(serviceName, dlarry);

					// An original string without a replacement string aborts init with an
					// AppException.
					if (inputerE.getOrgStrE() != null && !"".equals(inputerE.getOrgStrE())) {
						orgStrMap.put(serviceName, inputerE.getOrgStrE());
						if (inputerE.getReplaceStrE() == null || "".equals(inputerE.getReplaceStrE()))
							throw new AppException("service:" + serviceName + " replaceStr is null,please check !");
						replaceStrMap.put(serviceName, inputerE.getReplaceStrE());
					}
				}
				// Recorded for delimited services too, because column checks and derived-column
				// detection need it for every service.
				fieldSizeMap.put(serviceName, list.size());

				// Location errors are logged per service and do not abort init.
				try {
					List<LocationEntity> locations = inputerE.getLocationList();
					for (LocationEntity location : locations) {
						String path = location.getPath();
						String city = location.getCity();
						if (path == null || "".equals(path) || city == null || "".equals(city))
							continue;
						// The key is service name and city joined with no separator, for example
						// service "s" and city "01" give "s01". Entries with an empty path or city
						// are skipped.
						pathMap.put(serviceName + city, path);
					}
				} catch (Exception e) {
					logger.error("DataProcessingSelector init error,", e);
				}
			}
			this.dataHandleService = DataHandleService.getInstance();
			dataHandleService.init();
			// These calls run in this order. initSliceTime fills serviceNames, which
			// loadDataFileEntities needs, and dealAttrFuncs needs dataFileEntitys, fieldSizeMap
			// and the configs.
			initSliceTime(metaService);
			loadDataFileEntities(metaService);
			datasourceOdmEntityList = metaService.getDatasourceOdmEntity();

			dealAttrFuncs(metaService);
			if (StaticGlobalControl.odmHdfsFlag) {
				odmHdfsFlag = true;
			}
		} catch (Exception e) {
			// Every failure in init, including a metadata lookup returning null, surfaces as this
			// one wrapped AppException.
			throw new AppException("loading ProcessingDataSelector init  error!", e);
		}
		logger.info("ProcessingDataSelector.init()");
	}

	/**
	 * Runs per instance after init. Any failure is logged and rethrown, so the instance is not
	 * left half-prepared without notice.
	 */
	public void prepare() throws AppException {
		try {
			strBuilder = new StringBuilder();
			// Must precede creating DerivedDataService: attrFuncPrepare assigns the static
			// attrFuncMap, and that reference is then passed to the service.
			attrFuncPrepare();
			threadNO = Thread.currentThread().getId();
			// Seconds since the epoch; trigger measures the close period from here.
			lastCloseErrFileTime = TimerUtil.currentTimeMillis / 1000L;
			localErrOutPutService = new LocalErrOutputService(new HashMap<>(), new HashMap<>());
			derivedDataService = new DerivedDataService(attrFuncMap, StaticGlobalControl.odmMap);
			checkDataService = new CheckDataService(fieldSizeMap);
			// When statistics are off, statCollector stays null. That is only safe because every
			// doLogStats call is behind the same flag.
			if (statistics_info_log)
				statCollector = StatCollector.get();
			dataHandleService.prepare();
		} catch (Exception e) {
			logger.error("ProcessingDataSelector => prepare()  err", e);
			throw new AppException("ProcessingDataSelector => prepare()  err", e);
		}
		logger.info("ProcessingDataSelector.prepare()");

	}

	/**
	 * Always returns a list, empty when the record is rejected or an exception occurs. Errors are
	 * logged here and never thrown to the caller.
	 */
	public List<ISelectedEntity> select(Object obj) {
		List<ISelectedEntity> list = new ArrayList<ISelectedEntity>();
		try {
			QueueEntity queueEntity = (QueueEntity) obj;
			// A null service name becomes "". A name unknown to inputConfigs makes doCheck fail
			// before its own try block, and the catch below logs it, so the list stays empty.
			String serviceName = queueEntity.getServiceName() == null ? "" : queueEntity.getServiceName();

			// 数据合并标志
			if (combineServiceMap.containsKey(serviceName))
				combineFlag = true;
			else
				combineFlag = false;

			String fileName = queueEntity.getFileName() == null ? "" : queueEntity.getFileName();
			int size = 0;

			city = queueEntity.getCity();
			topic = queueEntity.getTopic();
			// size is the number of attribute functions for the service. The split array gets this
			// many extra empty slots for derived values, and doCheck subtracts it again before
			// checking column counts.
			List<MetaAttrFuncEntity> attraFunclist = attrFuncMap.get(serviceName);
			if (attraFunclist != null)
				size = attraFunclist.size();

			// do check
			int flag = doCheck(serviceName, fileName, queueEntity, list, size);
			// Only rejected records reach writeErrData. A rejection that appended no error text
			// leaves the buffer empty, and writeErrData then writes nothing.
			if (flag == -1)
				writeErrData(serviceName, fileName);
		} catch (Exception e) {
			logger.error("ProcessingDataSelector select error:", e);
		} finally {
			// Clearing here keeps one record's error text and city or topic from leaking into the
			// next call, even after an exception.
			strBuilder.setLength(0);
			city = null;
			topic = null;
		}

		return list;
	}

	/**
	 * Returns 1 after adding one entry per dispatch to list, or -1 on rejection. Most rejection
	 * paths first append a reason with markErrorData and, when enabled, record a filter statistic.
	 */
	private int doCheck(String serviceName, String fileName, QueueEntity queueEntity, List<ISelectedEntity> list, int size) throws AppException {
		InputEntity inputerE = inputConfigs.get(serviceName);
		// Runs outside the try, so a missing input config throws to select instead of being marked
		// as an error record.
		String fieldSeparator = inputerE.getFieldSeparatorE();

		HandleEntity handleConfig = handleConfigs.get(serviceName);
		try {
			// Combined records are expected to arrive already split, so the length check and
			// splitting are skipped for them.
			if (!combineFlag) {// 非合并
				if (inputerE.isText()) {
					// 1.校验是定长表的数据长度
					long dataLength = dataLengthMap.get(serviceName);
					// The length is compared in bytes of the platform default encoding, not
					// characters. With a required length of 14, a 13-byte line is rejected as
					// "less" and a 15-byte line as "more".
					byte[] bytes = queueEntity.getData().getBytes();
					long strLength = bytes.length;
					if (strLength < dataLength) {
						markErrorData("less length:" + strLength, queueEntity, inputerE);
						if (statistics_info_log)
							logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.less.name());
						return -1;
					} else if (strLength > dataLength) {
						markErrorData("more length" + strLength, queueEntity, inputerE);
						if (statistics_info_log)
							logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.more.name());
						return -1;
					}
					// 2.定长表拆分成数组
					if (queueEntity.getDataSplit() == null) {
						String orgStr = orgStrMap.get(serviceName);
						String replaceStr = replaceStrMap.get(serviceName);
						int[] array = fieldLengthMap.get(serviceName);
						queueEntity.setDataSplit(doDataSpliteByBytes(bytes, array, orgStr, replaceStr, size));
					}
				} else {// data -> dataSplite
					// A delimited service without a separator rejects every record. This path logs
					// an error but records no statistic.
					if (fieldSeparator == null || fieldSeparator.length() <= 0) {
						markErrorData("unknow:length", queueEntity, inputerE);
						logger.error("ProcessingDataSelector:fieldSeparator is null or '' !");
						return -1;
					}

					if (queueEntity.getDataSplit() == null) {
						String round = inputerE.getRound() == null ? "" : inputerE.getRound();
						getDataSplite(fieldSeparator, queueEntity, round, size);
					}
				}
			}
			// do pretreat for others
			// 预处理
			dataHandleService.doPretreat(serviceName, queueEntity);
			if (queueEntity == null || queueEntity.getDataSplit() == null) {
				markErrorData("unknow:column", queueEntity, inputerE);
				if (statistics_info_log)
					logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.error.name());
				return -1;
			}
			// 动态字段处理后的数据列数
			int columnLen = queueEntity.getDataSplit().length - size;

			// checkLess and checkMore signal rejection with 0, while the time checks below signal
			// it with 1.
			if (checkDataService.checkLess(columnLen, serviceName) == 0) {
				markErrorData("less column:" + columnLen, queueEntity, inputerE);
				if (statistics_info_log)
					logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.less.name());
				return -1;
			}
			if (checkDataService.checkMore(columnLen, serviceName) == 0) {
				markErrorData("more column:" + columnLen, queueEntity, inputerE);
				if (statistics_info_log)
					logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.more.name());
				return -1;
			}
			// -时间格式处理
			timeFormat(serviceName, queueEntity);

			Date date = getSliceDate(serviceName, queueEntity);
			// 时间格式转换
			if (date == null) {
				markErrorData("reportTime error", queueEntity, inputerE);
				if (statistics_info_log)
					logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.error.name());
				return -1;
			}

			long dateDataLong = date.getTime();
			// A result of 1 rejects the record: "aheadtime" for a report time too far ahead,
			// "overtime" for one older than the keep window.
			if (checkDataService.checkAheadMins(dateDataLong, handleConfig) == 1) {
				markErrorData("aheadtime", queueEntity, inputerE);
				if (statistics_info_log)
					logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.aheadtime.name());
				return -1;
			}

			if (checkDataService.checkKeepMin(dateDataLong, handleConfig) == 1) {
				markErrorData("overtime", queueEntity, inputerE);
				if (statistics_info_log)
					logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.overtime.name());
				return -1;
			}

			// 5onlyAlarmMinute报警
			if (checkDataService.checkAlarmMin(dateDataLong, handleConfig) == 1) {
				if (statistics_info_log)
					logStatsByParams(serviceName, queueEntity, ActionEnum.handle.name(), KeywordEnum.warning.name());
			}

			// 6filter
			int flag = checkDataService.preFilter(queueEntity, serviceName, handleConfig);
			if (flag == -1) {
				return -1;
			}
			if (flag == -11) {
				if (statistics_info_log)
					logStatsByParams(serviceName, queueEntity, ActionEnum.handle.name(), KeywordEnum.first.name());
			} else if (flag == -12) {
				if (statistics_info_log)
					logStatsByParams(serviceName, queueEntity, ActionEnum.handle.name(), KeywordEnum.second.name());
			}

			// Topic and path transforms overwrite split columns before the derived functions run,
			// so those functions see the substituted values. city is passed as the path key.
			if (handleConfig != null) {
				List<TransformEntity> transforms = handleConfig.getTransforms();
				attrFunc4Nometa(city, topic, queueEntity.getDataSplit(), transforms);
			}
			// 7attrFunctions
			if (attrFuncMap.containsKey(serviceName)) {
				try {
					if (derivedDataService.derivedData(queueEntity, serviceName, fileName, dateDataLong) != 1) {
						markErrorData("function error", queueEntity, inputerE);
						if (statistics_info_log)
							logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.error.name());
						return -1;
					}
				} catch (Exception e) {
					markErrorData("derived error", queueEntity, inputerE);
					if (statistics_info_log)
						logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.error.name());
					return -1;
				}
			}

			// filter2
			flag = checkDataService.derivedFilter(queueEntity, serviceName, handleConfig);
			if (flag == -1) {
				return -1;
			}
			if (flag == -11) {
				if (statistics_info_log)
					logStatsByParams(serviceName, queueEntity, ActionEnum.handle.name(), KeywordEnum.first.name());
			} else if (flag == -12) {
				if (statistics_info_log)
					logStatsByParams(serviceName, queueEntity, ActionEnum.handle.name(), KeywordEnum.second.name());
			}

			if (statistics_info_log) {
				String statsVal = checkDataService.getGroupFieldsStatsVal(queueEntity.getDataSplit(), handleConfig);
				if (statsVal != null)
					doLogStats(serviceName, ActionEnum.handle.name(), KeywordEnum.keyval.name(), statsVal, 0);
			}

			dataHandleService.doDimension(serviceName, queueEntity);
			if (statistics_info_log)
				logStatsByParams(serviceName, queueEntity, ActionEnum.handle.name(), KeywordEnum.total.name());

			// The raw text is dropped only after the total statistic, because logStatsByParams
			// reads its length.
			queueEntity.setData(null);
			getISelectedList(list, queueEntity, serviceName, date);
			return 1;
		} catch (Exception e) {
			logger.error("ProcessingDataSelector do check error,", e);
			markErrorData("unknow exception", queueEntity, inputerE);
			if (statistics_info_log)
				logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.error.name());
			return -1;
		}
	}

	/**
	 * Appends, never resets. Each call adds a header such as "err reason:[less column:9] row:12
	 * serviceName:s fileName:f", then the line separator, the data and another separator. Combined
	 * records print their split array because they may carry no raw text.
	 */
	private void markErrorData(String errReason, QueueEntity queueEntity, InputEntity inputerE) {
		strBuilder.append("err reason:[").append(errReason).append("] row:").append(queueEntity.getLineNum()).append(" serviceName:").append(queueEntity.getServiceName())
				.append(" fileName:").append(queueEntity.getFileName()).append(inputerE.getLineSplitE());
		if (combineFlag)
			strBuilder.append(Arrays.toString(queueEntity.getDataSplit()));
		else
			strBuilder.append(queueEntity.getData());
		strBuilder.append(inputerE.getLineSplitE());
	}

	/**
	 * Builds one new QueueEntity per dispatch of the service, carrying the split array, line
	 * number, dispatcher name and slice time as epoch milliseconds in decimal text.
	 */
	private void getISelectedList(List<ISelectedEntity> list, QueueEntity queueEntity, String serviceName, Date date)
			throws AppException {
		for (int i = 0; i < outputConfigs.get(serviceName).getDispatchs().size(); i++) {
			DispatchEntity dipatchE = outputConfigs.get(serviceName).getDispatchs().get(i);
			String sliceType = dipatchE.getSliceTimeType();
			String dispatchName = dipatchE.getDispatchName();
			String dispatchType = dipatchE.getDispatchType();
			if (sliceType == null || "".equals(sliceType))
				sliceType = "5"; // default sliceType
			QueueEntity queueE = new QueueEntity();
			queueE.setDataSplit(queueEntity.getDataSplit());
			queueE.setLineNum(queueEntity.getLineNum());
			queueE.setServiceName(serviceName);
			queueE.setSliceTime(String.valueOf(date.getTime()));
			queueE.setDispatherName(dispatchName);

			// Dispatch types map to codes hdfs 1, hbase 2, kafka 3, local 4, engine 5, ftp 6, sdtp
			// 7 and es 8. An unknown type is logged and yields no entry for that dispatch.
			switch (dispatchType) {
			case "hdfs":
				list.add(new SelectedEntity(1, queueE));
				break;
			case "hbase":
				list.add(new SelectedEntity(2, queueE));
				break;
			case "kafka":
				list.add(new SelectedEntity(3, queueE));
				break;
			case "local":
				list.add(new SelectedEntity(4, queueE));
				break;
			case "engine":
				list.add(new SelectedEntity(5, queueE));
				break;
			case "ftp":
				list.add(new SelectedEntity(6, queueE));
				break;
			case "sdtp":
				list.add(new SelectedEntity(7, queueE));
				break;
			case "es":
				list.add(new SelectedEntity(8, queueE));
				break;
			default:
				logger.error("Access dispatch type is error, please check output config,dispatchName:" + dispatchName);
				break;
			}
		}
		queueEntity = null;
	}

	/**
	 * Collects, per service, the derived column indices (at or above the field count) that some
	 * output or handle config reads. It then adds the derived columns those columns depend on and
	 * marks every function producing an unneeded column as NOMETA.
	 */
	private void dealAttrFuncs(MetaService metaService) throws AppException {
		Map<String, List<ExCounterEntity>> excounterMap = new HashMap<String, List<ExCounterEntity>>();

		// 记录每个serviceName的addFieldFuntion
		Map<String, Set<Integer>> attrFunSetMap = new HashMap<String, Set<Integer>>();

		for (OutputEntity outEntity : outputConfigs.values()) {
			Set<Integer> attrFuncSet;
			// One set per service, shared across all outputs and handles of that service.
			if (attrFunSetMap.containsKey(outEntity.getServiceName()))
				attrFuncSet = attrFunSetMap.get(outEntity.getServiceName());
			else {
				attrFuncSet = new HashSet<Integer>();
				attrFunSetMap.put(outEntity.getServiceName(), attrFuncSet);
			}

			int dataSourcesize = fieldSizeMap.get(outEntity.getServiceName());
			for (DispatchEntity dispatchE : outEntity.getDispatchs()) {
				String excounterCode = dispatchE.getExCounterCode();
				// Every dispatch must have an excounter code; a null code aborts with an
				// AppException.
				if (excounterCode != null) {// outputConfig
					// ExCounter fields are fetched once per service and excounter code.
					if (!excounterMap.containsKey(outEntity.getServiceName() + "`^" + excounterCode)) {
						List<ExCounterEntity> excounters = metaService.getExCounterEntity(outEntity.getServiceName(),
								excounterCode);
						if (excounters == null || excounters.size() == 0)
							throw new AppException("ProcessingDataSelector get excounterFields is null,service="
									+ outEntity.getServiceName() + ",excounterCode=" + excounterCode);
						excounterMap.put(outEntity.getServiceName() + "`^" + excounterCode, excounters);
						for (ExCounterEntity excounter : excounters) {
							if (excounter.getFieldNumberSub() >= dataSourcesize)
								attrFuncSet.add(excounter.getFieldNumberSub());
						}
					}
					if (("kafka".equals(dispatchE.getDispatchType())) && (dispatchE.getKafkaHeaderSuffixI() >= dataSourcesize))
						attrFuncSet.add(dispatchE.getKafkaHeaderSuffixI());
					// Key columns count only for kafka, ftp and sdtp dispatches.
					if ((("kafka".equals(dispatchE.getDispatchType()) || ("ftp".equals(dispatchE.getDispatchType())) || ("sdtp")
							.equals(dispatchE.getDispatchType()))) && dispatchE.getKeyNumList() != null && dispatchE.getKeyNumList().size() > 0) {
						for (Integer keyNum : dispatchE.getKeyNumList()) {
							if (keyNum >= dataSourcesize)
								attrFuncSet.add(keyNum);
						}
					}

					if ((("hdfs".equals(dispatchE.getDispatchType())) || ("local".equals(dispatchE.getDispatchType()))
							|| ("ftp".equals(dispatchE.getDispatchType()))) && dispatchE.getAddPathList() != null && dispatchE.getAddPathList().size() > 0) {

						// String entries in the add-path list are literal path parts and are
						// skipped; numeric entries are column indices.
						for (Object obj : dispatchE.getAddPathList()) {
							if (obj instanceof String)
								continue;
							int num=(int) obj;
							if (num >= dataSourcesize)
								attrFuncSet.add(num);
						}
					}

					// The filter column is checked for every dispatch type.
					if (dispatchE.getFilterNumI() >= dataSourcesize)
						attrFuncSet.add(dispatchE.getFilterNumI());

					if ("hbase".equals(dispatchE.getDispatchType()) && dispatchE.getHbaseKeyColI() >= dataSourcesize)
						attrFuncSet.add(dispatchE.getHbaseKeyColI());

					if (dispatchE.getFlats() != null && dispatchE.getFlats().size() > 0) {
						for (FlatEntity flat : dispatchE.getFlats()) {
							if (flat.getColI() >= dataSourcesize)
								attrFuncSet.add(flat.getColI());
						}
					}

					// elasticsearch
					if ("es".equals(dispatchE.getDispatchType())) {
						if (dispatchE.getEsIdE() >= dataSourcesize)
							attrFuncSet.add(dispatchE.getEsIdE());
						if (dispatchE.getEsIndexSuffixE() >= dataSourcesize)
							attrFuncSet.add(dispatchE.getEsIndexSuffixE());
						if (dispatchE.getEsTypeSuffixE() >= dataSourcesize)
							attrFuncSet.add(dispatchE.getEsTypeSuffixE());
					}
				} else {
					throw new AppException("ProcessingDataSelector get excounterCode is null,please check output.xml,service="
							+ outEntity.getServiceName());
				}
			}

		}
		// 根据handleConfigs中需要，设置attrFunc
		for (HandleEntity handle : handleConfigs.values()) {

			Set<Integer> attrFuncSet = attrFunSetMap.get(handle.getServiceName());
			if (attrFuncSet == null)
				throw new AppException("ProcessingDataSelector get attrFuncSet is null,"
						+ "because handle.xml's serviceName is not found in output.xml," + "serviceName = " + handle.getServiceName() + ",please check!");
			int dataSourcesize = fieldSizeMap.get(handle.getServiceName());
			if (handle.getFirstPosI() >= dataSourcesize)
				attrFuncSet.add(handle.getFirstPosI());
			if (handle.getSecondPosI() >= dataSourcesize)
				attrFuncSet.add(handle.getSecondPosI());
			if (handle.getGroupFieldsList() != null && handle.getGroupFieldsList().size() > 0) {
				// As with add paths, String group fields are skipped and numeric ones are column
				// indices.
				for (Object obj : handle.getGroupFieldsList()) {
					if(obj instanceof String)
						continue;
					int num=(int) obj;
					if (num >= dataSourcesize)
						attrFuncSet.add(num);
				}
			}
			if (handle.getTransforms() != null && handle.getTransforms().size() > 0) {
				for (TransformEntity transForm : handle.getTransforms()) {
					if (transForm.getIndex() >= dataSourcesize)
						attrFuncSet.add(transForm.getIndex());
				}
			}

		}

		// columnY is a function's output column and columnX its input. When a needed output has a
		// derived input, that input is needed too, and the recursion follows the chain. For
		// example, with 10 base fields, needed 12, 12 from 11 and 11 from 3, the set becomes {12,
		// 11}.
		for (DataFileEntity arrtFunc : dataFileEntitys) {
			String serviceName = arrtFunc.getServiceName();
			int dsSize = fieldSizeMap.get(serviceName);
			Set<Integer> attrFuncSet = attrFunSetMap.get(serviceName);
			if (attrFuncSet != null && attrFuncSet.contains(arrtFunc.getColumnY()) && arrtFunc.getColumnX() >= dsSize) {
				attrFuncSet.add(arrtFunc.getColumnX());
				recurseSelectAttrFunc(arrtFunc, attrFuncSet, serviceName, dsSize);
			}
		}

		// 需要设置NOMETA
		for (DataFileEntity arrtFunc : dataFileEntitys) {
			String serviceName = arrtFunc.getServiceName();
			Set<Integer> attrFuncSet = attrFunSetMap.get(serviceName);

			if (attrFuncSet == null || !attrFuncSet.contains(arrtFunc.getColumnY())) {
				arrtFunc.setFunction("NOMETA");
			}
		}
	}

	/**
	 * Scans all functions of the service whose output is arrtFunc's input. A derived input is
	 * added and followed; a matching function with a base-column input ends this walk.
	 */
	private void recurseSelectAttrFunc(DataFileEntity arrtFunc, Set<Integer> attrFuncSet, String serviceName, int dsSize) {
		for (DataFileEntity af : dataFileEntitys) {
			if (serviceName.equals(af.getServiceName()) && af.getColumnY() == arrtFunc.getColumnX()) {
				if (af.getColumnX() >= dsSize) {
					attrFuncSet.add(af.getColumnX());
					recurseSelectAttrFunc(af, attrFuncSet, serviceName, dsSize);
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Writes the buffered error text under errPath/service/CITY_city/, or errPath/service/CITY/
	 * when city is empty, in a file named thread id plus "_" plus the source file name. Without an
	 * error path, the buffer is just cleared.
	 */
	private void writeErrData(String serviceName, String fileName) throws Exception {
		// 输出错误文件
		String errPath = inputConfigs.get(serviceName).getErrorPath();
		if (strBuilder.length() <= 0 || errPath == null || "".equals(errPath.trim()))
			strBuilder.setLength(0);
		else {
			String errorPath = null;
			if (city != null && !"".equals(city))
				errorPath = errPath + "/" + serviceName + "/CITY_" + city + "/";
			else
				errorPath = errPath + "/" + serviceName + "/CITY/";

			localErrOutPutService.errorDataOutPut(strBuilder.toString(), errorPath, threadNO + "_" + fileName);
			strBuilder.setLength(0);
		}
	}

	/**
	 * Returns null on a missing slice config, a bad column index or an unparsable time, and
	 * doCheck turns that into a "reportTime error" rejection.
	 */
	private Date getSliceDate(String serviceName, QueueEntity queueEntity) {
		try {
			// 获取时间
			SliceTimeEntity sliceTimeE = sliceTimeMap.get(serviceName);
			if (sliceTimeE == null || sliceTimeE.getTimeCol() == -1) {
				logger.error("Please set sliceTimeCol on dataSourceAttr,serviceName=" + serviceName);
				return null;
			}

			// A time column beyond the split length throws here and is caught by the outer catch.
			String timeStr = queueEntity.getDataSplit()[sliceTimeE.getTimeCol()];
			try {
				Date date = ReportTime2DateUtil.translateReportTime2Date(timeStr, sliceTimeE.getDateFormat());
				return date;
			} catch (AppException e) {
				logger.error("ProcessingDataSelector getSliceDate error,serviceName=" + serviceName + ",getDataSplit:"
						+ Arrays.asList(queueEntity.getDataSplit()), e);
				return null;
			}
		} catch (Exception e) {
			logger.error("Please set sliceTimeCol on dataSourceAttr,serviceName=" + serviceName, e);
			return null;
		}
	}

	/**
	 * For each input service, picks the attribute with ReportTimeTag 1 or field description
	 * SLICE_TIME. If several match, the last one wins because put overwrites. A service with no
	 * match aborts init.
	 */
	private void initSliceTime(MetaService metaService) throws AppException {
		try {
			for (String serviceName : inputConfigs.keySet()) {
				serviceNames.add(serviceName);
				if (!sliceTimeMap.containsKey(serviceName)) {
					// Also stores the full attribute list, which attrFuncPrepare later indexes by
					// function columnY.
					List<DataSourceAttrEntity> dataSourceAttrs = metaService.getDataSourceAttrEntity(serviceName);
					int metaAttrSize = dataSourceAttrs.size();
					dataSourceAttrMap.put(serviceName, dataSourceAttrs);
					for (int i = 0; i < metaAttrSize; i++) {
						DataSourceAttrEntity dataSourceAttrEntity = dataSourceAttrs.get(i);
						SliceTimeEntity sliceTimeE = new SliceTimeEntity();

						if (dataSourceAttrEntity.getReportTimeTag() == 1
								|| (dataSourceAttrEntity.getFieldDesc() != null && dataSourceAttrEntity.getFieldDesc().equals("SLICE_TIME"))) {
							sliceTimeE.setTimeCol(dataSourceAttrEntity.getFieldNumber());
							sliceTimeE.setTimeType(dataSourceAttrEntity.getDataType());
							sliceTimeE.setDateFormat(dataSourceAttrEntity.getDateFormat());
							sliceTimeMap.put(serviceName, sliceTimeE);
						}
					}
				}

				if (!sliceTimeMap.containsKey(serviceName))
					throw new AppException("ProcessingDataSelector initSliceTime getSliceTime fail,serviceName=" + serviceName
							+ ",please check metaDataSouceAttr's ReportTimeTag!");
			}
		} catch (Exception e) {
			throw new AppException("ProcessingDataSelector  init sliceTimeMap&dataSourceAttrMap fail!", e);
		}
	}

	private void loadDataFileEntities(MetaService metaService) throws AppException {
		// Fetches entities for every service at once; the set removes duplicate names.
		dataFileEntitys = metaService.getDataFileEntity(new HashSet<String>(serviceNames));
	}

	/**
	 * attrFuncMap, timeAdapterMap and doneFlag are static, so this work runs once for all selector
	 * instances in the JVM. The lock serializes concurrent prepare calls. doneFlag is 0 before the
	 * first attempt, 1 after success and -1 after failure, and -1 makes every later call fail. The
	 * failure is logged by the outer catch and thrown on to prepare.
	 */
	private void attrFuncPrepare() throws AppException {
		try {
			// prepare only once
			lock.lock();
			if (doneFlag == 1)
				return;
			if (doneFlag == -1)
				throw new AppException("ProcessingDataSelector dataSourceAttrFuncPrepare fail!");

			if (doneFlag == 0) {
				try {
					// Both static maps are replaced, not cleared, so DerivedDataService instances
					// created afterwards see the new attrFuncMap reference.
					attrFuncMap = new HashMap<String, List<MetaAttrFuncEntity>>();
					timeAdapterMap = new HashMap<String, MetaAttrFuncEntity>();
					WebServiceEntity webServiceE = getWebServiceEntity();
					attrFuncMap = new MetaAttrFuncService(dataSourceAttrMap, attrFuncMap, webServiceE)
							.getMetaAttrFuncBySql(dataFileEntitys);
					List<DatasourceOdmEntity> tmpOdms = new ArrayList<DatasourceOdmEntity>();
					if(attrFuncMap.size()>0) {
						for(String serviceName : attrFuncMap.keySet()) {
							List<MetaAttrFuncEntity> list = attrFuncMap.get(serviceName);
							for(MetaAttrFuncEntity mfe:list) {
								// A TimeFormatAdapter whose output column has ReportTimeTag 1 is
								// copied into timeAdapterMap for timeFormat. The original is
								// renamed NOMETA, the same mark dealAttrFuncs puts on functions it
								// does not need.
								if(mfe.getFunction().indexOf("TimeFormatAdapter")>-1) {
									List<DataSourceAttrEntity> attrList = dataSourceAttrMap.get(serviceName);
									// Relies on the attribute list index matching the column
									// number columnY.
									DataSourceAttrEntity attrEntity = attrList.get(mfe.getColumnY());
									//上报时间
									if(attrEntity.getReportTimeTag()==1) {
										MetaAttrFuncEntity timeAttrFunc = new MetaAttrFuncEntity();
										timeAttrFunc.setAdapter(mfe.getAdapter());
										timeAttrFunc.setColumnX(mfe.getColumnX());
										timeAttrFunc.setColumnY(mfe.getColumnY());
										timeAttrFunc.setFunction(mfe.getFunction());
										timeAttrFunc.setExtPars(mfe.getExtPars());
										timeAdapterMap.put(serviceName, timeAttrFunc);
										logger.info("--> prepare attrFunc[datetime], serviceName={}, funcName={}", serviceName, mfe.getFunction());
										mfe.setFunction("NOMETA");
									}
								}
							}
							
							// A function's ODM oid is matched against String.valueOf of each
							// entity oid and then replaced by the ODM name. An entity is added to
							// tmpOdms once per matching function.
							for(DatasourceOdmEntity odme:datasourceOdmEntityList) {
								for(MetaAttrFuncEntity mfe:list) {
									if(mfe.getOdmOid()!=null && !"".equals(mfe.getOdmOid()) 
											&& String.valueOf(odme.getOid()).equals(mfe.getOdmOid())) {
										mfe.setOdmOid(odme.getOdmName());
										tmpOdms.add(odme);
										logger.info("--> prepare attrFunc[odm], serviceName={}, odmName={}", serviceName, odme.getOdmName());
									}
								}
							}
						}
					}
					// Only when something matched does the ODM list shrink to those entries and
					// the dimension data initialize.
					if(tmpOdms.size()>0) {
						datasourceOdmEntityList = tmpOdms;
						StaticGlobalControl.initDimensionOdmInfo(tmpOdms, dimensionConfigEntity);
					}
					if (tmpOdms.size() > 0) {
						logger.info("ProcessingDataSelector prepare ODM dimload  success!");
					}
					// prepare metaDataSourceKey
					loadDataSourceKeyService = new LoadDataSourceKeyService();
					loadDataSourceKeyService.loadMetaDataSourceKey();

					logger.info("ProcessingDataSelector attrFuncPrepare success!");
				} catch (Exception e) {
					// Set before rethrowing, so every later prepare on any instance fails at once.
					doneFlag = -1;
					throw new AppException("ProcessingDataSelector filterMap  or ODM  or KEY  prepare fail!", e);
				}
				// Reached only when the whole block above succeeded.
				doneFlag = 1;
			}
		} catch (Exception e) {
			logger.error("attrFuncPrepare error; ", e);
			throw new AppException("ProcessingDataSelector attrFuncPrepare fail!", e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Copies the connection settings when sourceServiceE was loaded; otherwise an entity with no
	 * settings is passed to MetaAttrFuncService.
	 */
	private WebServiceEntity getWebServiceEntity() throws AppException {
		WebServiceEntity webServiceE = new WebServiceEntity();
		if (sourceServiceE != null) {
			webServiceE.setConnectionTimeout(sourceServiceE.getConnectionTimeout());
			webServiceE.setReceiveTimeout(sourceServiceE.getReceiveTimeout());
			webServiceE.setServiceClass(sourceServiceE.getServiceClass());
			webServiceE.setServiceImplClass(sourceServiceE.getServiceImplClass());
			webServiceE.setServiceName(sourceServiceE.getServiceName());
			webServiceE.setServiceUrl(sourceServiceE.getServiceUrl());
			webServiceE.setPassword(sourceServiceE.getPassword());
			webServiceE.setUserName(sourceServiceE.getUserName());
		}
		return webServiceE;
	}

	/**
	 * Closes the error files once more than closeErrFilePeriod seconds have passed. With period 60
	 * and last 1000, time 1060 does nothing and 1061 closes and sets last to 1061. Close errors
	 * are logged only.
	 */
	public void trigger(UnitNode unitNode) throws AppException {
		if (TimerUtil.currentTimeMillis / 1000L - lastCloseErrFileTime > closeErrFilePeriod) {
			closeErrFileFlag = true;
			lastCloseErrFileTime = TimerUtil.currentTimeMillis / 1000L;
		}
		if (closeErrFileFlag) {
			closeErrFileFlag = false;
			try {
				localErrOutPutService.closeErrorDataOutPut(isCloseFile);
				isCloseFile = false;
			} catch (Exception e) {
				logger.error("ProcessingDataSelector errorfile close error:", e);
			}
		}
	}

	/**
	 * With a quote string, empty fields are first turned into quoted empty values so that
	 * splitting on quote, separator, quote keeps them. Then one empty field per attribute function
	 * is appended. For example, with separator , and quote ", the line "a","b", and size 1 becomes
	 * "a","b","","" before the split, and the outer quotes of the first and last pieces are
	 * removed.
	 */
	private void getDataSplite(String fieldSeparator, QueueEntity queueEntity, String round, int size) throws Exception {
		StringBuilder sb = Constants.getLocalStringBuilder();
		String data = queueEntity.getData();
		if (round != null && !"".equals(round)) {
			String nul = round + round, nvl = fieldSeparator + fieldSeparator, nvll;
			if (data.startsWith(fieldSeparator))
				data = nul + data;
			if (data.endsWith(fieldSeparator))
				data += nul;

			nvll = sb.append(fieldSeparator).append(round).append(round).append(fieldSeparator).toString();
			// Every occurrence of the text NULL becomes an empty quoted value, including inside a
			// field.
			data = StringUtil.replace(data, "NULL", nul);
			data = StringUtil.replace(data, nvl, nvll);
			sb.setLength(0);
		}
		sb.setLength(0);
		sb.append(data);
		for (int i = 0; i < size; i++) {
			if (round != null && !"".equals(round))
				sb.append(fieldSeparator).append(round).append(round);
			else
				sb.append(fieldSeparator);
		}

		// Without a quote string, the line plus size trailing separators is split on the separator
		// alone.
		if (round == null || "".equals(round))
			queueEntity.setDataSplit(StringUtil.split(sb.toString(), fieldSeparator));
		else {
			String[] datas = StringUtil.split(sb.toString(), round + fieldSeparator + round);
			datas[0] = StringUtil.replace(datas[0], round, "");
			datas[datas.length - 1] = StringUtil.replace(datas[datas.length - 1], round, "");
			queueEntity.setDataSplit(datas);
		}
		sb.setLength(0);
	}

	/**
	 * Each transform picks its key from the topic or from the path argument, looks it up in its
	 * map, and writes the value into attrDatas at its index. The first transform with another type
	 * or an unmatched key ends the loop. For example, type topic, topic t1 and map {t1=X} at index
	 * 5 set attrDatas[5] to X.
	 */
	public void attrFunc4Nometa(String path, String topic, String[] attrDatas, List<TransformEntity> transforms) throws Exception {
		if (transforms == null)
			return;
		for (TransformEntity transformE : transforms) {
			int index = transformE.getIndex();
			String type = transformE.getType();
			HashMap<String, String> map = transformE.getMap();
			String key;
			String value;
			if ("topic".equalsIgnoreCase(type))
				key = topic;
			else if ("path".equalsIgnoreCase(type))
				key = path;
			else
				return;
			if (key != null && map.containsKey(key)) {
				value = map.get(key);
				attrDatas[index] = value;
			} else
				return;
		}
	}

	/**
	 * Same layout as doDataSpliteByBytes, but cuts the data string by character offsets and stores
	 * the result on the entity.
	 */
	private void doDataSplite(QueueEntity queueEntity, int[] array, String orgStr, String replaceStr, int size) throws Exception {
		String[] datas = new String[array.length + size];
		String data = queueEntity.getData();
		int index = 0;
		String s = null;
		if (orgStr != null && !"".equals(orgStr))
			for (int i = 0; i < array.length; i++) {
				s = data.substring(index, index + array[i]);
				if (s.indexOf(orgStr) > -1) {
					datas[i] = StringUtil.replace(s, orgStr, replaceStr).trim();
				} else {
					datas[i] = s.trim();
				}
				index += array[i];
			}
		else
			for (int i = 0; i < array.length; i++) {
				datas[i] = data.substring(index, index + array[i]).trim();
				index += array[i];
			}
		for (int j = datas.length - 1; j > datas.length - size - 1; j--) {
			datas[j] = "";
		}
		queueEntity.setDataSplit(datas);
	}
	
	/**
	 * Cuts fields by byte widths, decodes each with the default charset and trims it, applying the
	 * orgStr replacement first when configured. size empty slots follow. For example, widths
	 * {4,2}, size 1 and bytes "ab  7 " give ["ab","7",""].
	 */
	private String[] doDataSpliteByBytes(byte[] bytes, int[] array, String orgStr, String replaceStr, int size) throws Exception {
		String[] datas = new String[array.length + size];
		int index = 0;
		String s = null;
		if (orgStr != null && !"".equals(orgStr))
			for (int i = 0; i < array.length; i++) {
				byte[] bs = new byte[array[i]];
				System.arraycopy(bytes, index,bs,0,array[i]);
				s =new String(bs);
				
				if (s.indexOf(orgStr) > -1) {
					datas[i] = StringUtil.replace(s, orgStr, replaceStr).trim();
				} else {
					datas[i] = s.trim();
				}
				index += array[i];
			}
		else
			for (int i = 0; i < array.length; i++) {
				byte[] bs = new byte[array[i]];
				System.arraycopy(bytes, index,bs,0,array[i]);
				
				datas[i] = new String(bs).trim();
				index += array[i];
			}
		// Fills the last size slots, from the end back to index length - size.
		for (int j = datas.length - 1; j > datas.length - size - 1; j--) {
			datas[j] = "";
		}
		return datas;
	}

	/**
	 * The size is the raw text's character length, or 0 when the data is null, as for combined
	 * records or after doCheck clears it.
	 */
	private void logStatsByParams(String serviceName, QueueEntity queueEntity, String action, String keyword) {
		if (queueEntity.getData() == null)
			doLogStats(serviceName, action, keyword, null, 0);
		else
			doLogStats(serviceName, action, keyword, null, queueEntity.getData().length());
	}

	/**
	 * The dimension key is service, action and keyword joined by "`^". With an index, that index
	 * counts 1 (the keyval case); without one, rows counts 1 and sizebytes adds size. A non-empty
	 * map returned by the collector is turned into LogStatsEntity records, then the handle
	 * statistics are cleared.
	 */
	private void doLogStats(String serviceName, String action, String keyword, String index, Object size) {
		try {
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append(serviceName).append("`^").append(action).append("`^").append(keyword);
			String dimKey = sb.toString();
			Map<String, Map<String, Object>> map = null;
			if (index != null) {
				map = statCollector.doCollect(StatsIDEnum.handle.name(), dimKey, index, 1L);
			} else {
				map = statCollector.doCollect(StatsIDEnum.handle.name(), dimKey, IndexEnum.rows.name(), 1L);
				// The sizebytes call's result is used only when the rows call returned null;
				// otherwise its result is ignored.
				if (map == null)
					map = statCollector.doCollect(StatsIDEnum.handle.name(), dimKey, IndexEnum.sizebytes.name(), size);
				else
					statCollector.doCollect(StatsIDEnum.handle.name(), dimKey, IndexEnum.sizebytes.name(), size);
			}

			if (map != null && !map.isEmpty()) {
				for (String dim : map.keySet()) {
					String[] dims = StringUtil.split(dim, "`^");
					// Keys that do not split into exactly service, action and keyword are logged
					// and skipped.
					if (dims.length == 3) {
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.canal.name());
						logStats.setService(dims[0]);
						logStats.setAction(dims[1]);
						logStats.setKeyword(dims[2]);

						// keyval statistics copy every collected index; other keywords carry rows,
						// sizebytes and sizeMB.
						if (KeywordEnum.keyval.name().equals(dims[2])) {
							for (String key : map.get(dim).keySet())
								logStats.putDimVal(key, map.get(dim).get(key));
						} else {
							logStats.putDimVal(IndexEnum.rows.name(), rows);
							logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
							logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						}
						statCollector.collect(logStats);
					} else {
						logger.error("ProcessingDataSelector doLogStats error,dimVal=" + dim + ",the dimVals is not match service,action,keyword!");
					}
				}
				statCollector.clearByKey(StatsIDEnum.handle.name());
			}
		} catch (Exception e) {
			// Statistics failures are logged and never affect record processing.
			logger.error("ProcessingDataSelector doLogStats error,service=" + serviceName + ",action=" + action + ",keyword=" + keyword, e);
		}
	}
	
	/**
	 * Runs the service's report-time adapter on column X and stores the result in column Y.
	 * Services without an adapter are left unchanged, and an index beyond the split length throws
	 * an AppException, which doCheck treats as an unknown exception.
	 */
	private void timeFormat(String serviceName,QueueEntity queue) throws AppException{
		MetaAttrFuncEntity attrFunc = timeAdapterMap.get(serviceName);
		if(attrFunc==null)
			return;
		String[] datas = queue.getDataSplit();
		DataFilterAdapter adapter = attrFunc.getAdapter();
		int srcIndex = attrFunc.getColumnX();
		int destIndex = attrFunc.getColumnY();
		String extPars = attrFunc.getExtPars();
		if(srcIndex>=datas.length){
			throw new AppException("TimeFormat get data srcIndex out of bound,serviceName="+serviceName
					+",data's length="+datas.length+",srcIndex="+srcIndex);
		}
		
		if(destIndex>=datas.length){
			throw new AppException("TimeFormat get data destIndex out of bound,serviceName="+serviceName
					+",data's length="+datas.length+",destIndex="+destIndex);
		}
		String result = adapter.handleBuffer(datas, datas[srcIndex], srcIndex, serviceName, extPars);
		datas[destIndex] = result;
	}
}
