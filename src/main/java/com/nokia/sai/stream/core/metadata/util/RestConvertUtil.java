/*
 * Fetches metadata lists from a remote metadata service and turns each reply into typed Java
 * objects. Each lookup sends a named remote operation and one argument through the client from
 * MetaUtil.getClient(), parses the returned JSON text with fastjson into a ResultEntity around the
 * expected list type, and then either returns the payload or throws. The methods share no state
 * and need no call order. They differ only in operation name, argument and element type. The main
 * method runs three of the lookups for one data-source code and prints chosen fields of each
 * result to standard error.
 */
package com.nokia.sai.stream.core.metadata.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.nokia.sai.stream.core.entity.MetaDataSourceKeyVoEntity;
import com.nokia.sai.stream.core.entity.ResultEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DataFileInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DataSourceAttrInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceEntity;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceFieldEntity;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceOdmInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceOdmMapInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.ExCounterInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.SourceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RestConvertUtil {

	/**
	 * Runs the field, attribute and function lookups in that order for one fixed code. The first
	 * AppException skips the remaining lookups, prints its stack trace and lets main return
	 * normally.
	 */
	public static void main(String[] args) {
		try {
			String code = "DO_S1_U_23G_4G_HTTP_DS_ACCESS_INPUT";
			System.err.println("---------------getDatasourceFieldList-------------------");
			List<DatasourceFieldEntity> dsFieldList = getDatasourceFieldList(code);
			for(DatasourceFieldEntity dsf : dsFieldList){
				System.err.println(dsf.getFieldName()+"----"+dsf.getFieldNumber());
			}
			
			System.err.println("---------------getDataSourceAttrList-------------------");
			List<DataSourceAttrInfo> list = getDataSourceAttrList(code);
			for(DataSourceAttrInfo info : list){
				System.err.println(info.getFieldName()+"--"+info.getFieldNumber());
			}
			
			System.err.println("---------------getDataFileInfos-------------------");
			List<DataFileInfo> dfList = getDataFileInfos(code);
			for(DataFileInfo func : dfList){
				System.err.println(func.getServiceName()+"**"+func.getColumnX()+"**"+func.getColumnY()+"**"+func.getFunction());
			}

			
		} catch(AppException e){
			e.printStackTrace();
		}
		
	}	
	
	
	/**
	 * Fetches the attribute list for one data-source code. The request, parse and status-check
	 * steps here are repeated by every other lookup in this class.
	 */
	public static List<DataSourceAttrInfo> getDataSourceAttrList(String datasourceCode) throws AppException{
		String result = MetaUtil.getClient().call("meta.facade.controller.canal.InOutController.getDataSourceAttrInfosByCode", datasourceCode);
		
		// The anonymous TypeReference subclass keeps the full generic type at runtime. Because of
		// it, fastjson builds real DataSourceAttrInfo elements inside the list; with a plain class
		// token it would produce untyped JSON objects instead.
		ResultEntity<List<DataSourceAttrInfo>> rst = JSON.parseObject(result,
				new TypeReference<ResultEntity<List<DataSourceAttrInfo>>>() {});
		
		// When the status is true, getData() is returned exactly as parsed, so it may be empty or
		// null if the reply carries no data. When the status is false, the exception object
		// carried in the reply becomes the cause of the thrown AppException.
		if (rst.getStatus()) {
			return rst.getData();
		} else {
			throw new AppException("", rst.getException());
		}
	}
	
	/**
	 * Same request, parse and check sequence as getDataSourceAttrList, but it yields
	 * DatasourceFieldEntity elements for one data-source code.
	 */
	public static List<DatasourceFieldEntity> getDatasourceFieldList(String datasourceCode) throws AppException{
		String result = MetaUtil.getClient().call("meta.facade.controller.canal.InOutController.getDatasourceFieldsByCode", datasourceCode);
		
		ResultEntity<List<DatasourceFieldEntity>> rst = JSON.parseObject(result,
				new TypeReference<ResultEntity<List<DatasourceFieldEntity>>>() {});
		
		if (rst.getStatus()) {
			return rst.getData();
		} else {
			throw new AppException("", rst.getException());
		}
	}
	
	

	/**
	 * The whole set of codes goes out as a single argument in one remote call, so one reply covers
	 * every requested code rather than needing one call per code.
	 */
	public static List<DatasourceEntity> getDatasourceList(Set<String> dataSourceCodes) throws AppException {
		String result = MetaUtil.getClient().call("meta.facade.controller.canal.InOutController.getDatasourcesByCodes", dataSourceCodes);
		
		ResultEntity<List<DatasourceEntity>> rst = JSON.parseObject(result,
				new TypeReference<ResultEntity<List<DatasourceEntity>>>() {});
		
		if (rst.getStatus()) {
			return rst.getData();
		} else {
			throw new AppException("", rst.getException());
		}
	}
	
	
	/**
	 * Returns SourceInfo elements for a set of codes in one call.
	 * RestDataProcessUtil.getMetaSourceEntityMap can index this list by source code.
	 */
	public static List<SourceInfo> getSourceInfoList(Set<String> dataSourceCodes) throws AppException {
		String result = MetaUtil.getClient().call("meta.facade.controller.canal.InOutController.getSourceInfosByCodes", dataSourceCodes);
		
		ResultEntity<List<SourceInfo>> rst = JSON.parseObject(result,
				new TypeReference<ResultEntity<List<SourceInfo>>>() {});
		
		if (rst.getStatus()) {
			return rst.getData();
		} else {
			throw new AppException("", rst.getException());
		}
	}
	
	
	public static List<ExCounterInfo> getExCounterInfoList(String dataSourceCode, String exCounterCode) throws AppException {
		// The remote call accepts one argument, so both codes travel together in one map. They are
		// sent under the keys srcCode and destCode exactly as written here.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("srcCode", dataSourceCode);
		map.put("destCode", exCounterCode);
		String result = MetaUtil.getClient().call("meta.facade.controller.canal.InOutController.getExCountersBySrcAndDestStoreKeyCode", map);
		
		ResultEntity<List<ExCounterInfo>> rst = JSON.parseObject(result,
				new TypeReference<ResultEntity<List<ExCounterInfo>>>() {});
		
		if (rst.getStatus()) {
			return rst.getData();
		} else {
			throw new AppException("", rst.getException());
		}
	}
	
	/**
	 * Takes no input, so null is passed as the call argument.
	 */
	public static List<DatasourceOdmInfo> getDatasourceOdmInfos() throws AppException{
		String result = MetaUtil.getClient().call("meta.facade.controller.canal.HandleController.getLogic4OdmInfo", null);
		
		ResultEntity<List<DatasourceOdmInfo>> rst = JSON.parseObject(result,
				new TypeReference<ResultEntity<List<DatasourceOdmInfo>>>() {});
		
		if (rst.getStatus()) {
			return rst.getData();
		} else {
			throw new AppException("", rst.getException());
		}
	}
	
	/**
	 * Returns DataFileInfo elements for one data-source code. The main method reads their service
	 * name, X and Y columns and function from these results.
	 */
	public static List<DataFileInfo> getDataFileInfos(String dataSourceCode) throws AppException{
		String result = MetaUtil.getClient().call("meta.facade.controller.canal.InOutController.getAttrFuncsByCode", dataSourceCode);
		
		ResultEntity<List<DataFileInfo>> rst = JSON.parseObject(result,
				new TypeReference<ResultEntity<List<DataFileInfo>>>() {});
		
		if (rst.getStatus()) {
			return rst.getData();
		} else {
			throw new AppException("", rst.getException());
		}
	}
	

	/**
	 * The attribute oid arrives as a primitive long and is passed as the sole call argument.
	 */
	public static List<DatasourceOdmMapInfo> getMetaDatasourceOdmInfos(long datasourceAttrOid) throws AppException{
		String result = MetaUtil.getClient().call("meta.facade.controller.canal.HandleController.getOdmMapsByLogicDetilsId", datasourceAttrOid);
		
		ResultEntity<List<DatasourceOdmMapInfo>> rst = JSON.parseObject(result,
				new TypeReference<ResultEntity<List<DatasourceOdmMapInfo>>>() {});
		
		if (rst.getStatus()) {
			return rst.getData();
		} else {
			throw new AppException("", rst.getException());
		}
	}
	
	/**
	 * Uses the same null-argument form as getDatasourceOdmInfos. The payload is decoded into this
	 * program's own MetaDataSourceKeyVoEntity rather than a remote entity type.
	 */
	public static List<MetaDataSourceKeyVoEntity> getMetaDataSourceKeyInfo() throws AppException{
		String result = MetaUtil.getClient().call("meta.facade.controller.canal.HandleController.getLogic4KeyVoInfo", null);
		
		ResultEntity<List<MetaDataSourceKeyVoEntity>> rst = JSON.parseObject(result,
				new TypeReference<ResultEntity<List<MetaDataSourceKeyVoEntity>>>() {});
		
		if (rst.getStatus()) {
			return rst.getData();
		} else {
			throw new AppException("", rst.getException());
		}
	}
	
	/**
	 * The payload is a plain list of strings, so fastjson needs no bean mapping for the elements.
	 */
	public static List<String> getMetaDataSourceKeyMapOid(long datasourceAttrOid) throws AppException{
		String result = MetaUtil.getClient().call("meta.facade.controller.canal.HandleController.getKeyIdsByLogicDetailsId", datasourceAttrOid);
		
		ResultEntity<List<String>> rst = JSON.parseObject(result,
				new TypeReference<ResultEntity<List<String>>>() {});
		
		if (rst.getStatus()) {
			return rst.getData();
		} else {
			throw new AppException("", rst.getException());
		}
	}
}
