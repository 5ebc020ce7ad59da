/*
 * Builds per-dispatch rule tables from a config map and fills caller-supplied maps under the same
 * keys. One map holds the ordered field indices each dispatch selects, and the other holds the
 * value sets each dispatch filters on. Both tables are loaded through NormalDBOperator, and
 * dispatches whose rule setting is null or empty are skipped.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.entity.ExCounterEntity;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*****************
 * 规则相关 初始化
 **************** */
public class PrepareService {
	private static final AppLogger logger = AppLoggerFactory
			.getLogger(PrepareService.class);
	
	/***
	 * 获取取数规则
	 * @param serviceName
	 * @param config
	 * @param sfieldNums
	 * @throws AppException
	 */
	public void loadExcounterFields(String serviceName,HashMap<String,DispatchEntity> config,HashMap<String,int[]> sfieldNums) throws AppException{
		NormalDBOperator normalDBOperator = new NormalDBOperator();
		Iterator iter = config.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			DispatchEntity dispatchEntity =(DispatchEntity)entry.getValue();
			String mapkey = (String)entry.getKey();
			if (dispatchEntity.getExCounterCode() != null && !dispatchEntity.getExCounterCode().equals("")) {
				// Looks up the counter entities for this service and the dispatch's counter code.
				// Their field numbers become the index array in the order the list returns them.
				List<ExCounterEntity> exCounterEntityList = normalDBOperator.getExCounterEntity(serviceName,
						dispatchEntity.getExCounterCode());
				int nn = exCounterEntityList.size();
				// An empty list puts nothing, so callers must expect keys with no entry; an
				// existing entry for the key is replaced.
				if (nn > 0) {
					int[] fieldNums = new int[nn];
					for (int ii = 0; ii < nn; ii++) {
						ExCounterEntity exCounterEntity = exCounterEntityList.get(ii);
						fieldNums[ii] = exCounterEntity.getFieldNumberSub();
					}
					sfieldNums.put(mapkey,fieldNums);
				}
			}
			
		}
		
	}
	/***
	 * 过滤器规则加载
	 * @param config
	 * @param filterStrs
	 * @throws AppException
	 */
	public void loadFilterRules(HashMap<String,DispatchEntity> config,HashMap<String,HashMap> filterStrs) throws AppException{
		
		NormalDBOperator normalDBOperator = new NormalDBOperator();
		
		Iterator iter = config.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			DispatchEntity dispatchEntity =(DispatchEntity)entry.getValue();
			String mapkey = (String)entry.getKey();
			String filterNumStr = dispatchEntity.getFilterMap();
			if (filterNumStr != null && !filterNumStr.equals("")) {
				// A value ending in ";" is passed to getFilterList without that ";", and the
				// returned strings form the set. Otherwise the value is split on commas.
				if (filterNumStr.endsWith(";")) {
					List<String> listFilter = normalDBOperator.getFilterList(filterNumStr.substring(0, filterNumStr.length() - 1));
					int m = listFilter.size();
					// Each value is stored as a key mapped to "", so only key presence matters.
					// Duplicates collapse, which is why loadRows in the log can be smaller than
					// queryRows.
					HashMap mapFilter = new HashMap();
					for (int j = 0; j < m; j++) {
						mapFilter.put(listFilter.get(j), "");
					}
					filterStrs.put(mapkey,mapFilter);
					logger.info("filter sql load success; serviceName&dispatchName={}, queryRows={}, loadRows={}, sql={}",mapkey,m,mapFilter.size(), filterNumStr);
				} else {
					// Example: "a,b,a" produces the keys a and b.
					String[] fields = StringUtil.split(filterNumStr, ",");
					int m = fields.length;
					HashMap mapFilter = new HashMap();
					for ( int j = 0; j < m; j++) {
						mapFilter.put(fields[j], "");
					}
					filterStrs.put(mapkey,mapFilter);
				}
			}
		}
	}
}
