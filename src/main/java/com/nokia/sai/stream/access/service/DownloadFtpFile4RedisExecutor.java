/*
 * Runs a polling thread that drains FTP/SFTP file entries queued in an FtpFileSortedMap, downloads
 * each one to a local directory and hands the result to an IGrouping. Producers fill the map
 * through the put methods. Each pass, run takes up to 100 entries in ascending order and downloads
 * them one by one through a TpService cached per ip:port, then disconnects those services. A
 * successful download is removed from the map and from Redis and sent downstream as an
 * AccessFileEntity; a file the server reports as missing is removed the same way but not sent.
 * setMsgType controls shutdown, and statistics are collected only when enabled.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.AccessFileEntity;
import com.nokia.sai.stream.access.entity.AccessFtpFileEntity;
import com.nokia.sai.stream.access.inputer.util.RedisUtil;
import com.nokia.sai.stream.access.util.FtpFileSortedMap;
import com.nokia.sai.stream.core.config.ftp.DirCell;
import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.config.ftp.FtpInputer;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.support.ftp.FtpService;
import com.nokia.sai.stream.core.support.ftp.SftpService;
import com.nokia.sai.stream.core.support.ftp.TpService;
import com.nokia.sai.stream.core.support.redis.RedisFactory;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadFtpFile4RedisExecutor extends Thread {
	
	private static final AppLogger logger = AppLoggerFactory
			.getLogger(DownloadFtpFile4RedisExecutor.class);
	private IGrouping grouping = null;
	/**
	 * Volatile so a value set from another thread through setMsgType is seen by the running loop
	 * without locking.
	 */
	protected volatile int msgType = 0;
	/**
	 * Enables per-file download statistics; run records them only for a download that succeeded on
	 * a file that exists.
	 */
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;
	
	/**
	 * Order and maximum size of each batch passed to takeBatchFile in run: at most 100 entries per
	 * pass.
	 */
	private static String SORT_TYPE = "asc";  //"asc"、"desc"
	private static int BATCH_NUM = 100;
	
	/**
	 * Result of the latest downloadTask call; run reads it only within the same iteration.
	 */
	boolean taskFlag;
	//ftp是否存在   当存在FTP或者SFTP上传完成后文件删除而redis里还保留着,下载失败的情况需判断isFileExists
	//true 存在  false不存在
	private boolean isFileExists=true;
	
	private Map<String, List<AccessFtpFileEntity>> ftpMap = new HashMap<String, List<AccessFtpFileEntity>>();
	/**
	 * One FtpService or SftpService per entity ip:port, created on first use; disconnectAll
	 * disconnects them after every batch but leaves them in the map for reuse.
	 */
	private Map<String, TpService> tpServices = new HashMap<String, TpService>();
	/**
	 * Queue filled through the put methods and drained by run; downloadTask also removes entries
	 * by time once a file is handled.
	 */
	private FtpFileSortedMap sortedMap = new FtpFileSortedMap();
	private Map<String, FtpInputer> ftpInputConfigs;
	/**
	 * Service used by the current downloadTask call, overwritten on every call.
	 */
	private TpService tpSercice = null;
	/**
	 * Used only to label constructor errors and statistics errors; downloadTask builds its own
	 * ip:port from each entity.
	 */
	private String ipAndPort;
	
	
	public DownloadFtpFile4RedisExecutor(String ipAndPort, Map<String, FtpInputer> ftpInputConfigs) {
		this.ipAndPort = ipAndPort;
		this.ftpInputConfigs = ftpInputConfigs;
		
		try {		
			// The flag is still false here because setStatisticsInfoLog can only be called after
			// construction, so the collector is normally fetched lazily in run.
			if (statistics_info_log)
				statCollector = StatCollector.get();
		} catch (Exception e) {
			logger.error("DownloadFtpFile4RedisExecutor {} init error,error:{}", ipAndPort, e.getMessage());
			throw new RuntimeException("DownloadFtpFile4RedisExecutor " + ipAndPort + " init error.", e);
		}
	}
	
	/**
	 * Producer entry points: each queues one entry in sortedMap under a different ordering key,
	 * and run later takes the entries in batches.
	 */
	public void putFtpFileByName(AccessFtpFileEntity affe) {
		sortedMap.putFileByName(affe);
	}
	
	public void putFtpFileByTime(AccessFtpFileEntity affe) {
		sortedMap.putFileByTime(affe);
	}
	
	public void putFtpFileBySortKey(String key,AccessFtpFileEntity affe) {
		sortedMap.putFileBySortKey(key,affe);
	}

	/**
	 * Returns the field itself, so callers work on the same queue that run drains.
	 */
	public FtpFileSortedMap getAffSortedMap() {
		return sortedMap;
	}

	/**
	 * A value of 2 ends the loop at the top of its next pass; any other non-zero value ends it at
	 * the next file of a non-empty batch.
	 */
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	/**
	 * Must be set before any download succeeds; otherwise grouping.send throws inside downloadTask
	 * and the success is reported as a failure.
	 */
	public void setGrouping(IGrouping grouping) {
		this.grouping = grouping;
	}
	
	public void setStatisticsInfoLog(boolean statistics_info_log) {
		this.statistics_info_log = statistics_info_log;
	}

	@Override
	public void run() {
		while (true) {
			// A stop request waits 10 seconds and then leaves the loop without calling
			// disconnectAll.
			if (msgType == 2) {
				logger.info("Get MQ control message 'stop', now stoping DownFtpFileExecutor...");
				try {
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			}

			List <AccessFtpFileEntity> affes = null;
            try {
            	// If taking the batch fails, affes stays null, so the pass only prunes the map and
            	// sleeps before retrying.
            	if(null != sortedMap && sortedMap.size()>0){
            		affes = sortedMap.takeBatchFile(SORT_TYPE, BATCH_NUM);
            	}
            } catch (Exception e) {
            	logger.error("Get ftpFile from sortMap fail!", e);
            }
                    	
        	try {
        		if(null != affes && affes.size()>0){
        			for(AccessFtpFileEntity accessFileEntity : affes) {
        				
        				// any control message other than "work" ends this executor
        				if(msgType != 0){
        					disconnectAll();
	        				try {
	    						Thread.sleep(1000);
	    					} catch (Exception e) {
	    						return;
	    					}
	    					return;
	    				}
        				
        				long nowTime = System.currentTimeMillis();
        				taskFlag = downloadTask(accessFileEntity);
        				// A failed download of an existing file is only logged: takeBatchFile
        				// already took it out of sortedMap. Missing files count as handled but
        				// are never counted in the statistics.
        				if (taskFlag || !isFileExists) {
        				} else {
        					logger.info("File:{} in ftpServer:{} download fail,wait download later...",
                					accessFileEntity.getFtpFileName(),accessFileEntity.getFtpIp());
        					continue;
        				}
        				
        				//log
        				if(taskFlag && isFileExists && statistics_info_log){
            				if(statCollector == null){
            					statCollector = StatCollector.get();
            				}
        					// Measured from before downloadTask, so it also covers service setup,
        					// the grouping send and the Redis removal, e.g. a 1200 ms transfer
        					// plus a 30 ms send is recorded as about 1230 ms.
        					long costTime = System.currentTimeMillis() - nowTime ;
        					try {
        						LogStatsEntity logStats = new LogStatsEntity();
        						logStats.setModule(ModuleEnum.canal.name());
        						logStats.setService(accessFileEntity.getFtpServiceName());
        						// Recorded as action "download_time", with one file and the cost
        						// in milliseconds as dimensions.
        						logStats.setAction(ActionEnum.download.name() + "_time");
        						logStats.setMedia(MediaEnum.ftp.name());
        						logStats.putDimVal(IndexEnum.files.name(), 1);         // 下载文件数
        						logStats.putDimVal(IndexEnum.costs.name(), costTime);    //下载时长
        						statCollector.collect(logStats);
        					} catch (Exception e) {
        						logger.error("statistics_info_log log ftp:"+ipAndPort+" error:",e);
        					}
        				}
        			}
        			
        			// Disconnects every cached service.
        			disconnectAll();
        		}		
				
			} catch (Exception e) {
				logger.error("DownloadFtpFile4RedisExecutor exception! ", e);
			}finally{
				// Runs after every pass, including one that threw, before the one second pause.
				sortedMap.clearNullKey();
			}
        			
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * An error from one service is logged and the remaining services are still disconnected.
	 */
	private void disconnectAll() {
		for (TpService service : tpServices.values()) {
			try {
				service.disconnect();
			} catch (Exception e) {
				logger.error("Disconnect ftp service error:", e);
			}
		}
	}
	
	/**
	 * 下载文件
	 * @param accessFileEntity
	 * @return
	 */
	private boolean downloadTask(AccessFtpFileEntity accessFileEntity) {
		boolean flag = false;
		// Reset on every call so a missing-file result for an earlier entry does not carry over;
		// run reads it right after the call returns.
		isFileExists = true;
		String localDir = "";
		boolean checkFileFlag = false;
		try {
			// This local variable shadows the field of the same name, so services are cached per
			// entity server, not per executor.
			String ipAndPort = accessFileEntity.getFtpIp() + ":" + accessFileEntity.getPort();
			if(!tpServices.containsKey(ipAndPort)) {
				FtpGroup fg = accessFileEntity.getFtpGroup();
				TpService tl;
				// The protocol is fixed by the FtpGroup of the first entity seen for an ip:port;
				// later entities with the same key reuse that service.
				if (fg.isFtp()) {
					tl = new FtpService(fg);
				} else {
					tl = new SftpService(fg);
				}
				tpServices.put(ipAndPort, tl);
			}
			tpSercice = tpServices.get(ipAndPort);
			
			boolean isFtp = tpSercice.getFtpGroup().isFtp();
			
			// Config is looked up by service name; if there is none, the loop below throws and the
			// outer catch reports a logged failure.
			FtpInputer inputer = ftpInputConfigs.get(accessFileEntity.getFtpServiceName());
			
			// Every DirCell with a matching id sets the local directory, so when several match the
			// last one wins; when none match, the entity keeps the local dir it already had.
			for (DirCell cell : inputer.getDirs()) {
				//先按id判断，其实应该对FTP地址进行判断
				if(cell.getId().equals(accessFileEntity.getId())) {
					String local = cell.getLocalDir();
					if (inputer.isUseSubMenu()) {
						
						// non-negative hash of ip, port and remote dir as the sub directory name
						String subPath = String.valueOf((accessFileEntity.getFtpIp() + accessFileEntity.getPort() + accessFileEntity.getFtpDir()).hashCode() & Integer.MAX_VALUE);
						// E.g. a local dir of /data/in and a hash of 12345 give /data/in, then the
						// separator, then 12345, so each server and remote dir pair gets its own
						// folder.
						local += File.separator + subPath;
						
					}
					accessFileEntity.setLocalDir(local);
				}
			}
			localDir = accessFileEntity.getLocalDir();
			long downTime = System.currentTimeMillis();
			if (isFtp) {
				FtpService ftpService = (FtpService) tpSercice;
				//判断是否使用校验文件
				downTime = System.currentTimeMillis();
				// Check-file mode applies only when the queued name ends with the check suffix,
				// e.g. with suffixes .chk and .dat the entry a.chk pulls a.dat and then a.chk; any
				// other name is downloaded alone.
				checkFileFlag = inputer.isUseCheckFile() && accessFileEntity.getFtpFileName().endsWith(inputer.getCheckFileSuffix());
				if(checkFileFlag) {
					String checkFileName = accessFileEntity.getFtpFileName();
					// String.replace swaps every occurrence of the suffix in the name, not just
					// the trailing one.
					String dataFileName = accessFileEntity.getFtpFileName().replace(inputer.getCheckFileSuffix(), inputer.getDataFileSuffix());
					boolean downDataFileFlag = ftpService.downloadAndRename(accessFileEntity.getFtpDir() + File.separator + dataFileName, localDir, dataFileName);
					boolean downCheckFileFlag = ftpService.downloadAndRename(accessFileEntity.getFtpDir() + File.separator + checkFileName, localDir, checkFileName);
					// Both downloads are always attempted; the entry counts as downloaded only if
					// both succeed, and only then are the two names stored on it.
					flag = downDataFileFlag && downCheckFileFlag;
					if(flag) {
						accessFileEntity.setDataFileName(dataFileName);
						accessFileEntity.setCheckFileName(checkFileName);
					}
				} else {
					flag = ftpService.downloadAndRename(accessFileEntity.getFtpDir() + File.separator + accessFileEntity.getFtpFileName(), localDir, accessFileEntity.getFtpFileName());
				}
				// After a failed download, FTP reply code 550 is taken to mean the file or
				// directory is missing; the entry is dropped from the queue and from Redis so it
				// is not fetched again.
				if(!flag && (550 == ftpService.getFtpClient().getReplyCode())) {
					isFileExists = false; //ftp file not found
					logger.info("Download ftp file fail. ftpIp:{}, ftpDir:{}, fileName:{}, localDir:{},fileSize:{},failMsg:{}",
							accessFileEntity.getFtpIp() + ":" + accessFileEntity.getPort(),accessFileEntity.getFtpDir(),
							accessFileEntity.getFtpFileName(), localDir,accessFileEntity.getFileSize(),	
							"Ftp dir or file not exists");
					sortedMap.removeFileByTime(accessFileEntity); //从缓存中删除文件
					
					//删除Redis中文件
					RedisUtil.removeRedisFile(RedisFactory.getRedisOperator(accessFileEntity.getRedisConfig()), 
							accessFileEntity.getFtpIp(), accessFileEntity.getPort(), accessFileEntity.getFtpDir(), accessFileEntity.getFtpFileName());
					return false;
				}
			} else {
				SftpService sftpService = (SftpService) tpSercice;
				downTime = System.currentTimeMillis();
				try {
					// Any other SFTP exception is swallowed here and leaves flag false, so the
					// call ends in the generic failure log below.
					flag = sftpService.downloadAndRename(accessFileEntity.getFtpDir() + File.separator + accessFileEntity.getFtpFileName(), localDir, accessFileEntity.getFtpFileName());
				} catch (Exception e) {
					// Only an exception whose message is exactly "no such file", ignoring case,
					// marks the file as missing.
					if(e.getMessage().toLowerCase().equals("no such file")) {
						isFileExists = false;
						sortedMap.removeFileByTime(accessFileEntity);
						//删除Redis中文件
						RedisUtil.removeRedisFile(RedisFactory.getRedisOperator(accessFileEntity.getRedisConfig()), 
								accessFileEntity.getFtpIp(), accessFileEntity.getPort(), accessFileEntity.getFtpDir(), accessFileEntity.getFtpFileName());
						logger.info("Download ftp file fail. ftpIp:{}, ftpDir:{}, fileName:{}, localDir:{},fileSize:{},failMsg:{}",
								accessFileEntity.getFtpIp() + ":" + accessFileEntity.getPort(),accessFileEntity.getFtpDir(),
								accessFileEntity.getFtpFileName(), localDir,accessFileEntity.getFileSize(),	
								"Sftp dir or file not exists");
						return false;
					}
				}
			}
			
			if (flag) {
				
				sortedMap.removeFileByTime(accessFileEntity);
				
				logger.info("Download ftp file sucess. ftpIp:{}, ftpDir:{}, fileName:{}, localDir:{},fileSize:{},costTime:{}",
						accessFileEntity.getFtpIp() + ":" + accessFileEntity.getPort(),accessFileEntity.getFtpDir(),accessFileEntity.getFtpFileName(),
						localDir,accessFileEntity.getFileSize(), System.currentTimeMillis()-downTime	);
				
				AccessFileEntity afFileEntity = new AccessFileEntity();
				afFileEntity.setCity(accessFileEntity.getCity());
				// Always built from the queued name, so in check-file mode this path points at the
				// check file, not the data file.
				afFileEntity.setDataFileNameAllPath(localDir + File.separator + accessFileEntity.getFtpFileName());
				afFileEntity.setServiceName(accessFileEntity.getFtpServiceName());
				
				if(checkFileFlag) {
					afFileEntity.setDataFileName(accessFileEntity.getDataFileName());
					afFileEntity.setDataFile(new File(localDir, accessFileEntity.getDataFileName()));
					afFileEntity.setCheckFileName(accessFileEntity.getCheckFileName());
					afFileEntity.setCheckFile(new File(localDir, accessFileEntity.getCheckFileName()));
				} else {
					afFileEntity.setDataFileName(accessFileEntity.getFtpFileName());
					afFileEntity.setDataFile(new File(localDir, accessFileEntity.getFtpFileName()));
				}
				afFileEntity.setFileSize( accessFileEntity.getFileSize());
				afFileEntity.setFromPath(accessFileEntity.getFtpIp() + ":" + accessFileEntity.getPort()+"|"+accessFileEntity.getFtpDir());
				
				// The Redis entry is removed only after send returns; if send throws, the outer
				// catch logs a failure and the Redis entry stays.
				grouping.send(afFileEntity);
				
				//删除Redis中文件
				RedisUtil.removeRedisFile(RedisFactory.getRedisOperator(accessFileEntity.getRedisConfig()), 
						accessFileEntity.getFtpIp(), accessFileEntity.getPort(), accessFileEntity.getFtpDir(), accessFileEntity.getFtpFileName());
				
				return flag;
			} else {
				// A plain failure leaves the Redis entry in place, and run only logs it.
				logger.info("Download ftp file fail. ftpIp:{}, ftpDir:{}, fileName:{}, localDir:{},fileSize:{},failMsg:{}",
						accessFileEntity.getFtpIp() + ":" + accessFileEntity.getPort(),accessFileEntity.getFtpDir(),
						accessFileEntity.getFtpFileName(), localDir,accessFileEntity.getFileSize(),	
						"ftp file download return false.");
				return flag;
			}		

		} catch (Exception e) {
			// Any exception, such as a failed send or a missing config, ends here as a logged
			// failure with isFileExists still true, so run treats it as a download failure.
			logger.info("Download ftp file fail. ftpIp:{}, ftpDir:{}, fileName:{}, localDir:{},fileSize:{},failMsg:{}",
					accessFileEntity.getFtpIp()+ ":" + accessFileEntity.getPort(),accessFileEntity.getFtpDir(),
					accessFileEntity.getFtpFileName(), localDir,accessFileEntity.getFileSize(),	
					e.getMessage());
			logger.error("DownloadFtpFile4RedisExecutor->execute exception! ", e);
		}
		return false;
	}
	
}
