/*
 * Loads counter and KPI metadata from a MetaService and local config files, derives lookup tables
 * from it, and publishes them through static getters. init() must run first: it fills the raw maps
 * (attribute indexes per service, xdr-to-counter entities per source, counter-to-exchange entities
 * per counter table) and, outside REST mode, the version schema list. open() then builds, under a
 * static lock, the counter resource map and the version/bizCode maps, and publishes the instance
 * as the singleton. Every static getter except getMetaService dereferences that singleton, so
 * calling one before a successful open() throws NullPointerException.
 */
package com.nokia.sai.stream.core.metadata;

import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.HandleEntity;
import com.nokia.sai.stream.core.config.biz.exchange.CounterKpiMappingConfig;
import com.nokia.sai.stream.core.config.biz.exchange.CounterKpiMappingConfigParser;
import com.nokia.sai.stream.core.config.biz.inputer.InputConfig;
import com.nokia.sai.stream.core.config.biz.inputer.InputConfigParser;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.config.meta.ClientEntity;
import com.nokia.sai.stream.core.config.meta.ClientParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.CountAggrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.resource.IResource;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.entity.DataSourceAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaCountAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaCounter2KpiEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaCounterExchangeEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaCounterResourceEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaVerSchemaEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaXdr2CounterEntity;
import com.nokia.sai.stream.core.metadata.util.MetaUtil;
import com.nokia.sai.stream.core.util.JavassistUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds both the raw metadata read in init() and the tables derived from it in open(); the
 * transient fields are not serialized and are rebuilt by open().
 */
public class MetaDataResource implements IResource {

	private static final long serialVersionUID = -4450993393861616019L;

	private static final AppLogger logger = AppLoggerFactory.getLogger(MetaDataResource.class);

	/**
	 * Assigned only inside open(), and only by the first instance that gets through all of its
	 * build steps; it is never reset.
	 */
	private static MetaDataResource singleMetaDataResource;

	/**
	 * Keyed by source counter table name (srcCounter from the mapping config), not by a
	 * destination code.
	 */
	private Map<String, List<MetaCounterExchangeEntity>> counter2ExchangeListMap;

	/**
	 * Keyed by the generated xdr class name from JavassistUtil.getXdrClassName(sourceCode), not by
	 * the raw source code.
	 */
	private Map<String, List<MetaXdr2CounterEntity>> xdr2CounterListMap;

	// Map<ServiceName,Map<AttrName,ArrIndex>>
	private  Map<String, Map<String, Integer>> exCounterAttrName2ArrIndexMap;

	/**
	 * Filled only outside REST mode; openVerSchemaMeta(false) iterates it.
	 */
	private List<MetaVerSchemaEntity> verSchemaList;

	/**
	 * Keyed by JavassistUtil.getCounterClassName of either an xdr destination code or a KPI
	 * fTableName, so both kinds of resource share one namespace.
	 */
	private transient Map<String, MetaCounterResourceEntity> metaCounterResourceMap;

	/**
	 * bizType to (verId to bizCode); in REST mode it holds only bizType 2, with
	 * destCode.hashCode() as the verId.
	 */
	private transient Map<Integer, Map<Integer, String>> ver2BizCode4BizTypeMap;

	/**
	 * bizType to (bizCode to highest verId seen); the inverse of ver2BizCode4BizTypeMap.
	 */
	private transient Map<Integer, Map<String, Integer>> bizCode2Ver4BizTypeMap;

	/**
	 * Static, so it serializes open() across all instances and only one can publish itself.
	 */
	private static final Lock lock = new ReentrantLock();

	/**
	 * Read from MetaUtil in init() and written back to MetaUtil in open(); it picks the branch in
	 * both.
	 */
	private boolean  restFlag =false;

	/**
	 * Keeps "direct" unless init() runs in REST mode.
	 */
	private String  clientModel = "direct";

	//Map<clientCode,ClientEntity>
	private  Map<String, ClientEntity> clientMap ;

	public static Map<String, List<MetaCounterExchangeEntity>> getMetaCounterExchangeMap() {
		return singleMetaDataResource.counter2ExchangeListMap;
	}

