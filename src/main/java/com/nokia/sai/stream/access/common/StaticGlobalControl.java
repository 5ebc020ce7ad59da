/*
 * Holds process-wide static state: the host's address, name and process id, resolved once at class
 * load, plus ODM dimension data and a shared DimensionModelService. The init methods build that
 * service at most once and load each listed ODM into it, copying its entries into odmMap.
 * getOdmValue reads through the service and gives empty or null results until the service has been
 * built. getName2Index resolves attribute positions from MetaDataResource, not from state held
 * here.
 */
package com.nokia.sai.stream.access.common;

import com.nokia.sai.dimension.client.DimensionClientAPI;
import com.nokia.sai.dimension.client.DimensionModelServiceBuilder;
import com.nokia.sai.dimension.commons.exception.AppException;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;
import com.nokia.sai.stream.access.entity.KeyEntity;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmEntity;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StaticGlobalControl {
    private static final AppLogger logger = AppLoggerFactory
            .getLogger(StaticGlobalControl.class);
    /**
     * ip,hostname,进程号
     */
    public static String IP_STR = "127.0.0.1";
    public static String HOSTNAME = "localhost";
    public static String PID = "-1";
    /**
     * Fixed at class load; nothing here refreshes it.
     */
    public static long curTime = System.currentTimeMillis();
    public static int DB_STATUS = 0;
    /**
     * ODM Dimension
     */
    public static Object2ObjectMap<String, Object2ObjectMap<String, String[]>> odmMap;
    public static List<DatasourceOdmEntity> odmEntityList;
    public static Map<String, List<KeyEntity>> keyMap;
    public static boolean odmLoadStatus = false;
    public static boolean odmHdfsFlag = false;
    public static String ODM_MSG = "";
    public static int odmDataVersion = -1;
    /**
     * AttrValues存储的索引位置对应的Name
     */

    private static Map<String, Map<String, Integer>> exCounterAttrName2ArrIndexMap = new HashMap<>();
    
    public static DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity;
    public static DimensionModelService dimensionModelService;

    static {
        try {
            // A lookup failure here is only printed, which leaves the loopback and -1 defaults in
            // place; the maps below are created either way.
            IP_STR = InetAddress.getLocalHost().getHostAddress().toString();
            HOSTNAME = InetAddress.getLocalHost().getHostName();
            String name = ManagementFactory.getRuntimeMXBean().getName();
            // The runtime name is split on @ and the part before it is kept, e.g. 12345@node1
            // gives 12345.
            PID = name.split("@")[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        odmMap = new Object2ObjectOpenHashMap<>();
        odmEntityList = new ArrayList<DatasourceOdmEntity>();
        keyMap = new HashMap<>();

    }

    /**
     * 根据指标名称获取指标在value中的索引位置
     */
    public static int getName2Index(String serviceName, String attrName) throws Exception {
        // Two-step lookup, first by service name and then by attribute name; each miss raises an
        // Exception naming what was absent.
        Map<String, Integer> exCounterAttrName2IndexMap = MetaDataResource.getExCounterAttrName2ArrIndexMap().get(serviceName);
        if (exCounterAttrName2IndexMap == null) {
            throw new Exception("StaticGlobalControl getName2Index error, no exist dataSource = " + serviceName);
        }

        Integer index = exCounterAttrName2IndexMap.get(attrName);
        if (index == null) {
            throw new Exception("StaticGlobalControl getName2Index error, no exist attrName = " + attrName + "[dataSource=" + serviceName + "]");
        }

        return index;
    }
    public static void initDimensionModelService() throws Exception {
    	logger.info("StaticGlobalControl initDimensionModelService start...");
    	// Both null checks make repeated calls cheap: the config is parsed and the service built
    	// only on the first call, then reused.
    	if(dimensionConfigEntity==null){
    		dimensionConfigEntity = DimensionClientAPI.parseConfig();
    	}
    	if(dimensionModelService==null){
    		dimensionModelService = DimensionModelServiceBuilder.build(dimensionConfigEntity.getDimensionConfig(), dimensionConfigEntity.getHdfsConfig(), dimensionConfigEntity.getZookeeperConfig(), dimensionConfigEntity.getGlobalConfig());
    	}
    	logger.info("StaticGlobalControl initDimensionModelService end...");
    }
    /**
     * The parameter shadows the static field, so the passed config is used only to build the
     * service when none exists and is never stored.
     */
    public static void initDimensionModelService(DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity) throws Exception {
    	logger.info("StaticGlobalControl initDimensionModelService start...");
    	if(dimensionModelService==null){
    		dimensionModelService = DimensionModelServiceBuilder.build(dimensionConfigEntity.getDimensionConfig(), dimensionConfigEntity.getHdfsConfig(), dimensionConfigEntity.getZookeeperConfig(), dimensionConfigEntity.getGlobalConfig());
    	}
    	logger.info("StaticGlobalControl initDimensionModelService end...");
    }
    /**
     * Builds the service from the given config if needed, then for each entity initialises the ODM
     * from its name and SQL and merges all its entries into odmMap. The list parameter shadows the
     * static odmEntityList, which is left untouched. An exception from one ODM stops the loop,
     * with the earlier ODMs already loaded.
     */
    public static void initDimensionOdmInfo(List<DatasourceOdmEntity> odmEntityList,DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity) throws Exception {
    	logger.info("StaticGlobalControl initDimensionOdmInfo start...");
    	if(dimensionModelService==null){
    		initDimensionModelService(dimensionConfigEntity);
    	}
    	for(DatasourceOdmEntity odmE:odmEntityList){
	    	dimensionModelService.initOdmDimension(odmE.getOdmName(), odmE.getOdmSql());
	    	logger.info("StaticGlobalControl initDimensionOdmInfo success.. odmName:{},odmSql:{}",odmE.getOdmName(),odmE.getOdmSql());
	    	odmMap.putAll(dimensionModelService.getAllOdmMap(odmE.getOdmName()));
	    	logger.info("StaticGlobalControl initDimensionOdmInfo put data in odmMap success.. odmName:{}",odmE.getOdmName());
    	}
    	logger.info("StaticGlobalControl initDimensionOdmInfo end...");
    } 
    /**
     * Runs the same loading loop, but requires the service to exist already and otherwise throws
     * the dimension library's AppException.
     */
    public static void initDimensionOdmInfo(List<DatasourceOdmEntity> odmEntityList) throws AppException{
    	logger.info("StaticGlobalControl initDimensionOdmInfo start...");
    	if(dimensionModelService==null){
    		throw new AppException("StaticGlobalControl initDimensionOdmInfo fail...dimensionModelService is null.");
    	}	
    	for(DatasourceOdmEntity odmE:odmEntityList){
	    	dimensionModelService.initOdmDimension(odmE.getOdmName(), odmE.getOdmSql());
	    	logger.info("StaticGlobalControl initDimensionOdmInfo success.. odmName:{},odmSql:{}",odmE.getOdmName(),odmE.getOdmSql());
	    	odmMap.putAll(dimensionModelService.getAllOdmMap(odmE.getOdmName()));
	    	logger.info("StaticGlobalControl initDimensionOdmInfo put data in odmMap success.. odmName:{}",odmE.getOdmName());
    	}
    	logger.info("StaticGlobalControl initDimensionOdmInfo end.");
    }
    
    /**
     * Returns the element at position index of the array found for key, as a string. An absent
     * service, a failed lookup (which is logged), a null array, or an index at or past its length
     * all give an empty string. Example: a three-element array with index 2 returns its last
     * element, while index 3 returns an empty string.
     */
    public static String getOdmValue(String odmName, String key,int index){
    	if(dimensionModelService==null){
    		return "";
    	}
    	Object[] datas=null;
    	try {
			datas = dimensionModelService.handleDimension(odmName, null, key);
		} catch (AppException e) {
			logger.error("StaticGlobalControl getOdmValue by odmName:{},key:{},index:{} error,", odmName,key,index, e);
		}
    	if(datas!=null&&datas.length>index){
    		return datas[index].toString();
    	}
    	return "";
    }   
    /**
     * Returns the whole array for key, or null when the service is absent or the lookup fails; a
     * failure is logged, not thrown.
     */
    public static Object[] getOdmValue(String odmName, String key){
    	if(dimensionModelService==null){
    		return null;
    	}
    	Object[] datas=null;
    	try {
			datas = dimensionModelService.handleDimension(odmName, null, key);
		} catch (AppException e) {
			logger.error("StaticGlobalControl getOdmValue by odmName:{},key:{} error,", odmName,key, e);
		}
    	return datas;
    }
}
