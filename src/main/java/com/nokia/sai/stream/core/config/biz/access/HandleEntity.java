/*
 * Holds one access service's record-handling configuration and, through convert(), turns its
 * configured field names into numeric field positions taken from the service's data-source
 * attributes. convert() loads those attributes once and builds a map from upper-cased field names
 * to field numbers. It resolves the two positions first, because the filter step reads firstPosI
 * and secondPosI. It then hands the same map to the group-field and transform steps. Any failure
 * surfaces as an AppException that names the service.
 */
package com.nokia.sai.stream.core.config.biz.access;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.DataSourceAttrEntity;
import com.nokia.sai.stream.core.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class HandleEntity implements Serializable{

	/**
	 * Changing this value makes instances serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = 6423972779923754137L;
	
	private String serviceName;
	
	/**
	 * Field number resolved from firstPos by convert(). The value -1 means no firstPos was
	 * configured, and filterPosConvert then skips building firstMap.
	 */
	private int firstPosI = -1;
	
	private String firstPos;
	
	/**
	 * Comma-separated values whose entries become the keys of firstMap once firstPosI is resolved.
	 * It defaults to empty rather than null.
	 */
	private String firstStr = "";
	
	/**
	 * Used as a set: the keys come from firstStr and every value is the empty string.
	 */
	private HashMap<String,String> firstMap = new HashMap<String, String>();
	
	private int secondPosI = -1;
	
	private String secondPos;
	
	private String secondStr = "";
	
	private HashMap<String,String> secondMap = new HashMap<String, String>();
	
	private String groupFields;
	
	/**
	 * Raw list that mixes literal String entries and Integer field numbers, in the order
	 * groupFields gives them. groupFieldsConvert fills it.
	 */
	private List groupFieldsList = new ArrayList();
	
	/**
	 * This field and the two after it stay -1 unless a setter is called. Apart from the accessors
	 * and toString, nothing in this class reads them.
	 */
	private int aheadtimeMins = -1;
	
	private int keepMin = -1;
	
	private int alarmMin = -1;
	
	private String dimensionClassName;
	
	private String pretreatClassName;
	
	private List<String> dataChecks;
	
	private List<TransformEntity> transforms;

	public List<TransformEntity> getTransforms() {
		return transforms;
	}

	public void setTransforms(List<TransformEntity> transforms) {
		this.transforms = transforms;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public int getFirstPosI() {
		return firstPosI;
	}

	public void setFirstPosI(int firstPosI) {
		this.firstPosI = firstPosI;
	}

	public String getFirstPos() {
		return firstPos;
	}

	public void setFirstPos(String firstPos) {
		this.firstPos = firstPos;
	}

	public String getFirstStr() {
		return firstStr;
	}

	public void setFirstStr(String firstStr) {
		this.firstStr = firstStr;
	}

	@SuppressWarnings("rawtypes")
	public HashMap getFirstMap() {
		return firstMap;
	}

	@SuppressWarnings("rawtypes")
	public void setFirstMap(HashMap firstMap) {
		this.firstMap = firstMap;
	}

	public int getSecondPosI() {
		return secondPosI;
	}

	public void setSecondPosI(int secondPosI) {
		this.secondPosI = secondPosI;
	}

	public String getSecondPos() {
		return secondPos;
	}

	public void setSecondPos(String secondPos) {
		this.secondPos = secondPos;
	}

	public String getSecondStr() {
		return secondStr;
	}

	public void setSecondStr(String secondStr) {
		this.secondStr = secondStr;
	}

	@SuppressWarnings("rawtypes")
	public HashMap getSecondMap() {
		return secondMap;
	}

	@SuppressWarnings("rawtypes")
	public void setSecondMap(HashMap secondMap) {
		this.secondMap = secondMap;
	}

	public String getGroupFields() {
		return groupFields;
	}

	public void setGroupFields(String groupFields) {
		this.groupFields = groupFields;
	}

	public List getGroupFieldsList() {
		return groupFieldsList;
	}

	@SuppressWarnings("rawtypes")
	public void setGroupFieldsList(List groupFieldsList) {
		this.groupFieldsList = groupFieldsList;
	}

	public int getAheadtimeMins() {
		return aheadtimeMins;
	}

	public void setAheadtimeMins(int aheadtimeMins) {
		this.aheadtimeMins = aheadtimeMins;
	}

	public int getKeepMin() {
		return keepMin;
	}

	public void setKeepMin(int keepMin) {
		this.keepMin = keepMin;
	}

	public int getAlarmMin() {
		return alarmMin;
	}

	public void setAlarmMin(int alarmMin) {
		this.alarmMin = alarmMin;
	}

	
	public String getDimensionClassName() {
		return dimensionClassName;
	}

	public void setDimensionClassName(String dimensionClassName) {
		this.dimensionClassName = dimensionClassName;
	}
	

	public String getPretreatClassName() {
		return pretreatClassName;
	}

	public void setPretreatClassName(String pretreatClassName) {
		this.pretreatClassName = pretreatClassName;
	}

	public List<String> getDataChecks() {
		return dataChecks;
	}

	public void setDataChecks(List<String> dataChecks) {
		this.dataChecks = dataChecks;
	}

	@Override
	public String toString() {
		return "AccessHandleEntity [serviceName=" + serviceName + ", firstPos="
				+ firstPos + ", firstStr=" + firstStr + ", firstMap="
				+ firstMap + ", secondPos=" + secondPos + ", secondStr="
				+ secondStr + ", secondMap=" + secondMap + ", groupFields="
				+ groupFields + ", aheadtimeMins=" + aheadtimeMins
				+ ", keepMin=" + keepMin + ", alarmMin=" + alarmMin
				+ ", dimensionClassName=" + dimensionClassName
				+ ", pretreatClassName=" + pretreatClassName + "]";
	}

	/**
	 * The steps run in a fixed order: positions, then filter maps, then group fields and
	 * transforms, which reuse the attribute map. Every exception, including the specific
	 * AppExceptions thrown inside, is caught and rewrapped with a generic message, so the detailed
	 * message survives only as the cause. Each call appends to groupFieldsList again, so a second
	 * call on the same instance duplicates those entries.
	 */
	public HandleEntity convert() throws AppException {
		HashMap<String,Integer> dsAttrIndexMap = new HashMap<String, Integer>();
		try{
			MetaService metaService = MetaDataResource.getMetaService();
			List<DataSourceAttrEntity> attrList = metaService.getDataSourceAttrEntity(serviceName);
			for(DataSourceAttrEntity dataSourceAttr : attrList){
				// Upper-casing here and on every lookup makes name matching case-insensitive. If
				// two attributes upper-case to the same name, the later one in the list wins.
				dsAttrIndexMap.put(StringUtils.upperCase(dataSourceAttr.getFieldName()), dataSourceAttr.getFieldNumber());
			}
			
			if(firstPos!=null&&!"".equals(firstPos)){
				String str = StringUtils.upperCase(firstPos);
				if(!dsAttrIndexMap.containsKey(str)){
					throw new AppException("access service: "+serviceName+",handle config: firstPos is error, please check!");
				}
				// For example, firstPos "userId" matching attribute USERID with field number 4
				// sets firstPosI to 4.
				firstPosI = dsAttrIndexMap.get(str);
			}
			
			if(secondPos!=null&&!"".equals(secondPos)){
				String str = StringUtils.upperCase(secondPos);
				if(! dsAttrIndexMap.containsKey(str)){
					throw new AppException("access service: "+serviceName+",handle config: secondPos is error, please check!");
				}
				secondPosI = dsAttrIndexMap.get(str);
			}
			
			filterPosConvert();
			
			groupFieldsConvert(dsAttrIndexMap);
			
			// convert transforms
			transformsConvert(dsAttrIndexMap);
			
			return  this;
		}catch(Exception e){
			throw new AppException("access service: "+serviceName+",handle config error,please check!",e);
		}
	}

	private void filterPosConvert() throws Exception{
		
		// Only a resolved position gets a lookup map; while firstPosI is still -1, firstStr is
		// ignored.
		if(firstPosI > -1){
			String[] ips = StringUtil.split(firstStr, ",");
			for(int i=0;i<ips.length;i++){
				firstMap.put(ips[i], "");
			}
		}
		
		if(secondPosI>-1){
			String[] ips = StringUtil.split(secondStr,",");
			for(int i=0;i<ips.length;i++){
				secondMap.put(ips[i], "");
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void groupFieldsConvert(HashMap<String,Integer> dsAttrIndexMap) throws Exception{
		if(groupFields!=null && !"".equals(groupFields)){
			String[] fields = StringUtil.split(groupFields,"#");
			for(int j=0;j<fields.length;j++){
				if(j%2==0){
					if(!"".equals(fields[j])){
						groupFieldsList.add(fields[j]);
					}
				}else{
					String str = StringUtils.upperCase(fields[j]);
					int index = 0;
					if(!dsAttrIndexMap.containsKey(str)){
						throw new Exception("access service: "+serviceName+",handle config: groupFields is error, please check!");
					}
					index = dsAttrIndexMap.get(str);
					groupFieldsList.add(index);
				}
			}
		}
		
	}
	
	/**
	 * Each transform's destination column is resolved to its field number, and its mapper
	 * name/value pairs are copied into the transform's own map. An unknown column, or a null or
	 * empty mapper list, aborts conversion. A null transforms list leaves nothing to do.
	 */
	private void transformsConvert(HashMap<String,Integer> dsAttrIndexMap) throws Exception{
		if(transforms != null){
			for(TransformEntity transformE : transforms){
				String descCol = StringUtils.upperCase(transformE.getDestCol());
				if(dsAttrIndexMap.containsKey(descCol)){
					transformE.setIndex(dsAttrIndexMap.get(descCol));
					List<MapperEntity> mappers = transformE.getMappers();
					HashMap<String,String> map = transformE.getMap();
					
					if(mappers != null && mappers.size() >0){
						for(MapperEntity mapper :mappers){
							// A repeated mapper name overwrites the earlier pair, so the last one
							// is kept.
							map.put(mapper.getName(),mapper.getValue());
						}
					}else{
						throw new Exception("access service: "+serviceName+",handle config: mappers is null, please check!");
					}
				}else{
					throw new Exception("access service: "+serviceName+",handle config: descCol can not match dataSourceAttr's field, please check!");
				}
			}
		}
	}

}
