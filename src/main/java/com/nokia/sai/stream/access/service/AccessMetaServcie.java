/*
 * Turns per-service data-file metadata into per-service lists of column and function entries used
 * for filtering. The getDataFileMap variants fetch the data-file rows for a set of service names
 * in one MetaService call and group them by service name. One variant keeps all rows, one keeps
 * only non-NOMETA rows and one keeps only NOMETA rows. getAttrFuncMap joins such a grouping with
 * each service's attribute list and attaches ODM column details or a reflectively created
 * DataFilterAdapter to each entry. getOdmList then picks out the ODM entities referenced by
 * entries that getAttrFuncMap produced, so it works on that method's result.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.MetaAttrFuncEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.entity.DataFileEntity;
import com.nokia.sai.stream.core.metadata.entity.DataSourceAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmEntity;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmMap;
import com.nokia.sai.stream.core.interfaces.service.DataFilterAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccessMetaServcie implements Serializable {

	private static final long serialVersionUID = 5294629802575753717L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(AccessMetaServcie.class);

	/**
	 * get DataSourceAttrFunc map
	 * 
	 * @param metaService
	 * @param dataSourceAttrMap
	 * @param dataFileMap
	 * @return
	 * @throws AppException
	 */
	public HashMap<String, List<MetaAttrFuncEntity>> getAttrFuncMap(MetaService metaService, Map<String, List<DataSourceAttrEntity>> dataSourceAttrMap, HashMap<String, List<DataFileEntity>> dataFileMap) throws AppException {
	    
		HashMap<String, List<MetaAttrFuncEntity>> attrFuncMap = new HashMap<String, List<MetaAttrFuncEntity>>();
		
		// Only services that are keys of dataSourceAttrMap are processed; a service present only
		// in dataFileMap is ignored.
		for (String serviceName : dataSourceAttrMap.keySet()) {
			
			List<DataSourceAttrEntity> dsattrList = dataSourceAttrMap.get(serviceName);
			List<DataFileEntity> dfList = dataFileMap.get(serviceName);
			// A service missing from either map, or mapped to null, is logged and left out of the
			// result entirely rather than mapped to an empty list.
			if (dsattrList == null || dfList == null) {
				logger.warn("AccessMetaServcie service : " + serviceName + "'s dataSourceAttrFunc is null! ");
				continue;
			}
			
			// The list gets one entry per data-file row, in the order of the service's data-file
			// list.
			List<MetaAttrFuncEntity> attrFuncList = new ArrayList<MetaAttrFuncEntity>();
			
			for (DataFileEntity dataFileE : dfList) {
			    
			    MetaAttrFuncEntity metaAttrFuncE = new MetaAttrFuncEntity();
			    metaAttrFuncE.setColumnX(dataFileE.getColumnX());
                metaAttrFuncE.setColumnY(dataFileE.getColumnY());
                metaAttrFuncE.setFunction(dataFileE.getFunction());
				
                //create Adapter
                String adapterString = dataFileE.getFunction();
                String extPars = dataFileE.getExtPars();
				
				DataFilterAdapter adapter;
				
				// Switching on a String needs a non-null function, so a row with a null function
				// throws NullPointerException here, outside any AppException wrapping; NOMETA and
				// KEY rows become plain entries, and any other value is taken as a class name.
				switch (adapterString) {
				    case "ODM":
                            try {
                                // The first attribute of field type 4 whose field number equals
                                // the entry's Y column supplies the ODM link, and the loop stops
                                // there; with no match the entry is still added, just without ODM
                                // oid or column.
                                for (DataSourceAttrEntity dsattrE : dsattrList) {
                                    //set ODM info
                                    if (dsattrE.getFieldType() == 4 && metaAttrFuncE.getColumnY() == dsattrE.getFieldNumber()) {
                                        logger.info("ODM:" + serviceName + " " + dsattrE.getFieldNumber() + " " + dsattrE.getFieldType() + " " + dsattrE.getOid());
                                        // Only the first ODM mapping of the attribute is used; an
                                        // empty mapping list throws IndexOutOfBoundsException,
                                        // which the catch below turns into an AppException.
                                        DatasourceOdmMap odmMapE = metaService.getMetaDatasourceOdmMap(dsattrE.getOid()).get(0);
                                        long metaOdmCol = odmMapE.getOdmColIndex();
                                        long metaOdmOid = odmMapE.getDatasourceOdmOid();
                                        logger.info("ODM DETAIL:" + serviceName + " " + metaOdmCol + " " + metaOdmOid);
                                        metaAttrFuncE.setOdmOid(String.valueOf(metaOdmOid));
                                        // Going through a string means a column index outside int
                                        // range throws NumberFormatException instead of being
                                        // truncated, and that also ends up as an AppException.
                                        metaAttrFuncE.setOdmCol(Integer.parseInt(String.valueOf(metaOdmCol)));
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                throw new AppException("ODM load error,", e);
                            }
				        attrFuncList.add(metaAttrFuncE);
                        break;
				        
				    case "NOMETA":
				        attrFuncList.add(metaAttrFuncE);
				        logger.info("serviceName:"+serviceName+" adpter:"+adapterString);
				        break;
				        
				    case "KEY":
                        attrFuncList.add(metaAttrFuncE);
                        break;
                        
				    default:
				        try {
				            // The function value must name a class with an accessible no-arg
				            // constructor that implements DataFilterAdapter; it is initialised
				            // with the row's extra parameters before being attached, and any
				            // reflection, cast or init failure aborts the whole call.
				            adapter = (DataFilterAdapter) Class.forName(adapterString).newInstance();
				            adapter.init(extPars);
				            logger.info("serviceName:"+serviceName+" adpter:"+adapterString);
				        } catch (Exception e) {
                            throw new AppException(adapterString + " cast to DataFilterAdapter error!", e);
                        }
                        
                        metaAttrFuncE.setAdapter(adapter);
                        attrFuncList.add(metaAttrFuncE);
				    
				}
			}
			
			attrFuncMap.put(serviceName, attrFuncList);
		}
		
		return attrFuncMap;
	}
	
	
	/**
	 * get DataFileEntity map
	 * 
	 * @param metaService
	 * @param serviceNames
	 * @throws AppException
	 */
	public HashMap<String, List<DataFileEntity>> getDataFileMap(MetaService metaService, Set<String> serviceNames) throws AppException {
		
		HashMap<String, List<DataFileEntity>> dataFileMap = new HashMap<String, List<DataFileEntity>>();
		// A single metadata query covers all service names, and its rows are then split by
		// comparing their service name.
		List<DataFileEntity> list = metaService.getDataFileEntity(serviceNames);
		
		for (String serviceName : serviceNames) {
			List<DataFileEntity> tmpList = new ArrayList<DataFileEntity>();
			for (DataFileEntity dataFileE : list) {
				if (serviceName.equals(dataFileE.getServiceName())) {
					tmpList.add(dataFileE);
				}
				// The put sits inside the row loop, so a service gets a key only when the fetched
				// list is non-empty, and then maps to its own, possibly empty, list; with no rows
				// at all the map is empty and getAttrFuncMap skips every service.
				dataFileMap.put(serviceName, tmpList);
			}
		}
		
		return dataFileMap;
	}
	
	
	/**
	 * get DataFileEntity map without NOMETA entries
	 * 
	 * @param metaService
	 * @param serviceNames
	 * @throws AppException
	 */
	public HashMap<String, List<DataFileEntity>> getDataFileMap4Func(MetaService metaService, Set<String> serviceNames) throws AppException {
		
		HashMap<String, List<DataFileEntity>> dataFileMap = new HashMap<String, List<DataFileEntity>>();
		List<DataFileEntity> list = metaService.getDataFileEntity(serviceNames);
		
		for (String serviceName : serviceNames) {
			List<DataFileEntity> tmpList = new ArrayList<DataFileEntity>();
			for (DataFileEntity dataFileE : list) {
				if (serviceName.equals(dataFileE.getServiceName())) {
				    // The continue also skips the put for that row, so a service still gets a key
				    // only if at least one fetched row, of any service, reaches the put.
				    if ("NOMETA".equals(dataFileE.getFunction())) {
                        continue;
                    }
					tmpList.add(dataFileE);
				}
				dataFileMap.put(serviceName, tmpList);
			}
		}
		
		return dataFileMap;
	}
	
	/**
	 * get DataFileEntity map for nometa
	 * 
	 * @param metaService
	 * @param serviceNames
	 * @throws AppException
	 */
	public HashMap<String, List<DataFileEntity>> getDataFileMap4NoMeta(MetaService metaService, Set<String> serviceNames) throws AppException {
		
		HashMap<String, List<DataFileEntity>> dataFileMap = new HashMap<String, List<DataFileEntity>>();
		List<DataFileEntity> list = metaService.getDataFileEntity(serviceNames);
		
		for (String serviceName : serviceNames) {
			List<DataFileEntity> tmpList = new ArrayList<DataFileEntity>();
			for (DataFileEntity dataFileE : list) {
				if (serviceName.equals(dataFileE.getServiceName())) {
				    // Rows of this service whose function is not NOMETA are skipped, while rows of
				    // other services still reach the put, so the service can end up mapped to an
				    // empty list.
				    if (!"NOMETA".equals(dataFileE.getFunction())) {
                        continue;
                    }
					tmpList.add(dataFileE);
				}
				dataFileMap.put(serviceName, tmpList);
			}
		}
		
		return dataFileMap;
	}
	
	

    /**
     * Generate List<DatasourceOdmEntity> by attrFuncMap
     * 
     * @param metaService
     * @param attrFuncMap
     */
    public List<DatasourceOdmEntity> getOdmList(MetaService metaService, HashMap<String, List<MetaAttrFuncEntity>> attrFuncMap) throws AppException {
        
        // Every ODM entity is fetched and then narrowed to those whose oid equals some entry's ODM
        // oid.
        List<DatasourceOdmEntity> datasourceOdmEntityList = metaService.getDatasourceOdmEntity();
        List<DatasourceOdmEntity> tmpOdms = new ArrayList<DatasourceOdmEntity>();
        
        for (String serviceName : attrFuncMap.keySet()) {
            List<MetaAttrFuncEntity> list = attrFuncMap.get(serviceName);
            // The inner loop breaks at the first matching entry, so an ODM entity is added at most
            // once per service, but once for each service that references it; services A and B
            // both pointing at oid 7 put entity 7 in the list twice, in map key order, then
            // fetched ODM order.
            for (DatasourceOdmEntity odme : datasourceOdmEntityList) {
                for (MetaAttrFuncEntity mfe : list) {
                    // Entries for which getAttrFuncMap set no ODM oid are passed over here; a
                    // non-numeric oid string would make Long.valueOf throw NumberFormatException.
                    if (mfe.getOdmOid() != null && !"".equals(mfe.getOdmOid())) {
                        if (odme.getOid() == Long.valueOf(mfe.getOdmOid()).longValue()) {
                            tmpOdms.add(odme);
                            break;
                        }
                    }
                }
            }
        }
        
        datasourceOdmEntityList = tmpOdms;
        
        return datasourceOdmEntityList;
    }
}