	public static Map<String, MetaCounterResourceEntity> getMetaCounterResourceMap() {
		return singleMetaDataResource.metaCounterResourceMap;
	}

	public static Map<String, List<MetaXdr2CounterEntity>> getXdr2CounterListMap() {
		return singleMetaDataResource.xdr2CounterListMap;
	}

	public static List<MetaVerSchemaEntity> getVerSchemaList() {
		return singleMetaDataResource.verSchemaList;
	}

	/**
	 * Returns null for a bizType with no entries; in REST mode only bizType 2 exists.
	 */
	public static Map<Integer, String> getVer2BizCodeMap(int bizType){
		return singleMetaDataResource.ver2BizCode4BizTypeMap.get(bizType);
	}

	public static Map<String, Integer> getBizCode2VerMap(int bizType){
		return singleMetaDataResource.bizCode2Ver4BizTypeMap.get(bizType);
	}

	public static Map<Integer, Map<Integer, String>> getVer2BizCodeMap() {
		return singleMetaDataResource.ver2BizCode4BizTypeMap;
	}

	public static Map<Integer, Map<String, Integer>> getBizCode2VerMap() {
		return singleMetaDataResource.bizCode2Ver4BizTypeMap;
	}

	public static Map<String, Map<String, Integer>> getExCounterAttrName2ArrIndexMap() {
		return singleMetaDataResource.exCounterAttrName2ArrIndexMap;
	}

	/**
	 * Delegates straight to MetaUtil without touching the singleton, so it also works before
	 * open().
	 */
	public static MetaService getMetaService() throws AppException{
		return MetaUtil.getMetaService();
	}

	/**
	 * Any exception is logged and rethrown. Maps assigned before the failure keep their values,
	 * and the rest stay as they were.
	 */
	@Override
	public void init() throws AppException {
		// Both branches fill the same three maps before printInitMetaData, which iterates
		// xdr2CounterListMap and counter2ExchangeListMap; the REST branch also loads the client
		// map and skips the version schema list.
		try {
			MetaService metaService = null;
			metaService = MetaUtil.getMetaService();

			restFlag = MetaUtil.restFlag;

			if (restFlag) {

				clientModel = MetaUtil.clientModel;

				// Reuses a client map that ClientParser has already parsed; only parses
				// Constants.CLIENT_PATH when none exists yet.
				if (ClientParser.clientMap == null) {
					clientMap = ClientParser.initClient(Constants.CLIENT_PATH);
				}else {
					clientMap =ClientParser.clientMap;
				}
				initExCounterAttrName2ArrIndexMeta(metaService);
				initXdr2CounterMeta(metaService);
				initCounter2ExchangeMeta(metaService);
				printInitMetaData();
			}else {
				initExCounterAttrName2ArrIndexMeta(metaService);
				initXdr2CounterMeta(metaService);
				initCounter2ExchangeMeta(metaService);
			    // Only this branch loads verSchemaList, which openVerSchemaMeta(false) needs.
			    initVerSchemaMeta(metaService);
			    printInitMetaData();
			}
		}catch (Exception e) {
			logger.error("MetaDataResource init error : ", e);
			if (e instanceof AppException) {
				throw (AppException) e;
			}
			// Checked exceptions other than AppException are wrapped in an unchecked
			// IllegalStateException.
			throw new IllegalStateException("MetaDataResource init error", e);
		}
	}

