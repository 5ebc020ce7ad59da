/*
 * Turns each input record, handed to select as a QueueEntity, into one routed entity per
 * configured output dispatch, after a chain of checks and enrichment. init reads the input, handle
 * and output configurations plus metadata once: per-service field counts, slice-time columns,
 * fixed-width field lengths, and which derived column indexes are actually referenced. prepare
 * then builds a class-wide attribute-function map and dimension data under a static lock, and
 * creates per-instance helper services. select runs doCheck per record and writes rejected rows to
 * error files, which trigger closes every period. init must run before prepare, and prepare before
 * select or trigger.
 */
package com.nokia.sai.stream.access.selector;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.entity.MetaAttrFuncEntity;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.entity.SliceTimeEntity;
import com.nokia.sai.stream.access.entity.SourceServiceEntity;
import com.nokia.sai.stream.access.service.CheckDataService;
import com.nokia.sai.stream.access.service.DataHandleService;
import com.nokia.sai.stream.access.service.DerivedDataService;
import com.nokia.sai.stream.access.service.DimloadHandle;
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

import org.apache.commons.lang.StringUtils;

/**
 * attrFuncMap, doneFlag and lock are static and shared by all instances. All other state,
 * including the reject buffer and the current city and topic, is per instance and unsynchronised.
 */
public class DataCombineSelector extends BaseFlatSelector implements Trigger{
	
	private static final long serialVersionUID = -1217913495944373779L;

	private static final AppLogger logger = AppLoggerFactory.getLogger(DataCombineSelector.class);

	
	/**
	 * Keyed by service name and filled in init; a record's service name is looked up here and in
	 * the two maps below.
	 */
	private HashMap<String, InputEntity> inputConfigs;

	private HashMap<String, HandleEntity> handleConfigs;

	private HashMap<String, OutputEntity> outputConfigs;
	
	/**
	 * Metadata field count per service. A column index at or beyond this count is a derived
	 * column, which is how dealAttrFuncs tells derived indexes from source ones.
	 */
	private HashMap<String, Integer> fieldSizeMap;

	/**
	 * Slice-time column, type and date format per service, filled by initSliceTime; a service with
	 * no such attribute has no entry.
	 */
	private HashMap<String, SliceTimeEntity> sliceTimeMap;
	
	/**
	 * Raw data source attributes per service, filled by initSliceTime and handed to
	 * MetaAttrFuncService in attrFuncPrepare.
	 */
	private HashMap<String, List<DataSourceAttrEntity>> dataSourceAttrMap;

	/**
	 * Written once under lock by attrFuncPrepare and afterwards only read. Its list size per
	 * service is subtracted from a record's column count before the length checks in doCheck.
	 */
	private static HashMap<String, List<MetaAttrFuncEntity>> attrFuncMap;
	
	private CheckDataService checkDataService;

	private LocalErrOutputService localErrOutPutService;
	
	private DerivedDataService derivedDataService;
	
	private boolean closeErrFileFlag = false;
	
	/**
	 * Seconds between error file closes in trigger; 60 unless access.errorFile.closePeriodSeconds
	 * is set.
	 */
	private Long closeErrFilePeriod = 60L;
	
	/**
	 * Time of the last error file close, in seconds; set first in prepare.
	 */
	private Long lastCloseErrFileTime;

	// 0: not prepared, 1: prepared, -1: prepare failed
	private static int doneFlag = 0;

	/**
	 * Serialises attrFuncPrepare across every instance, so only one thread builds the static map
	 * and loads dimension data.
	 */
	private static final Lock lock = new ReentrantLock();
	
	/**
	 * Passed to closeErrorDataOutPut in trigger and reset to false after each successful close.
	 */
	private transient boolean isCloseFile = false;
	
	/**
	 * Id of the thread that ran prepare. It prefixes error file names, so instances prepared on
	 * different threads write to differently named files.
	 */
	private Long threadNO = 0L;
	
	/**
	 * Every input service name, added by initSliceTime and used as the key set for
	 * loadDataFileEntities.
	 */
	private List<String> serviceNames;
	
	private List<DataFileEntity> dataFileEntitys;
	
	private List<DatasourceOdmEntity> datasourceOdmEntityList;
	
	private LoadDataSourceKeyService loadDataSourceKeyService;
	
	/**
	 * Holds the reject lines of the current record only. select clears it on entry and on failure,
	 * and writeErrData clears it after each record.
	 */
	private StringBuilder strBuilder;
	
	/**
	 * Set from the statistics.info.log key; when true, every filter and handle outcome is counted
	 * through statCollector.
	 */
	private boolean statistics_info_log = false;
	
	private StatCollector statCollector = null;
	
	private SourceServiceEntity sourceServiceE;
	
	/**
	 * City of the record being selected. It is set at the start of select and reset to null
	 * afterwards; writeErrData reads it for the error directory.
	 */
	private String city;
	
	private DataHandleService dataHandleService;
	
	/**
	 * Location path keyed by service name followed directly by city, stored only when both are
	 * non-empty.
	 */
	private HashMap<String, String> pathMap;
	
	/**
	 * Topic of the record being selected, set and cleared like city; doCheck passes it to
	 * attrFunc4Nometa.
	 */
	private String topic;
	
	/**
	 * Fixed field widths per text service, in metadata field order.
	 */
	private Map<String,int[]> fieldLengthMap;
	
	/**
	 * Per text service, a string to replace in fixed-width fields; its replacement sits in
	 * replaceStrMap under the same key.
	 */
	private HashMap<String, String> orgStrMap;
	
	private HashMap<String,String> replaceStrMap;
	
	/**
	 * Sum of the field widths of a text service.
	 */
	private HashMap<String, Long> dataLengthMap;
	
	private boolean odmHdfsFlag = false;
	
