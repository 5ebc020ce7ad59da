/*
 * Lazily chooses and holds one process-wide MetaService and IClient, picking REST or non-REST
 * implementations from GlobalConfig. getClient and getMetaService use double-checked locking: a
 * volatile read returns an existing instance without locking; otherwise both serialize on one
 * shared ReentrantLock and call init, which sets both fields in a single pass. Once restFlag is
 * set, later init calls reuse it, and it and clientModel are public, so other code can preset them
 * before the first call.
 */
package com.nokia.sai.stream.core.metadata.util;

import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.IClient;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.meta.client.DirectClient;
import com.nokia.sai.stream.core.meta.client.MicroClient;
import com.nokia.sai.stream.core.metadata.service.MetaServiceImpl;
import com.nokia.sai.stream.core.metadata.service.MetaServiceRestImpl;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MetaUtil {
	private static final AppLogger logger = AppLoggerFactory
			.getLogger(MetaUtil.class);
	private static volatile MetaService metaService = null;
	private static volatile IClient client;
	public static String clientModel;
	public static Boolean restFlag = null;
	private final static Lock lock = new ReentrantLock();

	public static IClient getClient() throws AppException {
		if (client != null) {
			return client;
		}
		lock.lock();
		try {
			if (client == null) {
				init();
			}
		} finally {
			lock.unlock();
		}
		return client;
	}

	public static MetaService getMetaService() throws AppException {
		if (metaService != null) {
			return metaService;
		}
		lock.lock();
		try {
			if (metaService == null) {
				init();
			}
		} finally {
			lock.unlock();
		}
		return metaService;

	}

	private static void init() throws AppException{
		try {
			// Only a meta.service.model value equal to rest, ignoring case (REST, Rest), selects
			// REST; a missing key or any other value leaves restFlag false.
			if (restFlag == null) {
				restFlag = false;
				if (GlobalConfig.getConfigByKey("meta.service.model") != null) {
					String metaModel = GlobalConfig.getConfigByKey(
							"meta.service.model");
					if ("rest".equalsIgnoreCase(metaModel)) {
						restFlag = true;
					}
				}
			}

			if (restFlag) {
				// In REST mode the client model is always direct, so a DirectClient is built. In
				// non-REST mode clientModel keeps whatever value it already had, and if that is
				// neither direct nor micro no client is created and getClient returns null.
				clientModel = "direct";
				if (clientModel == null) {
					if (GlobalConfig.getConfigByKey("meta.rest.client.model") != null) {
						String clentModel = GlobalConfig.getConfigByKey(
								"meta.rest.client.model");
						if ("micro".equalsIgnoreCase(clentModel))
							clientModel = "micro";
					}
				}
			}

			if (client == null) {
				if ("direct".equals(clientModel)) {
					client = new DirectClient();
					logger.info(
							"MetaUtil clientModel-->direct");
				} else if ("micro".equals(clientModel)) {
					client = new MicroClient();
					logger.info(
							"MetaUtil clientModel-->micro");
				}
			}
			// metaService is reassigned on every init run, so a getClient call that finds client
			// null also replaces an existing metaService with a new instance.
			if (restFlag) {
				metaService = new MetaServiceRestImpl();
				logger.info(
						"MetaUtil metaService-->MetaServiceRestImpl");
			} else {
				metaService = new MetaServiceImpl();
				logger.info(
						"MetaUtil metaService-->MetaServiceImpl");
			}
		} catch (Exception e) {
			throw new AppException("",e);
		}
		
	}

}