	/**
	 * 初始化counter2kpi meta
	 */
	@Override
	public void open() throws AppException {
		// Exceptions are logged and not rethrown; a failure before the singleton assignment leaves
		// it null, so a later open() call can try again.
		try {
			lock.lock();
			// Only the first instance to open successfully builds the derived maps and publishes
			// itself. Later calls only log.
			if (singleMetaDataResource == null) {

				if (restFlag) {

					// Pushes this instance's REST settings into MetaUtil's static fields; the
					// client map is only handed to ClientParser when it has none.
					MetaUtil.restFlag = restFlag;

					MetaUtil.clientModel = clientModel;

					if (ClientParser.clientMap == null) {
						ClientParser.clientMap = clientMap;
					}
					// openMetaCounterResourceMap must run first: it creates
					// metaCounterResourceMap, and openMetaCounterResourceMap4Kpi both reads
					// existing entries from it and adds to it.
					openMetaCounterResourceMap();
					openMetaCounterResourceMap4Kpi();
					// REST mode has no verSchemaList, so the version maps are built from the
					// xdr-to-counter destination codes instead.
					openVerSchemaMeta(true);
				}else {
					openMetaCounterResourceMap();
					openMetaCounterResourceMap4Kpi();
					openVerSchemaMeta(false);
				}
				// Published only after all three build steps have finished, so an exception in any
				// of them keeps this instance from becoming the singleton.
				singleMetaDataResource = this;

			}
			logger.info("MetaDataResource open()");
		}catch (Exception e) {
			logger.error("MetaDataResource open error : ", e);
		}finally {
			lock.unlock();;
		}
	}

	/**
	 * No-op; this resource takes no parameters.
	 */
	@Override
	public void setParams(List<ParamDefConfig> params) {

	}

	/**
	 * 初始化属性名 到 属性下标的meta
	 *
	 * @param metaService
	 * @throws AppException
	 */
	private void initExCounterAttrName2ArrIndexMeta(MetaService metaService)
			throws AppException {
		// When the access config is absent the method returns without assigning, so the map keeps
		// its earlier value (null on a fresh instance). A repeated service name or field name
		// keeps the last entry.
		AccessConfigParser accessConfigParser = AccessConfigParser.getInstance();
		if (!accessConfigParser.exists()) {
			return;
		}
		exCounterAttrName2ArrIndexMap = new HashMap<>();
		List<HandleEntity> handleConfigs = accessConfigParser.getHandleConfigList();
		for (HandleEntity handleE : handleConfigs) {
			String serviceName = handleE.getServiceName();
			List<DataSourceAttrEntity> attrList = metaService.getDataSourceAttrEntity(serviceName);
			HashMap<String, Integer> dataSourceAttrMap = new HashMap<>();
			for (DataSourceAttrEntity dataSourceAttr : attrList) {
				dataSourceAttrMap.put(dataSourceAttr.getFieldName(), dataSourceAttr.getFieldNumber());
			}
			exCounterAttrName2ArrIndexMap.put(serviceName, dataSourceAttrMap);
		}
	}

	/**
	 * 初始化xdr2counter meta
	 *
	 * @param metaService
	 * @throws AppException
	 */
	private void initXdr2CounterMeta(MetaService metaService)
			throws AppException {
		// Assigned before the existence checks, so the map is non-null after this call even when
		// no config exists.
		xdr2CounterListMap = new HashMap<>();
		Set<String> destCodes = new HashSet<>();

		FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
		if (!fileOutputerConfigParser.exists()){
			return;
		}
		List<FileOutputerConfig> fileOutputerConfigList = fileOutputerConfigParser.getConfigList();
		for (FileOutputerConfig fileOutputerConfig : fileOutputerConfigList) {
			// Only outputers with output type 5 or above count; for outputers of types 3 and 6,
			// only the type-6 destination code lands in destCodes.
			if (fileOutputerConfig.getOutPutType() >= 5) {
				destCodes.add(fileOutputerConfig.getDestCode());
			}
		}

		if (!InputConfigParser.exists()) {
			return;
		}

		List<InputConfig> inputConfigList = InputConfigParser.getConfigList();
		// Deduplicates input configs by source code so each source is queried once.
		Map<String,InputConfig> distinctInputConfigMap = new HashMap<String,InputConfig>();
		for  (InputConfig inputConfig: inputConfigList) {
			distinctInputConfigMap.put(inputConfig.getSourceCode(), inputConfig);
		}
		for (String sourceCode :distinctInputConfigMap.keySet()){
			//根据输入源获取输出源
			List<String> tmpDestCodeList =  metaService.getDestCodeListBySourceCode(sourceCode);
			List<MetaXdr2CounterEntity> xdr2CounterList = new ArrayList<MetaXdr2CounterEntity>();
			// Destinations from the service are filtered against destCodes. If the service returns
			// [A, B] and destCodes is {B}, only B is queried. A source with no match still gets an
			// empty list.
			for (String tmpDestCode: tmpDestCodeList) {
				//若输出源是输出到文件或counter类型，则去查询有关信息
				if (destCodes.contains(tmpDestCode)) {
					MetaXdr2CounterEntity xdr2Counter = metaService.getXdr2CounterInfo(sourceCode,tmpDestCode,destCodes);
					xdr2CounterList.add(xdr2Counter);
				}
			}
			xdr2CounterListMap.put(JavassistUtil.getXdrClassName(sourceCode), xdr2CounterList);
		}
	}