	@Override
	public void init() throws AppException{
		// Every per-instance map is recreated here, so a repeated init starts from empty state.
		fieldSizeMap = new HashMap<String, Integer>();
		dataSourceAttrMap = new HashMap<String, List<DataSourceAttrEntity>>();
		sliceTimeMap = new HashMap<String, SliceTimeEntity>();
		serviceNames = new ArrayList<String>();
		pathMap = new HashMap<String, String>();
		fieldLengthMap = new HashMap<String, int[]>();
		orgStrMap = new HashMap<String, String>();
		replaceStrMap = new HashMap<String, String>();
		dataLengthMap = new HashMap<String, Long>();
		try{
			// Both keys are optional, and the defaults stay when they are absent. A non-numeric
			// period makes parseLong throw, which fails init through the wrapper below.
			if(GlobalConfig.getConfigByKey("statistics.info.log") != null){
				this.statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}
			if(GlobalConfig.getConfigByKey("access.errorFile.closePeriodSeconds") != null){
				closeErrFilePeriod = Long.parseLong(GlobalConfig.getConfigByKey("access.errorFile.closePeriodSeconds"));
			}
			inputConfigs = AccessConfigParser.getInstance().getInputConfigMap();
			handleConfigs = AccessConfigParser.getInstance().getHandleConfigMap();
			outputConfigs = AccessConfigParser.getInstance().getOutputConfigMap();

			// A service missing from the handle or output config is only warned about here.
			// dealAttrFuncs later fails hard if a handle service has no output entry.
			for(String key : inputConfigs.keySet()){
				if(!handleConfigs.containsKey(key)){
					logger.warn("serviceName:"+key+" not in handleConfigs,please Check!");
				}
				if(!outputConfigs.containsKey(key)){
					logger.warn("serviceName:"+key+" not in outputConfigs,please Check!");
				}
			}
			
			MetaService metaService = MetaDataResource.getMetaService();
			
			// The source web service entity is read only when MetaUtil.restFlag is false;
			// otherwise it stays null and getWebServiceEntity returns an empty entity.
			if(!MetaUtil.restFlag){
				sourceServiceE = SourceServiceUtil.getSourceServiceEntity(Constants.WS_CONFIG_FILE,WebServiceEnum.SOURCE_SERVICE.getValue());
			}
			
			InputEntity inputerE;
			for(String serviceName : inputConfigs.keySet()){
				List<MetaDataSourceFieldEntity> list = metaService.getDatasourceFieldEntity(serviceName);
				inputerE = inputConfigs.get(serviceName);
				// Each metadata field's data length is its width for fixed-width text input. For
				// example, lengths 4, 8 and 2 give the array [4, 8, 2] and a total length of 14.
				if(inputerE.isText()){
					int[] dlarry = new int[list.size()];
					for(int i=0;i<list.size();i++){
						MetaDataSourceFieldEntity ds = list.get(i);
						dlarry[i] = Integer.valueOf(ds.getDataLength().toString());
					}
					
					long length = 0;
					for(int len:dlarry){
						length+=len;
					}
					dataLengthMap.put(serviceName, length);
					
					fieldLengthMap.put(serviceName, dlarry);

					
					// A source string must come with a replacement string, or init fails. The pair
					// is only kept for text services.
					if(inputerE.getOrgStrE()!=null&&!"".equals(inputerE.getOrgStrE())){
						orgStrMap.put(serviceName, inputerE.getOrgStrE());
						if(inputerE.getReplaceStrE()==null||"".equals(inputerE.getReplaceStrE())){
							throw new AppException("service:"+serviceName+" replaceStr is null,please check !");
						}
						replaceStrMap.put(serviceName, inputerE.getReplaceStrE());
					}
				}
				
				fieldSizeMap.put(serviceName, list.size());
				// Location errors are logged and do not stop init, so a service can end up with no
				// path entries.
				try{
					List<LocationEntity> locations = inputerE.getLocationList();
					for(LocationEntity location:locations){
						String path = location.getPath();
						String city = location.getCity();
						if(path!=null&&!"".equals(path)&&city!=null&&!"".equals(city)){
							pathMap.put(serviceName+city, path);
						}
					}
				}catch (Exception e){
					logger.error("DataCombineSelector init error,",e);
				}
			}
			
			dataHandleService = DataHandleService.getInstance();
			// The shared DataHandleService is initialised here; its prepare runs later in prepare.
			dataHandleService.init();
			
			//预先计算数据时间及类型，同一service每条数据的reportTimeTag一致
			initSliceTime(metaService);
			
			// Reads serviceNames, which initSliceTime fills, so the two calls must stay in this
			// order.
			loadDataFileEntities(metaService);
			
			datasourceOdmEntityList = metaService.getDatasourceOdmEntity();
			
			// Must come after loadDataFileEntities and the field size loop, because it reads
			// dataFileEntitys and fieldSizeMap.
			dealAttrFuncs(metaService);
			
			// Copies the global ODM-on-HDFS switch into the instance; attrFuncPrepare writes it
			// back to StaticGlobalControl.
			if(StaticGlobalControl.odmHdfsFlag){
				odmHdfsFlag = true;
			}
			
		}catch(Exception e){
			throw new AppException("loading DataCombineSelector init  error!",e);
		}
		logger.info("DataCombineSelector.init()");
	}

