/*
 * Turns each record taken from the input queue into split fields, checks them, runs them through a
 * per-service chain of configured steps, and fans the result out as one selected entity per
 * configured dispatch target. init reads the input, handle and output configs and the metadata for
 * every service, then builds each service's step chain and stores it as bytes. prepare runs next:
 * it loads the shared lookup data once per class, wires adapters and the step context, and
 * rebuilds the step chains from those bytes. select then handles one record per call, collecting
 * rejected rows as error text in a shared builder that is flushed to an error file after each
 * record. trigger periodically closes the open error files.
 */
package com.nokia.sai.stream.access.selector;

import com.nokia.sai.dimension.client.DimensionClientAPI;
import com.nokia.sai.dimension.client.DimensionModelServiceBuilder;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;
import com.nokia.sai.stream.access.abs.AbsStep;
import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.context.BatchParameters;
import com.nokia.sai.stream.access.context.StepContext;
import com.nokia.sai.stream.access.entity.MetaAttrFuncEntity;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.entity.SliceTimeEntity;
import com.nokia.sai.stream.access.entity.SourceServiceEntity;
import com.nokia.sai.stream.access.service.AccessMetaServcie;
import com.nokia.sai.stream.access.service.DimloadHandle;
import com.nokia.sai.stream.access.service.LoadDataSourceKeyService;
import com.nokia.sai.stream.access.service.LocalErrOutputService;
import com.nokia.sai.stream.access.service.NormalDBOperator;
import com.nokia.sai.stream.access.util.ReportTime2DateUtil;
import com.nokia.sai.stream.access.util.SourceServiceUtil;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.HandleEntity;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.config.biz.access.LocationEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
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
import com.nokia.sai.stream.core.metadata.entity.MetaDataSourceFieldEntity;
import com.nokia.sai.stream.core.metadata.util.MetaUtil;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.KeywordEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.util.SerializeUtil;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.core.interfaces.service.DataFilterAdapter;
import com.jalrorio.bighead.roe.meta.common.WebServiceEnum;
import com.jalrorio.bighead.roe.meta.webservice.entity.WebServiceEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Selector and timer trigger in one: select handles the records, and trigger is called on a
 * schedule to close error files.
 */
public class DataProcessingStepSelector extends BaseFlatSelector implements Trigger {

	private static final long serialVersionUID = 4421342319826548970L;

	private static final AppLogger logger = AppLoggerFactory.getLogger(DataProcessingStepSelector.class);

	/**
	 * Static, so every instance in the process shares this lock with the static doneFlag.
	 */
	private static final Lock lock = new ReentrantLock();
	private HashMap<String, InputEntity> inputConfigs;
	private HashMap<String, HandleEntity> handleConfigs;
	private HashMap<String, OutputEntity> outputConfigs;
	/**
	 * Per service, the column that holds the record time, its data type and its date format.
	 */
	private HashMap<String, SliceTimeEntity> sliceTimeMap;
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;

	private LocalErrOutputService localErrOutPutService;
	private Long lastCloseErrFileTime;
	private boolean closeErrFileFlag = false;
	/**
	 * Seconds between error-file closes in trigger; 60 unless the
	 * "access.errorFile.closePeriodSeconds" setting overrides it.
	 */
	private Long closeErrFilePeriod = 60L;
	/**
	 * Error text for the current record; select and its steps append to it, and writeErrData
	 * flushes and clears it.
	 */
	private StringBuilder strBuilder;
	/**
	 * Id of the thread that ran prepare, used as the prefix of error file names.
	 */
	private long threadNO = 0L;
	/**
	 * Passed to closeErrorDataOutPut on each close and reset to false right after.
	 */
	private transient boolean isCloseFile = false;
	/**
	 * Per service, the attribute functions whose count also gives the number of spare trailing
	 * fields added when a row is split.
	 */
	private HashMap<String, List<MetaAttrFuncEntity>> attrFuncMap;
	private HashMap<String, Integer> dataSourceAttrSizeMap;
	private List<DatasourceOdmEntity> datasourceOdmEntityList;
	private AccessMetaServcie accessMetaService;

	/**
	 * Shared state of the one-time ODM and KEY load in attrFuncPrepare: 0 not yet run, 1 done, -1
	 * failed.
	 */
	private static int doneFlag = 0;
	/**
	 * Input path per location, keyed by the service name and city joined with no separator, e.g.
	 * "S1" and "10" give "S110".
	 */
	private HashMap<String, String> pathMap;

	private Map<String, List<DataSourceAttrEntity>> dataSourceAttrListMap;
	private LoadDataSourceKeyService loadDataSourceKeyService;

	private StepContext stepContext;
	// serviceName<->stepclassList
	private transient Map<String, List<String>> stepClassNameListMap;
	// serviceName<->stepclass
	private Map<String, byte[]> stepClassByteMap;
	// serviceName<->stepRoot
	private transient Map<String, AbsStep> rootStepMap;

	// serviceName<->columnName
	private HashMap<String, Map<String, Integer>> dataSourceAttrFieldMap;
	/**
	 * Web service settings, loaded in init only when MetaUtil.restFlag is false.
	 */
	private SourceServiceEntity sourceServiceE;

	private DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity;
	/**
	 * Set when any service's handle config names a dimension class; only then are the dimension
	 * config parsed and the model service built.
	 */
	private boolean isDimensionFlag = false;

	/**
	 * Per service of fixed-width text input, the byte width of each field, indexed by field
	 * number.
	 */
	private Map<String, int[]> fieldLengthMap;
	private Map<String, String> orgStrMap; // 替换字符串
	private Map<String, String> replaceStrMap; // 替换字符串

	/**
	 * Per fixed-width service, the sum of all field widths, which is the exact byte length a row
	 * must have.
	 */
	private Map<String, Long> dataLengthMap;

