/*
 * Converts metadata objects received from the remote service into this program's own metadata
 * entity types. Most methods map a list one element at a time: they create an empty target and let
 * Commons BeanUtils copy every property whose name matches. getMetaVerSchemaEntityList copies
 * fields by hand, getMetaSourceEntityMap indexes by source code, and getMetaSource2XdrEntity
 * rebuilds a nested structure while translating type codes into Java type names. A null input list
 * yields an empty result, not null, and every method rethrows any exception as an AppException;
 * the methods keep no state. Several input types match what RestConvertUtil's lookups return, so a
 * lookup's list can be passed straight in.
 */
package com.nokia.sai.stream.core.metadata.util;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.metadata.entity.DataFileEntity;
import com.nokia.sai.stream.core.metadata.entity.DataSourceAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmEntity;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmMap;
import com.nokia.sai.stream.core.metadata.entity.ExCounterEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaDataSourceFieldEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaDatasourceEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaSource2XdrEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaSourceAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaSourceEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaSourceFieldEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaVerSchemaEntity;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DataFileInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DataSourceAttrInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceEntity;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceFieldEntity;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceOdmInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.DatasourceOdmMapInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.ExCounterInfo;
import com.jalrorio.bighead.roe.meta.entity.glassfish.SourceInfo;
import com.jalrorio.bighead.roe.meta.entity.sbone.SourceAttrEntity;
import com.jalrorio.bighead.roe.meta.entity.sbone.SourceFieldEntity;
import com.jalrorio.bighead.roe.meta.entity.sbone.SourceInfo4StormEntity;
import com.jalrorio.bighead.roe.meta.entity.share.VerSchemaEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

public class RestDataProcessUtil {

	public static void main(String[] args) {
		
		
	}
	
	
	/**
	 * BeanUtils.copyProperties takes the destination first and the source second. It copies each
	 * readable source property onto a writable target property of the same name, converting types
	 * where it can, and leaves target properties with no match at their defaults. Swapping the two
	 * arguments would copy the empty target onto the source.
	 */
	public static List<DatasourceOdmMap> getDatasourceOdmMapList(List<DatasourceOdmMapInfo> datasourceOdmMapList) throws AppException {
		try{
			List<DatasourceOdmMap> result = new ArrayList<DatasourceOdmMap>();
			// A null input returns a fresh, mutable, empty list, so callers can iterate or append
			// without checking for null.
			if(datasourceOdmMapList == null) {
				return result;				
			}
			for(DatasourceOdmMapInfo de : datasourceOdmMapList){
				DatasourceOdmMap entity = new DatasourceOdmMap();
				BeanUtils.copyProperties(entity, de);
				result.add(entity);
			}
			
			return result;
		} catch(Exception e){
			throw new AppException("",e);
		}
	}
	
	/**
	 * The map key is read from the copied entity, so it is the source code that BeanUtils
	 * transferred. Elements sharing a code overwrite one another: for [A with code "x", B with
	 * code "x"] the result has one entry, "x" mapped to the copy of B. A null code becomes the
	 * HashMap's null key.
	 */
	public static Map<String,MetaSourceEntity> getMetaSourceEntityMap(List<SourceInfo> sourceInfos) throws AppException{
		try{
			Map<String,MetaSourceEntity> metaSourceEntityMap = new HashMap<String,MetaSourceEntity>();
			if(sourceInfos == null) {
				return metaSourceEntityMap;				
			}
			for(SourceInfo sourceInfo : sourceInfos){
				MetaSourceEntity metaSourceEntity = new MetaSourceEntity();
				BeanUtils.copyProperties(metaSourceEntity,sourceInfo);
				metaSourceEntityMap.put(metaSourceEntity.getSourceCode(), metaSourceEntity);
			}
			return metaSourceEntityMap;
		} catch(Exception e){
			throw new AppException("",e);
		}
	}
	
	
	/**
	 * Copies exactly seven fields by hand instead of using BeanUtils. Any other property of
	 * MetaVerSchemaEntity keeps its default value, so a new shared field needs its own line here.
	 */
	public static List<MetaVerSchemaEntity> getMetaVerSchemaEntityList(List<VerSchemaEntity> tmpList) throws AppException{
		try{
			List<MetaVerSchemaEntity> result = new ArrayList<MetaVerSchemaEntity>();
			
			if(tmpList == null){
				return result;
			}
			
			for(VerSchemaEntity tmp : tmpList){
				MetaVerSchemaEntity ver = new MetaVerSchemaEntity();
				ver.setVerId(tmp.getVerId());
				ver.setBizOid(tmp.getBizOid());
				ver.setBizCode(tmp.getBizCode());
				ver.setBizType(tmp.getBizType());
				ver.setCreateTime(tmp.getCreateTime());
				ver.setRemark(tmp.getRemark());
				ver.setStatus(tmp.getStatus());
				result.add(ver);
			}
			return result;
		} catch(Exception e){
			throw new AppException("",e);
		}
	}
	
