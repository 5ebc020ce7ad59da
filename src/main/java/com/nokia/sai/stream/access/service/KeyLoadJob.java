/*
 * Quartz job that reloads data source keys through a new LoadDataSourceKeyService on each run. A
 * static lock lets only one run load at a time across all instances, and failures are only logged.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.quartz.QuartzJobI;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class KeyLoadJob implements QuartzJobI {

	private static final Lock lock = new ReentrantLock();
    private static final AppLogger logger = AppLoggerFactory.getLogger(OdmLoadJob.class);
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// Taken before the try, so the unlock in finally always releases a held lock; a second
		// trigger waits here until the first run finishes.
		lock.lock();
		LoadDataSourceKeyService loadDataSourceKeyService = null;
		try {
			logger.info("KeyLoadJob load key start...");
			loadDataSourceKeyService = new LoadDataSourceKeyService();
			loadDataSourceKeyService.loadMetaDataSourceKey();
			logger.info("KeyLoadJob load key success...");
		} catch (Exception e) {
			// Errors are not rethrown, so execute returns normally to the scheduler.
			logger.error("KeyLoadJob load key fail,",e);
		}finally{
			loadDataSourceKeyService=null;
			lock.unlock();
		}
	}

}