	/**
	 * Collects, per service, which derived columns are actually referenced: by output dispatches,
	 * by handle settings, and by the chains of data file entities feeding them. Every data file
	 * entity whose columnY is not referenced gets the function NOMETA. For example, with 10
	 * metadata fields a kafka key column 12 is added, while column 3 is ignored.
	 */
	private void dealAttrFuncs(MetaService metaService) throws AppException{
		Map<String,List<ExCounterEntity>> excounterMap = new HashMap<String, List<ExCounterEntity>>();
		Map<String,Set<Integer>> attrFunSetMap = new HashMap<String, Set<Integer>>();
		List<ExCounterEntity> excounters;
		for(OutputEntity outEntity:outputConfigs.values()){
			Set<Integer> attrFuncSet;
			if(attrFunSetMap.containsKey(outEntity.getServiceName())){
				attrFuncSet = attrFunSetMap.get(outEntity.getServiceName());
			}else{
				attrFuncSet = new HashSet<Integer>();
				attrFunSetMap.put(outEntity.getServiceName(), attrFuncSet);
			}
			// Unboxing fails with a NullPointerException when an output service has no input
			// config; init wraps this into its AppException.
			int dataSourcesize = fieldSizeMap.get(outEntity.getServiceName());
			for(DispatchEntity dispatchE:outEntity.getDispatchs()){
				
				String excounterCode = dispatchE.getExCounterCode();
				if(excounterCode!=null){
					// The cache is keyed by service and excounter code. A code already seen under
					// the same service is neither fetched nor scanned again.
					if(!excounterMap.containsKey(outEntity.getServiceName()+"`^"+excounterCode)){
						excounters = metaService.getExCounterEntity(outEntity.getServiceName(),excounterCode);
						// An excounter code without excounter rows fails init.
						if(excounters==null||excounters.size()==0){
							throw new AppException("DataCombineSelector get excounterFields is null,service="+outEntity.getServiceName()+",excounterCode="+excounterCode);
						}
						excounterMap.put(outEntity.getServiceName()+"`^"+excounterCode, excounters);
						for(ExCounterEntity excounter:excounters){
							// Only derived field numbers are recorded; source columns below the
							// field count need no attribute function.
							if(excounter.getFieldNumberSub()>=dataSourcesize){
								attrFuncSet.add(excounter.getFieldNumberSub());
							}
						}
					}
					// The checks below add each column a dispatch type reads, when that column is
					// derived.
					if("kafka".equals(dispatchE.getDispatchType())){
						if(dispatchE.getKafkaHeaderSuffixI()>=dataSourcesize){
							attrFuncSet.add(dispatchE.getKafkaHeaderSuffixI());
						}
					}
					if(("kafka".equals(dispatchE.getDispatchType())
							||"ftp".equals(dispatchE.getDispatchType())
							||"sdtp".equals(dispatchE.getDispatchType()))
							&&dispatchE.getKeyNumList()!=null&&dispatchE.getKeyNumList().size()>0){
						for(Integer keyNum:dispatchE.getKeyNumList()){
							if(keyNum>=dataSourcesize){
								attrFuncSet.add(keyNum);
							}
						}
					}
					if(("hdfs".equals(dispatchE.getDispatchType())
							||"local".equals(dispatchE.getDispatchType())
							||"ftp".equals(dispatchE.getDispatchType()))
						&&dispatchE.getAddPathList()!=null&&dispatchE.getAddPathList().size()>0){
						// Entries may be literal strings, which are skipped, or Integer column
						// indexes.
						for(Object obj:dispatchE.getAddPathList()){
							if(obj instanceof String){
								continue;
							}
							int num = (Integer)obj;
							if(num>=dataSourcesize){
								attrFuncSet.add(num);
							}
						}
					}
					// The filter column is checked for every dispatch type.
					if(dispatchE.getFilterNumI()>=dataSourcesize){
						attrFuncSet.add(dispatchE.getFilterNumI());
					}
					if("hbase".equals(dispatchE.getDispatchType())){
						if(dispatchE.getHbaseKeyColI()>=dataSourcesize){
							attrFuncSet.add(dispatchE.getHbaseKeyColI());
						}
					}
					
					if(dispatchE.getFlats()!=null&&dispatchE.getFlats().size()>0){
						for(FlatEntity flat:dispatchE.getFlats()){
							if(flat.getColI()>=dataSourcesize){
								attrFuncSet.add(flat.getColI());
							}
						}
					}
					
					if("es".equals(dispatchE.getDispatchType())){
						if(dispatchE.getEsIdE()>=dataSourcesize){
							attrFuncSet.add(dispatchE.getEsIdE());
						}
						if(dispatchE.getEsIndexSuffixE()>=dataSourcesize){
							attrFuncSet.add(dispatchE.getEsIndexSuffixE());
						}
						if(dispatchE.getEsTypeSuffixE()>=dataSourcesize){
							attrFuncSet.add(dispatchE.getEsTypeSuffixE());
						}
					}
					
				}else{
					// Every dispatch must carry an excounter code.
					throw new AppException("DataCombineSelector get excounterCode is null,please check output.xml,service="+outEntity.getServiceName());
				}
			}
		}
		// Handle settings add their first and second positions, group columns and transform
		// indexes. A handle service with no output entry has no set, and init fails.
		for(HandleEntity handle:handleConfigs.values()){
			Set<Integer> attrFuncSet = attrFunSetMap.get(handle.getServiceName());
			if(attrFuncSet==null){
				throw new AppException("DataCombineSelector get attrFuncSet is null,because handle.xml's serviceName is not found in output.xml,serviceName = "+handle.getServiceName()+",please check!");
			}
			int dataSourcesize = fieldSizeMap.get(handle.getServiceName());
			if(handle.getFirstPosI()>=dataSourcesize){
				attrFuncSet.add(handle.getFirstPosI());
			}
			if(handle.getSecondPosI()>=dataSourcesize){
				attrFuncSet.add(handle.getSecondPosI());
			}
			if(handle.getGroupFieldsList()!=null&&handle.getGroupFieldsList().size()>0){
				// As with addPathList, string entries are skipped and Integer entries are column
				// indexes.
				for(Object obj:handle.getGroupFieldsList()){
					if(obj instanceof String){
						continue;
					}
					int num = (Integer)obj;
					if(num>=dataSourcesize){
						attrFuncSet.add(num);
					}
				}
			}
			
			if(handle.getTransforms()!=null&&handle.getTransforms().size()>0){
				for(TransformEntity transForm:handle.getTransforms()){
					if(transForm.getIndex()>=dataSourcesize){
						attrFuncSet.add(transForm.getIndex());
					}
				}
			}
		}
		
		// A referenced derived columnY pulls in its derived columnX and that column's chain. For
		// example, with 10 fields, if 12 is referenced and an entity has columnY 12 and columnX
		// 11, then 11 is added and entities with columnY 11 are followed next.
		for(DataFileEntity arrtFunc:dataFileEntitys){
			String serviceName = arrtFunc.getServiceName();
			int dsSize = fieldSizeMap.get(serviceName);
			Set<Integer> attrFuncSet = attrFunSetMap.get(serviceName);
			if(attrFuncSet!=null&&attrFuncSet.contains(arrtFunc.getColumnY())){
				if(arrtFunc.getColumnX()>=dsSize){
					attrFuncSet.add(arrtFunc.getColumnX());
					recurseSelectAttrFunc(arrtFunc,attrFuncSet,serviceName,dsSize);
				}
			}
		}
		
		// Runs only after all referenced columns are known. Entities for unreferenced columns, or
		// for services with no output entry, are marked NOMETA.
		for(DataFileEntity arrtFunc:dataFileEntitys){
			String serviceName = arrtFunc.getServiceName();
			Set<Integer> attrFuncSet = attrFunSetMap.get(serviceName);
			if(attrFuncSet==null||!attrFuncSet.contains(arrtFunc.getColumnY())){
				arrtFunc.setFunction("NOMETA");
			}
		}
	}
	
