/*
 * Implements MetaService by fetching metadata from several back ends and reshaping it into the
 * stream core's own Meta* entities. Some methods send a controller method path plus a parameter
 * map or code through the client from MetaUtil.getClient(), parse the JSON reply into a
 * ResultEntity with a fastjson TypeReference and read its data. Others go through service objects
 * from MetaServiceUtil or through RestConvertUtil, and most pass the raw results to
 * RestDataProcessUtil for conversion. The class holds no state apart from its logger, so calls
 * need no particular order. Most methods catch any exception, some log it, and then rethrow it
 * wrapped in an AppException that names the method.
 */
package com.nokia.sai.stream.core.metadata.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.MetaDataSourceKeyVoEntity;
import com.nokia.sai.stream.core.entity.ResultEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.entity.DataFileEntity;
import com.nokia.sai.stream.core.metadata.entity.DataSourceAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmEntity;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmMap;
import com.nokia.sai.stream.core.metadata.entity.ExCounterEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaCountAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaCounter2KpiEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaCounterExchangeEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaCounterOutEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaDataSourceFieldEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaDatasourceEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaJavaEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaRuleEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaSource2XdrEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaSourceEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaVerSchemaEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaXdr2CounterEntity;
import com.nokia.sai.stream.core.metadata.util.MetaServiceUtil;
import com.nokia.sai.stream.core.metadata.util.MetaUtil;
import com.nokia.sai.stream.core.metadata.util.RestConvertUtil;
import com.nokia.sai.stream.core.metadata.util.RestDataProcessUtil;
import com.jalrorio.bighead.roe.meta.entity.bone.Counter2KpiStormEntity;
import com.jalrorio.bighead.roe.meta.entity.bone.CounterExchangeStormEntity;
import com.jalrorio.bighead.roe.meta.entity.bone.RuleStringEntity;
import com.jalrorio.bighead.roe.meta.entity.bone.TableColumnOrderEntity;
import com.jalrorio.bighead.roe.meta.entity.bone.TableColumnsAndOrderEntity;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DataFileInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DataSourceAttrInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceEntity;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceFieldEntity;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceOdmInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceOdmMapInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.ExCounterInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.SourceInfo;
import com.jalrorio.bighead.roe.meta.entity.sbone.CountAttrEntity;
import com.jalrorio.bighead.roe.meta.entity.sbone.CountStoreEntity;
import com.jalrorio.bighead.roe.meta.entity.sbone.CounterInfo4StormEntity;
import com.jalrorio.bighead.roe.meta.entity.sbone.SourceAttrEntity;
import com.jalrorio.bighead.roe.meta.entity.sbone.SourceFieldEntity;
import com.jalrorio.bighead.roe.meta.entity.sbone.SourceInfo4StormEntity;
import com.jalrorio.bighead.roe.meta.entity.share.VerSchemaEntity;
import com.jalrorio.bighead.roe.meta.service.CounterService;
import com.jalrorio.bighead.roe.meta.service.OutputShareService;
import com.jalrorio.bighead.roe.meta.service.StoreService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetaServiceRestImpl implements MetaService {
	/**
	 * Used only by the four methods that log a failure before rethrowing it; the other methods
	 * wrap failures without logging.
	 */
	private static final AppLogger logger = AppLoggerFactory.getLogger(MetaServiceRestImpl.class);

	/**
	 * 根据sourceStoreKeyCode获取输出信息以及XDR与输出之间的关系
	 * 
	 * @param sourceCode
	 * @param destCodes
	 * @return
	 * @throws AppException
	 */
	@Override
	public MetaSource2XdrEntity getSource2XdrInfo(String sourceCode, Set<String> destCodes) throws AppException {
		try {
			// The map carries the source key and the whole destination set under fixed names;
			// getXdr2CounterInfo and getRuleList build the same two keys for their own calls.
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("sourceStoreKeyCode", sourceCode);
			param.put("destStoreKeyCodes", destCodes);

			// The client's call takes a controller method path and a parameter and returns the
			// reply as a JSON string.
			String json = MetaUtil.getClient().call("meta.facade.controller.terrace.InOutController.getSourceInfoBySourceStoreKeyCodeAndDestStoreKeyCodes",
			        param);
			// The anonymous TypeReference subclass keeps the generic argument, so the data field
			// is parsed as SourceInfo4StormEntity rather than as a plain JSON object.
			ResultEntity<SourceInfo4StormEntity> rst = JSON.parseObject(json,
			        new TypeReference<ResultEntity<SourceInfo4StormEntity>>() {
			        });
			// A null or empty reply makes parseObject return null, so getData() throws a
			// NullPointerException, which the catch below turns into an AppException.
			SourceInfo4StormEntity entity = rst.getData();

			return RestDataProcessUtil.getMetaSource2XdrEntity(entity, sourceCode);
		} catch (Exception e) {
			logger.error("MetaRestImpl getSource2XdrInfo error ! ", e);
			throw new AppException("MetaRestImpl getSource2XdrInfo error ! ", e);
		}
	}

	/**
	 * 根据destCode及sourceCode获取Xdr跟counter维度跟counter值之间的关系
	 * 
	 * @param sourceCode
	 * @param destCode
	 * @param destCodes
	 * @return Xdr跟counter维度跟counter值之间的关系 MetaXdr2CounterEntity
	 * @throws AppException
	 */
	@Override
	public MetaXdr2CounterEntity getXdr2CounterInfo(String sourceCode, String destCode, Set<String> destCodes) throws AppException {
		// Two calls are made in this order: first the counter layout for destCode, whose flags
		// decide which order lists are read, then the source description for sourceCode and
		// destCodes, which supplies the attributes, fields and count attributes that the layout
		// names refer to.
		try {
			String counterInfo4StormEntityJson = MetaUtil.getClient().call(
			        "meta.facade.controller.terrace.InOutController.getCounterInfoByDestStoreKeyCode", destCode);
			ResultEntity<CounterInfo4StormEntity> counterInfo4StormEntityRst = JSON.parseObject(counterInfo4StormEntityJson,
			        new TypeReference<ResultEntity<CounterInfo4StormEntity>>() {
			        });
			// counterInfo must be non-null, because every later step reads from it; a missing
			// layout ends in the wrapped exception from the catch.
			CounterInfo4StormEntity counterInfo = counterInfo4StormEntityRst.getData();

			// Both lists are attached to the result before they are filled, so entries added below
			// land directly in the returned object; in the direct-output branch countList stays
			// empty.
			List<MetaCountAttrEntity> dimList = new ArrayList<MetaCountAttrEntity>();
			List<MetaCountAttrEntity> countList = new ArrayList<MetaCountAttrEntity>();
			MetaXdr2CounterEntity result = new MetaXdr2CounterEntity();
			result.setDimList(dimList);
			result.setCountList(countList);
			result.setDestCode(destCode);
			// These header fields are copied from the counter layout, while destCode comes from
			// the argument; the error messages below report counterInfo.getDestCode() instead.
			result.setDestOid(counterInfo.getDestOid());
			result.setSliceType(counterInfo.getSliceType());
			result.setTableOid(counterInfo.getTableOid());
			result.setSliceTimeIndex(counterInfo.getSliceTimeIndex());

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("sourceStoreKeyCode", sourceCode);
			param.put("destStoreKeyCodes", destCodes);

			String json = MetaUtil.getClient().call("meta.facade.controller.terrace.InOutController.getSourceInfoBySourceStoreKeyCodeAndDestStoreKeyCodes",
			        param);
			ResultEntity<SourceInfo4StormEntity> rst = JSON.parseObject(json,
			        new TypeReference<ResultEntity<SourceInfo4StormEntity>>() {
			        });
			SourceInfo4StormEntity sourceInfo4StormEntity = rst.getData();

			// These three lists are the lookup tables for the name matching below; a null list
			// throws as soon as a loop iterates over it, and the catch wraps that error.
			List<SourceFieldEntity> tmpSourceFieldList = sourceInfo4StormEntity.getSourceFieldList();
			List<SourceAttrEntity> tmpSourceAttrList = sourceInfo4StormEntity.getSourceAttrList();
			List<CountAttrEntity> tmpCountAttrList = sourceInfo4StormEntity.getCountAttrList();

			// 如果是直接输出，则counter的维度根据source的属性以及source的字段求并集，counter的维度和源属性/源字段对应
			if (counterInfo.isDirectOutput()) {
				// In this branch the columns come from getAttrOrderList() and every column is
				// treated as a dimension. i is the column's position in the counter row and grows
				// once per column, sliceTime included, e.g. sliceTime, cellId, imsi get arrIndex
				// 0, 1 and 2.
				int i = 0;
				for (CountStoreEntity countStoreEntity : counterInfo.getAttrOrderList()) {
					String dimName = countStoreEntity.getAttrName();
					String dimColumnName = countStoreEntity.getColumnName();
					// The check ignores case, so SLICETIME or slicetime also become the built-in
					// time dimension stored as sliceTime. A null name is not matched here and then
					// throws at dimName.equals below.
					if (!"sliceTime".equalsIgnoreCase(dimName)) {
						// add source attr in counter
						boolean isFound = false;
						// Source attributes are searched first and source fields only if no
						// attribute matches, so a name found in both lists takes its index and
						// type from the attribute; within a list the first match wins because of
						// the break.
						for (SourceAttrEntity tmpSourceAttr : tmpSourceAttrList) {
							if (dimName.equals(tmpSourceAttr.getAttrName())) {
								MetaCountAttrEntity countAttr = new MetaCountAttrEntity();
								countAttr.setArrIndex(i);
								// xdrArrIndex is where the value sits in the source record,
								// arrIndex is where it goes in the counter; e.g. a cellId
								// attribute at source index 7 listed third gets xdrArrIndex 7 and
								// arrIndex 2.
								countAttr.setXdrArrIndex(tmpSourceAttr.getArrIndex());
								countAttr.setAttrName(tmpSourceAttr.getAttrName());
								// Type code 1 maps to Long and 2 to Double; any other code, null
								// included, falls back to String, since the constant is on the
								// left of equals.
								if ("1".equals(tmpSourceAttr.getDataType())) {
									countAttr.setDataType("Long");
								} else if ("2".equals(tmpSourceAttr.getDataType())) {
									countAttr.setDataType("Double");
								} else {
									countAttr.setDataType("String");
								}
								countAttr.setColumnName(dimColumnName);
								dimList.add(countAttr);

								isFound = true;
								break;
							}
						}

						if (!isFound) {
							// Runs only when no attribute matched, with the same type mapping as
							// the attribute search.
							for (SourceFieldEntity tmpSourceField : tmpSourceFieldList) {
								if (dimName.equals(tmpSourceField.getAttrName())) {
									MetaCountAttrEntity countAttr = new MetaCountAttrEntity();
									countAttr.setArrIndex(i);
									countAttr.setXdrArrIndex(tmpSourceField.getArrIndex());
									countAttr.setAttrName(tmpSourceField.getAttrName());
									if ("1".equals(tmpSourceField.getDataType())) {
										countAttr.setDataType("Long");
									} else if ("2".equals(tmpSourceField.getDataType())) {
										countAttr.setDataType("Double");
									} else {
										countAttr.setDataType("String");
									}
									countAttr.setColumnName(dimColumnName);
									dimList.add(countAttr);

									isFound = true;
									break;
								}
							}
						}

						// A dimension found in neither list aborts the call instead of being
						// skipped, so a returned result always has one dimension per order-list
						// entry.
						if (!isFound) {
							// This AppException is thrown inside the try, so the catch at the end
							// of the method logs it and wraps it in a second AppException.
							StringBuilder err = Constants.getLocalStringBuilder();
							err.append("The dimension name of counter cannot be found in the definition of source!");
							err.append("\n");
							err.append("destCode=").append(counterInfo.getDestCode());
							err.append("\n");
							err.append("dimension name=").append(dimName);
							throw new AppException(err.toString());
						}
					} else {
						// The time dimension gets xdrArrIndex -1 instead of a source position, and
						// its type is fixed to Long whatever the source defines.
						result.setExistSliceTimeDim(true);
						MetaCountAttrEntity countAttr = new MetaCountAttrEntity();
						countAttr.setArrIndex(i);
						countAttr.setXdrArrIndex(-1);
						countAttr.setAttrName("sliceTime");
						countAttr.setDataType("Long");
						countAttr.setColumnName(dimColumnName);
						dimList.add(countAttr);
					}
					i += 1;
				}
				// 非直接输出的，则维度和源属性/源字段对应
			} else {
				// The non-direct branch reads dimensions from getDimOrderList() with the same
				// matching rules as above, then maps counter values separately from
				// getCountOrderList().
				int i = 0;
				for (CountStoreEntity countStoreEntity : counterInfo.getDimOrderList()) {
					String dimName = countStoreEntity.getAttrName();
					String dimColumnName = countStoreEntity.getColumnName();

					if (!"sliceTime".equalsIgnoreCase(dimName)) {
						boolean isFound = false;
						for (SourceAttrEntity tmpSourceAttr : tmpSourceAttrList) {
							if (dimName.equals(tmpSourceAttr.getAttrName())) {
								MetaCountAttrEntity countAttr = new MetaCountAttrEntity();
								countAttr.setArrIndex(i);
								countAttr.setXdrArrIndex(tmpSourceAttr.getArrIndex());
								countAttr.setAttrName(tmpSourceAttr.getAttrName());
								if ("1".equals(tmpSourceAttr.getDataType())) {
									countAttr.setDataType("Long");
								} else if ("2".equals(tmpSourceAttr.getDataType())) {
									countAttr.setDataType("Double");
								} else {
									countAttr.setDataType("String");
								}
								countAttr.setColumnName(dimColumnName);
								dimList.add(countAttr);

								isFound = true;
								break;
							}
						}

						if (!isFound) {
							for (SourceFieldEntity tmpSourceField : tmpSourceFieldList) {
								if (dimName.equals(tmpSourceField.getAttrName())) {
									MetaCountAttrEntity countAttr = new MetaCountAttrEntity();
									countAttr.setArrIndex(i);
									countAttr.setXdrArrIndex(tmpSourceField.getArrIndex());
									countAttr.setAttrName(tmpSourceField.getAttrName());
									if ("1".equals(tmpSourceField.getDataType())) {
										countAttr.setDataType("Long");
									} else if ("2".equals(tmpSourceField.getDataType())) {
										countAttr.setDataType("Double");
									} else {
										countAttr.setDataType("String");
									}
									countAttr.setColumnName(dimColumnName);
									dimList.add(countAttr);

									isFound = true;
									break;
								}
							}
						}

						if (!isFound) {
							StringBuilder err = Constants.getLocalStringBuilder();
							err.append("The dimension name of counter cannot be found in the definition of source!");
							err.append("\n");
							err.append("destCode=").append(counterInfo.getDestCode());
							err.append("\n");
							err.append("dimension name=").append(dimName);
							throw new AppException(err.toString());
						}
					} else {
						result.setExistSliceTimeDim(true);
						MetaCountAttrEntity countAttr = new MetaCountAttrEntity();
						countAttr.setArrIndex(i);
						countAttr.setXdrArrIndex(-1);
						countAttr.setAttrName("sliceTime");
						countAttr.setDataType("Long");
						countAttr.setColumnName(dimColumnName);
						dimList.add(countAttr);
					}
					i += 1;
				}

				// 非直接输出的，counter的值与源计数器属性对应
				int j = 0;
				for (CountStoreEntity countStoreEntity : counterInfo.getCountOrderList()) {
					String countName = countStoreEntity.getAttrName();
					String countColumnName = countStoreEntity.getColumnName();
					boolean isFound = false;
					// Values are matched only against the source count attributes, never against
					// attributes or fields, and the first name match wins.
					for (CountAttrEntity tmpCountAttr : tmpCountAttrList) {
						if (countName.equals(tmpCountAttr.getAttrName())) {
							MetaCountAttrEntity countAttr = new MetaCountAttrEntity();
							countAttr.setArrIndex(j);
							countAttr.setXdrArrIndex(tmpCountAttr.getArrIndex());
							countAttr.setAttrName(tmpCountAttr.getAttrName());
							// Unlike dimensions, values have no String fallback: any type code
							// other than 1 or 2, null included, aborts the whole call.
							if ("1".equals(tmpCountAttr.getDataType())) {
								countAttr.setDataType("Long");
							} else if ("2".equals(tmpCountAttr.getDataType())) {
								countAttr.setDataType("Double");
							} else {
								throw new AppException("Unsupported Data Type Exception [1/2] " + tmpCountAttr.getDataType());
							}
							// 源聚合类型映射为计算用的聚合类型
							if (tmpCountAttr.getAggrType().longValue() == 0L) {
								countAttr.setAggrType(2L);
							} else if (tmpCountAttr.getAggrType().longValue() == 2L) {
								countAttr.setAggrType(5L);
							} else if (tmpCountAttr.getAggrType().longValue() == 3L) {
								countAttr.setAggrType(6L);
							} else if (tmpCountAttr.getAggrType().longValue() == 4L) {
								countAttr.setAggrType(3L);
							} else if (tmpCountAttr.getAggrType().longValue() == 5L) {
								countAttr.setAggrType(11L);
							} else {
								throw new AppException("Unsupported Data Type Exception [0=sum，2=max，3=min，4=last，5=distinct] " + tmpCountAttr.getAggrType());
							}
							countAttr.setColumnName(countColumnName);
							countList.add(countAttr);

							isFound = true;
							break;
						}
					}

					// A counter value missing from the source aborts the call in the same way as a
					// missing dimension.
					if (!isFound) {
						StringBuilder err = Constants.getLocalStringBuilder();
						err.append("The count name of counter cannot be found in the definition of source!");
						err.append("\n");
						err.append("destCode=").append(counterInfo.getDestCode());
						err.append("\n");
						err.append("count name=").append(countName);
						throw new AppException(err.toString());
					}
					j += 1;
				}
			}
			return result;
		} catch (Exception e) {
			logger.error("MetaRestImpl getXdr2CounterInfo error ! ", e);
			throw new AppException("MetaRestImpl getXdr2CounterInfo error ! ", e);
		}
	}

	/**
	 * 根据destCode及fTableNameList获取counter跟kpi维度跟kpi值之间的关系
	 * 
	 * @param destCode
	 * @param fTableNameList
	 * @return List<MetaCounterExchangeEntity>
	 * @throws AppException
	 */
	@Override
	public List<MetaCounterExchangeEntity> getCounter2ExchangeInfo(String destCode, List<String> fTableNameList) throws AppException {
		// Queries a CounterService directly and builds one MetaCounterExchangeEntity per returned
		// entity, keeping the service's order; failures are wrapped without being logged. A null
		// list from the service throws and is wrapped, while an empty list gives an empty result.
		try {
			CounterService service = MetaServiceUtil.getCounterService();
			List<CounterExchangeStormEntity> list = service.getCounterExchange4Storm(destCode, fTableNameList);
			List<MetaCounterExchangeEntity> result = new ArrayList<MetaCounterExchangeEntity>();
			for (CounterExchangeStormEntity tmpExchangeEntity : list) {
				MetaCounterExchangeEntity exchangeEntity = new MetaCounterExchangeEntity();
				exchangeEntity.setTableOid(tmpExchangeEntity.getTableOid());
				exchangeEntity.setfTableName(tmpExchangeEntity.getfTableName());
				exchangeEntity.setSliceType(tmpExchangeEntity.getSliceType());
				exchangeEntity.setSliceTimeIndex(tmpExchangeEntity.getSliceTimeIndex());

				List<MetaCounter2KpiEntity> dimList = new ArrayList<MetaCounter2KpiEntity>();
				// The dimension and value lists are iterated without a null check, so a missing
				// list fails the whole call. Each entry is copied field by field into a new
				// MetaCounter2KpiEntity, and the same eight fields are copied for dimensions,
				// values and sort entries.
				List<Counter2KpiStormEntity> tmpDimList = tmpExchangeEntity.getDimExchangeList();
				for (Counter2KpiStormEntity tmpDimEntity : tmpDimList) {
					MetaCounter2KpiEntity dimEntity = new MetaCounter2KpiEntity();
					dimEntity.setCountArrIndex(tmpDimEntity.getCountArrIndex());
					dimEntity.setKpiArrIndex(tmpDimEntity.getKpiArrIndex());
					dimEntity.setKpiCode(tmpDimEntity.getKpiCode());
					dimEntity.setDataType(tmpDimEntity.getDataType());
					dimEntity.setSliceTime(tmpDimEntity.isSliceTime());
					dimEntity.setAggrType(tmpDimEntity.getAggrType());
					dimEntity.setCalc(tmpDimEntity.isCalc());
					dimEntity.setFormula(tmpDimEntity.getFormula());
					dimList.add(dimEntity);
				}
				exchangeEntity.setDimExchangeList(dimList);

				List<MetaCounter2KpiEntity> countList = new ArrayList<MetaCounter2KpiEntity>();
				List<Counter2KpiStormEntity> tmpCountList = tmpExchangeEntity.getCountExchangeList();
				for (Counter2KpiStormEntity tmpCountEntity : tmpCountList) {
					MetaCounter2KpiEntity countEntity = new MetaCounter2KpiEntity();
					countEntity.setCountArrIndex(tmpCountEntity.getCountArrIndex());
					countEntity.setKpiArrIndex(tmpCountEntity.getKpiArrIndex());
					countEntity.setKpiCode(tmpCountEntity.getKpiCode());
					countEntity.setDataType(tmpCountEntity.getDataType());
					countEntity.setSliceTime(tmpCountEntity.isSliceTime());
					countEntity.setAggrType(tmpCountEntity.getAggrType());
					countEntity.setCalc(tmpCountEntity.isCalc());
					countEntity.setFormula(tmpCountEntity.getFormula());
					countList.add(countEntity);
				}
				exchangeEntity.setCountExchangeList(countList);

				// 提取需要排序的SortColumn
				List<MetaCounter2KpiEntity> sortCalcKpiList = new ArrayList<MetaCounter2KpiEntity>();
				List<Counter2KpiStormEntity> tmpSortCalcKpiList = tmpExchangeEntity.getSortCalcKpiList();
				// The sort list is the only optional one: when it is null the entity still gets an
				// empty list, so callers can iterate it without a check.
				if (tmpSortCalcKpiList != null) {
					for (Counter2KpiStormEntity tmpSortCalcKpiEntity : tmpSortCalcKpiList) {
						MetaCounter2KpiEntity sortCalcKpiEntity = new MetaCounter2KpiEntity();
						sortCalcKpiEntity.setCountArrIndex(tmpSortCalcKpiEntity.getCountArrIndex());
						sortCalcKpiEntity.setKpiArrIndex(tmpSortCalcKpiEntity.getKpiArrIndex());
						sortCalcKpiEntity.setKpiCode(tmpSortCalcKpiEntity.getKpiCode());
						sortCalcKpiEntity.setDataType(tmpSortCalcKpiEntity.getDataType());
						sortCalcKpiEntity.setSliceTime(tmpSortCalcKpiEntity.isSliceTime());
						sortCalcKpiEntity.setAggrType(tmpSortCalcKpiEntity.getAggrType());
						sortCalcKpiEntity.setCalc(tmpSortCalcKpiEntity.isCalc());
						sortCalcKpiEntity.setFormula(tmpSortCalcKpiEntity.getFormula());
						sortCalcKpiList.add(sortCalcKpiEntity);
					}
				}
				exchangeEntity.setSortCalcKpiList(sortCalcKpiList);

				result.add(exchangeEntity);
			}
			return result;
		} catch (Exception e) {
			throw new AppException("MetaRestImpl getCounter2ExchangeInfo error ! ", e);
		}
	}

	/**
	 * 根据sourceCode及destCodes获取相应的drl脚本列表。
	 * 
	 * @param sourceCode
	 * @param destCodes
	 * @return
	 * @throws AppException
	 */
	@Override
	public List<MetaRuleEntity> getRuleList(String sourceCode, Set<String> destCodes) throws AppException {
		try {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("sourceStoreKeyCode", sourceCode);
			param.put("destStoreKeyCodes", destCodes);

			// Sends the same parameter map as getSource2XdrInfo, but to the engine controller,
			// whose data is a list of rule strings.
			String json = MetaUtil.getClient().call(
			        "meta.facade.controller.terrace.EngineController.getRuleInfoBySourceStoreKeyCodeAndDestStoreKeyCodes", param);
			ResultEntity<List<RuleStringEntity>> rst = JSON.parseObject(json,
			        new TypeReference<ResultEntity<List<RuleStringEntity>>>() {
			        });
			List<RuleStringEntity> ruleList = rst.getData();
			List<MetaRuleEntity> result = new ArrayList<MetaRuleEntity>();
			// Each rule takes its name from getNewDrlEntity() and its text from getDrlString(); a
			// null getNewDrlEntity() throws and the whole list is lost. The output order follows
			// the reply.
			for (RuleStringEntity rule : ruleList) {
				MetaRuleEntity entity = new MetaRuleEntity();
				entity.setRuleName(rule.getNewDrlEntity().getRuleName());
				entity.setRuleDrl(rule.getDrlString());
				result.add(entity);
			}
			return result;
		} catch (Exception e) {
			logger.error("MetaRestImpl getRuleList error : ", e);
			throw new AppException("MetaRestImpl getRuleList error ! ", e);
		}
	}

	/**
	 * 获取sourceCode管理的所有destCode
	 * 
	 * @param sourceCode
	 * @return
	 * @throws AppException
	 */
	@Override
	public List<String> getDestCodeListBySourceCode(String sourceCode) throws AppException {
		try {
			// Here the bare source code, not a map, is the call parameter, and the parsed data
			// list is returned with no conversion step.
			String result = MetaUtil.getClient().call("meta.facade.controller.terrace.InOutController.getDestStoreKeyCodeListBySourceStoreKeyCode", sourceCode);
			ResultEntity<List<String>> rst = JSON.parseObject(result, new TypeReference<ResultEntity<List<String>>>() {
			});
			return rst.getData();
		} catch (Exception e) {
			logger.error("MetaRestImpl getDestCodeListBySourceCode error : ", e);
			throw new AppException("MetaRestImpl getDestCodeListBySourceCode error ! ", e);
		}
	}

	/**
	 * 获取数据源信息
	 * 
	 * @param dataSourceCodes
	 * @return
	 * @throws AppException
	 */
	@Override
	public List<MetaDatasourceEntity> getMetaDatasourceEntity(Set<String> dataSourceCodes) throws AppException {
		try {
			// Loading and converting are split: RestConvertUtil loads the raw datasource entities
			// for all codes in one call, and RestDataProcessUtil turns them into
			// MetaDatasourceEntity objects. Most of the methods below follow the same two steps.
			List<DatasourceEntity> dsList = RestConvertUtil.getDatasourceList(dataSourceCodes);
			return RestDataProcessUtil.getMetaDatasourceEntityList(dsList);
		} catch (Exception e) {
			throw new AppException("MetaRestImpl getMetaDatasourceEntity error ! ", e);
		}
	}

	/**
	 * 获取dataSource对应的字段
	 * 
	 * @param datasourceCode
	 * @return
	 * @throws AppException
	 */
	@Override
	public List<MetaDataSourceFieldEntity> getDatasourceFieldEntity(String datasourceCode) throws AppException {
		try {
			// The datasource code is put into the error text, so a failure can be traced to the
			// datasource that caused it.
			List<DatasourceFieldEntity> fieldList = RestConvertUtil.getDatasourceFieldList(datasourceCode);
			return RestDataProcessUtil.getMetaDataSourceFieldEntityList(fieldList);
		} catch (Exception e) {
			throw new AppException("MetaRestImpl serviceName:" + datasourceCode + " getDatasourceFieldEntity error : ", e);
		}
	}

	/**
	 * 获取所有odm类
	 * 
	 * @return
	 * @throws AppException
	 */

	@Override
	public List<DatasourceOdmEntity> getDatasourceOdmEntity() throws AppException {
		try {
			// No filter is passed, so all ODM definitions are loaded in one call.
			List<DatasourceOdmInfo> odmList = RestConvertUtil.getDatasourceOdmInfos();
			return RestDataProcessUtil.getDatasourceOdmEntityList(odmList);
		} catch (Exception e) {
			throw new AppException("MetaRestImpl getDatasourceOdmEntity error ! ", e);
		}
	}

	/**
	 * 获取文件信息
	 * 
	 * @param dataSourceCodes
	 * @return
	 * @throws AppException
	 */

	@Override
	public List<DataFileEntity> getDataFileEntity(Set<String> dataSourceCodes) throws AppException {
		try {
			// Files are fetched one code at a time and joined in the set's iteration order before
			// one conversion; an empty set converts an empty list, and a null list returned for
			// any code makes addAll throw.
			List<DataFileInfo> attrFuncList = new ArrayList<DataFileInfo>();
			for (String code : dataSourceCodes) {
				attrFuncList.addAll(RestConvertUtil.getDataFileInfos(code));
			}
			return RestDataProcessUtil.getDataFileEntityList(attrFuncList);
		} catch (Exception e) {
			throw new AppException("MetaRestImpl getDataFileEntity error ! ", e);
		}
	}

	/**
	 * 获取datasource对应的属性
	 * 
	 * @param datasourceCode
	 * @return
	 * @throws AppException
	 */

	@Override
	public List<DataSourceAttrEntity> getDataSourceAttrEntity(String datasourceCode) throws AppException {
		try {
			List<DataSourceAttrInfo> dataSourceAttrList = RestConvertUtil.getDataSourceAttrList(datasourceCode);
			return RestDataProcessUtil.getDataSourceAttrEntityList(dataSourceAttrList);
		} catch (Exception e) {
			throw new AppException("MetaRestImpl getDataSourceAttrEntity error ! ", e);
		}
	}

	/**
	 * 获取datasource对应的属性对应的odm
	 * 
	 * @param datasourceAttrOid
	 * @return
	 * @throws AppException
	 */
	@Override
	public List<DatasourceOdmMap> getMetaDatasourceOdmMap(long datasourceAttrOid) throws AppException {
		try {
			// Looks up by the numeric attribute oid rather than by a datasource code.
			List<DatasourceOdmMapInfo> datasourceOdmMapList = RestConvertUtil.getMetaDatasourceOdmInfos(datasourceAttrOid);
			return RestDataProcessUtil.getDatasourceOdmMapList(datasourceOdmMapList);
		} catch (Exception e) {
			throw new AppException("MetaRestImpl getMetaDatasourceOdmMap error ! ", e);
		}
	}

	/**
	 * 获取exCounter
	 * 
	 * @param dataSourceCode
	 * @param exCounterCode
	 * @return
	 * @throws AppException
	 */
	@Override
	public List<ExCounterEntity> getExCounterEntity(String dataSourceCode, String exCounterCode) throws AppException {
		try {
			List<ExCounterInfo> exCounterInfoList = RestConvertUtil.getExCounterInfoList(dataSourceCode, exCounterCode);
			return RestDataProcessUtil.getExCounterEntityList(exCounterInfoList);
		} catch (Exception e) {
			throw new AppException("MetaRestImpl getExCounterEntity error ! ", e);
		}
	}

	/**
	 * 获取source信息
	 * 
	 * @param dataSourceCodes
	 * @return
	 * @throws AppException
	 */
	@Override
	public Map<String, MetaSourceEntity> getSourceInfo4Access(Set<String> dataSourceCodes) throws AppException {
		try {
			List<SourceInfo> sourceInfos = RestConvertUtil.getSourceInfoList(dataSourceCodes);
			return RestDataProcessUtil.getMetaSourceEntityMap(sourceInfos);
		} catch (Exception e) {
			throw new AppException("MetaRestImpl getSourceInfo4Access error ! ", e);
		}
	}

	/**
	 * 根据表名获取表字段顺序列表
	 * 
	 * @param tableName
	 * @return
	 * @throws AppException
	 */
	@Override
	public MetaCounterOutEntity getTableColumnOrder(String tableName) throws AppException {
		try {
			// Reads column positions from the StoreService and keeps only the order numbers, with
			// dimensions and values in separate lists, each in the order the service returned
			// them.
			StoreService service = MetaServiceUtil.getStoreService();
			TableColumnOrderEntity entity = service.getTableColumnOrder(tableName);

			MetaCounterOutEntity result = new MetaCounterOutEntity();
			List<Short> dimOrderList = new ArrayList<Short>();
			List<Short> valueOrderList = new ArrayList<Short>();
			result.setTableOid(entity.getTableOid());
			result.setSliceType(entity.getSliceType());
			// The lists are attached before they are filled, so the loops below write straight
			// into the result.
			result.setDimOrderList(dimOrderList);
			result.setCountOrderList(valueOrderList);
			for (TableColumnsAndOrderEntity tmp : entity.getDimList()) {
				// The cast to short keeps only the low 16 bits, so if getColumnOrder() returns a
				// wider type, an order above 32767 turns negative, e.g. 40000 becomes -25536.
				dimOrderList.add((short) tmp.getColumnOrder());
			}
			for (TableColumnsAndOrderEntity tmp : entity.getValueList()) {
				valueOrderList.add((short) tmp.getColumnOrder());
			}
			return result;
		} catch (Exception e) {
			throw new AppException("MetaRestImpl getTableColumnOrderList error ! ", e);
		}
	}

	/**
	 * 获取counter的时间粒度
	 * @param destCode
	 * @return
	 * @throws AppException
	 */
	@Override
	public String getCounterSliceType(String destCode) throws AppException {
		try {
			// Passes destCode to the CounterService and returns its string unchanged.
			CounterService service = MetaServiceUtil.getCounterService();
			return service.getCounterSliceType4HBone(destCode);
		} catch (Exception e) {
			throw new AppException("MetaRestImpl getCounteSliceType error ! ", e);
		}
	}

	/**
	 * 获取版本信息列表
	 * 
	 * @return
	 * @throws AppException
	 */
	@Override
	public List<MetaVerSchemaEntity> getVerSchemaList() throws AppException {
		try {
			OutputShareService service = MetaServiceUtil.getOutputShareService();
			List<VerSchemaEntity> tmpList = service.getVerSchemaList();
			return RestDataProcessUtil.getMetaVerSchemaEntityList(tmpList);
		} catch (Exception e) {
			throw new AppException("MetaRestImpl getVerSchemaByVerId error ! ", e);
		}
	}

	/**
	 * 根据业务编码及业务类型获取schema信息
	 * 
	 * @param bizCode
	 * @param bizType
	 * @return
	 * @throws AppException
	 */
	@Override
	public MetaVerSchemaEntity getVerSchemaByBizCodeAndBizType(String bizCode, int bizType) throws AppException {
		try {
			OutputShareService service = MetaServiceUtil.getOutputShareService();
			// A null schema from the service throws at the first getter and is wrapped by the
			// catch.
			VerSchemaEntity tmp = service.getVerSchemaByBizCodeAndBizType(bizCode, bizType);

			MetaVerSchemaEntity result = new MetaVerSchemaEntity();
			result.setVerId(tmp.getVerId());
			result.setBizOid(tmp.getBizOid());
			// bizCode and bizType come from the arguments, not from the reply, so the result
			// always echoes the requested key.
			result.setBizCode(bizCode);
			result.setBizType(bizType);
			result.setCreateTime(tmp.getCreateTime());
			result.setRemark(tmp.getRemark());
			result.setStatus(tmp.getStatus());
			return result;
		} catch (Exception e) {
			throw new AppException("MetaRestImpl getVerSchemaByBizCode error ! ", e);
		}
	}

	/**
	 * 获取版本信息
	 * 
	 * @param verId
	 * @return
	 * @throws AppException
	 */
	@Override
	public MetaVerSchemaEntity getVerSchemaByVerId(int verId) throws AppException {
		try {
			OutputShareService service = MetaServiceUtil.getOutputShareService();
			VerSchemaEntity tmp = service.getVerSchemaByVerId(verId);

			MetaVerSchemaEntity result = new MetaVerSchemaEntity();
			// verId also comes from the argument, while the business code and type are taken from
			// the reply.
			result.setVerId(verId);
			result.setBizOid(tmp.getBizOid());
			result.setBizCode(tmp.getBizCode());
			result.setBizType(tmp.getBizType());
			result.setCreateTime(tmp.getCreateTime());
			result.setRemark(tmp.getRemark());
			result.setStatus(tmp.getStatus());
			return result;
		} catch (Exception e) {
			throw new AppException("MetaRestImpl getVerSchemaByVerId error ! ", e);
		}
	}

	@Override
	public MetaJavaEntity getJavaScript(String sourceCode, Set<String> destCodes) throws AppException {
		return null;
	}

	/**
	 * There is no try block here: any exception from RestConvertUtil reaches the caller as thrown,
	 * without the extra wrapping the other methods add.
	 */
	@Override
	public List<MetaDataSourceKeyVoEntity> getMetaDataSourceKeyInfo() throws AppException {
		return RestConvertUtil.getMetaDataSourceKeyInfo();
	}

	/**
	 * Passes the attribute oid straight to RestConvertUtil, and errors pass through unwrapped, as
	 * in the method above.
	 */
	@Override
	public List<String> getMetaDataSourceKeyMapOid(long dataSourceAttrOid) throws AppException {
		return RestConvertUtil.getMetaDataSourceKeyMapOid(dataSourceAttrOid);
	}
}