	/**
	 * Copies each ExCounterInfo into an ExCounterEntity by matching property names. List order and
	 * size are kept as given.
	 */
	public static List<ExCounterEntity> getExCounterEntityList(List<ExCounterInfo> exCounterInfoList) throws AppException {
		try{
			List<ExCounterEntity> result = new ArrayList<ExCounterEntity>();
			if(exCounterInfoList == null) {
				return result;				
			}
			for(ExCounterInfo de : exCounterInfoList){
				ExCounterEntity entity = new ExCounterEntity();
				BeanUtils.copyProperties(entity, de);
				result.add(entity);
			}
			
			return result;
		} catch(Exception e){
			throw new AppException("",e);
		}
	}
	
	
	
	/**
	 * Same name-matched copy, from DataFileInfo to DataFileEntity, one target per input element.
	 */
	public static List<DataFileEntity> getDataFileEntityList(List<DataFileInfo> attrFuncList) throws AppException {
		try{
			List<DataFileEntity> result = new ArrayList<DataFileEntity>();
			if(attrFuncList == null) {
				return result;				
			}
			for(DataFileInfo de : attrFuncList){
				DataFileEntity entity = new DataFileEntity();
				BeanUtils.copyProperties(entity, de);
				result.add(entity);
			}
			
			return result;
		} catch(Exception e){
			throw new AppException("",e);
		}
	}
	
	
	/**
	 * Same name-matched copy, from DatasourceOdmInfo to DatasourceOdmEntity.
	 */
	public static List<DatasourceOdmEntity> getDatasourceOdmEntityList(List<DatasourceOdmInfo> odmList) throws AppException {
		try{
			List<DatasourceOdmEntity> result = new ArrayList<DatasourceOdmEntity>();
			if(odmList == null) {
				return result;				
			}
			for(DatasourceOdmInfo de : odmList){
				DatasourceOdmEntity entity = new DatasourceOdmEntity();
				BeanUtils.copyProperties(entity, de);
				result.add(entity);
			}
			
			return result;
		} catch(Exception e){
			throw new AppException("",e);
		}
	}
	
	
	/**
	 * Turns remote field descriptions into MetaDataSourceFieldEntity objects by name-matched
	 * copying; a null list gives an empty one.
	 */
	public static List<MetaDataSourceFieldEntity> getMetaDataSourceFieldEntityList(List<DatasourceFieldEntity> fieldList) throws AppException {
		try{
			List<MetaDataSourceFieldEntity> result = new ArrayList<MetaDataSourceFieldEntity>();
			if(fieldList == null) {
				return result;				
			}
			for(DatasourceFieldEntity de : fieldList){
				MetaDataSourceFieldEntity entity = new MetaDataSourceFieldEntity();
				BeanUtils.copyProperties(entity, de);
				result.add(entity);
			}
			
			return result;
		} catch(Exception e){
			throw new AppException("",e);
		}
	}
	
	/**
	 * Same name-matched copy, from DatasourceEntity to MetaDatasourceEntity, keeping input order.
	 */
	public static List<MetaDatasourceEntity> getMetaDatasourceEntityList(List<DatasourceEntity> dsList) throws AppException {
		try{
			List<MetaDatasourceEntity> result = new ArrayList<MetaDatasourceEntity>();
			if(dsList == null) {
				return result;				
			}
			
			for(DatasourceEntity de : dsList){
				MetaDatasourceEntity entity = new MetaDatasourceEntity();
				BeanUtils.copyProperties(entity, de);
				result.add(entity);
			}
			
			return result;
		} catch(Exception e){
			throw new AppException("",e);
		}
	}
	
