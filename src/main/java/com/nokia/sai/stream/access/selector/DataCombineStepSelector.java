/*
 * Turns incoming queue records for configured access services into routed output entities, after
 * running each service's chain of check and transform steps. init reads per-service input, handle
 * and output configuration plus source metadata, derives slice-time columns, fixed-width layouts
 * and error paths, and serializes one step chain per service. prepare must follow: it does a
 * one-time process-wide ODM and KEY load under a static lock, wires adapters, and rebuilds the
 * chains against a shared StepContext. select then dates each record, runs its chain, fans it out
 * per dispatch and flushes buffered error text, while trigger closes error files on a timer.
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
 * Acts both as the selector that maps one queue record to zero or more dispatch entities and as a
 * Trigger whose periodic call closes error output files.
 */
public class DataCombineStepSelector extends BaseFlatSelector implements Trigger {

	private static final long serialVersionUID = 4421342319826548970L;
	private static final AppLogger logger=AppLoggerFactory.getLogger(DataCombineStepSelector.class);
	/**
	 * Static, so one lock is shared by every instance in the JVM; it guards doneFlag so the ODM
	 * and KEY load in attrFuncPrepare runs once.
	 */
	private static final Lock lock = new ReentrantLock();
	/**
	 * The three config maps are keyed by service name and come from the shared config parser; the
	 * input map's key set defines which services init processes.
	 */
	private  HashMap<String, InputEntity> inputConfigs;
	private  HashMap<String, HandleEntity> handleConfigs;
	private  HashMap<String, OutputEntity> outputConfigs;
	/**
	 * Holds, per service, the column, type and date format of the attribute marked as report time
	 * or SLICE_TIME; a service with no such attribute has no entry.
	 */
	private  HashMap<String, SliceTimeEntity> sliceTimeMap;
	
	//log
	private boolean statistics_info_log = false; 	
	private StatCollector statCollector=null;
	
	//err
	private LocalErrOutputService localErrOutPutService ;
	/**
	 * Epoch seconds of the last error-file close, compared against closeErrFilePeriod in trigger.
	 */
	private Long lastCloseErrFileTime;
	private boolean closeErrFileFlag=false;
	/**
	 * Seconds between error-file closes; 60 unless access.errorFile.closePeriodSeconds is
	 * configured.
	 */
	private Long closeErrFilePeriod = 60L;
	/**
	 * Error text buffer handed to every BatchParameters, so steps can append rejected data;
	 * writeErrData flushes and empties it after each record.
	 */
	private StringBuilder strBuilder ;
	/**
	 * Id of the thread that ran prepare, used as the prefix of error file names.
	 */
	private long threadNO=0;
	/**
	 * Passed to closeErrorDataOutPut on each close and reset to false afterwards.
	 */
	private transient boolean isCloseFile=false;
	
	private HashMap<String, List<MetaAttrFuncEntity>> attrFuncMap;
	/**
	 * Number of source attributes per service, handed to steps as the field size map.
	 */
	private HashMap<String, Integer> dataSourceAttrSizeMap;
	
	private List<DatasourceOdmEntity> datasourceOdmEntityList;	
	private AccessMetaServcie accessMetaService;
	//for attrFuncPrepare
	private static int doneFlag = 0;
	
	//for generate output filepath
	private HashMap<String, String> pathMap;
	/**
	 * Full attribute list per service, reused in prepare to find KEY attributes.
	 */
	private Map<String, List<DataSourceAttrEntity>> dataSourceAttrListMap;
	private LoadDataSourceKeyService loadDataSourceKeyService;
	private StepContext stepContext;
	/**
	 * Transient, so it is not carried by Java serialization; it is only needed during init to
	 * build the chains.
	 */
	private transient Map<String,List<String>> stepClassNameListMap;
	/**
	 * Serialized step chain per service, the form in which chains survive serialization of this
	 * selector until prepare rebuilds them.
	 */
	private Map<String,byte[]> stepClassByteMap;
	/**
	 * Transient live step chains, rebuilt in prepare and looked up by service name in select.
	 */
	private transient Map<String,AbsStep> rootStepMap;
	
	/**
	 * Field name to field number per service, passed to steps through StepContext.
	 */
	private HashMap<String, Map<String,Integer>> dataSourceAttrFieldMap;
	private SourceServiceEntity sourceServiceE;
	private DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity;
	/**
	 * Set when any service names a dimension class; it decides whether init parses the dimension
	 * config and prepare builds a DimensionModelService.
	 */
	private boolean isDimensionFlag = false;

	/**
	 * Byte width of each field, indexed by field number, for services with text input.
	 */
	private Map<String, int[]> fieldLengthMap ;
	private Map<String, String> orgStrMap;
	private Map<String, String> replaceStrMap;
	/**
	 * Sum of the field widths per text service, i.e. the expected fixed record length in bytes.
	 */
	private Map<String,Long> dataLengthMap;
	
