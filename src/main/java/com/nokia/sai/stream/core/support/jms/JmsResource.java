/*
 * Loads JMS settings from the commons jmsConfig.xml file under the configured path, then turns
 * each producer entry into a sender keyed by its service name. The first instance to run open
 * becomes a process-wide singleton, and the static getter hands its sender map to the rest of the
 * program. init must run before open, because open reads the parsed config.
 */
package com.nokia.sai.stream.core.support.jms;

import com.nokia.sai.stream.core.config.jms.JmsConfig;
import com.nokia.sai.stream.core.config.jms.JmsConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.resource.IResource;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.JmsSenderService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JmsResource implements IResource{
	private static final long serialVersionUID = -4450993393861616019L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(JmsResource.class);
	/**
	 * Set by the first call that enters the locked section of open and stays null until then, so
	 * getJmsSenderService throws NullPointerException before any open.
	 */
	private static JmsResource singleJmsResource;
	private JmsConfig jmsConfig;
	private transient Map<String, JmsSenderService> jmsSenderMap;
	private static final Lock lock = new ReentrantLock();

	@Override
	public void init() throws AppException {
		JmsConfigParser parser = new JmsConfigParser();
		jmsConfig = parser.getConfig(Constants.CONFIG_PATH+"commons/jmsConfig.xml");
	}

	@Override
	public void open() throws AppException {
		// This fast path skips the lock once a singleton exists. The second check inside the lock
		// stops two threads that both passed this test from each building a map.
		if (null != singleJmsResource) {
			return;
		}
		try {
			lock.lock();
			if (null != singleJmsResource) {
				return;
			}
			singleJmsResource = this;
			jmsSenderMap = new HashMap<String, JmsSenderService>();
			if(jmsConfig.getProducerList()!=null && jmsConfig.getProducerList().size()>0){
				for (MqThemeEntity config : jmsConfig.getProducerList()) {
					JmsSenderService service = new JmsSenderServiceImpl(config);
					// If a later producer entry has the same service name, its sender replaces the
					// earlier one in the map.
					jmsSenderMap.put(config.getServiceName(), service);
				}
			}
		} catch (Exception e) {
			// If building a sender throws, the singleton stays assigned and keeps only the senders
			// built so far; the error is logged and open returns normally.
			logger.error("MetaDataResource open error : ", e);
			return;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void setParams(List<ParamDefConfig> params) {
	}

	public static Map<String, JmsSenderService> getJmsSenderService() {
		return singleJmsResource.jmsSenderMap;
	}

}
