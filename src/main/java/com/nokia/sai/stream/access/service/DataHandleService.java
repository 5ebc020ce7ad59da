/*
 * Holds, per service, the pretreatment and dimension handler objects named in the access
 * configuration, and applies them to records. A single eagerly created instance is shared; init
 * builds the pretreat map and then the dimension map, each only while its field is null, and a
 * static lock makes the builders run one at a time and recheck under the lock. Each handler is
 * created by reflection and given a field-name to field-number map read from metadata. Building a
 * dimension map also parses the dimension client configuration, which prepare needs before it can
 * build the model service that doDimension passes on.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.dimension.client.DimensionClientAPI;
import com.nokia.sai.dimension.client.DimensionModelServiceBuilder;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;
import com.nokia.sai.stream.access.abs.DimensionServiceAbs;
import com.nokia.sai.stream.access.abs.PretreatServiceAbs;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.HandleEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.DataSourceAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.ExCounterEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DataHandleService implements Serializable {
	
    private static final long serialVersionUID = -7477161992176901121L;
    private static final AppLogger logger = AppLoggerFactory.getLogger(DataHandleService.class);
	
	/**
	 * Volatile so the unlocked null checks in init, doPretreat and doDimension see a map published
	 * by another thread; keys are service names, or service|dispatch when built by
	 * initDimExcounterMap.
	 */
	private volatile HashMap<String, DimensionServiceAbs> dimensionMap;
	private volatile HashMap<String, PretreatServiceAbs> pretreatMap;

    
    /**
     * Stays null until prepare runs after a dimension config has been parsed; doDimension passes
     * it on as is, null included.
     */
    private DimensionModelService dimensionModelService;
	/**
	 * Parsed on first need by initDimensionConfig and then reused by later builders and by
	 * prepare.
	 */
	private DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity;

	
	/**
	 * One static lock is shared by all three map builders, so they never run at the same time,
	 * even across instances.
	 */
	static final Lock lock = new ReentrantLock();
	
	// Eagerly created singleton instance.
	private static DataHandleService dataHandleService = new DataHandleService();
	
	public static DataHandleService getInstance() {
		return dataHandleService;
	}
	
	
	/**
	 * The null checks skip the lock on later calls, and the builders check again under the lock,
	 * so concurrent first calls build each map only once.
	 */
	public void init() throws AppException {
	    if (pretreatMap == null) {
            initPretreatMap();
        }
	    if (dimensionMap == null) {
            initDimDataSourceAttrMap();
        }
	}
	
    public void prepare() throws AppException {
		// A skipped or failed build leaves the service null, so a later call tries again; with no
		// parsed config nothing is built and no error is raised.
		if (dimensionModelService == null) {
			try {
				buildDimensionService();
			} catch (Exception e) {
				throw new AppException("", e);
			}
		}
	}
    
    private void buildDimensionService() throws Exception {
		if (dimensionConfigEntity != null) {
			dimensionModelService = DimensionModelServiceBuilder.build(dimensionConfigEntity.getDimensionConfig(), dimensionConfigEntity.getHdfsConfig(),
					dimensionConfigEntity.getZookeeperConfig(), dimensionConfigEntity.getGlobalConfig());
		}
	}
	
	public void initDimDataSourceAttrMap() throws AppException {
		try{
			lock.lock();
			
			// Another thread may have built the map while this one waited for the lock.
			if (dimensionMap != null) {
				return;
			}
			
			// The map is filled locally and assigned only after every handler is created, so
			// readers never see a partial map and a failure leaves the field null for a later
			// retry.
			HashMap<String, DimensionServiceAbs> builtMap = new HashMap<String, DimensionServiceAbs>();
	        MetaService metaService = MetaDataResource.getMetaService();
	        
	        List<HandleEntity> handleConfigs = AccessConfigParser.getInstance().getHandleConfigList();
	        for (HandleEntity handleE : handleConfigs) {
	            if (handleE.getDimensionClassName() != null && !"".equals(handleE.getDimensionClassName().trim())) {
	                
	            	// The dimension config is parsed only when some handle names a dimension
	            	// class, and then only once.
	            	if(dimensionConfigEntity == null){
		    			initDimensionConfig();
		    		}
	            	
	                String serviceName = handleE.getServiceName();
	                //get dataSourceAttrMap
	                List<DataSourceAttrEntity> attrList = metaService.getDataSourceAttrEntity(serviceName);
	                
	                HashMap<String, Integer> dataSourceAttrMap = new HashMap<String, Integer>();
	                for (DataSourceAttrEntity dataSourceAttr : attrList) {
	                    // If two attributes share a field name, the later one's number is kept.
	                    dataSourceAttrMap.put(dataSourceAttr.getFieldName(), dataSourceAttr.getFieldNumber());
	                }
	                
	                // The named class needs a no-arg constructor and must extend
	                // DimensionServiceAbs. Any failure aborts the whole init, and the map stays
	                // unset.
	                DimensionServiceAbs dimsionServce = (DimensionServiceAbs) Class.forName(handleE.getDimensionClassName()).newInstance();
	                dimsionServce.setMap(dataSourceAttrMap);
	                // A second handle with the same service name replaces the earlier handler.
	                builtMap.put(serviceName, dimsionServce);
	                logger.info("dimension init,serviceName:"+serviceName +",dimmentionClass:"+handleE.getDimensionClassName());
	            }
	        }
	        dimensionMap = builtMap;
	        
		} catch(Exception e) {
			throw new AppException("DimensionHandleService initDimDataSourceAttrMap error! ", e);
		} finally {
			lock.unlock();
		}
	}
	
	public void initDimExcounterMap() throws AppException {
		try{
			lock.lock();
			
			// This builder and initDimDataSourceAttrMap share dimensionMap, so whichever runs
			// first decides the key form and the other returns here.
			if (dimensionMap != null) {
				return;
			}
			
			// The field is set before the loop fills it, so a failure part way leaves a non-null,
			// partly filled map that later calls to either builder keep as is.
			dimensionMap = new HashMap<String, DimensionServiceAbs>();
	        MetaService metaService = MetaDataResource.getMetaService();
	        
	        List<OutputEntity> outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
	        for (OutputEntity outputE : outputConfigs) {
	            String serviceName = outputE.getServiceName();
	            for (DispatchEntity dispatchE : outputE.getDispatchs()) {
		            if (dispatchE.getDimClassName() != null && !"".equals(dispatchE.getDimClassName().trim())) {
		                
		            	if(dimensionConfigEntity == null){
			    			initDimensionConfig();
			    		}
		            	
		                // Keys join service and dispatch name, so service s1 with dispatch d1
		                // gives s1|d1, and doDimension must be called with that same form.
		                String key = serviceName + "|" + dispatchE.getDispatchName();
		                List<ExCounterEntity> excList = metaService.getExCounterEntity(serviceName, dispatchE.getExCounterCode());
		                
		                HashMap<String, Integer> excounterMap = new HashMap<String, Integer>();
		                for (ExCounterEntity excE : excList) {
		                    excounterMap.put(excE.getFieldName(), excE.getFieldNumber());
		                }
		                
		                DimensionServiceAbs dimsionServce = (DimensionServiceAbs) Class.forName(dispatchE.getDimClassName()).newInstance();
		                dimsionServce.setMap(excounterMap);
		                dimensionMap.put(key, dimsionServce);
		            }
	            }
	        }
		} catch(Exception e) {
			throw new AppException("DimensionHandleService initDimExcounterMap error! ", e);
		} finally {
			lock.unlock();
		}
	}
	
	public void initPretreatMap() throws AppException {
		try{
			lock.lock();
			
			if (pretreatMap != null) {
				return;
			}
			
			HashMap<String, PretreatServiceAbs> builtMap = new HashMap<String, PretreatServiceAbs>();
	        MetaService metaService = MetaDataResource.getMetaService();
	        
	        List<HandleEntity> handleConfigs = AccessConfigParser.getInstance().getHandleConfigList();
	        for (HandleEntity handleE : handleConfigs) {
	            if (handleE.getPretreatClassName() != null && !"".equals(handleE.getPretreatClassName().trim())) {
	                String serviceName = handleE.getServiceName();
	                //get dataSourceAttrMap
	                List<DataSourceAttrEntity> attrList = metaService.getDataSourceAttrEntity(serviceName);
	                
	                HashMap<String, Integer> dataSourceAttrMap = new HashMap<String, Integer>();
	                for (DataSourceAttrEntity dataSourceAttr : attrList) {
	                    dataSourceAttrMap.put(dataSourceAttr.getFieldName(), dataSourceAttr.getFieldNumber());
	                }
	                
	                // As with the dimension builder, the class needs a no-arg constructor and must
	                // extend PretreatServiceAbs, and any failure leaves pretreatMap null.
	                PretreatServiceAbs ps = (PretreatServiceAbs) Class.forName(handleE.getPretreatClassName()).newInstance();
	                ps.setMap(dataSourceAttrMap);
	                builtMap.put(serviceName, ps);
	                logger.info("pretreat init,serviceName:"+serviceName +",pretreatClass:"+handleE.getPretreatClassName());
	            }
	        }
	        pretreatMap = builtMap;
	        
		} catch (Exception e) {
			throw new AppException("DimensionHandleService initPretreatMap error! ", e);
		} finally {
			lock.unlock();
		}
	}
	
	private void initDimensionConfig() throws AppException {
		try{
			// A parse failure is rethrown, and inside a builder it aborts that whole builder.
			dimensionConfigEntity = DimensionClientAPI.parseConfig();
		} catch(Exception e) {
			throw new AppException("DimensionHandleService initDimensionConfig error! ", e);
		}
	}
	
	public <T> void doPretreat(String serviceName, T t) throws AppException {
		if(pretreatMap !=null && pretreatMap.containsKey(serviceName)){
			PretreatServiceAbs ps =pretreatMap.get(serviceName);
			// The result is assigned only to the local parameter, so callers see just the changes
			// pretreat makes to the object in place; services without a handler pass through
			// untouched.
			t = ps.pretreat(t);
		}
	}
	
	public <T> void doDimension(String key, T t) throws Exception{
		if(dimensionMap !=null && dimensionMap.containsKey(key)){
			DimensionServiceAbs dims = dimensionMap.get(key);
			// Keys with no handler are ignored; the model service passed here is null unless
			// prepare built it.
			dims.handleDimension(t, dimensionModelService);
		}
	}
	
	
}
