/*
 * Reads this inputer's parameters and global settings, picks which ODM datasource definitions to
 * export, looks up the HDFS and JMS settings they need, and hands everything to a background
 * loader thread. setParams must run before init, because init rejects a missing or blank
 * hdfsService. init must run before open, because open starts the loader only when init built the
 * ODM map. The same loader object is also registered with the message service so it can receive
 * reload and request messages. close, reset and setGroupings do nothing.
 */
package com.nokia.sai.stream.access.inputer;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfigParser;
import com.nokia.sai.stream.core.config.jms.JmsConfig;
import com.nokia.sai.stream.core.config.jms.JmsConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.inputer.IInputer;
import com.nokia.sai.stream.core.framework.message.MessageService;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmEntity;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OdmLoad2HdfsInputer implements IInputer {
	private static final long serialVersionUID = -1072724915884188876L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(OdmLoad2HdfsInputer.class);
	
	private HdfsConfig hdfsConfig;
	/**
	 * Keyed by ODM name. It stays null when metadata returns no ODM entries, and open uses that to
	 * skip starting the loader.
	 */
	private Map<String, DatasourceOdmEntity> odmMap;
	/**
	 * The JMS consumer entry whose service name is odm.config.load; the loader builds its sender
	 * from it.
	 */
	private MqThemeEntity jmsSenderConfig;
	
	private String hdfsService;
	/**
	 * Optional filter. When it is null or empty, every ODM returned by metadata is loaded.
	 */
	private String[] odmNames;
	/**
	 * Reload period in milliseconds: 24*60*60*1000 = 86,400,000 ms. init overrides it from a value
	 * given in hours.
	 */
	private Long dimUpdatePeriod = 24*60*60*1000L; //reload interval is 24 hours
	/**
	 * Schedule string passed to the loader. A non-empty value switches the loader from
	 * period-based to timer-based reloads.
	 */
	private String odmLoadTimer;
	/**
	 * Becomes the isLoad2Local flag of the startup load. True writes through a temporary file and
	 * replaces existing csv files; false leaves ODMs whose csv already exists untouched.
	 */
	private boolean firstLoadFlag = true;
	
	public void setParams(List<ParamDefConfig> params) {
		// Unrecognised parameter names are ignored. If a name repeats, the last value wins.
		for (ParamDefConfig param : params) { 
			if ("hdfsService".equals(param.getParamName())) {
				this.hdfsService = param.getParamValue();
			}
			if ("odmNames".equals(param.getParamName())) {
				String odms = param.getParamValue();
				this.odmNames = StringUtil.split(odms, ",");
			}
		}
	}
	
	@Override
	public void init() throws AppException {
		// Marks the ODM-to-HDFS inputer in shared static state. It is set before any check, so it
		// stays set even if init throws later.
		StaticGlobalControl.odmHdfsFlag = true;
		logger.info("OdmLoad2HdfsInputer init()!");
		
		try {
			// Each optional setting is read in its own try block, so a bad value is only logged
			// and the field keeps its default. For example, 6 gives 6*3600*1000 = 21,600,000 ms,
			// while a non-numeric value leaves 24 h.
			if(GlobalConfig.getConfigByKey("access.odm.hdfs.reloadPeriodHours") != null) {
				String reloadPeriod = GlobalConfig.getConfigByKey("access.odm.hdfs.reloadPeriodHours");//给一个默认值24h
				dimUpdatePeriod = Long.parseLong(reloadPeriod)*60L*60L*1000L;
			}
		} catch (Exception e) {
			logger.error("OdmLoad2HdfsInputer access.odm.hdfs.reloadPeriodHours error,",e);
		}
		try {
			if(GlobalConfig.getConfigByKey("access.odm.load.timer") != null) {
				odmLoadTimer = GlobalConfig.getConfigByKey("access.odm.load.timer").trim();
			}
		} catch (Exception e) {
			logger.error("OdmLoad2HdfsInputer access.odm.load.timer error,",e);
		}
		try {
			if(GlobalConfig.getConfigByKey("access.odm.update.firstTime") != null) {
				// Boolean.parseBoolean yields false for anything other than "true" (case ignored),
				// so an unexpected value turns the first load into a keep-existing-files load.
				firstLoadFlag = Boolean.parseBoolean(GlobalConfig.getConfigByKey("access.odm.update.firstTime"));
			}
		} catch (Exception e) {
			logger.error("OdmLoad2HdfsInputer access.odm.update.firstTime error,",e);
		}
		// Runs after the settings are read and before metadata is fetched, so a missing
		// hdfsService fails init without querying metadata.
		check();
		
		MetaService metaService = MetaDataResource.getMetaService();
		List<DatasourceOdmEntity> datasourceOdmEntityList = metaService.getDatasourceOdmEntity();
		// Returning here leaves odmMap null, so open starts no loader. The JMS and HDFS lookups
		// below are skipped as well.
		if(datasourceOdmEntityList == null || datasourceOdmEntityList.size() == 0) {
			logger.info("OdmLoad2HdfsInputer getDatasourceOdmEntity is null,no odm data need load!");
			return;
		}
		odmMap = new HashMap<String, DatasourceOdmEntity>();
		// Filter names with no matching metadata entry are dropped silently. If metadata holds
		// duplicate ODM names, the last match wins.
		if(odmNames != null && odmNames.length > 0) {
			for (String odmName : odmNames) {
				for(DatasourceOdmEntity odm : datasourceOdmEntityList) {
					if(odmName.equals(odm.getOdmName())) {
						odmMap.put(odmName, odm);
					}
				}
			}
		}else {
			for(DatasourceOdmEntity odm : datasourceOdmEntityList) {
				odmMap.put(odm.getOdmName(), odm);
			}
		}
		for(String s:odmMap.keySet()){
			logger.info("OdmLoad2HdfsInputer init odmName="+s);
		}
		
		try {
			// Only the first consumer named odm.config.load is used. A null config or no match
			// ends in the AppException below.
			JmsConfig jmsConfig = new JmsConfigParser().getConfig(Constants.CONFIG_PATH + "commons/jmsConfig.xml");
			if (jmsConfig != null) {
				List<MqThemeEntity> consumerList = jmsConfig.getConsumerList();
				for (MqThemeEntity mqEntity : consumerList) {
					if ("odm.config.load".equals(mqEntity.getServiceName())) {
						jmsSenderConfig = mqEntity;
						break;
					}
				}
			}
			if (jmsSenderConfig == null) {
				throw new AppException("OdmLoad2HdfsInputer init get jmsSenderConfig null,jmsService=odm.config.load");
			}
			// Looked up by the hdfsService parameter; a name absent from the parsed configs fails
			// init.
			Map<String, HdfsConfig> hdfsConfigs = HdfsConfigParser.getInstance().getConfig();
			if (hdfsConfigs != null) {
				hdfsConfig = hdfsConfigs.get(hdfsService);
			}
			if (hdfsConfig == null) {
				throw new AppException("OdmLoad2HdfsInputer init get hdfsConfig null,hdfsService=" + hdfsService);
			}
		} catch (Exception e) {
			throw new AppException("OdmLoad2HdfsInputer init error,",e);
		}
		
	}

	public void open() throws AppException {
		logger.info("OdmLoad2HdfsInputer open()!");
		if (odmMap == null) {
			logger.info("OdmLoad2HdfsInputer no odm data need load, load thread not started!");
			return;
		}
		try {
			// One runnable is both run on its own thread and registered as a message handler, so
			// its state is touched by two threads.
			OdmLoad2HdfsThread odmLoad2HdfsThread = new OdmLoad2HdfsThread(hdfsService,hdfsConfig,jmsSenderConfig,odmMap,dimUpdatePeriod,odmLoadTimer,firstLoadFlag);
			Thread loadThread = new Thread(odmLoad2HdfsThread, "OdmLoad2HdfsThread-RUN");
			loadThread.start();
			MessageService.getInstance().addMessageHandler(odmLoad2HdfsThread);
		} catch (Exception e) {
			logger.error("OdmLoad2HdfsInputer open error,",e);
		}
	}

	public void close() throws AppException {
		
	}

	public void reset() throws AppException {
		
	}

	public void setGroupings(List<IGrouping> groupings) {
		
	}

	private void check() throws AppException {
		if(!checkParam(hdfsService)) {
			throw new AppException("OdmLoad2HdfsInputer param hdfsService is null,please check!");
		}
	}

	/**
	 * True only for a non-null value containing at least one non-whitespace character; "  " fails.
	 */
	private boolean checkParam(String param) {
		if(param != null && !param.trim().isEmpty()) {
			return true;
		}
		return false;
	}
}