	/**
	 * Walks the chain depth first. For each entity of the same service whose columnY equals the
	 * current columnX, it adds that entity's derived columnX and recurses. The first match whose
	 * columnX is a source column returns at once, so later matches in the list are not visited.
	 * There is no visited check, so the entities must form no cycle.
	 */
	private void recurseSelectAttrFunc(DataFileEntity arrtFunc,Set<Integer> attrFuncSet,String serviceName,int dsSize){
		for(DataFileEntity af:dataFileEntitys){
			if(serviceName.equals(af.getServiceName())&&af.getColumnY()==arrtFunc.getColumnX()){
				if(af.getColumnX()>=dsSize){
					attrFuncSet.add(af.getColumnX());
					recurseSelectAttrFunc(af,attrFuncSet,serviceName,dsSize);
				}else{
					return;
				}
			}
		}
	}
	
	
	@Override
	public void prepare() throws AppException{
		try{
			// Buffer belongs to this instance and is reused by every select call.
			strBuilder = new StringBuilder();
			
			// Must run first, because derivedDataService below takes the static attrFuncMap it
			// builds; a failure here stops prepare.
			attrFuncPrepare();

			threadNO = Thread.currentThread().getId();

			// The close timer starts now, in seconds, so trigger first closes error files once
			// more than one period has passed since prepare.
			lastCloseErrFileTime = TimerUtil.currentTimeMillis / 1000;

			localErrOutPutService = new LocalErrOutputService(new HashMap<>(), new HashMap<>());			
			
			derivedDataService = new DerivedDataService(attrFuncMap,StaticGlobalControl.odmMap);
			
			// The length checks in doCheck compare against these per-service field counts.
			checkDataService = new CheckDataService(fieldSizeMap);
			
			// StatCollector is fetched only when statistics are on, and every doLogStats call is
			// guarded by the same flag.
			if(this.statistics_info_log){
				this.statCollector = StatCollector.get();
			}
			
			dataHandleService.prepare();
			
		}catch(Exception e1){
			logger.error("DataCombineSelector => prepare()  err",e1);
			throw new AppException("DataCombineSelector => prepare()  err",e1);
		}
		logger.info("DataCombineSelector.prepare()");
	}
	

	@Override
	public List<ISelectedEntity> select(Object obj) {
		List<ISelectedEntity> list = new ArrayList<ISelectedEntity>();
		try{
			// Clears leftovers so the buffer holds only this record's reject line.
			strBuilder.setLength(0);
			QueueEntity queueEntity = (QueueEntity) obj;

			// Null names become empty strings so they can serve as map keys and in error file
			// names.
			String serviceName = queueEntity.getServiceName() == null ? "" : queueEntity.getServiceName();
			String fileName = queueEntity.getFileName() == null ? "" : queueEntity.getFileName();
			int size = 0;
			this.city = queueEntity.getCity();
			this.topic = queueEntity.getTopic();

			// Services without attribute functions keep size 0, so their full column count is
			// checked.
			List<MetaAttrFuncEntity> attraFunclist = attrFuncMap.get(serviceName);
			if(attraFunclist!=null){
				size = attraFunclist.size();
			}
			
			// -1 means rejected; only then is the buffered reject line written out.
			int flag = doCheck(serviceName,fileName,queueEntity,list,size);
			if(flag == -1){
				writeErrData(serviceName,fileName);
			}
			// Resets the per-record city and topic so the next record does not inherit them.
			this.city = null;
			this.topic = null;
		} catch (Exception e) {
			this.city = null;
			this.topic = null;
			strBuilder.setLength(0);
			logger.error("DataCombineSelector select error:", e);
		}
		return list;
	}

	
	/**
	 * Writes the buffered reject line to errorPath/service/CITY_city/, or errorPath/service/CITY/
	 * without a city. The file name is the preparing thread id, an underscore and the source file
	 * name: error path /err, service s1, city 5, thread 12 and file a.txt give /err/s1/CITY_5/ and
	 * 12_a.txt. Nothing is written when the buffer is empty or no error path is set, but the
	 * buffer is always cleared.
	 */
	private void writeErrData(String serviceName, String fileName) throws Exception {
		String errPath = inputConfigs.get(serviceName).getErrorPath();
		if(strBuilder.length() > 0 && errPath != null && !"".equals(errPath.trim())){
			String errorPath;
			if(this.city == null || "".equals(this.city)){
				errorPath = errPath+"/"+serviceName+"/CITY"+"/";
			}else{
				errorPath = errPath+"/"+serviceName+"/CITY_"+this.city+"/";
			}
			localErrOutPutService.errorDataOutPut(strBuilder.toString(), errorPath, threadNO+"_"+fileName);
			strBuilder.setLength(0);
		}else{
			strBuilder.setLength(0);
		}
	}
	