	/**
	 * 初始化counter2exchange meta
	 *
	 * @param metaService
	 * @throws AppException
	 */
	private void initCounter2ExchangeMeta(MetaService metaService) throws AppException {
		// Assigned before the existence check, so printInitMetaData and
		// openMetaCounterResourceMap4Kpi always find a map.
		counter2ExchangeListMap = new HashMap<>();
		if (!CounterKpiMappingConfigParser.getInstance().exists()) {
			return;
		}
		List<CounterKpiMappingConfig> CounterKpiMappingConfigList = CounterKpiMappingConfigParser.getInstance().getConfig();

		Map<String,List<String>> counterFtableMap =new HashMap<String, List<String>>();

		for (CounterKpiMappingConfig counterKpiMappingConfig :CounterKpiMappingConfigList) {
			String srcCounter = counterKpiMappingConfig.getSrcCounter();
			// Groups mapping rows by source counter. Rows (c1,k1), (c1,k2), (c2,k3) give
			// {c1:[k1,k2], c2:[k3]}; repeated rows are kept as duplicates in the list.
			if (!counterFtableMap.containsKey(srcCounter)) {
				counterFtableMap.put(srcCounter, new ArrayList<String>());
			}
			counterFtableMap.get(srcCounter).add(counterKpiMappingConfig.getDescKpiTable());
		}
		//counterFtableMap: key=counter 表名,value=该counter表对应的所有的输出表名

		for (String destCode : counterFtableMap.keySet()) {
			List<MetaCounterExchangeEntity> counterExchangeEntityList = metaService.getCounter2ExchangeInfo(destCode,
					counterFtableMap.get(destCode));
			counter2ExchangeListMap.put(destCode, counterExchangeEntityList);
		}
	}

	private void initVerSchemaMeta(MetaService metaService) throws AppException {
		verSchemaList = metaService.getVerSchemaList();
	}

	/**
	 * print meta data
	 */
	private void printInitMetaData() {
		// Logs each map key, then the toString of each of its entities; the key shown as
		// sourceCode is the xdr class name.
		for(String sourceCode : xdr2CounterListMap.keySet()) {
			logger.info("printXdr2CounterMetaData=> sourceCode=" + sourceCode);
			for(MetaXdr2CounterEntity metaXdr2CounterEntity : xdr2CounterListMap.get(sourceCode)) {
				logger.info(metaXdr2CounterEntity.toString());
			}
		}

		for(String destCode : counter2ExchangeListMap.keySet()) {
			logger.info("printCounter2KpiMetaData=> destCode=" + destCode);
			for(MetaCounterExchangeEntity metaCounterExchangeEntity : counter2ExchangeListMap.get(destCode)) {
				logger.info(metaCounterExchangeEntity.toString());
			}
		}
	}