	@Override
	public void init() throws AppException {
		logger.info("DataCombineStepSelector.init()!");
		try {
			// All three config maps come from the parser singleton and are shared with steps
			// through StepContext later.
			this.inputConfigs=AccessConfigParser.getInstance().getInputConfigMap();
			this.handleConfigs=AccessConfigParser.getInstance().getHandleConfigMap();
			this.outputConfigs=AccessConfigParser.getInstance().getOutputConfigMap();
			if(GlobalConfig.getConfigByKey("access.errorFile.closePeriodSeconds") != null) {
				// A non-numeric value makes parseLong throw, which fails init through the outer
				// catch.
				closeErrFilePeriod=Long.parseLong(GlobalConfig.getConfigByKey("access.errorFile.closePeriodSeconds"));
			}
			MetaService metaService = MetaDataResource.getMetaService();
			this.dataSourceAttrSizeMap = new HashMap<String, Integer>();
			this.dataSourceAttrFieldMap = new HashMap<String, Map<String,Integer>>();
			dataSourceAttrListMap = new HashMap<String, List<DataSourceAttrEntity>>();
			pathMap = new HashMap<String, String>();
			stepClassNameListMap = new HashMap<String,List<String>>();
			stepClassByteMap = new HashMap<String,byte[]>();
			
			sliceTimeMap = new HashMap<String, SliceTimeEntity>();
			accessMetaService= new AccessMetaServcie();
			
			fieldLengthMap = new HashMap<String, int[]>();
			orgStrMap = new HashMap<String, String>();
			replaceStrMap = new HashMap<String, String>();
			dataLengthMap = new HashMap<String, Long>();
			
			// Each configured input service is processed in turn; a failure outside the inner try
			// aborts init for all services.
			for(String serviceName:inputConfigs.keySet()) {
				List<DataSourceAttrEntity> attrList = metaService.getDataSourceAttrEntity(serviceName);
				dataSourceAttrListMap.put(serviceName, attrList);
				dataSourceAttrSizeMap.put(serviceName, attrList.size());
				
				HashMap<String, Integer> dataSourceAttrMap = new HashMap<String, Integer>();
				for(DataSourceAttrEntity dataSourceAttr:attrList) {
					dataSourceAttrMap.put(dataSourceAttr.getFieldName(), dataSourceAttr.getFieldNumber());
				}
				dataSourceAttrFieldMap.put(serviceName, dataSourceAttrMap);
				
				for(DataSourceAttrEntity dataSourceAttrEntity:attrList) {
					SliceTimeEntity sliceTimeE = new SliceTimeEntity();
					// Every matching attribute overwrites the map entry, so when several qualify
					// the last one in the list wins.
					if(dataSourceAttrEntity.getReportTimeTag()==1||(dataSourceAttrEntity.getFieldDesc()!=null&&dataSourceAttrEntity.getFieldDesc().equals("SLICE_TIME"))) {
						sliceTimeE.setTimeCol(dataSourceAttrEntity.getFieldNumber());
						sliceTimeE.setTimeType(dataSourceAttrEntity.getDataType());
						sliceTimeE.setDateFormat(dataSourceAttrEntity.getDateFormat());
						sliceTimeMap.put(serviceName, sliceTimeE);
					}
				}
			
				// Errors in this block, including the missing replaceStr check below, are logged
				// and the service is skipped, so it gets no step chain; other services still
				// initialise.
				try {
					InputEntity inputEntity = this.inputConfigs.get(serviceName);
					List<LocationEntity> locations = inputEntity.getLocationList();
					for(LocationEntity location: locations) {
						String path = location.getPath();
						String city = location.getCity();
						// Only locations with both a non-empty path and city are recorded.
						if (path != null && !"".equals(path) && city != null && !"".equals(city)) {
							pathMap.put(serviceName+city,path);
						}
					}
					// For text input the record is read as fixed-width fields; field numbers index
					// the array, so they must run from 0 to size-1, and widths 4, 10 and 2 give a
					// total length of 16.
					if(inputEntity.isText()) {
						List<MetaDataSourceFieldEntity> list = metaService.getDatasourceFieldEntity(serviceName);
						int[] dlarry = new int[list.size()];
						for(MetaDataSourceFieldEntity ds: list) {
							dlarry[Integer.valueOf(ds.getFieldNumber().toString())] = Integer.valueOf(ds.getDataLength().toString());
						}
						long length = 0;
						for(int len: dlarry) {
							length = length+len;
						}
						dataLengthMap.put(serviceName, length);
						fieldLengthMap.put(serviceName, dlarry);
						// A search string without a replacement is rejected, but only for this
						// service because the inner catch swallows it.
						if(inputEntity.getOrgStrE() != null && !"".equals(inputEntity.getOrgStrE())) {
							orgStrMap.put(serviceName, inputEntity.getOrgStrE());
							if(inputEntity.getReplaceStrE() != null && !"".equals(inputEntity.getReplaceStrE())) {
								replaceStrMap.put(serviceName, inputEntity.getReplaceStrE());
							} else {
								throw new AppException("service:"+serviceName+" replaceStr is null,please check !");
							}
						}
					}
				} catch(Exception e) {
					logger.error("DataCombineStepSelector init error,", e);
					continue;
				}
				
			    // A missing handle config, unlike the errors above, aborts the whole init.
			    HandleEntity handleConfig = this.handleConfigs.get(serviceName);
			    if(handleConfig==null) {
			    	throw new AppException("DataCombineStepSelector init get handleconfig fail,servicename:"+serviceName);
			    }
			    if(handleConfig.getDimensionClassName()!=null&&!"".equals(handleConfig.getDimensionClassName().trim())) {
			    	isDimensionFlag = true;
			    	logger.info("service:"+serviceName+",dimensionClassName:"+handleConfig.getDimensionClassName());
			    }
			    
				 // The order of the data check codes becomes the order of steps in the chain;
				 // services without checks get no chain and pass records straight through in
				 // select.
				 List<String> dataChecks = handleConfig.getDataChecks();
				 if(dataChecks!=null) {
					 List<String> classNames = getStepClassNames(serviceName, handleConfig, dataChecks);
					 stepClassNameListMap.put(serviceName, classNames);
				 }
			}
			
		    //init statistics_info_log
			if(GlobalConfig.getConfigByKey("statistics.info.log")!=null) {
				this.statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}
			
			sourceServiceE=SourceServiceUtil.getSourceServiceEntity(Constants.WS_CONFIG_FILE, WebServiceEnum.SOURCE_SERVICE.getValue());
			// Data files feed the attribute function map, which in turn yields the ODM list loaded
			// once in attrFuncPrepare.
			HashMap<String, List<DataFileEntity>> dataFileMap = accessMetaService.getDataFileMap(metaService,this.inputConfigs.keySet());
			this.attrFuncMap = accessMetaService.getAttrFuncMap(metaService, dataSourceAttrListMap, dataFileMap);
			this.datasourceOdmEntityList=accessMetaService.getOdmList(metaService, attrFuncMap);
			
			if(isDimensionFlag) {
				// The dimension config is parsed once here and turned into a model service in
				// prepare.
				dimensionConfigEntity=DimensionClientAPI.parseConfig();
			}
			// build each service's step chain and keep it serialized for prepare()
			for(String servicename:stepClassNameListMap.keySet()) {
				// Each listed service needs at least one recognised code, since get(0) on an empty
				// list throws and init fails; a class that cannot be built gives null and init()
				// then fails too.
				List<String> stepClassNameList = stepClassNameListMap.get(servicename);
				AbsStep root= buildStep(stepClassNameList.get(0));
				root.init();
				AbsStep current = root;
				for(int i=1;i<stepClassNameList.size();i++) {
					AbsStep next=buildStep(stepClassNameList.get(i));
					next.init();
					// current becomes whatever setNextAbsStep returns, and the following step is
					// attached to that.
					current=current.setNextAbsStep(next);
				}
				stepClassByteMap.put(servicename, serializStep(root));
			}
			
		} catch (Exception e) {
			throw new AppException("DataCombineStepSelector init error,",e);
		}
	}
	
