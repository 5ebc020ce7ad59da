/*
 * Starts HDFS file collection for one hdfsInputer. init resolves the hdfsInputer from the
 * serviceName parameter and builds a ZookeeperService when the hdfsInputer's zkService is
 * configured. It then looks up the HdfsConfig the hdfsInputer names, and startFlag turns true once
 * that config is found. open starts a single ScanHdfsFileThread with these objects and the
 * groupings and registers it as a message handler. When startFlag is false, open logs an error and
 * returns instead. A missing ZooKeeper config does not block the start, so the thread may receive
 * a null zkService.
 */
package com.nokia.sai.stream.access.inputer;

import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfigParser;
import com.nokia.sai.stream.core.config.hdfs.HdfsInputer;
import com.nokia.sai.stream.core.config.hdfs.HdfsInputerParser;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfig;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfigParser;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.inputer.IInputer;
import com.nokia.sai.stream.core.framework.message.MessageService;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.zookeeper.ZookeeperService;

import java.util.List;
import java.util.Map;

/**
 * 采集hdfs的文件
 */
public class AccessHDFSFileInput implements IInputer {

	private static final long serialVersionUID = 1L;

	private static final AppLogger logger = AppLoggerFactory
			.getLogger(AccessHDFSFileInput.class);

	private List<IGrouping> groupings;
	private List<ParamDefConfig> params;
	private String hdfsService;// 配置的hdfsInputer名称
	/**
	 * startFlag stays false for a missing or empty name or an unknown hdfsInputer. In those cases
	 * init throws nothing, and only open reports the problem.
	 */
	private boolean startFlag = false;

	private HdfsConfig hdfsConfig;// hdfs配置对象
	private HdfsInputer hdfsInputer;// hdfsInputer配置对象
	private ZookeeperService zkService;// zk的配置对象

	private boolean statistics_info_log = false;

	/**
	 * open starts the scan thread only when init has set startFlag.
	 */
	public void open() throws AppException {
		logger.info("AccessHdfsFileInput open!");
		if (!startFlag) {
			logger.error("AccessHdfsFileInput not started, hdfsInputer config not found, hdfsService=" + hdfsService);
			return;
		}
		ScanHdfsFileThread scanHdfsFileThread = new ScanHdfsFileThread(hdfsConfig, hdfsService,
				hdfsInputer, zkService,groupings,statistics_info_log);
		// The thread name has no service part, so several instances start threads with the same
		// name.
		Thread t1 = new Thread(scanHdfsFileThread, "ScanHDFSFileThread-RUN");
		t1.start();
		MessageService.getInstance().addMessageHandler(scanHdfsFileThread);

	}

	public void close() throws AppException {

	}

	public void setGroupings(List<IGrouping> iGroupings) {
		this.groupings = iGroupings;
	}

	public void setParams(List<ParamDefConfig> params) {
		this.params = params;
	}

	public void init() throws AppException {
		logger.info("AccessHdfsFileInput init!");
		/*
		 * 取参数serviceName作为hdfsInputer名称
		 */
		if (params != null) {
			for (ParamDefConfig param : params) {
				if (param.getParamName().trim().equals("serviceName")) {
					this.hdfsService = param.getParamValue();
					break;
				}
			}
		}


		// 取hdfs对象的配置信息 以及zk的对象配置信息
		if (hdfsService != null && !"".equals(hdfsService)) {//就判断hdfsService是否为空
			Map<String, HdfsInputer> map = HdfsInputerParser.getConfig();
			if (map.containsKey(hdfsService)) {
				hdfsInputer = map.get(hdfsService);
				if (hdfsInputer != null) {
					Map<String, ZkConfig> zkConfigs = ZkConfigParser
							.getInstance().getConfig();
					if (zkConfigs.containsKey(hdfsInputer.getZkService())) {
						ZkConfig zkconf = zkConfigs.get(hdfsInputer
								.getZkService());
						// The default of 180000 applies when the configured session timeout is
						// null or empty.
						int sessionTime = 180000;
						if (zkconf.getSessionTimeoutMs() == null || "".equals(zkconf.getSessionTimeoutMs())) {
							sessionTime = 180000;
						} else {
							sessionTime = Integer.valueOf(zkconf.getSessionTimeoutMs());
						}
						zkService = new ZookeeperService(zkconf, sessionTime);
					}
					Map<String, HdfsConfig> hdfsConfigs = HdfsConfigParser.getInstance().getConfig();
					// A null config map and a missing entry both end init with an AppException.
					// Its message names the serviceName parameter, not the hdfsInputer's own
					// hdfsService value.
					if(hdfsConfigs != null){
						hdfsConfig = hdfsConfigs.get(hdfsInputer.getHdfsService());
					}
					if(hdfsConfig == null){
						throw new AppException("hdfsInputer init get hdfsConfig null,hdfsService="+hdfsService);
					}
					// This line is reached whether or not zkService was built.
					startFlag = true;
				}
			}

		}
		try{
			if(GlobalConfig.getConfigByKey("statistics.info.log") != null){
	            // Boolean.valueOf gives true only for "true", ignoring case.
	            statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
	        }
		}catch(Exception e){
			throw  new AppException("AccessHdfsFileInput get statistics.info.log error!", e);
		}

	}

	public void reset() throws AppException {
	}

}