	/**
	 * init meta ,to metaCounterResourceMap , key : className , value : counter resource
	 */
	private void openMetaCounterResourceMap() {

		// Recreated on each call. Entries from different sources with the same destCode map to the
		// same class name, and the later one overwrites the earlier.
		metaCounterResourceMap = new HashMap<>();
		for (String sourceCode : xdr2CounterListMap.keySet()) {

			List<MetaXdr2CounterEntity> xdr2CounterList = xdr2CounterListMap.get(sourceCode);
			for (MetaXdr2CounterEntity xdr2Counter : xdr2CounterList) {

				MetaCounterResourceEntity metaCounterResource = new MetaCounterResourceEntity();
				metaCounterResource.setDestCode(xdr2Counter.getDestCode());
				metaCounterResource.setSliceType(xdr2Counter.getSliceType());
				metaCounterResource.setSliceTimeIndex(xdr2Counter.getSliceTimeIndex());
				Map<String, Integer> dimIndexMap = new HashMap<>();
				Map<String, Integer> countIndexMap = new HashMap<>();
				Map<String, Integer> dimColumnNameIndexMap = new HashMap<>();
				Map<String, Integer> countColumnNameIndexMap = new HashMap<>();
				metaCounterResource.setDimIndexMap(dimIndexMap);
				metaCounterResource.setCountIndexMap(countIndexMap);
				metaCounterResource.setDimColumnNameIndexMap(dimColumnNameIndexMap);
				metaCounterResource.setCountColumnNameIndexMap(countColumnNameIndexMap);
				List<MetaCountAttrEntity> dimList = xdr2Counter.getDimList();
				// Array lengths equal the list sizes; both the attribute name and the column name
				// map to the same arrIndex.
				metaCounterResource.setDimArrLength(dimList.size());
				for (MetaCountAttrEntity dim : dimList) {
					dimIndexMap.put(dim.getAttrName(), dim.getArrIndex());
					dimColumnNameIndexMap.put(dim.getColumnName(), dim.getArrIndex());
				}
				List<MetaCountAttrEntity> counterList = xdr2Counter.getCountList();
				metaCounterResource.setCountArrLength(counterList.size());
				CountAggrEntity[] countAggrs = new CountAggrEntity[counterList.size()];
				metaCounterResource.setCountAggrs(countAggrs);
				int i = 0;

				for (MetaCountAttrEntity count : counterList) {
					countIndexMap.put(count.getAttrName(), count.getArrIndex());
					countColumnNameIndexMap.put(count.getColumnName(), count.getArrIndex());
					String dataTypeStr = count.getDataType();
					// Data type codes: Long 0, Double 1, Integer 2, Float 3, anything else -1
					// (setCountTypes uses 4 for the same unknown case).
					short dataType = -1;
					if ("Long".equalsIgnoreCase(dataTypeStr)) {
						dataType = 0;
					} else if ("Double".equalsIgnoreCase(dataTypeStr)) {
						dataType = 1;
					} else if ("Integer".equalsIgnoreCase(dataTypeStr)) {
						dataType = 2;
					}else if ("Float".equalsIgnoreCase(dataTypeStr)) {
						dataType = 3;
					}
					// countAggrs is filled in list order, not arrIndex order;
					// openMetaCounterResourceMap4Kpi later overrides entries by the same position.
					countAggrs[i] = new CountAggrEntity(count.getAggrType().shortValue(), dataType);
					i++;
				}

				setDimTypes(metaCounterResource,xdr2Counter);
				setCountTypes(metaCounterResource,xdr2Counter);
				String destCode = xdr2Counter.getDestCode();
				metaCounterResourceMap.put(JavassistUtil.getCounterClassName(destCode), metaCounterResource);
			}
		}
	}

