/*
 * Passes the HDFS file entries in each batch to one background read thread per HDFS service. Each
 * thread is built from that service's HDFS inputer settings, its input config and the grouping.
 * Each entry is queued by time or by a sort key taken from its file name with the service's regex.
 * A start, pause or stop state, set from control messages, decides on each call whether the batch
 * is taken; executors follow that state. init loads both config maps and the statistics flag
 * before prepare and execute run. execute always returns null.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.entity.AccessHdfsFileEntity;
import com.nokia.sai.stream.access.service.HdfsFileReadExecutor;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsInputer;
import com.nokia.sai.stream.core.config.hdfs.HdfsInputerParser;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.GroupingHandle;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HdfsFileReadUnit extends BatchUnit implements
		GroupingHandle,MessageHandler {

    private static final long serialVersionUID = 1L;
    private static final AppLogger logger = AppLoggerFactory.getLogger(HdfsFileReadUnit.class);
	
	private HashMap<String, InputEntity> inputConfigs;
	/**
	 * HDFS inputer settings keyed by service name; a service's entry is given to its executor only
	 * when the executor is created.
	 */
	private Map<String, HdfsInputer> hdfsInputConfigs;
	
	private IGrouping grouping = null;
	
	// 0 = start, 1 = pause, 2 = stop
	protected volatile int msgType = 0;
	
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;
	
	/**
	 * Holds one read thread per service name; an entry is overwritten when its thread is no longer
	 * alive.
	 */
	private Map<String,HdfsFileReadExecutor> fileReadExecutors = new HashMap<String,HdfsFileReadExecutor>();

	/**
	 * Caches compiled patterns by regex text, so each distinct sort regex is compiled once for
	 * this unit.
	 */
	private Map<String, Pattern> key2Pattern = new HashMap<String, Pattern>();
	
	@Override
	public void setGrouping(IGrouping grouping) {
		this.grouping = grouping;
	}

	@Override
	public void init() throws AppException {
		logger.info("HdfsFileReadUnit.init()");
		try {
			inputConfigs = AccessConfigParser.getInstance().getInputConfigMap();
			hdfsInputConfigs = HdfsInputerParser.getConfig();
		} catch (Exception e) {
			throw new AppException("loading config error!", e);
		}
		
		try {
			if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
				statistics_info_log = Boolean.valueOf(GlobalConfig
						.getConfigByKey("statistics.info.log"));
			}
		} catch (Exception e) {
			throw new AppException(
					"HdfsFileReadUnit get statistics.info.log error!", e);
		}
	}

	@Override
	public void prepare() throws AppException {
		logger.info("HdfsFileReadUnit.prepare()");
		if (statistics_info_log)
			statCollector = StatCollector.get();
	}

	@Override
	public Collection<?> execute(Collection<?> datas) {
		// A pause (1) or stop (2) is pushed to every executor, and the call waits one second
		// without reading the batch.
		if (msgType != 0) {
			for (HdfsFileReadExecutor executor : fileReadExecutors.values()) {
				executor.setMsgType(msgType);
			}
			
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				
			}
			
			return null;
		}

		// Back in the start state, executors are reset to 0 on every call, so a pause followed by
		// start resumes them on the next call.
		for (HdfsFileReadExecutor executor : fileReadExecutors.values()) {
			executor.setMsgType(0);
		}

		if (datas == null) {
			return null;
		}
		
		for (Object obj : datas) {
			AccessHdfsFileEntity hdfsEntity = null;
			try{
				hdfsEntity = (AccessHdfsFileEntity)obj;
			}catch(Exception e){
				e.printStackTrace();
			}
			
			String service = hdfsEntity.getHdfsServiceName();
			
			// The thread name carries only the calling thread's id. Executors for different
			// services created from one thread therefore share a name.
			if (!fileReadExecutors.containsKey(service) || !fileReadExecutors.get(service).isAlive()) {
				HdfsFileReadExecutor fileReadExecutor = new HdfsFileReadExecutor(
						service, hdfsInputConfigs.get(service), 
						inputConfigs.get(service), grouping,statistics_info_log);
				fileReadExecutor.setName("HdfsFileReadExecutor-"
						+ Thread.currentThread().getId());
				fileReadExecutor.start();
				fileReadExecutors.put(service, fileReadExecutor);
			}
			
			// A null or empty sort regex queues the entry by time. Otherwise the first match in
			// the file name is the key: for example, [0-9]+ on a_42_b.dat gives 42.
			InputEntity inputEntity = inputConfigs.get(service);
			
			if(inputEntity.getFileNameSortReg()==null||"".equals(inputEntity.getFileNameSortReg())){
				fileReadExecutors.get(service).putHdfsFileByTime(hdfsEntity);
			} else {
				String fileNameReg = inputEntity.getFileNameSortReg();
				if(!key2Pattern.containsKey(fileNameReg)){
					Pattern pattern = Pattern.compile(fileNameReg);
					key2Pattern.put(fileNameReg, pattern);
				}
				Matcher matcher = key2Pattern.get(fileNameReg).matcher(hdfsEntity.getFileName());
				String key = null;
				if(matcher.find()){
					key = matcher.group();
				}
				// If there is no match, or the match is empty, the entry is not queued and only
				// its file name is logged.
				if(key!=null&&!"".equals(key)){
					fileReadExecutors.get(service).putHdfsFileBySortKey(key,hdfsEntity);
				} else {
					logger.error("Get sort key from fileName fail!,fileNameSortReg:{},fileName:{}", fileNameReg, hdfsEntity.getFileName());
				}
			}
		}
		
		return null;
	}
	
	@Override
	public void doMessage(MessageEntity message) throws AppException {

		// Only this topic is acted on, with topic and text compared without regard to case; other
		// text leaves the state as it was.
		if ("stream.inputer.handle".equalsIgnoreCase(message.getTopicName())) {
			if ("start".equalsIgnoreCase(message.getMessage()))
				msgType = 0;
			else if ("pause".equalsIgnoreCase(message.getMessage()))
				msgType = 1;
			else if ("stop".equalsIgnoreCase(message.getMessage())) {
				msgType = 2;
				logger.info("Get MQ control message 'stop', now stoping hdfs file read...");
			}
		}
	}


}