	/**
	 * Runs one record through an ordered pipeline and returns 1 once dispatch entities are added,
	 * or -1 on any rejection. The steps are pretreatment, column count checks, slice time parsing
	 * and window checks, pre-filter, transforms, derived columns, a second filter, dimension join,
	 * then fan-out. Count, time-parse and derivation rejections append a reason line to
	 * strBuilder; time-window and filter rejections append none. Exceptions become -1 with a
	 * reason line.
	 */
	private int doCheck(String serviceName, String fileName, QueueEntity queueEntity, List<ISelectedEntity> list, int size) throws AppException {
		InputEntity inputerE = inputConfigs.get(serviceName);
		HandleEntity handleConfig = handleConfigs.get(serviceName);
		try {
			//预处理
			dataHandleService.doPretreat(serviceName,queueEntity);
			 
			//不足只丢弃该条记录
			if(checkDataService.checkLess(queueEntity.getDataSplit().length-size,serviceName) == 0){
				// checkLess and checkMore report failure with 0. The count passed excludes derived
				// slots: 15 split values with 3 attribute functions are checked as 12.
				strBuilder.append("err reason:less row:").append(queueEntity.getLineNum()).append(inputerE.getLineSplitE())
				.append(Arrays.toString(queueEntity.getDataSplit())).append(inputerE.getLineSplitE());
				if(this.statistics_info_log){
					logStatsByParams(serviceName,queueEntity,ActionEnum.filter.name(),KeywordEnum.less.name());
				}
				return -1;
			}
			//超过只丢弃该条记录
			if(checkDataService.checkMore(queueEntity.getDataSplit().length-size,serviceName) == 0){
				strBuilder.append("err reason:more row:").append(queueEntity.getLineNum()).append(inputerE.getLineSplitE())
				.append(Arrays.toString(queueEntity.getDataSplit())).append(inputerE.getLineSplitE());
				if(this.statistics_info_log){
					logStatsByParams(serviceName,queueEntity,ActionEnum.filter.name(),KeywordEnum.more.name());
				}
				return -1;
			}
			//时间解析错误只丢弃该条记录
			Date date = getSliceDate(serviceName,queueEntity);
			// A missing slice-time setting and an unparsable time both arrive here as null.
			if(date == null){
				strBuilder.append("err reason:sliceTimeErr row:").append(queueEntity.getLineNum()).append(inputerE.getLineSplitE())
				.append(Arrays.toString(queueEntity.getDataSplit())).append(inputerE.getLineSplitE());
				if(this.statistics_info_log){
					logStatsByParams(serviceName,queueEntity,ActionEnum.filter.name(),KeywordEnum.error.name());
				}
				return -1;
			}
			// The slice time in epoch milliseconds drives the window checks below, the derivation
			// and the dispatch copies.
			long dateDataLong = date.getTime();
			// The window checks signal with 1. Ahead-of-time and over-keep records are dropped
			// without a reason line, so writeErrData writes nothing for them.
			if(checkDataService.checkAheadMins(dateDataLong,handleConfig) == 1){
				//预留提前处理只丢弃该条记录
				if(this.statistics_info_log){
					logStatsByParams(serviceName,queueEntity,ActionEnum.filter.name(),KeywordEnum.aheadtime.name());
				}
				return -1;
			}
			if(checkDataService.checkKeepMin(dateDataLong,handleConfig) == 1){
				//超过保留时间只丢弃该条记录
				if(this.statistics_info_log){
					logStatsByParams(serviceName,queueEntity,ActionEnum.filter.name(),KeywordEnum.overtime.name());
				}
				return -1;
			}
			// The alarm check only counts a warning; the record still goes on.
			if(checkDataService.checkAlarmMin(dateDataLong,handleConfig) == 1){
				//日志告警只记录日志并不处理数据
				if(this.statistics_info_log){
					logStatsByParams(serviceName,queueEntity,ActionEnum.handle.name(),KeywordEnum.warning.name());
				}
			}
			int flag;
			// preFilter returns -1 to drop the record, while -11 and -12 only choose which
			// statistic to count. Any other value lets the record continue with nothing counted.
			flag = checkDataService.preFilter(queueEntity,serviceName,handleConfig);
			if(flag == -1){
				//第一次预过滤
				return -1;
			}else if(flag == -11){
				//第一次过滤
				if(this.statistics_info_log){
					logStatsByParams(serviceName,queueEntity,ActionEnum.handle.name(),KeywordEnum.first.name());
				}
			}else if(flag == -12){
				//第二次过滤
				if(this.statistics_info_log){
					logStatsByParams(serviceName,queueEntity,ActionEnum.handle.name(),KeywordEnum.second.name());
				}
			}
			
			// Transforms overwrite columns of the split array before derivation; the record's city
			// is passed as the path key.
			if(handleConfig!=null){
				List<TransformEntity> transforms = handleConfig.getTransforms();
				attrFunc4Nometa(this.city,this.topic,queueEntity.getDataSplit(),transforms);
			}
			
			//派生数据处理
			if(attrFuncMap.containsKey(serviceName)){
				try {
					if(derivedDataService.derivedData(queueEntity,serviceName,fileName,dateDataLong)!=1){
						//解析过程中的错误只丢弃该条记录
						strBuilder.append("err reason:err row:").append(queueEntity.getLineNum()).append(inputerE.getLineSplitE())
						.append(Arrays.toString(queueEntity.getDataSplit())).append(inputerE.getLineSplitE());
						if(this.statistics_info_log){
							logStatsByParams(serviceName,queueEntity,ActionEnum.filter.name(),KeywordEnum.error.name());
						}
						return -1;
					}
				} catch (AppException e) {
					logger.info("checkDataService derivedData error!");
					strBuilder.append("err reason:err row:").append(queueEntity.getLineNum()).append(inputerE.getLineSplitE())
					.append(Arrays.toString(queueEntity.getDataSplit())).append(inputerE.getLineSplitE());
					if(this.statistics_info_log){
						logStatsByParams(serviceName,queueEntity,ActionEnum.filter.name(),KeywordEnum.error.name());
					}
					return -1;
				}
			}
			
			//第二次过滤
			flag = checkDataService.derivedFilter(queueEntity,serviceName,handleConfig);
			// Same return codes as preFilter, applied after derivation.
			if(flag == -1){
				//第二次过滤
				return -1;
			}else if(flag == -11){
				//第一次过滤
				if(this.statistics_info_log){
					logStatsByParams(serviceName,queueEntity,ActionEnum.handle.name(),KeywordEnum.first.name());
				}
			}else if(flag == -12){
				//第二次过滤
				if(this.statistics_info_log){
					logStatsByParams(serviceName,queueEntity,ActionEnum.handle.name(),KeywordEnum.second.name());
				}
			}

			if(this.statistics_info_log){
				// Counts the record's group field values under the keyval keyword when the check
				// service returns one.
				String statsVal = checkDataService.getGroupFieldsStatsVal(queueEntity.getDataSplit(),handleConfig);
				if(statsVal != null){
					doLogStats(serviceName,ActionEnum.handle.name(),KeywordEnum.keyval.name(),statsVal,0);
				}
			}
			//filter/field删除数据默认处理，维表数据关联处理
			dataHandleService.doDimension(serviceName,queueEntity);
			
			// Sizes are taken from the raw line here, before it is blanked below.
			if(this.statistics_info_log){
				logStatsByParams(serviceName,queueEntity,ActionEnum.handle.name(),KeywordEnum.total.name());
			}
			
			// The raw line is blanked before fan-out, so the dispatch copies carry only split
			// values.
			queueEntity.setData("");
			getISelectedList(list,queueEntity,serviceName,date);
			
			return 1;
		}catch(Exception e){
			// Any unexpected failure rejects just this record, with a reason line; select carries
			// on with the next one.
			logger.error("DataCombineSelector do check error,",e);
			//只丢弃该条记录
			strBuilder.append("err reason:err row:").append(queueEntity.getLineNum()).append(inputerE.getLineSplitE())
			.append(Arrays.toString(queueEntity.getDataSplit())).append(inputerE.getLineSplitE());
			if(this.statistics_info_log){
				logStatsByParams(serviceName,queueEntity,ActionEnum.filter.name(),KeywordEnum.error.name());
			}
			return -1;
		}
	}