	/**
	 * init meta , to metaCounterResourceMap , key : className , value : counter resource
	 */
	private void openMetaCounterResourceMap4Kpi() {
		// When the KPI table's class name already holds an xdr-built resource, only its
		// aggregation codes change; otherwise a new KPI resource is built.
		for (List<MetaCounterExchangeEntity> metaCounterExchangeEntitys : counter2ExchangeListMap.values()) {
			for (MetaCounterExchangeEntity metaCounterExchangeEntity : metaCounterExchangeEntitys) {
				String kpiClassName = JavassistUtil.getCounterClassName(metaCounterExchangeEntity.getfTableName());
				MetaCounterResourceEntity counterResourceEntity =metaCounterResourceMap.get(kpiClassName);
				if (counterResourceEntity != null) {
					CountAggrEntity[] countAggrs =counterResourceEntity.getCountAggrs();
					int i = 0;
					// Positional override: the i-th exchange entry replaces countAggrs[i] and
					// keeps its data type. A null aggrType leaves that slot unchanged but still
					// advances i; [null, "m"] keeps slot 0 and sets slot 1 to 5. The exchange list
					// must not be longer than countAggrs.
					for (MetaCounter2KpiEntity metaCounter2KpiEntity : metaCounterExchangeEntity.getCountExchangeList()) {
						String aggrType = metaCounter2KpiEntity.getAggrType();
						if(aggrType != null) {
							short aggTypeShortValue = -1;
							// Letter codes: S 2, L 3, F 4, M 5, I 6, T 11; any other non-null
							// letter becomes -1.
							if ("S".equalsIgnoreCase(aggrType)) {
								aggTypeShortValue = 2;
							} else if ("L".equalsIgnoreCase(aggrType)) {
								aggTypeShortValue = 3;
							} else if ("F".equalsIgnoreCase(aggrType)) {
								aggTypeShortValue = 4;
							} else if ("M".equalsIgnoreCase(aggrType)) {
								aggTypeShortValue = 5;
							} else if ("I".equalsIgnoreCase(aggrType)) {
								aggTypeShortValue = 6;
							} else if ("T".equalsIgnoreCase(aggrType)) {
								aggTypeShortValue = 11;
							}
							countAggrs[i] = new CountAggrEntity(aggTypeShortValue, countAggrs[i].getDataType());
						}
						i++;
					}
				}else {
					// Unlike the xdr-built resources, this one has no destCode and no column-name
					// index maps; dimensions and counts are keyed by kpiCode to kpiArrIndex.
					MetaCounterResourceEntity metaCounterResource = new MetaCounterResourceEntity();
					metaCounterResource.setSliceType(metaCounterExchangeEntity.getSliceType());
					metaCounterResource.setSliceTimeIndex(metaCounterExchangeEntity.getSliceTimeIndex());
					Map<String, Integer> dimIndexMap = new HashMap<String, Integer>();
					metaCounterResource.setDimIndexMap(dimIndexMap);
					metaCounterResource.setDimArrLength(metaCounterExchangeEntity.getDimExchangeList().size());
					setDimTypes(metaCounterResource,metaCounterExchangeEntity);

					for (MetaCounter2KpiEntity metaCounter2KpiEntity : metaCounterExchangeEntity.getDimExchangeList()) {
						dimIndexMap.put(metaCounter2KpiEntity.getKpiCode(), metaCounter2KpiEntity.getKpiArrIndex());
					}
					Map<String, Integer> countIndexMap = new HashMap<String, Integer>();
					metaCounterResource.setCountIndexMap(countIndexMap);
					metaCounterResource.setCountArrLength(
							metaCounterExchangeEntity.getCountExchangeList().size());
					setCountTypes(metaCounterResource,metaCounterExchangeEntity);

					CountAggrEntity[] countAggrs = new CountAggrEntity[metaCounterExchangeEntity.getCountExchangeList().size()];
					metaCounterResource.setCountAggrs(countAggrs);
					int i = 0;
					for (MetaCounter2KpiEntity metaCounter2KpiEntity : metaCounterExchangeEntity.getCountExchangeList()) {
						countIndexMap.put(metaCounter2KpiEntity.getKpiCode(), metaCounter2KpiEntity.getKpiArrIndex());
						String dataTypeStr = metaCounter2KpiEntity.getDataType();
						short dataType = -1;
						if ("Long".equalsIgnoreCase(dataTypeStr)) {
							dataType = 0;
						} else if ("Double".equalsIgnoreCase(dataTypeStr)) {
							dataType = 1;
						} else if ("Integer".equalsIgnoreCase(dataTypeStr)) {
							dataType = 2;
						}else if ("Float".equalsIgnoreCase(dataTypeStr)) {
							dataType = 3;
						}
						String aggType = metaCounter2KpiEntity.getAggrType();
						short aggTypeShortValue = -1;
						// Here a null aggrType reaches the comparisons, and equalsIgnoreCase on
						// the literal gives false, so it falls through to -1.
						if ("S".equalsIgnoreCase(aggType)) {
							aggTypeShortValue = 2;
						} else if ("L".equalsIgnoreCase(aggType)) {
							aggTypeShortValue = 3;
						} else if ("F".equalsIgnoreCase(aggType)) {
							aggTypeShortValue = 4;
						} else if ("M".equalsIgnoreCase(aggType)) {
							aggTypeShortValue = 5;
						} else if ("I".equalsIgnoreCase(aggType)) {
							aggTypeShortValue = 6;
						} else if ("T".equalsIgnoreCase(aggType)) {
							aggTypeShortValue = 11;
						}
						countAggrs[i] = new CountAggrEntity(aggTypeShortValue, dataType);
						i++;
					}
					metaCounterResourceMap.put(kpiClassName,metaCounterResource);
				}
			}
		}
	}