	/**
	 * Same name-matched copy, from DataSourceAttrInfo to DataSourceAttrEntity.
	 */
	public static List<DataSourceAttrEntity> getDataSourceAttrEntityList(List<DataSourceAttrInfo> dataSourceAttrList) throws AppException {
		
		try{
			List<DataSourceAttrEntity> result = new ArrayList<DataSourceAttrEntity>();
			if(dataSourceAttrList == null) {
				return result;				
			}
			
			for(DataSourceAttrInfo de : dataSourceAttrList){
				DataSourceAttrEntity entity = new DataSourceAttrEntity();
				BeanUtils.copyProperties(entity, de);
				result.add(entity);
			}
			
			return result;
		} catch(Exception e){
			throw new AppException("",e);
		}
	}
	
	
	
	/**
	 * Builds one MetaSource2XdrEntity from a storm-side source description. The source code comes
	 * from the parameter, not from the entity. A null entity fails on its first getter and
	 * surfaces as an AppException.
	 */
	public static MetaSource2XdrEntity getMetaSource2XdrEntity(SourceInfo4StormEntity entity, String sourceCode) throws AppException{
		
		try{
			MetaSource2XdrEntity result = new MetaSource2XdrEntity();
			result.setSourceOid(entity.getSourceOid());
			result.setSourceCode(sourceCode);
			result.setSliceType(entity.getSliceType());
			result.setXdrArrLength(entity.getXdrArrLength());
			List<MetaSourceFieldEntity> sourceFieldList = new ArrayList<MetaSourceFieldEntity>();
			List<MetaSourceAttrEntity> sourceAttrList = new ArrayList<MetaSourceAttrEntity>();
			// The two empty lists are attached before they are filled, so the result always
			// carries non-null lists. The loops below then add to them through these same
			// references.
			result.setSourceFieldList(sourceFieldList);
			result.setSourceAttrList(sourceAttrList);
	
			List<SourceFieldEntity> tmpSourceFieldList = entity.getSourceFieldList();
			if(tmpSourceFieldList != null){
				for(SourceFieldEntity tmp : tmpSourceFieldList){
					MetaSourceFieldEntity obj = new MetaSourceFieldEntity();
					obj.setFieldName(tmp.getFieldName());
					obj.setFieldNumber(tmp.getFieldNumber());
					obj.setArrIndex(tmp.getArrIndex());
					// Comparing through the constant keeps a null dataType from throwing. The code
					// "1" maps to "Long", "2" maps to "Double", and anything else, including null
					// or "3", maps to "String".
					if("1".equals(tmp.getDataType())){
						obj.setDataType("Long");
					} else if("2".equals(tmp.getDataType())){
						obj.setDataType("Double");
					} else{
						obj.setDataType("String");
					}
					obj.setReportTimeTag(tmp.getReportTimeTag());
					obj.setDateFormat(tmp.getDateFormat());
					// Each field entry also records its attribute name alongside its own field
					// name.
					obj.setAttrName(tmp.getAttrName());
					sourceFieldList.add(obj);
				}
			}
			
			
			// Attribute entries keep only array index, name and translated type, using the same
			// type-code rule as the field entries above.
			List<SourceAttrEntity> tmpSourceAttrList = entity.getSourceAttrList();
			if(tmpSourceAttrList != null){
				for(SourceAttrEntity tmp : tmpSourceAttrList){
					MetaSourceAttrEntity obj = new MetaSourceAttrEntity();
					obj.setArrIndex(tmp.getArrIndex());
					obj.setAttrName(tmp.getAttrName());
					if("1".equals(tmp.getDataType())){
						obj.setDataType("Long");
					} else if("2".equals(tmp.getDataType())){
						obj.setDataType("Double");
					} else{
						obj.setDataType("String");
					}
					sourceAttrList.add(obj);
				}
			}
			
			return result;
		} catch(Exception e){
			throw new AppException("",e);
		}
	}
}
