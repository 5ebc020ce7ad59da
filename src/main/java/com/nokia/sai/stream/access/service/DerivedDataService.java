/*
 * Applies each configured derivation for a service to a split line, in list order: it reads column
 * x, transforms the value through a pluggable adapter, an ODM dimension lookup or key encryption,
 * and writes the result into column y. Results go back into the same array, so a later derivation
 * can read a column an earlier one wrote. The method returns 1 when every entry succeeds and 0 at
 * the first failure, and writes already made stay in place.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.entity.KeyEntity;
import com.nokia.sai.stream.access.entity.MetaAttrFuncEntity;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.interfaces.service.DataFilterAdapter;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DerivedDataService {
	
	private static final AppLogger logger = AppLoggerFactory.getLogger(DerivedDataService.class);

	private HashMap<String, List<MetaAttrFuncEntity>> map;
	
	private Object2ObjectMap<String, Object2ObjectMap<String, String[]>> curMap;
	
	public DerivedDataService(HashMap<String, List<MetaAttrFuncEntity>> map,Object2ObjectMap<String, Object2ObjectMap<String, String[]>> odmMap){
		this.map = map;
		this.curMap = odmMap;
	}
	
	//对分隔后的数据逐列应用派生函数，结果写入目标列
	public int derivedData(QueueEntity queueEntity,String serviceName,String fileName,long dateDataLong) throws Exception{
		
		int n = 0;
		MetaAttrFuncEntity attrFuncEntity = null;
		// serviceName must have a list in map, and that list is cast to ArrayList.
		ArrayList<MetaAttrFuncEntity> array = (ArrayList<MetaAttrFuncEntity>)map.get(serviceName);
		String fieldValue = "";
		n = array.size();
		String[] tempSub = queueEntity.getDataSplit();
		int attrSize = tempSub.length;
		
		for(int j=0;j<n;j++){
			attrFuncEntity = array.get(j);
			int x = attrFuncEntity.getColumnX();
			int y = attrFuncEntity.getColumnY();
			fieldValue = "";
			// Only y is checked against the field count; an out-of-range x throws inside the try
			// below and is logged as a function failure.
			if(y>=attrSize){
				logger.error("function fail--service:"+serviceName+" columnY:"+y+" out of maxindex:"+(attrSize-1)+",please confim datasourceAttr's subindex is in order!");
				return 0;
			}
			try{
				// 1、Split 获取要处理的属性值
				fieldValue = tempSub[x];
			
				// 2、DERIVED 处理属性值，包括：ODM、KEY等
				if(attrFuncEntity.getFunction().indexOf("com.jalrorio.")>-1){
					DataFilterAdapter adapter = attrFuncEntity.getAdapter();
					try {
						String extPars = attrFuncEntity.getExtPars();
						fieldValue = adapter.handleBuffer(tempSub,fieldValue,x,serviceName,extPars);
						if(fieldValue==null) {
							logger.error("function fail--service:"+serviceName+" columnY:"+y+" data:"+fieldValue+" "+attrFuncEntity.getFunction()+" "+fileName+" "+queueEntity.getLineNum());
							return 0;
						}
					} catch (Exception e) {
						logger.error("function fail--service:"+serviceName+" columnY:"+y+" data:"+fieldValue+" "+attrFuncEntity.getFunction()+" "+fileName+" "+queueEntity.getLineNum(),e);
						return 0;
					}
				}else if("ODM".equals(attrFuncEntity.getFunction())){
					fieldValue = StaticGlobalControl.getOdmValue(attrFuncEntity.getOdmOid(), fieldValue, attrFuncEntity.getOdmCol());
					// An empty lookup result falls back to column 0 under the odm_df key of the
					// same dimension.
					if("".equals(fieldValue)) fieldValue = StaticGlobalControl.getOdmValue(attrFuncEntity.getOdmOid(), "odm_df", 0);
				}else if("KEY".equals(attrFuncEntity.getFunction())){
					// Empty, single-space and NULL values skip the assignment, so column y keeps
					// its old content.
					if("".equals(fieldValue)||" ".equals(fieldValue)||"NULL".equals(fieldValue)) continue;
					List<KeyEntity> keyList = StaticGlobalControl.keyMap.get(attrFuncEntity.getKeyOid());
					if(keyList!=null){
						for(KeyEntity keyEntity:keyList){
							// Only the first key whose minTime is at or before the record time
							// encrypts the value into a hex string. If no key qualifies, the value
							// is copied unchanged, and an encryption error writes an empty string.
							if(dateDataLong >= keyEntity.getMinTime()){
								try {
									byte[] bt = keyEntity.getCipher().doFinal(fieldValue.getBytes());
				    				fieldValue = AESencrp.byte2HexStr(bt);
								} catch (Exception e) {
									logger.error("service:"+serviceName+" columnY:"+y+" data:"+fieldValue+" ASCII encode error,",e);
									fieldValue = "";
								}
				    			break;
							}
						}
					}
				}else{
					// Unrecognised functions leave column y untouched.
					continue;
				}
			}catch(Exception e){
				logger.error("function fail--service:"+serviceName+" columnY:"+y+" data:"+fieldValue+" "+attrFuncEntity.getFunction()+" "+fileName+" "+queueEntity.getLineNum(),e);
				return 0;
			}
			tempSub[y]=fieldValue;
		}
		return 1;
	}

}