	@Override
	public void prepare() throws AppException {
		logger.info("DataCombineStepSelector.prepare()!");
		try {
			// Each prepare gets its own error output service, so error files are per instance.
			localErrOutPutService=new LocalErrOutputService(new HashMap<>(), new HashMap<>());
			lastCloseErrFileTime=TimerUtil.currentTimeMillis / 1000;
			// Runs before anything else; it loads ODM dimensions and source keys once per JVM and
			// fails here if an earlier instance's load failed.
			attrFuncPrepare();
			// The web service config read in init is required even if no adapter uses it.
			if(sourceServiceE==null) {
				throw new AppException("DataCombineStepSelector init getSourceServiceEntity error,please check webservice config!");
			}
			WebServiceEntity webServiceE=getWebServiceEntity(sourceServiceE);
			// Wires every attribute function before any record is selected: KEY functions get
			// their key oid and adapters get web service settings or counter indexes.
			if(attrFuncMap != null) {
				NormalDBOperator normalDBOperator = new NormalDBOperator();
				for(String key:attrFuncMap.keySet()) {
					List<MetaAttrFuncEntity> attrFunclist= attrFuncMap.get(key);
					if(attrFunclist != null) {
						for(MetaAttrFuncEntity attrFunc:attrFunclist) {
							DataFilterAdapter adapter = attrFunc.getAdapter();
							String funcStr =  attrFunc.getFunction();
							if("KEY".equals(funcStr)) {
								List<DataSourceAttrEntity> dataSourceAttrList=dataSourceAttrListMap.get(key);
								int size =dataSourceAttrList.size();
								// Scans from the end, so the last attribute with field type 5 and
								// a field number equal to columnY is used, and only the first oid
								// returned is kept.
								for(int i=size-1;i>=0;i--) {
									DataSourceAttrEntity dataSourceAttrE = dataSourceAttrList.get(i);
									if(dataSourceAttrE.getFieldType() == 5 && attrFunc.getColumnY() == dataSourceAttrE.getFieldNumber()) {
										logger.info("KEY:"+key+" "+dataSourceAttrE.getFieldNumber()+" "+dataSourceAttrE.getFieldType()+" "+dataSourceAttrE.getOid());
										List<String> keyOids = normalDBOperator.getMetaDataSourceKeyMapOid(dataSourceAttrE.getOid());
										if(keyOids != null) {
											attrFunc.setKeyOid(keyOids.get(0));
										} else {
											logger.error("serviceName:"+key+" adpter:"+funcStr+" getMetaDataSourceKeyMapOid is null,dataSoureAttrOid:"+dataSourceAttrE.getOid());
										}
										break;
									}
								}
								logger.info("KEY DETAIL:"+key+" keyOid:"+attrFunc.getKeyOid());
							}
							if(adapter != null) {
								if(adapter.isWsFlag()) {
								    adapter.setWebServiceEntity(webServiceE);
								}
								if(adapter.isIndexsFlag()) {
									// A null result skips only this function's index setup with a
									// warning; prepare continues.
									int[] extIndexSubs = normalDBOperator.getExcounterSubNums(key,attrFunc.getExtPars());
									if(extIndexSubs==null) {
										logger.warn("serviceName:"+key+" adpter:"+attrFunc.getFunction()+",excounter:"+attrFunc.getExtPars()+" getExcounterSubNums is null!");
										continue;
									} else {
										adapter.setIndexs(extIndexSubs);
										logger.info("serviceName:"+key+" adpter:"+attrFunc.getFunction()+",excounter:"+attrFunc.getExtPars()+" getExcounterSubNums's size :"+extIndexSubs.length);
									}
								}
							}
						}
					}
				}

				normalDBOperator=null;
			}
			if(statistics_info_log) {
				// The collector exists only when statistics logging is on; every stats call in
				// select checks the same flag before using it.
				statCollector =StatCollector.get();
			}
			strBuilder = new StringBuilder();
			// Captured on the preparing thread; error file names are prefixed with it.
			this.threadNO=Thread.currentThread().getId();
			
			DimensionModelService dimensionModelService = null;
			if(isDimensionFlag) {
				dimensionModelService=DimensionModelServiceBuilder.build(dimensionConfigEntity.getDimensionConfig(), dimensionConfigEntity.getHdfsConfig(), 
						dimensionConfigEntity.getZookeeperConfig(), dimensionConfigEntity.getGlobalConfig());
			}
			
			// One context is shared by all service chains of this instance and carries the config,
			// attribute and ODM maps the steps need.
			stepContext = new StepContext();
			stepContext.setAttrFuncMap(attrFuncMap);
			stepContext.setDataSourceAttrFieldMap(dataSourceAttrFieldMap);
			stepContext.setFieldSizeMap(dataSourceAttrSizeMap);
			stepContext.setInputConfigs(inputConfigs);
			stepContext.setHandleConfigs(handleConfigs);
			stepContext.setOutputConfigs(outputConfigs);
			stepContext.setOdmMap(StaticGlobalControl.odmMap);
			if(isDimensionFlag) {
				stepContext.setDimensionModelService(dimensionModelService);
			}
			// Rebuilding from bytes gives this instance its own step objects, each prepared with
			// the shared context before select can use them.
			rootStepMap = new HashMap<String,AbsStep>();
			for(String servicename:stepClassByteMap.keySet()) {
				AbsStep root =deserializStep(stepClassByteMap.get(servicename));
				root.prepare(stepContext);
				rootStepMap.put(servicename, root);
			}
		} catch (Exception e) {
			throw new AppException("DataCombineStepSelector prepare error,",e);
		}
		
	}

