/*
 * Sends batches of FTP file records to one named background download thread per FTP host and port,
 * reusing those threads across batches. execute passes the control state to every thread, restarts
 * any that are missing or dead, and queues each file by time or under a key taken from its name
 * with the service's regex. doMessage sets that state from start, pause and stop messages, and
 * files are queued only while it is start (0).
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.entity.AccessFtpFileEntity;
import com.nokia.sai.stream.access.service.DownloadFtpFileExecutor;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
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

/**
 * <pre>
 * FTP文件读取
 * </pre>
 */
public class FTPFileGetUnit extends BatchUnit implements GroupingHandle,MessageHandler {

	private static final long serialVersionUID = 1L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(FTPFileGetUnit.class);
	private HashMap<String,InputEntity> inputConfigs;
	private IGrouping grouping = null;
	/**
	 * Volatile, so a value written by doMessage on another thread is seen by the next execute
	 * call. The values are 0 for start, 1 for pause and 2 for stop.
	 */
	protected  volatile int msgType = 0;
	private boolean statistics_info_log = false;
	/**
	 * Set only in prepare, and only when statistics.info.log is true; otherwise it stays null.
	 */
	private StatCollector statCollector = null;
	@Override
	public void setGrouping(IGrouping grouping) {
		this.grouping = grouping;
	}
	
	@Override
	public void init() throws AppException {
		logger.info("FTPFileReadUnit.init()");
		try {
			inputConfigs = AccessConfigParser.getInstance().getInputConfigMap();
		} catch (Exception e) {
            throw new AppException("loading config error!", e);
        }
		
		try {
			if(GlobalConfig.getConfigByKey("statistics.info.log")!=null){
				// Boolean.valueOf returns true only for "true", in any case; any other text gives
				// false.
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}
		} catch (Exception e) {
			throw new AppException("FTPFileReadUnit get statistics.info.log error!",e);
		}
	}

	@Override
	public void prepare() throws AppException {
		logger.info("FTPFileGetUnit.prepare()");
		if(statistics_info_log){
			statCollector = StatCollector.get();
		}
	}
	
	boolean taskFlag;
	private Map<String, DownloadFtpFileExecutor> downloadExecutors=new HashMap<String, DownloadFtpFileExecutor>();//ipAndPort-executor
	private Map<String,Pattern> key2Pattern=new HashMap<String, Pattern>();
	@Override
	public Collection<?> execute(Collection<?> datas) {
		// While paused or stopped, each thread gets the new state and the batch is left unqueued.
		// The sleep keeps repeated calls from spinning.
		if (msgType!=0) {
			for (DownloadFtpFileExecutor executor : downloadExecutors.values()) {
				executor.setMsgType(msgType);
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			return null;
		}
		// Sends state 0 again, so threads paused earlier resume after a start message.
		for (DownloadFtpFileExecutor executor : downloadExecutors.values()) {
			executor.setMsgType(msgType);
		}
		taskFlag=false;
		
		if(datas == null){
			return null;
		}
		for(Object obj:datas){
			AccessFtpFileEntity ftpEntity = null;
			try {
				ftpEntity = (AccessFtpFileEntity) obj;
			} catch (Exception e) {
				e.printStackTrace();
			}
			String ipAndPort = ftpEntity.getFtpIp()+":"+ftpEntity.getPort();
			// A thread that is missing or has ended is replaced. The grouping and the statistics
			// flag are fixed when the new thread is built.
			if (!downloadExecutors.containsKey(ipAndPort) || !downloadExecutors.get(ipAndPort).isAlive()) {
				DownloadFtpFileExecutor downLoadExecutor = new DownloadFtpFileExecutor(ipAndPort+"_"+Thread.currentThread().getId(),grouping,statistics_info_log);
				downLoadExecutor.setName("DownloadFtpFileExecutor_"+ipAndPort+"-"+Thread.currentThread().getId());
				downLoadExecutor.start();
				downloadExecutors.put(ipAndPort, downLoadExecutor);
			}
			InputEntity inputEntity=inputConfigs.get(ftpEntity.getFtpServiceName());
			if (inputEntity.getFileNameSortReg()==null || "".equals(inputEntity.getFileNameSortReg())) {
				downloadExecutors.get(ipAndPort).putFtpFileByTime(ftpEntity);
			}else {
				String fileNameReg = inputEntity.getFileNameSortReg();
                // Compiled patterns are cached by their regex text, so each distinct regex is
                // compiled once per unit.
                if(!key2Pattern.containsKey(fileNameReg)){//pattern 缓存，避免重复compile
                    Pattern pattern = Pattern.compile(fileNameReg);
                    key2Pattern.put(fileNameReg, pattern);
                }
                Matcher matcher = key2Pattern.get(fileNameReg).matcher(ftpEntity.getFtpFileName());
                String key=null;
                // Only the first match counts: regex \d+ on file_0042_7.csv gives the key "0042".
                if (matcher.find()) {
                    key = matcher.group();
                }
                // A file whose name gives no key is logged and skipped, so that file is never
                // queued.
                if(key == null||"".equals(key)){
                    logger.error("Get sort key from fileName fail!,fileNameSortReg:{},fileName:{}", fileNameReg, ftpEntity.getFtpFileName());
                    continue;
                }
                downloadExecutors.get(ipAndPort).putFtpFileBySortKey(key, ftpEntity);
				
			}
		}

		return null;
	}

	@Override
	public void doMessage(MessageEntity message) throws AppException {
		// Other topics, and unknown texts on this topic, leave msgType as it was.
		if ("stream.inputer.handle".equalsIgnoreCase(message.getTopicName())) {
			if ("start".equalsIgnoreCase(message.getMessage())) {
				msgType=0;//进入start消息，下载器状态为下载
			}else if ("pause".equalsIgnoreCase(message.getMessage())) {
				msgType=1;//进入pause消息，下载器状态为暂停
			}else if ("stop".equalsIgnoreCase(message.getMessage())) {
				msgType=2;//进入stop消息，下载器状态为停止
				logger.info("Get MQ control message 'stop', now stoping ftp download...");
			}
		}
		
	}

}
