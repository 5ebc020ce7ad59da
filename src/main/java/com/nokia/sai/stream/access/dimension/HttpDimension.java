/*
 * Fills each record's ECELL_OID column with the OID of the ecell named by its CELL_ID column.
 * doPrepare caches the dimension service and the per-service field map. doExecute finds the
 * record's column map, reads the cell value and passes it to writeEcellOid, which builds an Ecell,
 * has the dimension service handle it, and writes the ecell's OID back into the record as text.
 * Any exception is rethrown as AppException.
 */
package com.nokia.sai.stream.access.dimension;

import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;
import com.nokia.sai.dimension.model.Ecell;
import com.nokia.sai.stream.access.abs.AbsStep;
import com.nokia.sai.stream.access.context.BatchParameters;
import com.nokia.sai.stream.access.context.StepContext;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class HttpDimension extends AbsStep{

	private static final long serialVersionUID = -5563499226911920768L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(HttpDimension.class);
	/**
	 * Set in doPrepare from the step context and used for every record's ecell lookup.
	 */
	private DimensionModelService dimensionModelService;
	private HashMap<String, Map<String, Integer>> dataSourceAttrFieldMap;
	
	@Override
	public void init() throws AppException {
	}

	@Override
	public void doPrepare(StepContext stepContext) throws AppException {
		dimensionModelService = stepContext.getDimensionModelService();
		dataSourceAttrFieldMap = stepContext.getDataSourceAttrFieldMap();
	}

	@Override
	public QueueEntity doExecute(BatchParameters batchParameters,
			QueueEntity queueEntity) throws AppException {
		try{
			String serviceName = "";
			// Batch parameters take precedence over the record for choosing the service's column
			// map.
			if(batchParameters != null){
				serviceName = batchParameters.getServiceName();
			}else{
				serviceName = queueEntity.getServiceName();
			}
			if(!dataSourceAttrFieldMap.containsKey(serviceName)){
				throw new Exception("HttpDimension dataSourceAttrFieldMap do not contain service:" + serviceName);
			}
			Map<String, Integer> attrFieldMap = dataSourceAttrFieldMap.get(serviceName);
			String[] attrDatas = queueEntity.getDataSplit();
			
			// If ECELL_OID has no mapping, unboxing the null index inside writeEcellOid throws, and
			// the catch below wraps that in AppException.
			if(!attrFieldMap.containsKey("CELL_ID")) {
				throw new Exception("HttpDimension attrFieldMap do not contain field:CITY");
			}
			// The value at this index is passed as-is, so an empty or null cell is still sent to
			// the dimension service.
			int index = attrFieldMap.get("CELL_ID");
			writeEcellOid(attrDatas[index], dimensionModelService,attrFieldMap,queueEntity);
			return queueEntity;
		}catch(Exception e){
			throw new AppException("HttpDimension error,",e);
		}
	}

	/**
	 * attrFieldMap is a raw Map, so get returns Object and the result has to be cast to Integer.
	 */
	private void writeEcellOid(String ecellId, DimensionModelService dimensionModelService,Map attrFieldMap,QueueEntity queueEntity)
			throws Exception {
		Ecell ecell =(Ecell) com.nokia.sai.dimension.model.Ecell.getInstance(Ecell.class);
		ecell.setWriteTable(true);
		ecell.setEcellEciCode(ecellId, true);
		// The return value is ignored, and the OID is read afterwards from this same ecell object.
		dimensionModelService.handleDimension(ecell);
		
		int index = (Integer) attrFieldMap.get("ECELL_OID");
		// Writes into the same array doExecute read from, and whatever OID the ecell holds is
		// stored as its decimal text.
		queueEntity.getDataSplit()[index] =  String.valueOf(ecell.getOid());
	}

}
