/*
 * Refreshes the in-memory ODM data on a schedule. Each run copies the ODM definitions held in
 * StaticGlobalControl, reloads them from the database to files and then from files into memory
 * through DimloadHandle, and logs the outcome.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmEntity;
import com.nokia.sai.stream.core.support.quartz.QuartzJobI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that reloads the configured ODM data from the database into memory.
 */
public class OdmLoadJob implements QuartzJobI{
	
	/**
	 * Static, so all job instances share it and overlapping runs wait for each other.
	 */
	private static final Lock lock = new ReentrantLock();
	private static final AppLogger logger = AppLoggerFactory.getLogger(OdmLoadJob.class);
	public OdmLoadJob() {
	}
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		lock.lock();
		DimloadHandle dimloadHandle=null;
		try{
			logger.info("OdmLoadJob reload odm start...");
			dimloadHandle= new DimloadHandle();
			// Works on a copy of the entries present at this moment; an empty global list gives an
			// empty copy.
			List<DatasourceOdmEntity> odmEntityList = new ArrayList<DatasourceOdmEntity>();
			if(StaticGlobalControl.odmEntityList.size() != 0){
				for (DatasourceOdmEntity odmEntity : StaticGlobalControl.odmEntityList) {
					odmEntityList.add(odmEntity);
					logger.info("OdmLoadJob reload odm:"+odmEntity.getOdmName());
				}
			}
			// The file result of the database reload feeds the memory load.
			dimloadHandle.dimReLoadFile2Mem(dimloadHandle.dimReLoadDB2File(odmEntityList));
			logger.info("OdmLoadJob reload odm success...");
		}catch(Exception e) {
			// Exceptions are logged and not rethrown, so Quartz does not see the run fail.
			logger.error("OdmLoadJob reload odm fail,",e);
		}finally{
			dimloadHandle = null;
			lock.unlock();
		}
	}
}
