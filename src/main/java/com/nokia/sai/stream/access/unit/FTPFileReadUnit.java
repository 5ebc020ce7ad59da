/*
 * Sends batches of remote file entities to one long-running reader thread per server address,
 * keyed by "ip:port". For each entity it creates a shared FTP or SFTP service for that address if
 * none exists yet. It also starts, or restarts if dead, an FTPFileReadExecutor bound to that
 * service. It then queues the entity by time or by a sort key cut from the file name. init must
 * run before execute, because it loads the config maps that execute looks up by service name.
 * doMessage sets the run state that execute passes to every executor on each call.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.entity.AccessFtpFileEntity;
import com.nokia.sai.stream.access.service.FTPFileReadExecutor;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.config.ftp.FtpInputer;
import com.nokia.sai.stream.core.config.ftp.FtpInputerParser;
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
import com.nokia.sai.stream.core.support.ftp.FtpService;
import com.nokia.sai.stream.core.support.ftp.SftpService;
import com.nokia.sai.stream.core.support.ftp.TpService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FTPFileReadUnit extends BatchUnit implements GroupingHandle, MessageHandler {
	private static final long serialVersionUID = -7795086707487535136L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(FTPFileReadUnit.class);
    private HashMap<String, InputEntity> inputConfigs;
    private Map<String, FtpInputer> ftpInputConfigs;
    private IGrouping grouping = null;
    /**
     * Volatile so that a value doMessage writes on another thread is seen by the next execute
     * call.
     */
    protected volatile int msgType = 0;//0-正常运行，1-暂停运行，2-停止运行
    private boolean statistics_info_log = false;
    private StatCollector statCollector = null;
    /**
     * Services, executors and compiled patterns are cached here. The first two are keyed by
     * "ip:port", and patterns by their regex source, so each distinct regex compiles once.
     */
    private Map<String,TpService> tpServices = new HashMap<String,TpService>();
    private Map<String,FTPFileReadExecutor> fileReadExecutors = new HashMap<String,FTPFileReadExecutor>();
    private Map<String,Pattern> key2Pattern = new HashMap<String,Pattern>();
    


    @Override
    public void setGrouping(IGrouping grouping) {
        this.grouping = grouping;
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    public void init() throws AppException {
        logger.info("FTPFileReadUnit.init()");
        try {
            inputConfigs = AccessConfigParser.getInstance().getInputConfigMap();
            ftpInputConfigs = FtpInputerParser.getConfig();
        } catch (Exception e) {
            throw new AppException("loading config error!", e);
        }
        try{
            // Boolean.valueOf gives true only for "true" in any case. Any other value gives false,
            // and a missing key leaves the default false.
            if(GlobalConfig.getConfigByKey("statistics.info.log") != null){
                statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
            }
        }catch(Exception e){
            throw new AppException("FTPFileReadUnit get statistics.info.log error!", e);
        }
    }

    @Override
    public void prepare() throws AppException {
        logger.info("FileReadUnit.prepare()");
        // The collector is fetched only when statistics logging is on; otherwise it stays null.
        if(statistics_info_log){
            statCollector = StatCollector.get();
        }
    }

    @Override
    public Collection<?> execute(Collection<?> datas) {
    	// While paused or stopped, the state is pushed to every executor and the thread sleeps one
    	// second. The incoming batch is then dropped without being queued.
    	if(msgType != 0){
    		for(FTPFileReadExecutor executor : fileReadExecutors.values()){
    			executor.setMsgType(msgType);
    		}
    		try{
    			Thread.sleep(1000);
    		}catch(Exception e){}
    		return null;
    	}
    	// In the running state 0 is still forwarded on each call, so executors resume after a
    	// pause.
    	for(FTPFileReadExecutor executor : fileReadExecutors.values()){
    		executor.setMsgType(msgType);
    	}
        if(datas == null){
        	return null;
        }
        for(Object dataObj : datas){
        	if(dataObj == null){
        		continue;
        	}
        	AccessFtpFileEntity ftpEntity = null;
            try {
            	ftpEntity = (AccessFtpFileEntity)dataObj;
			} catch (Exception e) {
				logger.error("FTPFileReadUnit transform AccessFtpFileEntity error.error data:" + dataObj,e);
			}
   
 			String ipAndPort = ftpEntity.getFtpIp()+":"+ftpEntity.getPort();
 
            // One service per address is created on first sight and reused, also by any executor
            // that later replaces a dead one. isFtp picks FtpService, otherwise SftpService.
            if(!tpServices.containsKey(ipAndPort)){
            	FtpGroup fg = ftpEntity.getFtpGroup();
            	TpService tl = null;
            	if(fg.isFtp())
            		tl = new FtpService(fg);
            	else
            		tl = new SftpService(fg);
            	tpServices.put(ipAndPort,tl);
            }
            //检查读取线程是否存在，不存在则创建并启动
            if(!fileReadExecutors.containsKey(ipAndPort) || !fileReadExecutors.get(ipAndPort).isAlive()){
            	// A new executor is made when none exists for the address or its thread has ended.
            	// It gets the config for the entity's service name and the shared service. Its
            	// name uses the calling thread's id, so executors started from the same thread
            	// share a name.
            	FTPFileReadExecutor downLoadExecutor = new FTPFileReadExecutor(ftpEntity.getFtpServiceName(),ftpInputConfigs.get(ftpEntity.getFtpServiceName()),
            			inputConfigs.get(ftpEntity.getFtpServiceName()), ipAndPort,
            			tpServices.get(ipAndPort), grouping, statistics_info_log);
            	downLoadExecutor.setName("FTPFileReadExecutor-" + Thread.currentThread().getId());
            	downLoadExecutor.start();
            	fileReadExecutors.put(ipAndPort, downLoadExecutor);
            }
 

			InputEntity inputEntity = inputConfigs.get(ftpEntity.getFtpServiceName());
			// A null or empty sort regex queues the entity by time.
			if(inputEntity.getFileNameSortReg()==null || "".equals(inputEntity.getFileNameSortReg())){
				fileReadExecutors.get(ipAndPort).putFtpFileByTime(ftpEntity);
			} else {
				String fileNameReg = inputEntity.getFileNameSortReg();
				if(!key2Pattern.containsKey(fileNameReg)){
					Pattern pattern = Pattern.compile(fileNameReg);
					key2Pattern.put(fileNameReg, pattern);
				}
				
				// find() takes the first match anywhere in the name. For example, "\d+" on
				// "cell_42_x.csv" gives key "42".
				Matcher matcher = key2Pattern.get(fileNameReg).matcher(ftpEntity.getFtpFileName()); 
			        
				String key = null;
				if (matcher.find()) {  
					key = matcher.group();
				}
				// With no match or an empty match the entity is only logged and is not queued.
				if(key==null || "".equals(key)){
					logger.error("Get sort key from fileName fail!,fileNameSortReg:{},fileName:{}", fileNameReg, ftpEntity.getFtpFileName());
				} else {
		            fileReadExecutors.get(ipAndPort).putFtpFileBySortKey(key, ftpEntity);
				}	
			}	
        }

        // Always returns null; queued entities are handled by the executor threads.
        return null;
    }
    @Override
    public void doMessage(MessageEntity message) throws AppException {
        // Only the topic "stream.inputer.handle" is acted on. Other topics and unknown message
        // texts leave the state unchanged.
        if ("stream.inputer.handle".equalsIgnoreCase(message.getTopicName())) {
            if ("start".equalsIgnoreCase(message.getMessage())) {
                msgType = 0;
            }else if ("pause".equalsIgnoreCase(message.getMessage())) {
                msgType = 1;
            }else if ("stop".equalsIgnoreCase(message.getMessage())) {
                msgType = 2;
                logger.info("Get MQ control message 'stop', now stoping ftp file read...");
            }
        }
    }
}