	@Override
	public  List<ISelectedEntity> select(Object obj)  {
		List<ISelectedEntity> list = new ArrayList<ISelectedEntity>();
		QueueEntity queueEntity=null;
		try {
			queueEntity=(QueueEntity)obj;
			// A null service name becomes the empty string, which matches no config and so ends in
			// the error paths below.
			String serviceName = queueEntity.getServiceName()==null?"":queueEntity.getServiceName();
			String fileName=null;
			String city=null;
			
			BatchParameters batchParameters = null;
			try {
				// city is still null here, so the path lookup and writeErrData's folder choice run
				// with a null city.
				batchParameters = new BatchParameters(serviceName, pathMap.get(serviceName+city),queueEntity.getTopic(), null, this.strBuilder);
				AbsStep rootStep = rootStepMap.get(serviceName);
				Date date=getSliceDate(serviceName, queueEntity);
				// Records without a parsable slice date produce no output and are counted as
				// filter errors.
				if(date==null) {
					if(statistics_info_log) {
						logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.error.name());
					}
				} else {
					// Steps receive the record time in epoch milliseconds.
					batchParameters.setDatatTime(date.getTime());
					QueueEntity queueE=null;
					// With no chain the record passes straight through; otherwise a null result
					// from execute means a step rejected it and nothing is dispatched.
					if(rootStep==null||(queueE=rootStep.execute(batchParameters,queueEntity))!=null) {
						//log
						if(statistics_info_log) {
							String statsVal = getGroupFieldsStatsVal(queueEntity.getDataSplit(),serviceName);
							if(statsVal!=null) {
								doLogStats(serviceName, ActionEnum.handle.name(), KeywordEnum.keyval.name(), statsVal,0);
							}
						}
						if(statistics_info_log) {
							// Stats are taken before the data text is cleared, because their size
							// is the data length.
							logStatsByParams(serviceName, queueEntity, ActionEnum.handle.name(), KeywordEnum.total.name()); 
						}
						// Only the split fields travel on; the raw text is dropped before fan-out.
						queueEntity.setData("");
						getISelectedList(list, queueEntity, serviceName, date);
					}
				}
				
			} catch (Exception e) {
			    logger.error("DataCombineStepSelector select error,",e);
				if(statistics_info_log) {
					logStatsByParams(serviceName, queueEntity, ActionEnum.filter.name(), KeywordEnum.error.name());
				}
			}
			//writeErr
			writeErrData(serviceName, fileName, city);
			batchParameters=null;
		} catch (Exception e) {
			logger.error("DataCombineStepSelector select writeErrData error,", e);
			// select never throws. On failure the pending error text is dropped and the entities
			// built so far, which may be none, are returned.
			strBuilder.setLength(0);
			return list;
		} 
		return list;
	}
	
	/**
	 * Periodically closes the error data output files.
	 * @throws AppException 
	 */
	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		//closeErrFile
		if ((TimerUtil.currentTimeMillis / 1000 - lastCloseErrFileTime) > closeErrFilePeriod) {
			// Strictly greater: with last close at 1000, a 60 second period and now 1061, 61 > 60
			// sets the flag and resets the clock.
			closeErrFileFlag = true;
			lastCloseErrFileTime = TimerUtil.currentTimeMillis / 1000;
		}
		if (closeErrFileFlag) {
			closeErrFileFlag = false;
			try {
				// A failure is only logged; the clock has already been reset, so the next attempt
				// waits a full period.
				localErrOutPutService.closeErrorDataOutPut(isCloseFile);
				isCloseFile = false;
			} catch (Exception e) {
				logger.error("DataCombineStepSelector errorfile close error:", e);
			}
		}
	}
	