	public DataProcessingStepSelector() {

	}

	/**
	 * Loads every per-service table from config and metadata, then builds each service's step
	 * chain once and stores it only as serialized bytes. Any exception, including one thrown
	 * inside the loop, is wrapped in an AppException and fails init as a whole.
	 */
	@Override
	public void init() throws AppException {

		logger.info("DataProcessingStepSelector.init()!");

		try {
			inputConfigs = AccessConfigParser.getInstance().getInputConfigMap();
			handleConfigs = AccessConfigParser.getInstance().getHandleConfigMap();
			outputConfigs = AccessConfigParser.getInstance().getOutputConfigMap();
			// The configured close period is parsed as a whole number of seconds; a value that is
			// not a number fails init.
			if (GlobalConfig.getConfigByKey("access.errorFile.closePeriodSeconds") != null) {
				closeErrFilePeriod = Long
						.parseLong(GlobalConfig.getConfigByKey("access.errorFile.closePeriodSeconds"));
			}
			MetaService metaService = MetaDataResource.getMetaService();

			dataSourceAttrSizeMap = new HashMap<String, Integer>();
			dataSourceAttrFieldMap = new HashMap<String, Map<String, Integer>>();

			dataSourceAttrListMap = new HashMap<String, List<DataSourceAttrEntity>>();
			pathMap = new HashMap<String, String>();
			stepClassNameListMap = new HashMap<String, List<String>>();
			stepClassByteMap = new HashMap<String, byte[]>();
			sliceTimeMap = new HashMap<String, SliceTimeEntity>();
			accessMetaService = new AccessMetaServcie();
			fieldLengthMap = new HashMap<String, int[]>();

			orgStrMap = new HashMap<String, String>();
			replaceStrMap = new HashMap<String, String>();
			dataLengthMap = new HashMap<String, Long>();
			// Each service named in the input config is set up on its own; a missing handle config
			// for any of them stops init with an error.
			for (String serviceName : inputConfigs.keySet()) {

				// 加载metadata DataSourceAttr
				List<DataSourceAttrEntity> attrList = metaService.getDataSourceAttrEntity(serviceName);
				dataSourceAttrListMap.put(serviceName, attrList);
				dataSourceAttrSizeMap.put(serviceName, attrList.size());
				HashMap<String, Integer> dataSourceAttrMap = new HashMap<String, Integer>();
				for (DataSourceAttrEntity dataSourceAttr : attrList) {
					// Field name to field number, so steps can find columns by name.
					dataSourceAttrMap.put(dataSourceAttr.getFieldName(), dataSourceAttr.getFieldNumber());
				}
				dataSourceAttrFieldMap.put(serviceName, dataSourceAttrMap);
				/** 初始化slice time **/
				for (DataSourceAttrEntity dataSourceAttrEntity : attrList) {
					SliceTimeEntity sliceTimeE = new SliceTimeEntity();
					if (dataSourceAttrEntity.getReportTimeTag() == 1
							|| (dataSourceAttrEntity.getFieldDesc() != null
									&& dataSourceAttrEntity.getFieldDesc().equals("SLICE_TIME"))) {
						sliceTimeE.setTimeCol(dataSourceAttrEntity.getFieldNumber());
						sliceTimeE.setTimeType(dataSourceAttrEntity.getDataType());
						sliceTimeE.setDateFormat(dataSourceAttrEntity.getDateFormat());
						sliceTimeMap.put(serviceName, sliceTimeE);
					}
				}

				// A failure while reading locations or fixed-width layout is logged and the
				// service skips the rest of its setup, so it gets no handle check and no step
				// chain.
				try {
					
					InputEntity inputEntity = inputConfigs.get(serviceName);
					List<LocationEntity> locations = inputEntity.getLocationList();
					for (LocationEntity location : locations) {
						String path = location.getPath();
						String city = location.getCity();
						// Locations with an empty path or city are left out, so select finds no
						// path for them and passes null.
						if (path != null && !"".equals(path) && city != null && !"".equals(city)) {
							pathMap.put(serviceName + city, path);
						}
					}
					// Fixed-width services need each field's length, placed at its field number;
					// field numbers must run from 0 to count-1 or the array write throws.
					if (inputEntity.isText()) {
						List<MetaDataSourceFieldEntity> list = metaService.getDatasourceFieldEntity(serviceName);
						int[] dlarry = new int[list.size()];
						for (MetaDataSourceFieldEntity ds : list) {
							dlarry[Integer.valueOf(ds.getFieldNumber().toString())] = Integer
									.valueOf(ds.getDataLength().toString());
						}
						long length = 0;
						for (int len : dlarry) {
							length += len;
						}
						// E.g. widths 3, 2 and 4 give a required row length of 9 bytes.
						dataLengthMap.put(serviceName, length);
						fieldLengthMap.put(serviceName, dlarry);
						// A replacement source string without a target string is rejected, but
						// through the catch below, so only this service stops being set up.
						if (inputEntity.getOrgStrE() != null && !"".equals(inputEntity.getOrgStrE())) {
							orgStrMap.put(serviceName, inputEntity.getOrgStrE());
							if (inputEntity.getReplaceStrE() == null || "".equals(inputEntity.getReplaceStrE())) {
								throw new AppException(
										"service:" + serviceName + " replaceStr is null,please check !");
							} else {
								replaceStrMap.put(serviceName, inputEntity.getReplaceStrE());
							}
						}
					}

				} catch (Exception e) {
					logger.error("DataProcessingStepSelector init error,", e);
					continue;
				}
				/* 处理BeforeStep */
				HandleEntity handleConfig = handleConfigs.get(serviceName);
				if (handleConfig == null) {
					throw new AppException(
							"DataProcessingStepSelector init get handleconfig fail,servicename:" + serviceName);
				}
				// One service with a dimension class is enough to switch dimension loading on for
				// the whole selector.
				if (handleConfig.getDimensionClassName() != null
						&& !"".equals(handleConfig.getDimensionClassName().trim())) {
					isDimensionFlag = true;
					logger.info("service:" + serviceName + ",dimensionClassName:"
							+ handleConfig.getDimensionClassName());
				}
				// Services with no dataChecks list get no entry, and so no step chain; select then
				// passes their records straight to dispatch.
				List<String> dataChecks = handleConfig.getDataChecks();
				if (dataChecks != null) {
					List<String> classNames = getStepClassNames(serviceName, handleConfig, dataChecks);
					stepClassNameListMap.put(serviceName, classNames);
				}

			}

			if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}

			// 加载webservice
			if (!MetaUtil.restFlag) {
				sourceServiceE = SourceServiceUtil.getSourceServiceEntity(Constants.WS_CONFIG_FILE,
						WebServiceEnum.SOURCE_SERVICE.getValue());
			}

			// 获取attrFuncMap
			HashMap<String, List<DataFileEntity>> dataFileMap = accessMetaService.getDataFileMap(metaService,
					inputConfigs.keySet());
			attrFuncMap = accessMetaService.getAttrFuncMap(metaService, dataSourceAttrListMap, dataFileMap);
			datasourceOdmEntityList = accessMetaService.getOdmList(metaService, attrFuncMap);
			if (isDimensionFlag) {
				dimensionConfigEntity = DimensionClientAPI.parseConfig();
			}

			// Builds and initializes one step per class name in list order, linking each to the
			// previous one; the value setNextAbsStep returns becomes the point the following step
			// is linked to.
			for (String servicename : stepClassNameListMap.keySet()) {
				List<String> stepClassNameList = stepClassNameListMap.get(servicename);
				AbsStep root = buildStep(stepClassNameList.get(0));
				root.init();
				AbsStep current = root;
				for (int i = 1; i < stepClassNameList.size(); i++) {
					AbsStep next = buildStep(stepClassNameList.get(i));
					next.init();
					current = current.setNextAbsStep(next);
				}
				// Only the serialized chain is kept, in a field not marked transient, while the
				// step objects themselves are dropped; prepare rebuilds live copies from these
				// bytes.
				stepClassByteMap.put(servicename, serializStep(root));
			}

		} catch (Exception e) {
			throw new AppException("DataProcessingStepSelector init error,", e);
		}
	}

	/**
	 * Runs after init and builds everything that must be live for select: the error writer, the
	 * shared lookups, adapter settings, the step context and the deserialized step chains. Any
	 * failure is rethrown wrapped in an AppException.
	 */
	@Override
	public void prepare() throws AppException {

		logger.info("DataProcessingStepSelector.prepare()!");

		try {
			localErrOutPutService = new LocalErrOutputService(new HashMap<>(), new HashMap<>());
			// Starts the close timer that trigger compares against, in seconds.
			lastCloseErrFileTime = TimerUtil.currentTimeMillis / 1000;
			// Must run before the adapters are wired, and fails prepare if an earlier instance's
			// load failed.
			attrFuncPrepare();

			// init loads the web service entity only when MetaUtil.restFlag is false. Without it
			// prepare fails here, unless REST mode leaves the adapters an empty entity.
			if (sourceServiceE == null && !MetaUtil.restFlag) {
				throw new AppException(
						"DataProcessingStepSelector init getSourceServiceEntity error,please check webservice config!");
			}
			// In REST mode no source service entity exists, so web service adapters get an empty
			// entity rather than null.
			WebServiceEntity webServiceE = sourceServiceE == null ? new WebServiceEntity() : getWebServiceEntity(sourceServiceE);
			if (attrFuncMap != null) {
				NormalDBOperator normalDBOperator = new NormalDBOperator();
				for (String key : attrFuncMap.keySet()) {
					List<MetaAttrFuncEntity> attrFunclist = attrFuncMap.get(key);
					if (attrFunclist != null) {
						for (MetaAttrFuncEntity attrFunc : attrFunclist) {
							DataFilterAdapter adapter = attrFunc.getAdapter();
							String funcStr = attrFunc.getFunction();
							// For a KEY function, looks for the key-type attribute (field type 5)
							// whose field number equals the function's columnY and stores the
							// first key-map oid found for it.
							if ("KEY".equals(funcStr)) {
								List<DataSourceAttrEntity> dataSourceAttrList = dataSourceAttrListMap.get(key);
								int size = dataSourceAttrList.size();
								// Scanning from the end means that when several attributes match,
								// the one latest in the list is used.
								for (int i = size - 1; i >= 0; i--) {
									DataSourceAttrEntity dataSourceAttrE = dataSourceAttrList.get(i);
									if (dataSourceAttrE.getFieldType() == 5
											&& attrFunc.getColumnY() == dataSourceAttrE.getFieldNumber()) {
										logger.info("KEY:" + key + " " + dataSourceAttrE.getFieldNumber() + " "
												+ dataSourceAttrE.getFieldType() + " " + dataSourceAttrE.getOid());
										List<String> keyOids = normalDBOperator
												.getMetaDataSourceKeyMapOid(dataSourceAttrE.getOid());
										if (keyOids != null) {
											attrFunc.setKeyOid(keyOids.get(0));
										} else {
											logger.error("serviceName:" + key + " adpter:" + funcStr
													+ " getMetaDataSourceKeyMapOid is null,dataSoureAttrOid:"
													+ dataSourceAttrE.getOid());
										}
										// Only the first match, counting from the end, is looked
										// up.
										break;
									}
								}
								logger.info("KEY DETAIL:" + key + " keyOid:" + attrFunc.getKeyOid());
							}
							if (adapter != null) {
								if (adapter.isWsFlag()) {
									adapter.setWebServiceEntity(webServiceE);
								}
								// Adapters that work on extra counters get the sub-number indexes
								// of their configured counters; when none are found the adapter is
								// left without indexes and a warning is logged.
								if (adapter.isIndexsFlag()) {
									int[] extIndexSubs = normalDBOperator.getExcounterSubNums(key,
											attrFunc.getExtPars());
									if (extIndexSubs == null) {
										logger.warn("serviceName:" + key + " adpter:" + attrFunc.getFunction()
												+ ",excounter:" + attrFunc.getExtPars()
												+ " getExcounterSubNums is null!");
										continue;
									}
									adapter.setIndexs(extIndexSubs);
									logger.info("serviceName:" + key + " adpter:" + attrFunc.getFunction()
											+ ",excounter:" + attrFunc.getExtPars() + " getExcounterSubNums's size :"
											+ extIndexSubs.length);
								}
							}
						}
					}
				}
				normalDBOperator = null;
			}
			if (statistics_info_log) {
				statCollector = StatCollector.get();
			}
			strBuilder = new StringBuilder();
			// Read here, in prepare, so error file names carry the id of the thread that prepared
			// this instance.
			threadNO = Thread.currentThread().getId();
			DimensionModelService dimensionModelService = null;
			if (isDimensionFlag) {
				dimensionModelService = DimensionModelServiceBuilder.build(dimensionConfigEntity.getDimensionConfig(),
						dimensionConfigEntity.getHdfsConfig(), dimensionConfigEntity.getZookeeperConfig(),
						dimensionConfigEntity.getGlobalConfig());
			}
			// One context per instance holds the config maps, metadata lookups and optional
			// dimension service, and is handed to every step's prepare.
			stepContext = new StepContext();

			stepContext.setAttrFuncMap(attrFuncMap);
			stepContext.setDataSourceAttrFieldMap(dataSourceAttrFieldMap);
			stepContext.setFieldSizeMap(dataSourceAttrSizeMap);
			stepContext.setInputConfigs(inputConfigs);
			stepContext.setHandleConfigs(handleConfigs);
			stepContext.setOutputConfigs(outputConfigs);
			stepContext.setOdmMap(StaticGlobalControl.odmMap);
			if (isDimensionFlag) {
				stepContext.setDimensionModelService(dimensionModelService);
			}
			rootStepMap = new HashMap<String, AbsStep>();
			for (String servicename : stepClassByteMap.keySet()) {
				// Each call deserializes a fresh chain, so the step objects are not shared between
				// selector instances.
				AbsStep root = deserializStep(stepClassByteMap.get(servicename));
				root.prepare(stepContext);
				rootStepMap.put(servicename, root);
			}
		} catch (Exception e) {
			throw new AppException("DataProcessingStepSelector prepare error,", e);
		}
	}

	/**
	 * Handles one QueueEntity: splits its data into fields, checks it, finds its slice time, runs
	 * the step chain and adds one selected entity per dispatch to the returned list. A rejected
	 * row adds nothing to the list; its reason, line number and raw data go to the error file.
	 */
	@Override
	public List<ISelectedEntity> select(Object obj) {

		List<ISelectedEntity> list = new ArrayList<ISelectedEntity>();
		try {
			QueueEntity queueEntity = (QueueEntity) obj;
			// A null service name becomes "", which then has to match a config entry like any
			// other name.
			String serviceName = queueEntity.getServiceName() == null ? "" : queueEntity.getServiceName();
			
			// Number of attribute functions for the service; the split leaves this many empty
			// fields after the real ones for those functions to fill.
			int size = 0;
            List<MetaAttrFuncEntity> attraFunclist = attrFuncMap.get(serviceName);
            if(attraFunclist != null){
                size = attraFunclist.size();
            }
            
			InputEntity inputerE = inputConfigs.get(serviceName);
			String fileName = queueEntity.getFileName() == null ? "" : queueEntity.getFileName();
			String city = queueEntity.getCity();
			// The shared error builder goes into the batch parameters, so whatever is appended to
			// it while the chain runs is flushed by the same writeErrData call.
			BatchParameters batchParameters = new BatchParameters(serviceName, pathMap.get(serviceName + city),
					queueEntity.getTopic(), null, strBuilder);
			String fieldSeparator = inputerE.getFieldSeparatorE() == null ? "" : inputerE.getFieldSeparatorE();
			String round = inputerE.getRound();
			
			// Null when the service has no dataChecks; the record then skips the chain and is
			// always dispatched.
			AbsStep rootStep = rootStepMap.get(serviceName);
			
			// rows rejected here still have their error data written below
			checkRow: {
				try {
					// 按字段切分内容
					if (!inputerE.isText()) {
						// Delimited input is split by separator and optional quote character.
						getDataSplite(fieldSeparator, queueEntity, round, size);
					} else {
						// Fixed-width rows must be exactly the summed field width: with widths
						// adding up to 9, an 8-byte row is rejected as "less" and a 10-byte row as
						// "more".
						long dataLength = dataLengthMap.get(serviceName);
						byte[] bytes = queueEntity.getData().getBytes();
						long strLength = bytes.length;
						if (strLength < dataLength) {
							strBuilder.append("err reason:less row:" + queueEntity.getLineNum()
									+ inputerE.getLineSplitE() + queueEntity.getData() + inputerE.getLineSplitE());
							if (statistics_info_log) {
								logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.less.name());
							}
							break checkRow;
						} else if (strLength > dataLength) {
							strBuilder.append("err reason:more row:" + queueEntity.getLineNum()
									+ inputerE.getLineSplitE() + queueEntity.getData() + inputerE.getLineSplitE());
							if (statistics_info_log) {
								logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.more.name());
							}
							break checkRow;
						}
						// Only rows of the exact length reach the byte-width split.
						String orgStr = orgStrMap.get(serviceName);
						String replaceStr = replaceStrMap.get(serviceName);
						int[] array = fieldLengthMap.get(serviceName);
						queueEntity.setDataSplit(doDataSpliteByBytes(bytes, array, orgStr, replaceStr, size));
					}
					// A null date means no slice-time column, a bad value or a parse failure; the
					// row is then logged as an error and not dispatched.
					Date date = getSliceDate(serviceName, queueEntity);
					if (date == null) {
						strBuilder.append("err reason:sliceTimeErr row:" + queueEntity.getLineNum()
								+ inputerE.getLineSplitE() + queueEntity.getData() + inputerE.getLineSplitE());
						if (statistics_info_log) {
							logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.error.name());
						}

					} else {
						batchParameters.setDatatTime(date.getTime());
						QueueEntity queueE = null;
						if (rootStep != null) {
							queueE = rootStep.execute(batchParameters, queueEntity);
						}
						// A chain that returns null drops the row without an error line from this
						// method.
						if (rootStep == null || queueE != null) {
							if (statistics_info_log) {
								String statsVal = getGroupFieldsStatsVal(queueEntity.getDataSplit(), serviceName);
								if (statsVal != null) {
									doLogStats(serviceName, ActionEnum.handle.name(), KeywordEnum.keyval.name(), statsVal,
											0);
								}
							}
							if (statistics_info_log) {
								logStatsByParams(serviceName, queueEntity, ActionEnum.handle.name(),
										KeywordEnum.total.name());
							}
							// The stats above need the raw data length, so the data is cleared
							// only after them and before the split fields are copied into the
							// outgoing entities.
							queueEntity.setData("");
							getISelectedList(list, queueEntity, serviceName, date);
						}
					}
				} catch (Exception e) {
					logger.error("DataProcessingStepSelector select error,", e);
					// Any exception in splitting, checking or the chain rejects only this row,
					// recorded as "err row".
					strBuilder.append("err reason:err row:" + queueEntity.getLineNum() + inputerE.getLineSplitE()
							+ queueEntity.getData() + inputerE.getLineSplitE());
					if (statistics_info_log) {
						logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.error.name());
					}
				}
			}
			writeErrData(serviceName, fileName, city);
			batchParameters = null;
		} catch (Exception e) {
			// Failures outside the inner block, such as an unknown service, an argument that is
			// not a QueueEntity or a failed error write, are logged, the pending error text is
			// dropped, and the list built so far is returned.
			logger.error("DataProcessingStepSelector select error,", e);
			strBuilder.setLength(0);
			return list;
		}
		return list;
	}

	/**
	 * Closes the error output files when more than closeErrFilePeriod seconds have passed since
	 * the last close. A failing close is logged and the next attempt waits a full period again.
	 */
	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		// E.g. a last close at second 1000 and a period of 60: at 1060 nothing happens, at 1061
		// the files are closed and the timer moves to 1061.
		if (TimerUtil.currentTimeMillis / 1000 - lastCloseErrFileTime > closeErrFilePeriod) {
			closeErrFileFlag = true;
			lastCloseErrFileTime = TimerUtil.currentTimeMillis / 1000;
		}

		if (closeErrFileFlag) {
			closeErrFileFlag = false;
			try {
				localErrOutPutService.closeErrorDataOutPut(isCloseFile);
				isCloseFile = false;
			} catch (Exception e) {
				logger.error("DataProcessingStepSelector errorfile close error:", e);
			}
		}
	}

	private HashMap<String, List<DataSourceAttrEntity>> getSliceTimeMap(MetaService metaService) throws AppException {
		HashMap<String, List<DataSourceAttrEntity>> dataSourceAttrMap = new HashMap<String, List<DataSourceAttrEntity>>();
		try {
			for (String serviceName : inputConfigs.keySet()) {
				if (!sliceTimeMap.containsKey(serviceName)) {
					// 加载metadata
					List<DataSourceAttrEntity> dataSourceAttrs = metaService.getDataSourceAttrEntity(serviceName);
					dataSourceAttrMap.put(serviceName, dataSourceAttrs);
					/** 初始化slice time **/
					for (DataSourceAttrEntity dataSourceAttrEntity : dataSourceAttrs) {
						SliceTimeEntity sliceTimeE = new SliceTimeEntity();
						if (dataSourceAttrEntity.getReportTimeTag() == 1
								|| (dataSourceAttrEntity.getFieldDesc() != null
										&& dataSourceAttrEntity.getFieldDesc().equals("SLICE_TIME"))) {
							sliceTimeE.setTimeCol(dataSourceAttrEntity.getFieldNumber());
							sliceTimeE.setTimeType(dataSourceAttrEntity.getDataType());
							sliceTimeE.setDateFormat(dataSourceAttrEntity.getDateFormat());
							sliceTimeMap.put(serviceName, sliceTimeE);
						}
					}
				}
			}
			return dataSourceAttrMap;
		} catch (Exception e) {
			throw new AppException("DataProcessingStepSelector  init sliceTimeMap error!", e);
		}
	}

	/**
	 * Loads the ODM dimension data and the data-source keys once for every instance in the
	 * process; the shared lock makes other instances wait until the first one has finished.
	 */
	private void attrFuncPrepare() throws AppException {
		// ODM 和 KEY 在所有实例间只prepare一次

		try {
			lock.lock();
			// Later calls return at once after a success, and fail at once after a failure,
			// without retrying.
			if (doneFlag == 1) {
				return;
			} else if (doneFlag == -1) {
				throw new AppException("DataProcessingStepSelector do ODM or KEY prepare fail!");
			} else if (doneFlag == 0) {
				// Uses this instance's ODM list, computed in init, and publishes it as the
				// process-wide list.
				if (datasourceOdmEntityList.size() > 0) {
					StaticGlobalControl.odmEntityList = datasourceOdmEntityList;
					DimloadHandle dimloadHandle = new DimloadHandle();
					dimloadHandle.dimLoadFile2Mem(dimloadHandle.dimLoadDB2File(datasourceOdmEntityList));
					logger.info("DataProcessingStepSelector prepare ODM dimload  success!");
				} else {
					logger.warn("DataProcessingStepSelector dimOdmPrepare, No service need do ODM!");
				}
				// Keys are loaded even when no service needs ODM.
				loadDataSourceKeyService = new LoadDataSourceKeyService();
				loadDataSourceKeyService.loadMetaDataSourceKey();
				logger.info("DataProcessingStepSelector prepare KEY success!");
				doneFlag = 1;
			}
		} catch (Exception e) {
			// Any failure is recorded, so every instance prepared after this also fails.
			doneFlag = -1;
			throw new AppException("DataProcessingStepSelector  ODM or KEY prepare fail!", e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Copies the connection settings of the source service entity field by field into a new
	 * WebServiceEntity for the adapters.
	 */
	private WebServiceEntity getWebServiceEntity(SourceServiceEntity sourceServiceE) throws Exception {
		WebServiceEntity webServiceE = new WebServiceEntity();
		webServiceE.setConnectionTimeout(sourceServiceE.getConnectionTimeout());
		webServiceE.setReceiveTimeout(sourceServiceE.getReceiveTimeout());
		webServiceE.setServiceClass(sourceServiceE.getServiceClass());
		webServiceE.setServiceImplClass(sourceServiceE.getServiceImplClass());
		webServiceE.setServiceName(sourceServiceE.getServiceName());
		webServiceE.setServiceUrl(sourceServiceE.getServiceUrl());
		webServiceE.setPassword(sourceServiceE.getPassword());
		webServiceE.setUserName(sourceServiceE.getUserName());
		return webServiceE;
	}

	/**
	 * Writes the collected error text, if any, to a per-service and per-city directory under the
	 * service's error path, then empties the builder. With no error path configured the text is
	 * dropped.
	 */
	private void writeErrData(String serviceName, String fileName, String city) throws Exception {
		// 存放数据至错误文件中
		String errPath = inputConfigs.get(serviceName).getErrorPath();
		if (strBuilder.length() > 0 && errPath != null && !"".equals(errPath.trim())) {
			String errorPath = null;
			// E.g. errPath "/err", service "S1", city "10" give "/err/S1/CITY_10/"; with no city
			// it is "/err/S1/CITY/".
			if (city != null && !"".equals(city)) {
				errorPath = errPath + "/" + serviceName + "/" + "CITY_" + city + "/";
			} else {
				errorPath = errPath + "/" + serviceName + "/" + "CITY" + "/";
			}

			// The file name is the prepare thread id, an underscore and the source file name, e.g.
			// "42_a.txt".
			localErrOutPutService.errorDataOutPut(strBuilder.toString(), errorPath, threadNO + "_" + fileName);
			strBuilder.setLength(0);
		} else {
			// Cleared here too, so text from a row is never carried into the next record.
			strBuilder.setLength(0);
		}
	}

	/**
	 * Reads the slice-time column from the split fields and parses it with that column's date
	 * format. Every failure, including a service with no slice-time entry or an index beyond the
	 * fields, returns null instead of throwing.
	 */
	private Date getSliceDate(String serviceName, QueueEntity queueEntity) {
		try {
			// A column of -1 counts as unset.
			if (sliceTimeMap.get(serviceName).getTimeCol() == -1) {
				logger.error("Please set slcieTimeCol on dataSourceAttr！");
				return null;
			}
			String timeStr = queueEntity.getDataSplit()[sliceTimeMap.get(serviceName).getTimeCol()];
			try {
				Date date = ReportTime2DateUtil.translateReportTime2Date(timeStr,
						sliceTimeMap.get(serviceName).getDateFormat());
				return date;
			} catch (AppException e) {
				logger.error("DataProcessingStepSelector  getSliceDate error! ", e);
				return null;
			}

		} catch (Exception e) {
			logger.error("Please set slcieTimeCol on dataSourceAttr！", e);
			return null;
		}

	}

	/**
	 * Counts records per group key: the key is built as in getGroupFieldsStatsVal and its count in
	 * groupFieldMap goes up by one, starting at 1. Nothing happens when the service has no group
	 * fields.
	 */
	public void groupFieldStatistic(String[] dataSplite, String serviceName, HashMap<String, Integer> groupFieldMap)
			throws Exception {
		HandleEntity handleConfig = handleConfigs.get(serviceName);
		if (handleConfig.getGroupFieldsList().size() > 0) {
			List<?> groupFieldsList = handleConfig.getGroupFieldsList();
			StringBuilder sb = Constants.getLocalStringBuilder();
			for (int j = 0; j < handleConfig.getGroupFieldsList().size(); j++) {
				String toAdd = "";
				if (groupFieldsList.get(j) instanceof String) {
					toAdd = (String) groupFieldsList.get(j);
				} else {
					toAdd = dataSplite[(Integer) groupFieldsList.get(j)];
				}
				sb.append(toAdd);
			}
			if (groupFieldMap.containsKey(sb.toString())) {
				groupFieldMap.put(sb.toString(), groupFieldMap.get(sb.toString()) + 1);
			} else {
				groupFieldMap.put(sb.toString(), 1);
			}
			sb.setLength(0);
		}

	}

	/**
	 * Builds a record's group key from the service's group fields: String entries are used as
	 * literal text and Integer entries as column indexes into the split fields. E.g. entries "A"
	 * and 2 with fields x, y, z give "Az"; with no group fields the result is null.
	 */
	public String getGroupFieldsStatsVal(String[] dataSplite, String serviceName) throws Exception {
		HandleEntity handleConfig = handleConfigs.get(serviceName);
		if (handleConfig.getGroupFieldsList().size() > 0) {
			List<?> groupFieldsList = handleConfig.getGroupFieldsList();
			StringBuilder sb = Constants.getLocalStringBuilder();
			for (int j = 0; j < handleConfig.getGroupFieldsList().size(); j++) {
				String toAdd = "";
				if (groupFieldsList.get(j) instanceof String) {
					toAdd = (String) groupFieldsList.get(j);
				} else {
					toAdd = dataSplite[(Integer) groupFieldsList.get(j)];
				}
				sb.append(toAdd);
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * 序列化步骤
	 */
	private byte[] serializStep(AbsStep step) throws Exception {
		// Turning the linked chain into bytes lets it be stored in a non-transient field in init
		// and rebuilt in prepare.
		return SerializeUtil.obj2Bytes(step);
	}

	/**
	 * 反序列化步骤
	 */
	private AbsStep deserializStep(byte[] step) throws Exception {
		return (AbsStep) SerializeUtil.bytes2Obj(step);

	}

	/**
	 * 根据类路径名称创建实例
	 */
	private AbsStep buildStep(String className) {
		try {
			// Needs a public no-argument constructor; any failure is logged and gives null.
			return (AbsStep) Class.forName(className).newInstance();
		} catch (Exception e) {
			logger.error("DataProcessingStepSelector buildStep error,", e);
			return null;
		}
	}

	/**
	 * 通过handle 的配置 创建step步骤
	 */
	private List<String> getStepClassNames(String serviceName, HandleEntity handleConfig, List<String> dataChecks)
			throws Exception {
		// Turns the dataCheck codes into step class names in the order given. PRE and DIM take
		// their class from the handle config and fail when it is blank; the other codes map to
		// fixed classes, and unknown codes are logged and skipped.
		List<String> classNames = new ArrayList<String>();
		for (String code : dataChecks) {
			switch (code) {
			case "PRE":
				String className = handleConfig.getPretreatClassName();
				if (className != null && !"".equals(className.trim())) {
					classNames.add(className);
				} else {
					throw new AppException(
							"DataProcessingStepSelector init get pretreatClassName fail,servicename:" + serviceName);
				}
				break;
			case "DIM":
				className = handleConfig.getDimensionClassName();
				if (className != null && !"".equals(className.trim())) {
					classNames.add(className);
				} else {
					throw new AppException(
							"DataProcessingStepSelector init get dimensionClassName fail,servicename:" + serviceName);
				}
				break;
			case "NOMETA":
				classNames.add("com.nokia.sai.stream.access.abs.service.DataDerivedNometa");
				break;
			case "MORE":
				classNames.add("com.nokia.sai.stream.access.abs.service.CheckMore");
				break;
			case "LESS":
				classNames.add("com.nokia.sai.stream.access.abs.service.CheckLess");
				break;
			case "ALARM":
				classNames.add("com.nokia.sai.stream.access.abs.service.CheckAlarm");
				break;
			case "OVERTIME":
				classNames.add("com.nokia.sai.stream.access.abs.service.CheckOverTime");
				break;
			case "DERIVED":
				classNames.add("com.nokia.sai.stream.access.abs.service.DataDerived");
				break;
			case "FILTER1OR2":
				classNames.add("com.nokia.sai.stream.access.abs.service.DataFilter1Or2");
				break;
			case "FILTER1AND2":
				classNames.add("com.nokia.sai.stream.access.abs.service.DataFilter1And2");
				break;
			default:
				logger.error("service:" + serviceName + " handle config unknown dataCheck:" + code);
			}
		}
		return classNames;
	}

	/**
	 * Adds one SelectedEntity per dispatch in the service's output config, each with a new
	 * QueueEntity carrying the split fields, line number, service, dispatch name and slice time.
	 * The number passed to SelectedEntity selects the output kind: hdfs 1, hbase 2, kafka 3, local
	 * 4, engine 5, ftp 6, sdtp 7, es 8.
	 */
	private void getISelectedList(List<ISelectedEntity> list, QueueEntity queueEntity, String serviceName, Date date) throws Exception {
		for (int i = 0; i < outputConfigs.get(serviceName).getDispatchs().size(); i++) {
			DispatchEntity dipatchE = outputConfigs.get(serviceName).getDispatchs().get(i);
			String sliceType = dipatchE.getSliceTimeType();
			String dispatchName = dipatchE.getDispatchName();
			String dispatchType = dipatchE.getDispatchType();
			if (sliceType == null || "".equals(sliceType)) {
				sliceType = "5";
			}
			QueueEntity queueE = new QueueEntity();
			queueE.setDataSplit(queueEntity.getDataSplit());
			queueE.setLineNum(queueEntity.getLineNum());
			queueE.setServiceName(serviceName);

			// Every dispatch gets the record time in epoch milliseconds, as the output converters read it.
			queueE.setSliceTime(String.valueOf(date.getTime()));
			queueE.setDispatherName(dispatchName);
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
			// An unknown dispatch type only logs, so that target gets no entity while the others
			// still do.
			default:
				logger.error("Access dispatch type is error, please check output config,dispatchName:" + dispatchName);
				break;
			}
		}
		queueEntity = null;
	}

	/**
	 * Splits a delimited row into fields after adding size empty fields at the end. With a quote
	 * character, each added field is a separator and two quote characters, and the row is split on
	 * quote, separator, quote, so separators inside quoted text are kept.
	 */
	public void getDataSplite(String fieldSeparator, QueueEntity queueEntity, String round, int size)
			throws Exception {
		// 按分隔符切分
		StringBuilder sb = Constants.getLocalStringBuilder();
		sb.append(queueEntity.getData());
		for (int i = 0; i < size; i++) {
			if (round != null && !"".equals(round)) {
				sb.append(fieldSeparator).append(round).append(round);
			} else {
				sb.append(fieldSeparator);
			}
		}
		// E.g. data "a","b" with separator "," and quote '"' and size 1 becomes "a","b","" and
		// splits into "a, b and "; the leading and trailing quotes are then removed, leaving a, b
		// and an empty field.
		if (round != null && !"".equals(round)) {
			String[] datas = StringUtil.split(sb.toString(), round + fieldSeparator + round);
			datas[0] = StringUtil.replace(datas[0], round, "");
			datas[datas.length - 1] = StringUtil.replace(datas[datas.length - 1], round, "");
			queueEntity.setDataSplit(datas);
		} else {
			queueEntity.setDataSplit(StringUtil.split(sb.toString(), fieldSeparator));
		}
		sb.setLength(0);
	}

	/**
	 * Cuts a fixed-width row into fields by byte widths, converting and trimming each piece, and
	 * adds size empty fields at the end. When a source string is configured, every occurrence of
	 * it in a field is replaced before trimming.
	 */
	private String[] doDataSpliteByBytes(byte[] bytes, int[] array, String orgStr, String replaceStr, int size)
			throws Exception {
		// E.g. widths 3 and 2, size 1 and the row "ab 12" give "ab", "12" and "".
		String[] datas = new String[array.length + size];
		int index = 0;
		if (orgStr != null && !"".equals(orgStr)) {

			for (int i = 0; i < array.length; i++) {
				byte[] bs = new byte[array[i]];
				System.arraycopy(bytes, index, bs, 0, array[i]);
				// Bytes and strings use the platform default charset on both sides, so widths are
				// counted in that encoding's bytes.
				String s = new String(bs);
				if (s.indexOf(orgStr) > -1) {
					datas[i] = StringUtil.replace(s, orgStr, replaceStr).trim();
				} else {
					datas[i] = s.trim();
				}
				index += array[i];
			}
		} else {

			for (int i = 0; i < array.length; i++) {
				byte[] bs = new byte[array[i]];
				System.arraycopy(bytes, index, bs, 0, array[i]);
				datas[i] = new String(bs).trim();
				index += array[i];
			}
		}
		// Runs over the last size slots only, which the width loop never fills, making them ""
		// instead of null.
		for (int j = datas.length - 1; j > datas.length - size - 1; j--) {
			datas[j] = "";
		}
		return datas;
	}

	/**
	 * 日志统计profiling方法，各种keyword统计方法
	 */
	private void logStatsByParams(String serviceName, QueueEntity queueEntity, String action, String keyword) {
		// A row with no data counts zero bytes.
		if (queueEntity.getData() == null) {
			doLogStats(serviceName, action, keyword, null, 0);
		} else {
			doLogStats(serviceName, action, keyword, null, queueEntity.getData().length());
		}
	}

	/**
	 * 调用具体统计方法
	 */
	private void doLogStats(String serviceName, String action, String keyword, String index, Object size) {
		// Counts one row under the key "service`^action`^keyword": the row and its byte size when
		// index is null, or one occurrence of index otherwise. Each non-empty map returned by the
		// collector becomes one LogStatsEntity per key, after which the collected values are
		// cleared; errors are only logged.
		try {
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append(serviceName).append("`^").append(action).append("`^").append(keyword);
			String dimKey = sb.toString();
			Map<String, Map<String, Object>> map = null;
			if (index != null) {
				map = statCollector.doCollect(StatsIDEnum.handle.name(), dimKey, index, 1L);
			} else {
				// When the rows call returns a map, the result of the sizebytes call is ignored;
				// otherwise the sizebytes call's result is used.
				map = statCollector.doCollect(StatsIDEnum.handle.name(), dimKey, IndexEnum.rows.name(), 1L);
				if (map == null) {
					map = statCollector.doCollect(StatsIDEnum.handle.name(), dimKey, IndexEnum.sizebytes.name(), size);
				} else {
					statCollector.doCollect(StatsIDEnum.handle.name(), dimKey, IndexEnum.sizebytes.name(), size);
				}
			}
			// Keys that do not split into exactly three parts are logged and skipped.
			if (map != null && !map.isEmpty()) {
				for (String dim : map.keySet()) {
					String[] dims = StringUtil.split(dim, "`^");
					if (dims.length == 3) {
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.canal.name());
						logStats.setService(dims[0]);
						logStats.setAction(dims[1]);
						logStats.setKeyword(dims[2]);
						// For keyval stats every collected index, i.e. every group value, is
						// copied into the entity.
						if (KeywordEnum.keyval.name().equals(dims[2])) {
							for (String key : map.get(dim).keySet()) {
								logStats.putDimVal(key, map.get(dim).get(key));
							}
						} else {
							logStats.putDimVal(IndexEnum.rows.name(), rows);
							logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
							logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						}
						statCollector.collect(logStats);
					} else {
						logger.error("DataProcessingStepSelector doLogStats error,dimVal=" + dim
								+ ",the dimVals is not match service,action,keyword!");
					}
				}
				// Cleared after reporting, so the next counts start from zero.
				statCollector.clearByKey(StatsIDEnum.handle.name());
			}
		} catch (Exception e) {
			logger.error("DataProcessingStepSelector doLogStats error,service=" + serviceName + ",action=" + action
					+ ",keyword=" + keyword, e);
		}
	}

}
