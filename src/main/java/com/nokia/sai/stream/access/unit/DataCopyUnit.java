/*
 * Copies field values within split records, making one or more altered copies of a record for
 * chosen service and dispatcher names. setParams reads the copy rules into a map keyed by service
 * name and then dispatcher name. init then drops services that have no output configuration and
 * turns field names into field positions using the service's metadata. execute looks up a record's
 * service and dispatcher: with a matching rule set it returns one new entity per rule group, and
 * with no match it returns the record itself.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.entity.DataCopyEntity;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.unit.FlatUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.DataSourceAttrEntity;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 数据拷贝模块
 */
public class DataCopyUnit extends FlatUnit {

	private static final long serialVersionUID = 8779522573063945522L;
	
	private static final AppLogger logger = AppLoggerFactory.getLogger(DataCopyUnit.class);
	
	//key:serviceName,   value:<key:dispatherName value:List<List<DataCopyEntity>>>
	private Map<String,Map<String,List<List<DataCopyEntity>>>> copyConfMap = new HashMap<String,Map<String,List<List<DataCopyEntity>>>>();  
	
	@Override
	public void init() throws AppException{
		try {
			
			Map<String, OutputEntity> outputConfigs = AccessConfigParser.getInstance().getOutputConfigMap();
			Map<String,Map<String,List<List<DataCopyEntity>>>> tmp = new HashMap<String,Map<String,List<List<DataCopyEntity>>>>();
			// Only services that also appear in the output configuration keep their rules; the
			// rest are dropped.
			for (String serviceName : outputConfigs.keySet()) {
				if(copyConfMap.containsKey(serviceName)){
					tmp.put(serviceName, copyConfMap.get(serviceName));
				}
			}
			copyConfMap = tmp;
			
			MetaService metaService = MetaDataResource.getMetaService();
			
			for(String serviceName : copyConfMap.keySet()){
				//加载该service的字段名index映射map
				List<DataSourceAttrEntity> attrList =  metaService.getDataSourceAttrEntity(serviceName);
				HashMap<String, Integer> dsAttrIndexMap = new HashMap<String, Integer>();
				// Field names are upper-cased here and when looked up below, so matching ignores
				// case; a name not in the metadata gets a null position.
				for (DataSourceAttrEntity dataSourceAttr : attrList) {
					dsAttrIndexMap.put(StringUtils.upperCase(dataSourceAttr.getFieldName()), dataSourceAttr.getFieldNumber());
				}
						
				//加载配置中的dispatcherName,为其配置dstOrder,srcOrder信息
				for (List<List<DataCopyEntity>> dcList : copyConfMap.get(serviceName).values()) {
					for(List<DataCopyEntity> list : dcList){
						for(DataCopyEntity dc : list){
							String srcStr = StringUtils.upperCase(dc.getSrcField());
							// Positions are written into the shared rule objects, so init must run
							// after setParams and before execute.
							dc.setSrcOrder(dsAttrIndexMap.get(srcStr));
							String destStr = StringUtils.upperCase(dc.getDestField());
							dc.setDestOrder(dsAttrIndexMap.get(destStr));
						}
					}
				}
				
			}
			
			logger.info("DataCopyUnit.init()");
		} catch (Exception e) {
			throw new AppException("DataCopyUnit init error,",e);
		}
	}
	
	@Override
	public void prepare() throws AppException{
		logger.info("DataCopyUnit.prepare()");
	}
	

	@Override
	public Collection<?> execute(Object data) {
		List<QueueEntity> list = new ArrayList<QueueEntity>();
		try {
			QueueEntity queueEntity = (QueueEntity) data;
			
			String serviceName = queueEntity.getServiceName();
			String dipatchName = queueEntity.getDispatherName();
			
			// Copies start from the split fields; the original data line, slice time and line
			// number are carried over unchanged.
			String[] datas = queueEntity.getDataSplit();
			if(copyConfMap.containsKey(serviceName))
			{
				Map<String,List<List<DataCopyEntity>>> map = copyConfMap.get(serviceName);
				if (map.containsKey(dipatchName)) 
				{
					for(List<DataCopyEntity> dcList : map.get(dipatchName))
					{
						QueueEntity queueE = new QueueEntity();
						queueE.setServiceName(serviceName);
						queueE.setDispatherName(dipatchName);
						queueE.setSliceTime(queueEntity.getSliceTime());
						queueE.setData(queueEntity.getData());
						queueE.setLineNum(queueEntity.getLineNum());
						// Each group works on its own clone, so groups do not see each other's
						// changes and the incoming array is left untouched.
						String[] strs = datas.clone();
					
						for (DataCopyEntity dc : dcList) 
						{
							// Copies run in order inside a group, so a later rule reads earlier
							// results: with A, B, C at positions 0, 1, 2, the group "A:B,B:C"
							// turns [x,y,z] into [x,x,x].
							strs[dc.getDestOrder()] = strs[dc.getSrcOrder()];
						}
						queueE.setDataSplit(strs);
						list.add(queueE);
					}
				}else{
					list.add(queueEntity);
				}
			}else{
				list.add(queueEntity);
			}
		} catch (Exception e) {
			logger.error("DataCopyUnit execute error,",e);
		}
		return list;
	}

	@Override
	public void setParams(List<ParamDefConfig> params) {
		for (ParamDefConfig param : params) {
			try {
				if (param.getParamName() == null || "".equals(param.getParamName())) continue;
				// The parameter name is the service name; parameters with a null or empty name are
				// skipped.
				String serviceName = param.getParamName();
				
				// value format: dispatchName#src:dest,src:dest#src:dest,...
				String[] vals = StringUtil.split(param.getParamValue(), "#");
				String dispatchName = vals[0];
				
				List<List<DataCopyEntity>> list = new ArrayList<List<DataCopyEntity>>();
				// Index 0 is the dispatcher name, so every later "#" section becomes one rule
				// group.
				for(int i = 1; i < vals.length; i++){
					String val = vals[i];
					String[] cols = StringUtil.split(val, ",");
					List<DataCopyEntity> colList = new ArrayList<DataCopyEntity>();
					list.add(colList);
					DataCopyEntity dataCopy = null;
					for(String col : cols){
						String[] cs = StringUtil.split(col, ":");
						dataCopy = new DataCopyEntity();
						// A pair without ":" throws here, and the catch skips this
						// parameter only.
						dataCopy.setSrcField(cs[0]);
						dataCopy.setDestField(cs[1]);
						
						colList.add(dataCopy);
						logger.info("DataCopyUnit params:serviceName="+serviceName+",dispatchName="+dispatchName+","+dataCopy.toString());
					}
				}
				
				if(!copyConfMap.containsKey(serviceName)){
					Map<String,List<List<DataCopyEntity>>> dataCopyMap = new HashMap<String,List<List<DataCopyEntity>>>();
					copyConfMap.put(serviceName, dataCopyMap);
				}
				
				Map<String,List<List<DataCopyEntity>>> dataCopyMap = copyConfMap.get(serviceName);
				// The first parameter for a given service and dispatcher wins; later ones with the
				// same pair are parsed and logged but not stored.
				if(!dataCopyMap.containsKey(dispatchName)){
					dataCopyMap.put(dispatchName, list);
				}
			} catch (Exception e) {
				logger.error("DataCopyUnit setParams error,",e);
			}
		}
	}
	
	public static void main(String[] args) {
	}

}