//1/////////////////////////////////////////////////////////////////////////init////////////////////////////////////////////////////////	
	
	private  HashMap<String, List<DataSourceAttrEntity>> getSliceTimeMap(MetaService metaService) throws AppException {
		// For services lacking a slice-time entry, fetches attributes, fills sliceTimeMap as init
		// does, and returns the fetched lists by service.
		HashMap<String, List<DataSourceAttrEntity>> dataSourceAttrMap = new HashMap<String, List<DataSourceAttrEntity>>();
		try {
			for(String serviceName:this.inputConfigs.keySet()) {
				if(!sliceTimeMap.containsKey(serviceName)) {
					List<DataSourceAttrEntity> dataSourceAttrs  = metaService.getDataSourceAttrEntity(serviceName);
					dataSourceAttrMap.put(serviceName, dataSourceAttrs);
					for(DataSourceAttrEntity dataSourceAttrEntity:dataSourceAttrs) {
						SliceTimeEntity sliceTimeE = new SliceTimeEntity();
						if(dataSourceAttrEntity.getReportTimeTag()==1||(dataSourceAttrEntity.getFieldDesc()!=null&&dataSourceAttrEntity.getFieldDesc().equals("SLICE_TIME"))) {
							sliceTimeE.setTimeCol(dataSourceAttrEntity.getFieldNumber());
							sliceTimeE.setTimeType(dataSourceAttrEntity.getDataType());
							sliceTimeE.setDateFormat(dataSourceAttrEntity.getDateFormat());
							sliceTimeMap.put(serviceName, sliceTimeE);
						}
					}
				}
			}
			return dataSourceAttrMap;
		} catch(Exception e) {
			throw new AppException("DataCombineStepSelector  init sliceTimeMap error!",e);
		}      
	}
	
	/**
	 * Only do ODM once! Only do KEY once!
	 * @throws AppException
	 */
	private  void attrFuncPrepare() throws AppException {
		try {
			// Taking the lock inside try means the finally always releases it, even when the early
			// return or the failure throw is taken.
			lock.lock();
			// Later instances return at once after a success, and after a failure every later call
			// throws without retrying.
			if (doneFlag == 1) {
				return;
			}
			if (doneFlag == -1) {
				throw new AppException("DataCombineStepSelector do ODM or KEY prepare fail!");
			}
			if(doneFlag==0) {
				if(datasourceOdmEntityList.size()>0) {
					// This instance's ODM list is published to the static control so other code
					// sees the list that was loaded.
					StaticGlobalControl.odmEntityList = datasourceOdmEntityList;
					DimloadHandle dimloadHandle=new DimloadHandle();
					// Dimensions are first dumped from the database to files, then loaded from
					// those files into memory.
					dimloadHandle.dimLoadFile2Mem(dimloadHandle.dimLoadDB2File(datasourceOdmEntityList));
					logger.info("DataCombineStepSelector prepare ODM dimload  success!");
				} else {
					logger.warn("DataCombineStepSelector dimOdmPrepare, No service need do ODM!");
				}
				loadDataSourceKeyService=new LoadDataSourceKeyService();
				loadDataSourceKeyService.loadMetaDataSourceKey();
				logger.info("DataCombineStepSelector prepare KEY success!");
				doneFlag = 1;
			}
		} catch (Exception e) {
			// Marking failure here stops every other instance from repeating a load that already
			// broke.
			doneFlag = -1;
			throw new AppException("DataCombineStepSelector  ODM or KEY prepare fail!",e);			
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Copies the eight connection fields of the source service config into a new web service
	 * entity handed to adapters that need web service calls.
	 */
	private  WebServiceEntity getWebServiceEntity(SourceServiceEntity sourceServiceE) throws Exception{
		
		//use source_config_E as webservice_config_E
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
	
//////////////////////////////////////////////////////////////////////////////select////////////////////////////////////////////////////
	
	private  void writeErrData(String serviceName,String fileName,String city) throws Exception {
		
		// An unknown service makes this lookup throw, which select's outer catch handles by
		// dropping the buffered text.
		String errPath = this.inputConfigs.get(serviceName).getErrorPath();
		if (strBuilder.length() > 0 && errPath != null && !"".equals(errPath.trim())) {
			String errorPath ;
			if(city != null && !"".equals(city)) {
				// With error path "/err", service "S1" and city "7" the folder is
				// "/err/S1/CITY_7/"; without a city it is "/err/S1/CITY/".
				errorPath =errPath+"/"+serviceName+"/"+"CITY_"+city+"/";
			} else {
				errorPath =errPath+"/"+serviceName+"/"+"CITY/";
			}
			localErrOutPutService.errorDataOutPut(strBuilder.toString(), errorPath, threadNO+"_"+fileName);
			strBuilder.setLength(0);
		} else {
			// Cleared in both branches, so error text never carries over to the next record even
			// when no error path is configured.
			strBuilder.setLength(0);
		}
	}
	
	
	private Date getSliceDate(String serviceName,QueueEntity queueEntity){
		try {
			// A column of -1 means no slice time column is set; a service with no entry at all
			// throws here and also ends in the outer catch returning null.
			if(sliceTimeMap.get(serviceName).getTimeCol()==-1) {
				logger.error("Please set slcieTimeCol on dataSourceAttr\uff01");
				return null;
			}
			// The time text is read from the record's split fields at the configured column.
			String timeStr = queueEntity.getDataSplit()[sliceTimeMap.get(serviceName).getTimeCol()];
			Date date;
			
			try {
				date = ReportTime2DateUtil.translateReportTime2Date(timeStr, sliceTimeMap.get(serviceName).getDateFormat());
			} catch (AppException e) {
				logger.error("DataCombineStepSelector  getSliceDate error! ",e);
				return null;
			}
			return date;
		} catch(Exception e) {
			logger.error("Please set slcieTimeCol on dataSourceAttr\uff01",e);
			return null;
		}
	}
	
	/**
	 * Counts records per group key: list entries that are strings are used literally and Integer
	 * entries name a column, all concatenated without separator, so ["A", 2] with column 2 "x"
	 * counts under "Ax".
	 */
	public void groupFieldStatistic(String[] dataSplite,String serviceName,HashMap<String, Integer> groupFieldMap) throws Exception {
		HandleEntity handleConfig=this.handleConfigs.get(serviceName);
		if (handleConfig.getGroupFieldsList().size()>0) {
			
			List<?> groupFieldsList=handleConfig.getGroupFieldsList();
			StringBuilder sb= Constants.getLocalStringBuilder();
			for(int j=0;j<handleConfig.getGroupFieldsList().size();j++) {
				String toAdd="";
				if(groupFieldsList.get(j) instanceof String) {
					toAdd = (String) groupFieldsList.get(j) ;
				}else {
					toAdd = dataSplite[(Integer) groupFieldsList.get(j)];
				}
				sb.append(toAdd);
			}
			if(groupFieldMap.containsKey(sb.toString())) {
				groupFieldMap.put(sb.toString(), groupFieldMap.get(sb.toString())+1);
			}else {
				groupFieldMap.put(sb.toString(), 1);
			}
			sb.setLength(0);
		}
	}
	
	/**
	 * Builds the same concatenated group key as groupFieldStatistic for one record, or returns
	 * null when the service has no group fields.
	 */
	public String getGroupFieldsStatsVal(String[] dataSplite,String serviceName) throws Exception {
		HandleEntity handleConfig=this.handleConfigs.get(serviceName);
		if (handleConfig.getGroupFieldsList().size()>0) {
			List<?> groupFieldsList=handleConfig.getGroupFieldsList();
			StringBuilder sb= Constants.getLocalStringBuilder();
			for(int j=0;j<handleConfig.getGroupFieldsList().size();j++) {
				String toAdd="";
				if(groupFieldsList.get(j) instanceof String) {
					toAdd = (String) groupFieldsList.get(j) ;
				}else {
					toAdd =dataSplite[(Integer) groupFieldsList.get(j)];
				}
				sb.append(toAdd);
			}
			return sb.toString();
		}
		return null;
	}
	private  byte[] serializStep(AbsStep step) throws Exception {
		// Turns a built chain into bytes so it can be kept across serialization and restored in
		// prepare.
		return SerializeUtil.obj2Bytes(step);
	}
	
	private  AbsStep deserializStep(byte[] step) throws Exception {
		return (AbsStep)SerializeUtil.bytes2Obj(step);
	}
	
	private  AbsStep buildStep(String className) {
		try {
			// Needs a public no-argument constructor; any failure is logged and null is returned,
			// which init then trips over.
			return (AbsStep)Class.forName(className).newInstance();
		} catch (Exception e) {
			logger.error("DataCombineStepSelector buildStep error,",e);
			return null;
		}
	}
	
	/**
	 * Maps data check codes to step class names in order; PRE and DIM take their class from the
	 * handle config and fail init when it is missing or blank, other known codes map to fixed step
	 * classes, and unknown codes are logged and skipped.
	 */
	private List<String> getStepClassNames(String serviceName,HandleEntity handleConfig,List<String> dataChecks) throws Exception {
		List<String> classNames = new ArrayList<String>();
		 for(String code:dataChecks) {
			 switch(code) {
			 case "PRE":
				 String className=handleConfig.getPretreatClassName();
				 if(className!=null) {
					 if(!"".equals(className.trim())) {
						 classNames.add(className);
					 }  else {
						 throw new AppException("DataCombineStepSelector init get pretreatClassName fail,servicename:"+serviceName); 
					 }
				 }  else {
					 throw new AppException("DataCombineStepSelector init get pretreatClassName fail,servicename:"+serviceName);
				 }
				 break;
			 case "DIM":
				 className=handleConfig.getDimensionClassName();
				 if(className!=null) {
					 if(!"".equals(className.trim())) {
						 classNames.add(className);
					 }  else {
						 throw new AppException("DataCombineStepSelector init get dimensionClassName fail,servicename:"+serviceName); 
					 }
				 } else {
					 throw new AppException("DataCombineStepSelector init get dimensionClassName fail,servicename:"+serviceName);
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
				 logger.error("service:"+serviceName+" handle config unknown dataCheck:"+code);
				 break;
			 }
		 }
		return classNames;
	}
	
	private void getISelectedList(List<ISelectedEntity> list,QueueEntity queueEntity,String serviceName,Date date) throws Exception {
		
		// Produces one entity per dispatch of the service's output config, each carrying a new
		// QueueEntity with the record's fields, line number, time and dispatch name.
		for(int i=0;i<this.outputConfigs.get(serviceName).getDispatchs().size();i++) {
			DispatchEntity dipatchE = this.outputConfigs.get(serviceName).getDispatchs().get(i);
			String sliceType=dipatchE.getSliceTimeType();
			String dispatchName=dipatchE.getDispatchName();
			String dispatchType=dipatchE.getDispatchType();
			
			if(sliceType==null||"".equals(sliceType)) sliceType="5";//default slicetype is 5
			
			QueueEntity queueE = new QueueEntity();
			queueE.setDataSplit(queueEntity.getDataSplit());
			queueE.setLineNum(queueEntity.getLineNum());
			queueE.setServiceName(serviceName);
			// Every dispatch receives the record time in epoch milliseconds, as the output converters read it.
			queueE.setSliceTime(String.valueOf(date.getTime()));
			queueE.setDispatherName(dispatchName);
			// The number selects the output handler: hdfs 1, hbase 2, kafka 3, local 4, engine 5,
			// ftp 6, sdtp 7, es 8; an unknown type is logged and gets no entity, and a null type
			// throws since switch on a null String does.
			switch(dispatchType) {
			case "hdfs":
				list.add(new SelectedEntity(1,queueE));
				break;
			case "hbase":
				list.add(new SelectedEntity(2,queueE));
				break;
			case "kafka":
				list.add(new SelectedEntity(3,queueE));
				break;
			case "local":
				list.add(new SelectedEntity(4,queueE));
				break;
			case "engine":
				list.add(new SelectedEntity(5,queueE));
				break;
			case "ftp":
				list.add(new SelectedEntity(6,queueE));
				break;
			case "sdtp":
				list.add(new SelectedEntity(7,queueE));
				break;
			case "es":
				list.add(new SelectedEntity(8,queueE));
				break;
			default:
				logger.error("Access dispatch type is error, please check output config,dispatchName:"+dispatchName);
				break;
			}
		}
		queueEntity=null;
	}
	
	/**
	 * Pads the record with size empty trailing fields before splitting, so short records still
	 * yield enough columns; with data "a,b", separator "," and size 2 the text split is "a,b,,".
	 */
	public  void getDataSplite(String fieldSeparator, QueueEntity queueEntity,String round,int size)
			throws Exception {
		StringBuilder sb = Constants.getLocalStringBuilder();
	    sb.append(queueEntity.getData());
	    
	    for(int i=0;i<size;i++){
		   if(round!=null&&!"".equals(round)) {
			  // With a quote string round, each padding field is written as an empty quoted value,
			  // e.g. ,"" per field.
			  sb.append(fieldSeparator).append(round).append(round);
		   } else {
			   sb.append(fieldSeparator);
		   }
	   }
	  
	    if(round!=null&&!"".equals(round)) {
	    	// Quoted input is split on quote-separator-quote, leaving the opening quote on the
	    	// first piece and the closing quote on the last, which the next two lines strip.
	    	String[] datas=StringUtil.split(sb.toString(), round+fieldSeparator+round);
	    	datas[0]=StringUtil.replace(datas[0], round, "");
	    	datas[datas.length-1]=StringUtil.replace(datas[datas.length-1], round, "");
	    	queueEntity.setDataSplit(datas);
	    } else {
	    	queueEntity.setDataSplit(StringUtil.split(sb.toString(), fieldSeparator));
	    }
	    
	   sb.setLength(0);
	}
	
	private String[] doDataSpliteByBytes(byte[] bytes, int[] array, String orgStr, String replaceStr, int size) throws Exception {
		// The result has one slot per fixed-width field plus size extra empty slots at the end.
		String[] datas = new String[array.length+size];
		int index = 0;
		if(orgStr != null  && !"".equals(orgStr) ) {
			for(int i=0;i<array.length;i++) {
				// Each field takes the next array[i] bytes; the input must hold at least the total
				// width or arraycopy throws. Bytes decode with the platform default charset and
				// are trimmed.
				byte[] bs = new byte[array[i]];
				System.arraycopy(bytes, index, bs, 0, array[i]);
				String s = new String(bs);
				// Occurrences of orgStr inside a field are replaced before trimming; e.g. widths
				// [3,2], bytes "abcde" and size 1 give ["abc","de",""].
				if (s.indexOf(orgStr)>-1) {
					datas[i] = StringUtil.replace(s, orgStr, replaceStr).trim();
				} else {
					datas[i] = s.trim();
				}
				index = index + array[i];
			}
		} else {
			for(int i=0;i<array.length;i++) {
				byte[] bs = new byte[array[i]];
				System.arraycopy(bytes, index, bs, 0, array[i]);
				datas[i] = new String(bs).trim();
				index = index + array[i];
			}
		}
		// Fills the last size slots with empty strings, the padding columns.
		for(int j=datas.length-1; j>(datas.length-size-1); j--) {
			datas[j] = "";
		}
		return datas;
	}
	
	private void logStatsByParams(String serviceName,QueueEntity queueEntity,String action,String keyword) {
		
		// The size reported is the data length in characters, or 0 when there is no data.
		if(queueEntity.getData()==null) {
			doLogStats(serviceName, action, keyword, null,0);
		} else {
			doLogStats(serviceName, action, keyword, null,queueEntity.getData().length());
		}
	}
	
	/**
	 * Records one stats event under the key service`^action`^keyword: one count under index when
	 * given, otherwise one row plus size bytes.
	 */
	private void doLogStats(String serviceName,String action,String keyword,String index,Object size) {
			try {
				StringBuilder sb = Constants.getLocalStringBuilder();
				sb.append(serviceName).append("`^").append(action).append("`^").append(keyword);
				String dimKey = sb.toString();
				Map<String, Map<String, Object>> map= null;
				if(index!=null) {
					map = statCollector.doCollect(StatsIDEnum.handle.name(), dimKey, index, 1L);
				} else {//total
					map = statCollector.doCollect(StatsIDEnum.handle.name(), dimKey, IndexEnum.rows.name(), 1L);
					// The size is added either way; the map kept is the first non-null result
					// returned by the collector.
					if(map!=null) {
						statCollector.doCollect(StatsIDEnum.handle.name(), dimKey, IndexEnum.sizebytes.name(), size);
					} else {
						map = statCollector.doCollect(StatsIDEnum.handle.name(), dimKey, IndexEnum.sizebytes.name(), size);
					}
				}
				// When the collector hands back accumulated entries, each key is split back into
				// service, action and keyword and sent as a log entity, then the handle stats are
				// cleared.
				if(map!=null&&!map.isEmpty()) {
					for(String dim:map.keySet()) {
						String[] dims=StringUtil.split(dim, "`^");
						if(dims.length==3) {
							
							Object rows = map.get(dim).get(IndexEnum.rows.name());
							Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
							
							LogStatsEntity logStats = new LogStatsEntity();
							logStats.setModule(ModuleEnum.canal.name());
							logStats.setService(dims[0]);
							logStats.setAction(dims[1]);
							logStats.setKeyword(dims[2]);
							// keyval entries copy every collected index; other keywords report
							// rows and size, with the byte total also put under sizeMB.
							if(KeywordEnum.keyval.name().equals(dims[2])) {
								for(String key:map.get(dim).keySet()) {
									logStats.putDimVal(key, map.get(dim).get(key));
								}
							} else {
								logStats.putDimVal(IndexEnum.rows.name(), rows);
								logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
								logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
							}
							statCollector.collect(logStats);
						} else {
							logger.error("DataCombineStepSelector doLogStats error,dimVal="+dim+",the dimVals is not match service,action,keyword!");
						}
					}
					statCollector.clearByKey(StatsIDEnum.handle.name());
				}
			} catch (Exception e) {
				// Stats failures are only logged so they never affect record processing.
				logger.error("DataCombineStepSelector doLogStats error,service="+serviceName+",action="+action+",keyword="+keyword,e);
			}
	}

}
