/*
 * Keeps one process-wide Druid connection pool in a static field and hands out connections from
 * it. createDataSource builds the pool only once, and later calls do nothing even with different
 * settings. reCreateDataSource swaps in a pool built from new settings and closes the old one.
 * Errors in all three methods are logged and swallowed.
 */
package com.nokia.sai.stream.core.support.durid;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DruidOperator {
	private static final AppLogger logger = AppLoggerFactory.getLogger(DruidOperator.class);
	private static DruidDataSource dataSource = null;
	private static final Lock lock = new ReentrantLock();

	public static void createDataSource(Map<String, String> dbConfigMap) {
		// Checked once without the lock and again under it, so only one thread builds the pool.
		if (dataSource == null) {
			try {
				lock.lock();
				if (dataSource == null) {
					dataSource = (DruidDataSource) DruidDataSourceFactory.createDataSource(dbConfigMap);
				}
			} catch (Exception e) {
				// If the factory throws, dataSource stays null and a later call may try again.
				logger.error("DruidOperator createDataSource exception: ", e);
			} finally {
				lock.unlock();
			}
		}
	}

	public static DruidPooledConnection getConnection() {
		DruidPooledConnection conneciton = null;
		try {
			// Before a successful createDataSource, dataSource is null; the resulting
			// NullPointerException is caught and null is returned.
			conneciton = dataSource.getConnection();
		} catch (Exception e) {
			logger.error("DataSourceResource getConnection error : ", e);
		}
		return conneciton;
	}

	public static void reCreateDataSource(Map<String, String> dbConfigMap) {
		try {
			// Locks on the current pool object; if no pool exists yet, this throws
			// NullPointerException, which is caught and logged.
			synchronized (dataSource) {
				DruidDataSource oldDataSource = dataSource;
				// The new pool is built before the old one closes, so a failed build leaves the
				// old pool in place and open.
				dataSource = (DruidDataSource) DruidDataSourceFactory.createDataSource(dbConfigMap);
				oldDataSource.close();
			}
			logger.info("DataSourceResource reCreateDataSource success...");
		} catch (Exception e) {
			logger.error("DataSourceResource reCreateDataSource error : ", e);
		}

	}

	public static void main(String[] args) throws IOException, AppException {
	}
}