	private void openVerSchemaMeta(boolean flag) {

		// Both maps are recreated on each call, so earlier content is dropped.
		ver2BizCode4BizTypeMap = new HashMap<Integer, Map<Integer, String>>();
		bizCode2Ver4BizTypeMap = new HashMap<Integer, Map<String, Integer>>();
		if(flag) {

			// Every xdr destination code is registered under bizType 2 with its String hashCode as
			// the version; two codes with equal hash codes share one verId key, and the later one
			// wins.
			ver2BizCode4BizTypeMap.put(2, new HashMap<Integer, String>());
			bizCode2Ver4BizTypeMap.put(2, new HashMap<String, Integer>());

			for (List<MetaXdr2CounterEntity> list : xdr2CounterListMap.values() ) {
				for ( MetaXdr2CounterEntity entity : list) {
					String destCode = entity.getDestCode();
					ver2BizCode4BizTypeMap.get(2).put(destCode.hashCode(), destCode);
					bizCode2Ver4BizTypeMap.get(2).put(destCode, destCode.hashCode());
				}
			}
		} else {

			// Rows (t1,"a",3), (t1,"a",5), (t1,"a",4) give bizCode2Ver {a:5}, because only a
			// higher verId replaces, and ver2BizCode {3:a, 5:a, 4:a}, because every row is
			// recorded.
			for (MetaVerSchemaEntity metaVerSchemaEntity : verSchemaList ){

				if (! ver2BizCode4BizTypeMap.containsKey(metaVerSchemaEntity.getBizType())) {
					ver2BizCode4BizTypeMap.put(metaVerSchemaEntity.getBizType(), new HashMap<Integer, String>());
				}

				if (!bizCode2Ver4BizTypeMap.containsKey(metaVerSchemaEntity.getBizType())) {
					bizCode2Ver4BizTypeMap.put(metaVerSchemaEntity.getBizType(), new HashMap<String, Integer>());
				}
				Integer oldVerId = bizCode2Ver4BizTypeMap.get(metaVerSchemaEntity.getBizType()).get(metaVerSchemaEntity.getBizCode());
				if (oldVerId == null || metaVerSchemaEntity.getVerId() > oldVerId) {
					bizCode2Ver4BizTypeMap.get(metaVerSchemaEntity.getBizType()).put(metaVerSchemaEntity.getBizCode(), metaVerSchemaEntity.getVerId());
				}
				ver2BizCode4BizTypeMap.get(metaVerSchemaEntity.getBizType()).put(metaVerSchemaEntity.getVerId(), metaVerSchemaEntity.getBizCode());
			}
		}
	}


	/**
	 * Dimension type codes by position in dimList: Long 0, Double 1, Integer 2, Float 3, and 4 for
	 * anything else, including a null type.
	 */
	private void setDimTypes(MetaCounterResourceEntity metaCounterResource,MetaXdr2CounterEntity xdr2Counter) {
		short[] dimTypes = new short[xdr2Counter.getDimList().size()];
		int i = 0;
		for (MetaCountAttrEntity metaCountAttrEntity : xdr2Counter.getDimList()) {
			if ("Long".equalsIgnoreCase(metaCountAttrEntity.getDataType())) {
				dimTypes[i] = 0;
			} else if ("Double".equalsIgnoreCase(metaCountAttrEntity.getDataType())) {
				dimTypes[i] = 1;
			} else if ("Integer".equalsIgnoreCase(metaCountAttrEntity.getDataType())) {
				dimTypes[i] = 2;
			} else if ("Float".equalsIgnoreCase(metaCountAttrEntity.getDataType())) {
				dimTypes[i] = 3;
			} else{
				dimTypes[i] = 4;
			}
			i++;
		}
		metaCounterResource.setDimTypes(dimTypes);
	}