	/**
	 * Returns null instead of throwing in each of these cases, logging every one: a service
	 * without a slice-time entry, a column of -1, a column past the end of the split, or a time
	 * the date format cannot parse.
	 */
	private Date getSliceDate(String serviceName,QueueEntity queueEntity){
		try{
			if(sliceTimeMap.get(serviceName).getTimeCol() == -1){
				logger.error("Please set sliceTimeCol on dataSourceAttr！");
				return null;
			}
			String timeStr = queueEntity.getDataSplit()[sliceTimeMap.get(serviceName).getTimeCol()];
			try {
				Date date = ReportTime2DateUtil.translateReportTime2Date(timeStr,sliceTimeMap.get(serviceName).getDateFormat());
				return date;
			} catch (AppException e) {
				logger.error("DataCombineSelector  getSliceDate error! ",e);
				return null;
			}
		}catch(Exception e){
			logger.error("Please set sliceTimeCol on dataSourceAttr！",e);
			return null;
		}
	}
	
	/**
	 * Adds one SelectedEntity per dispatch of the service, in output config order. Each is coded
	 * by dispatch type: hdfs 1, hbase 2, kafka 3, local 4, engine 5, ftp 6, sdtp 7, es 8. An
	 * unknown type is logged and skipped.
	 */
	private void getISelectedList(List<ISelectedEntity> list, QueueEntity queueEntity,
			String serviceName, Date date) throws AppException {
		for (int i = 0; i < outputConfigs.get(serviceName).getDispatchs()
				.size(); i++) {
			DispatchEntity dipatchE = outputConfigs.get(serviceName)
					.getDispatchs().get(i);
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
			// Slice time is carried as epoch milliseconds in decimal string form, and the dispatch
			// name tells the receiver which output the copy is for.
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
			default:
				logger.error("Access dispatch type is error, please check output config,dispatchName:"+dispatchName);
			}
		}
		queueEntity = null;
	}

	
	/**
	 * Also fills serviceNames for loadDataFileEntities. When several attributes carry reportTimeTag
	 * 1 or SLICE_TIME, the last one wins. A service with none gets no entry, so all its records
	 * are rejected in getSliceDate.
	 */
	private void initSliceTime(MetaService metaService) throws AppException{
		try {
			for(String serviceName:inputConfigs.keySet()){
				serviceNames.add(serviceName);
				if(!sliceTimeMap.containsKey(serviceName)){
					List<DataSourceAttrEntity> dataSourceAttrs =  metaService.getDataSourceAttrEntity(serviceName);
					DataSourceAttrEntity dataSourceAttrEntity;
					int metaAttrSize = dataSourceAttrs.size();
					// Attributes are stored for every service, including ones without a slice-time
					// field.
					dataSourceAttrMap.put(serviceName, dataSourceAttrs);
					for(int i=0;i<metaAttrSize;i++){
						dataSourceAttrEntity = dataSourceAttrs.get(i);
						SliceTimeEntity sliceTimeE = new SliceTimeEntity();
						// When several attributes qualify, each overwrites the map entry, as the
						// method comment states.
						if(dataSourceAttrEntity.getReportTimeTag()==1||
								(dataSourceAttrEntity.getFieldDesc() != null&&dataSourceAttrEntity.getFieldDesc().equals("SLICE_TIME"))){
							// The field number is used directly as an index into the split values
							// in getSliceDate.
							sliceTimeE.setTimeCol(dataSourceAttrEntity.getFieldNumber());
							sliceTimeE.setTimeType(dataSourceAttrEntity.getDataType());
							sliceTimeE.setDateFormat(dataSourceAttrEntity.getDateFormat());
							sliceTimeMap.put(serviceName, sliceTimeE);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new AppException("DataCombineSelector  init sliceTimeMap&dataSourceAttrMap fail!",e);
		}
	}
	
	/**
	 * Fetches data file entities for the distinct service names; initSliceTime must already have
	 * filled serviceNames.
	 */
	private void loadDataFileEntities(MetaService metaService) throws AppException{
		dataFileEntitys = metaService.getDataFileEntity(new HashSet<String>(serviceNames));
	}
	
	/**
	 * Builds shared state once for all instances: the attribute function map, the ODM entity list
	 * narrowed to referenced entries, in-memory dimension data and data source keys. doneFlag
	 * records the outcome under the static lock. Later callers return at once after a success, and
	 * fail at once after a failure, with no retry.
	 */
	private void attrFuncPrepare() throws AppException {
		lock.lock();
		try {
			if (doneFlag == 1)
				return;
			if (doneFlag == -1)
				throw new AppException("DataCombineSelector dataSourceAttrFuncPrepare fail!");
			if(doneFlag==0){
				try{
					attrFuncMap = new HashMap<String, List<MetaAttrFuncEntity>>();
					WebServiceEntity webServiceE = getWebServiceEntity();
					// The empty map passed in is replaced by the service's return value.
					attrFuncMap = new MetaAttrFuncService(dataSourceAttrMap,attrFuncMap,webServiceE).getMetaAttrFuncBySql(dataFileEntitys);
					List<DatasourceOdmEntity> tmpOdms = new ArrayList<>();
					if(attrFuncMap.size()>0){
						for(String serviceName:attrFuncMap.keySet()){
							List<MetaAttrFuncEntity> list = attrFuncMap.get(serviceName);
							// Keeps each ODM entity that some attribute function points at by its
							// odm oid, once per service that refers to it.
							for(DatasourceOdmEntity odme:datasourceOdmEntityList){
								for(MetaAttrFuncEntity mfe:list){
									// A non-numeric odm oid makes Long.valueOf throw, which sets
									// doneFlag to -1 and fails every later prepare.
									if(mfe.getOdmOid()!=null&&!"".equals(mfe.getOdmOid())&&odme.getOid()==Long.valueOf(mfe.getOdmOid()).longValue()){
										tmpOdms.add(odme);
										break;
									}
								}
							}
						}
					}
					datasourceOdmEntityList = tmpOdms;
					// Publishes the narrowed list and the HDFS switch globally for other
					// components.
					StaticGlobalControl.odmEntityList = tmpOdms;
					StaticGlobalControl.odmHdfsFlag = this.odmHdfsFlag;
					// With ODM on HDFS, waits one second at a time until
					// StaticGlobalControl.odmLoadStatus turns true, logging a warning every 60
					// seconds. There is no timeout, and the lock stays held, so other instances'
					// prepare calls block meanwhile.
					if(this.odmHdfsFlag){
						int i=0;
						while(!StaticGlobalControl.odmLoadStatus){
							Thread.sleep(1000);
							i++;
							if(i%60==0){
								logger.warn("DataCombineSelector wait for odm data load to memory...");
								i=0;
							}
						}
					}else{
						// Otherwise the referenced dimension tables are loaded from the database
						// to files and then into memory.
						DimloadHandle dimloadHandle = new DimloadHandle();
						dimloadHandle.dimLoadFile2Mem(dimloadHandle.dimLoadDB2File(datasourceOdmEntityList));
					}
					if(tmpOdms.size()>0){
						logger.info("DataCombineSelector prepare() ODM dimload  success!");
					}
					loadDataSourceKeyService = new LoadDataSourceKeyService();
					loadDataSourceKeyService.loadMetaDataSourceKey();
					logger.info("DataCombineSelector attrFuncPrepare success!");
				}catch(Exception e){
					doneFlag = -1;
					throw new AppException("DataCombineSelector filterMap  or ODM  or KEY  prepare fail!",e);
				}
				// Reached only when every step above succeeded, so later callers skip the work.
				doneFlag = 1;
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Copies connection settings from the source service entity. When that entity is null, as it
	 * is when MetaUtil.restFlag was set, an entity with no settings is returned.
	 */
	private WebServiceEntity getWebServiceEntity() throws AppException{
		WebServiceEntity webServiceE = new WebServiceEntity();
		if(sourceServiceE!=null){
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

	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		// Closes the error files once more than closeErrFilePeriod seconds have passed since the
		// last close. With the default 60 and a close at second 100, the next close happens on the
		// first call at second 161 or later.
		if (TimerUtil.currentTimeMillis / 1000 - lastCloseErrFileTime > closeErrFilePeriod) {
			closeErrFileFlag = true;
			lastCloseErrFileTime = TimerUtil.currentTimeMillis / 1000;
		}
		if (closeErrFileFlag) {
			// The flag is cleared before the close, so a failed close is only logged and waits for
			// the next period.
			closeErrFileFlag = false;
			try {
				localErrOutPutService.closeErrorDataOutPut(isCloseFile);
				isCloseFile = false;
			} catch (Exception e) {
				logger.error("DataCombineSelector errorfile close error:", e);
			}
		}
	}
	
	private void getDataSplite(String fieldSeparator,QueueEntity queueEntity,String round,int size) throws Exception {
		StringBuilder sb = Constants.getLocalStringBuilder();
		sb.append(queueEntity.getData());
		for (int i = 0; i < size; i++) {
			if(round != null&&!"".equals(round)){
				sb.append(fieldSeparator).append(round).append(round);
			}else{
				sb.append(fieldSeparator);
			}
		}
		if(round != null&&!"".equals(round)){
			String[] datas = StringUtil.split(sb.toString(),round+fieldSeparator+round);
			datas[0] = StringUtil.replace(datas[0],round,"");
			datas[datas.length-1] = StringUtils.replace(datas[datas.length-1],round,"");
			queueEntity.setDataSplit(datas);
		}else{
			queueEntity.setDataSplit(StringUtil.split(sb.toString(),
					fieldSeparator));
		}
		sb.setLength(0);
	}
	
	/**
	 * Writes mapped values into the split array. A topic transform looks up the topic in its map,
	 * a path transform looks up the path argument, and the value is stored at the transform's
	 * index. Processing stops at the first transform of another type, or whose key is null or
	 * unmapped, so later transforms in the list are not applied.
	 */
	public void attrFunc4Nometa(String path,String topic,String[] attrDatas, List<TransformEntity> transforms) throws Exception{
		if(transforms==null){
			return;
		}
		for(TransformEntity transformE:transforms){
	        int index = transformE.getIndex();
	        String type = transformE.getType();
	        HashMap<String,String> map = transformE.getMap();
	        String key;
	        if("topic".equalsIgnoreCase(type)){
	        	key = topic;
	        }else if("path".equalsIgnoreCase(type)){
	        	key = path;
	        }else{
	        	return;
	        }
	        if(key!=null&&map.containsKey(key)){
	        	String value = map.get(key);
		        attrDatas[index] = value;
	        }else{
	        	return;
	        }
		}
        return;
	}
	
	
	private void doDataSplite(QueueEntity queueEntity,int[] array,String orgStr,String replaceStr,int size) throws Exception {
		String[] datas = new String[array.length + size];
		String data = queueEntity.getData();
		int index = 0;
		String s;
		if(orgStr!=null && !"".equals(orgStr)){
			for (int i = 0; i < array.length; i++) {
				s = data.substring(index, index + array[i]);
				if(s.indexOf(orgStr)>-1){
					datas[i] = StringUtil.replace(s, orgStr, replaceStr).trim();
				}else{
					datas[i] = s.trim();
				}
				index += array[i];
			}
		}else{
			for (int i = 0; i < array.length; i++) {
				datas[i] = data.substring(index, index + array[i]).trim();
				index += array[i];
			}
		}
		for(int j=datas.length-1;j>datas.length-size-1;j--){
			datas[j] = "";
		}
		queueEntity.setDataSplit(datas);
	}
	
	private String[] doDataSpliteByBytes(byte[] bytes,int[] array,String orgStr,String replaceStr,int size) throws Exception {
		String[] datas = new String[array.length + size];
		int index = 0;
		String s;
		if(orgStr!=null && !"".equals(orgStr)){
			for (int i = 0; i < array.length; i++) {
				byte[] bs = new byte[array[i]];
				System.arraycopy(bytes, index, bs, 0, array[i]);
				s = new String(bs);
				if(s.indexOf(orgStr)>-1){
					datas[i] = StringUtil.replace(s, orgStr, replaceStr).trim();
				}else{
					datas[i] = s.trim();
				}
				index += array[i];
			}
		}else{
			for (int i = 0; i < array.length; i++) {
				byte[] bs = new byte[array[i]];
				System.arraycopy(bytes, index, bs, 0, array[i]);
				datas[i] = new String(bs).trim();
				index += array[i];
			}
		}
		for(int j=datas.length-1;j>datas.length-size-1;j--){
			datas[j] = "";
		}
		return datas;
	}
	
	/**
	 * Counts one row, with the raw line length as its size, or 0 when the raw line is null.
	 */
	private void logStatsByParams(String serviceName,QueueEntity queueEntity,String action,String keyword){
		if(queueEntity.getData() == null){
			doLogStats(serviceName,action,keyword,null,0);
		}else{
			doLogStats(serviceName,action,keyword,null,queueEntity.getData().length());
		}
	}
	
	/**
	 * Adds to the handle statistics under the key service`^action`^keyword. With an index, that
	 * index counts 1; otherwise rows counts 1 and sizebytes adds size. A non-empty map from
	 * doCollect becomes LogStatsEntity objects that are collected, and the handle statistics are
	 * then cleared. Errors are only logged.
	 */
	private void doLogStats(String serviceName,String action,String keyword,String index,Object size){
		try{
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append(serviceName).append("`^")
							.append(action).append("`^")
							.append(keyword);
			String dimKey = sb.toString();
			Map<String,Map<String,Object>> map = null;
			if(index != null){
				map = statCollector.doCollect(StatsIDEnum.handle.name(),dimKey,index,1L);
			}else{
				// When the rows call already returned a map, the sizebytes call's result is
				// dropped, and the first map is the one emitted.
				map = statCollector.doCollect(StatsIDEnum.handle.name(),dimKey,IndexEnum.rows.name(),1L);
				if(map == null){
					map = statCollector.doCollect(StatsIDEnum.handle.name(),dimKey,IndexEnum.sizebytes.name(),size);
				}else{
					statCollector.doCollect(StatsIDEnum.handle.name(),dimKey,IndexEnum.sizebytes.name(),size);
				}
			}
			if(map != null && !map.isEmpty()){
				for(String dim:map.keySet()){
					String[] dims = StringUtil.split(dim, "`^");
					// Keys must split into exactly service, action and keyword; any other key is
					// logged and skipped.
					if(dims.length == 3){
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
						
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.canal.name());
						logStats.setService(dims[0]);
						logStats.setAction(dims[1]);
						logStats.setKeyword(dims[2]);
						
						// keyval entries carry every collected index. Other keywords carry rows
						// and sizebytes, with sizeMB given the same raw sizebytes value.
						if(KeywordEnum.keyval.name().equals(dims[2])){
							for(String key:map.get(dim).keySet()){
								logStats.putDimVal(key, map.get(dim).get(key));
							}
						}else{
							logStats.putDimVal(IndexEnum.rows.name(), rows);
							logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
							logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						}
						statCollector.collect(logStats);
					}else{
						logger.error("DataCombineSelector doLogStats error,dimVal="+dim+",the dimVals is not match service,action,keyword!");
					}
				}
				// Clears the handle statistics only after all entries of the returned map are
				// emitted.
				statCollector.clearByKey(StatsIDEnum.handle.name());
			}
		}catch(Exception e){
			logger.error("DataCombineSelector doLogStats error,service="+serviceName+",action="+action+",keyword="+keyword,e);
		}
	}
}