	/**
	 * Same code table as setDimTypes, applied to the count list; the array length equals the count
	 * list size.
	 */
	private void setCountTypes(MetaCounterResourceEntity metaCounterResource,MetaXdr2CounterEntity xdr2Counter) {
		short[] countTypes = new short[xdr2Counter.getCountList().size()];
		int i = 0;
		for (MetaCountAttrEntity metaCountAttrEntity : xdr2Counter.getCountList()) {
			if ("Long".equalsIgnoreCase(metaCountAttrEntity.getDataType())) {
				countTypes[i] = 0;
			} else if ("Double".equalsIgnoreCase(metaCountAttrEntity.getDataType())) {
				countTypes[i] = 1;
			} else if ("Integer".equalsIgnoreCase(metaCountAttrEntity.getDataType())) {
				countTypes[i] = 2;
			}else if ("Float".equalsIgnoreCase(metaCountAttrEntity.getDataType())) {
				countTypes[i] = 3;
			}else{
				countTypes[i] = 4;
			}
			i++;
		}
		metaCounterResource.setCountTypes(countTypes);
	}


	/**
	 * Exchange overload: codes come from the dimension exchange entries in list order, with 4 for
	 * an unrecognized type.
	 */
	private void setDimTypes(MetaCounterResourceEntity metaCounterResource,MetaCounterExchangeEntity metaCounterExchangeEntity) {
		short[] dimTypes = new short[metaCounterExchangeEntity.getDimExchangeList().size()];
		int i = 0;
		for (MetaCounter2KpiEntity metaCounter2KpiEntity : metaCounterExchangeEntity.getDimExchangeList()) {
			if ("Long".equalsIgnoreCase(metaCounter2KpiEntity.getDataType())) {
				dimTypes[i] = 0;
			} else if ("Double".equalsIgnoreCase(metaCounter2KpiEntity.getDataType())) {
				dimTypes[i] = 1;
			} else if ("Integer".equalsIgnoreCase(metaCounter2KpiEntity.getDataType())) {
				dimTypes[i] = 2;
			}else if ("Float".equalsIgnoreCase(metaCounter2KpiEntity.getDataType())) {
				dimTypes[i] = 3;
			} else{
				dimTypes[i] = 4;
			}
			i++;
		}
		metaCounterResource.setDimTypes(dimTypes);
	}

	/**
	 * Exchange overload for counts, with the same codes and ordering as the xdr count version.
	 */
	private void setCountTypes(MetaCounterResourceEntity metaCounterResource,MetaCounterExchangeEntity metaCounterExchangeEntity) {
		short[] countTypes = new short[metaCounterExchangeEntity.getCountExchangeList().size()];
		int i = 0;
		for (MetaCounter2KpiEntity metaCounter2KpiEntity : metaCounterExchangeEntity.getCountExchangeList()) {
			if ("Long".equalsIgnoreCase(metaCounter2KpiEntity.getDataType())) {
				countTypes[i] = 0;
			} else if ("Double".equalsIgnoreCase(metaCounter2KpiEntity.getDataType())) {
				countTypes[i] = 1;
			} else if ("Integer".equalsIgnoreCase(metaCounter2KpiEntity.getDataType())) {
				countTypes[i] = 2;
			}else if ("Float".equalsIgnoreCase(metaCounter2KpiEntity.getDataType())) {
				countTypes[i] = 3;
			}else{
				countTypes[i] = 4;
			}
			i++;
		}
		metaCounterResource.setCountTypes(countTypes);
	}
}
