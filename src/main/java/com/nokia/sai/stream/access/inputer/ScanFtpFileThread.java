/*
 * Scans configured FTP directories for data files and hands a description of each accepted file to
 * every configured grouping, tracking progress in ZooKeeper. run() calls init, loadZkInfo and
 * excute in that order. init connects to ZooKeeper and reserves an FTP connection slot for the
 * host. loadZkInfo loads saved offsets and retry-file names. excute runs a single pass, a
 * time-window loop or a persistent loop, and the loops react to start, pause and stop messages
 * received through doMessage. Each pass lists a directory, filters and sorts the entries, recurses
 * into sub-directories and sends entities, while in-memory hash caches keep files already seen
 * from being sent again.
 */
package com.nokia.sai.stream.access.inputer;

import com.nokia.sai.stream.access.entity.AccessFtpFileEntity;
import com.nokia.sai.stream.access.util.FTPServiceUtil;
import com.nokia.sai.stream.core.config.ftp.DirCell;
import com.nokia.sai.stream.core.config.ftp.FtpInputer;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.support.ftp.FtpService;
import com.nokia.sai.stream.core.support.zookeeper.ZookeeperService;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.StringUtil;

import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPFile;

/**
 * One instance serves one FTP service on one inputer and runs on its own thread. The scan caches,
 * flags and zkBuffer are plain fields and are only touched by the scanning thread. msgType is
 * volatile, so a value written by doMessage from another thread is seen by the loops.
 */
public class ScanFtpFileThread implements Runnable, MessageHandler {
	private static final AppLogger logger = AppLoggerFactory
			.getLogger(ScanFtpFileThread.class);

	private FtpService ftpService;
	private FtpInputer ftpInputer;
	private ZookeeperService zkService;
	private String ftpInputerName;
	/**
	 * Separator used to build znode names from service name, host, port and dir id, for example
	 * "svc#host#21#d1".
	 */
	private static String _STR = "#";

	// zkNodeKey, ftpIp, ftpDir, lastFileName, lastModifyTime
	private Map<String, String[]> zkInfoMap = new HashMap<String, String[]>();

	private List<IGrouping> groupings;

	/**
	 * Read before each persistent round, each window iteration and each DirCell. doMessage only
	 * ever writes 0, 1 or 2.
	 */
	protected volatile int msgType = 0; // 0:start 1:pause 2:stop
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;
	private SimpleDateFormat df = null;

	/**
	 * Ends the persistent loop. It is set when a stop is seen either in excute or between DirCells
	 * in scanFtpFile.
	 */
	private boolean completeFlag = false;
	private Pattern catalogPattern;

	/**
	 * 0 disables the count check. A positive value lets a directory's pass send only when the
	 * filtered list, directories included, has exactly this many entries.
	 */
	private int fileCountCheckNum = 0;
	private String zkOffsetReset;
	/**
	 * Epoch millis parsed from config. 0 means unset, and files modified after a non-zero value
	 * are rejected by the filter.
	 */
	private long scanFileEndTime = 0L;

	/**
	 * File names loaded from ZooKeeper retry nodes. A listed name bypasses the offset and hash
	 * checks once and is then removed from the set.
	 */
	private Set<String> retryFiles = new HashSet<String>();

	/**
	 * Set when a batch limit is reached. While it is true, later directories whose last path
	 * segment is eight digits are skipped. The outer scanFtpFile resets it for each DirCell.
	 */
	private boolean isBatchSendComplete = false;
	private Pattern fileNamePattern;
	private Pattern dirPattern;

	/**
	 * Maps each DirCell id to its configured root directory. scanFtpFile strips this root to
	 * derive the sub-path part of the ZooKeeper key.
	 */
	private Map<String,String> id2ftpDir= new HashMap<String,String>();
	/**
	 * Chooses the sleep after a persistent round: 60 s when still true, or the scan interval once
	 * a non-empty file was sent.
	 */
	private boolean extendWaitFlag = true;

	// key:ftpdir;value:equals filename and lastModifyTime.
	private Map<String, HashSet<Integer>> path2fileHash = new HashMap<String, HashSet<Integer>>();
	// key:ftpdir;value:latest modify time
	private Map<String, Long> key2Time = new HashMap<String, Long>();

	/**
	 * Builds a separate ZookeeperService from the given one's config and timeout. This thread
	 * therefore owns its connection, which excute releases in its finally block.
	 */
	public ScanFtpFileThread(FtpService ftpService, String ftpInputerName,
			FtpInputer ftpInputer, ZookeeperService zkService,
			List<IGrouping> groupings, boolean statistics_info_log) {
		this.ftpService = ftpService;
		this.ftpInputerName = ftpInputerName;
		this.ftpInputer = ftpInputer;
		this.zkService = new ZookeeperService(zkService.getZkConfig(),
				zkService.getSessionTimeout());
		this.groupings = groupings;
		this.statistics_info_log = statistics_info_log;
	}

	@Override
	public void doMessage(MessageEntity message) throws AppException {
		if ("stream.inputer.scan".equalsIgnoreCase(message.getTopicName())) {
			if ("start".equalsIgnoreCase(message.getMessage())) {
				this.msgType = 0;
			} else if ("pause".equalsIgnoreCase(message.getMessage())) {
				this.msgType = 1;
			} else if ("stop".equalsIgnoreCase(message.getMessage())) {
				this.msgType = 2;
			}
		}
	}

	@Override
	public void run() {
		// init must run first because it opens the ZooKeeper connection that loadZkInfo reads
		// through. If init fails it throws, so no scanning starts.
		init();
		loadZkInfo();
		excute();
	}

	/**
	 * Besides setting up patterns and config, this keeps a per-host counter znode of remaining
	 * allowed connections. The first thread to arrive creates it with max-1, and each later thread
	 * reads the value and writes it minus one. Example: with a max of 3, the first writes 2 and
	 * the next reads 2 and writes 1. Any failure is rethrown as a RuntimeException.
	 */
	private void init() {
		logger.info("ScanFtpFileThread{} {} init for ftp:{}...", Thread
				.currentThread().getId(), ftpInputerName, ftpService
				.getFtpGroup().getHost()
				+ ":"
				+ ftpService.getFtpGroup().getPort());
		try {
			if (statistics_info_log) {
				statCollector = StatCollector.get();
			}
			// Eight-digit directory names are treated as date folders. They are left out of the
			// ZooKeeper key and are the ones skipped once a batch is full.
			dirPattern = Pattern
					.compile("\\d{8}");
			df = DateTimeUtil.day14_format.get();
			String znode = ftpInputer.getZnode();
			zkService.connectZookeeper();
			zkService.checkExistAndCreateZnode(znode, znode.getBytes());
			for(DirCell dir :ftpInputer.getDirs()){
				id2ftpDir.put(dir.getId(), dir.getFtpDir());
			}

			this.zkOffsetReset = ftpInputer.getZkOffsetReset();

			String fileEndTime = ftpInputer.getScanFileEndTime();
			if (fileEndTime != null && !"".equals(fileEndTime)) {
				logger.info("get scanFileEndTime '{}' for service {}.",
						fileEndTime, ftpInputerName);
				try {
					// If parsing fails, scanFileEndTime stays 0 and no end-time filtering happens.
					Date offsetTime = df.parse(fileEndTime);
					this.scanFileEndTime = offsetTime.getTime();
				} catch (ParseException e) {
					logger.error("Parse date error fot scanFileEndTime! please check...");
				}
			}

			// remaining allowed connections per ftp host
			String ipZnode = znode + "/" + ftpService.getFtpGroup().getHost();
			// A max connect size of zero or less skips the slot accounting entirely.
			if (ftpService.getFtpGroup().getMaxConnectSize() > 0) {
				if (zkService.isExist(ipZnode) == null) {
					Integer i = ftpService.getFtpGroup().getMaxConnectSize() - 1;
					byte[] bytes = new String(i + "").getBytes();
					zkService.createZnode(ipZnode, bytes);
					logger.info("ftpIp:{} set allowed connection num:{} by create.",ftpService.getFtpGroup().getHost(),i);
				} else {
					Integer limitNum = Integer.parseInt(zkService.getData(ipZnode));
					zkService.putData(ipZnode,
							new String(limitNum - 1 + "").getBytes(), -1);
					logger.info("ftpIp:{} set allowed connection num:{} by update.",ftpService.getFtpGroup().getHost(),limitNum);
				}
			}
		} catch (Exception e) {
			logger.error("ScanFtpFileThread{} {} init error for ftp:{},error:{}",
					Thread.currentThread().getId(),ftpInputerName,
					ftpService.getFtpGroup().getHost() + ":"
							+ ftpService.getFtpGroup().getPort(), e);
			throw new RuntimeException("ScanFtpFileThread init error.", e);
		}
	}

	/**
	 * Restores state saved in ZooKeeper. Children of the inputer znode whose names start with
	 * service#host#port supply offset arrays, and their sub-nodes supply per-sub-path offsets.
	 * Children under znode/host:port hold comma-separated retry file names. Any exception is only
	 * logged, so whatever was loaded before it remains in use.
	 */
	private void loadZkInfo() {
		logger.info("ScanFtpFileThread{} {} loadZkInfo for ftpIp {}...",
				Thread.currentThread().getId(),ftpInputerName, ftpService.getFtpGroup()
						.getHost());
		try {
			String keyPrefix = ftpInputerName + _STR
					+ ftpService.getFtpGroup().getHost() + _STR
					+ ftpService.getFtpGroup().getPort();
			String znode = ftpInputer.getZnode();
			List<String> childNodes;
			if (zkService.isExist(znode) == null) {
				return;
			}
			childNodes = zkService.getChildNodes(znode);
			if (childNodes == null) {
				return;
			}
			for (String child : childNodes) {
				// Prefix match, so "svc#host#21" matches the per-dir node "svc#host#21#d1".
				if (child.startsWith(keyPrefix)) {
					String childKey = znode + "/" + child;
					List<String> subSCildNodes = zkService
							.getChildNodes(childKey);

					String dataString = zkService.getData(childKey);
					if (!"".equals(dataString)) {
						String[] datas = StringUtil.split(dataString, ",");
						// Only four-part data (ip, dir, lastFileName, lastModifyTime) is kept,
						// because scanFtpFile reads indexes 2 and 3.
						if (datas.length == 4) {
							zkInfoMap.put(childKey, datas);
							logger.info("loadZkInfo znode:{},data:{}",
									childKey, dataString);
						}
					}
					if (!subSCildNodes.isEmpty()) {
						for (String subChild : subSCildNodes) {
							String subKey = childKey + "/" + subChild;
							String subDataString = zkService.getData(subKey);
							if (!"".equals(subDataString)) {
								String[] subDatas = StringUtil.split(
										subDataString, ",");
								// Sub-node data is stored without a length check. If it is too
								// short, scanFtpFile's catch block removes the entry when it is
								// read.
								zkInfoMap.put(subKey, subDatas);
								logger.info(
										"loadZkInfo sub znode:{},data:{}",
										subKey, subDataString);
							}
						}
					}
				}
			}

			// This node is keyed by host:port, unlike the host-only slot counter created in init.
			String ipZnode = znode+"/"+ftpService.getFtpGroup().getHost()+":"+ftpService.getFtpGroup().getPort();
			if (zkService.isExist(ipZnode) == null) {
				return;
			}
			List<String> fileChildNodes = zkService.getChildNodes(ipZnode);
			if (fileChildNodes == null) {
				return;
			}
			for(String child :fileChildNodes){
				String key = ipZnode + "/" + child;
				String dataString = zkService.getData(key);
				if(dataString!=null && !"".equals(dataString)){
					String[] datas = StringUtil.split(dataString, ",");
					for(String file : datas){
						retryFiles.add(file);
					}
					// The node is emptied once its names are in retryFiles, so each retry list is
					// loaded only once.
					zkService.putData(key, "".getBytes(),-1);// clear the loaded retry files
				}
			}
		} catch (Exception e) {
			logger.error("ScanFtpFileThread{} loadZkInfo error. now passing load. error:{}",Thread
					.currentThread().getId(), e.getMessage());
		}
	}

	/**
	 * Reads filter and timing config, then picks a mode from the access mode. Mode 2 does one pass
	 * after the connection check succeeds within 5 tries. Mode 3 scans repeatedly inside a
	 * start/end window. Any other value scans in a persistent loop until stopped. Errors are
	 * logged, and the finally block always releases the ZooKeeper connection and the FTP slot,
	 * including after the early return in mode 3.
	 */
	private void excute() {
		logger.info("ScanFtpFileThread{} {} excute for ftpIp {}...",
				Thread.currentThread().getId(),
				ftpInputerName, ftpService.getFtpGroup().getHost());

		String ftpIp = null;//tmp ftp info in exception
		int port = 0;
		
		String dataFileSuffix = null;
		String fileNameReg = null;
		String catalogNameReg = null;
		String checkFileSuffix = null;
		int overTime = 0;
		try {
			catalogNameReg = ftpInputer.getCatalogPrefixReg();
			if (catalogNameReg != null && !"".equals(catalogNameReg)) {
				catalogPattern = Pattern.compile(catalogNameReg);
			}

			fileNameReg = ftpInputer.getFileNamePrefixReg();
			if (fileNameReg != null && !"".equals(fileNameReg)) {
				fileNamePattern = Pattern.compile(fileNameReg);
			}

			if (ftpInputer.isUseCheckFile()) {
				checkFileSuffix = ftpInputer.getCheckFileSuffix();
			}
			dataFileSuffix = ftpInputer.getDataFileSuffix();

			if (ftpInputer.getOverTimeSec() > 0) {
				overTime = ftpInputer.getOverTimeSec();
			}
			int scan = ftpInputer.getScanIntervalSec();
			// A missing or non-positive interval defaults to 10 seconds.
			if (scan <= 0) {
				scan = 10;
			}
			List<DirCell> list = ftpInputer.getDirs();
			if (list == null || list.size() == 0) {
				throw new Exception("Ftpinputer config get dirs null,please check!");
			}

			// A negative configured count leaves fileCountCheckNum at 0, which disables the check.
			if (ftpInputer.getFileCountCheckNum() >= 0) {
				fileCountCheckNum = ftpInputer.getFileCountCheckNum();
			}

			ftpIp = ftpService.getFtpGroup().getHost();
			port = ftpService.getFtpGroup().getPort();

			if (ftpInputer.getFtpAccessMode() == 2) {
				logger.info(
						"ScanFtpFileThread{} {} scanFile start by alone mode. FtpIP:{}",
						Thread.currentThread().getId(), ftpInputerName,
						ftpIp + ":" + port);

				if (ftpService.checkFtp4retryNum(5)) {
					scanFtpFile(list, dataFileSuffix, checkFileSuffix,
							catalogNameReg, fileNameReg, overTime);
				} else {
					logger.error("Check ftp:{} connect fail for 5 times!please check ftp server... ",ftpIp+":"+port);
				}
			} else if (ftpInputer.getFtpAccessMode() == 3) {
				String start = ftpInputer.getScanStartTime();
				String end = ftpInputer.getScanEndTime();
				// A blank or null start or end ends the mode without scanning. The finally block
				// still releases the connections.
				if ("".equals(start) || start == null || "".equals(end)
						|| end == null) {
					logger.error(
							"ScanFtpFileThread{} get scan time error!please check...startTime:{}, endTime:{}",
							Thread.currentThread().getId(), start, end);
					return;
				}

				// A ParseException here reaches the outer catch, which logs it and ends excute.
				Date startTime = df.parse(start);
				Date endTime = df.parse(end);
				long nowTime = System.currentTimeMillis();
				logger.info(
						"ScanFtpFileThread{} {} scanFile start by period mode. FtpIP:{}, startTime:{}, endTime:{}",
						Thread.currentThread().getId(), ftpInputerName,
						ftpIp + ":" + port, start, end);

				// nowTime is refreshed only after the scan sleep. While paused, the loop keeps
				// comparing the last value against the end time.
				while (nowTime <= endTime.getTime()) {
					if (msgType == 2) {
						// stop
						return;
					} else if (msgType == 1) {
						// pause
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
						continue;
					}

					// Before the start time the loop only logs and sleeps. Scanning begins on the
					// first iteration at or after it.
					if (nowTime >= startTime.getTime()) {
						logger.info("start scanFile...startTime:{}, nowTime:{}",
										startTime.getTime(), nowTime);
						if (ftpService.checkFtp4retryNum(5)) {
							scanFtpFile(list, dataFileSuffix, checkFileSuffix,
									catalogNameReg, fileNameReg, overTime);
						} else {
							logger.error("Check ftp:{} connect fail for 5 times!please check ftp server... ",ftpIp+":"+port);
						}
					} else {
						logger.info(
								"Wait for scan ftp {}, task start by time:{}, nowTime:{}",ftpIp+":"+port,
								start, nowTime);
					}
					try {
						Thread.sleep(scan * 1000);
						nowTime = System.currentTimeMillis();
					} catch (Exception e) {
						logger.error("Thread sleep error.{}", e);
					}
				}
			} else {
				logger.info(
						"ScanFtpFileThread{} {} scanFile start by persistent mode. FtpIP:{}",
						Thread.currentThread().getId(), ftpInputerName,
						ftpIp);

				// The inner catch keeps the loop alive after any error in a round. Only a stop
				// message ends the loop.
				while (!completeFlag) {
					try {
						if (msgType == 2) {
							logger.info("Get MQ control message 'stop', now stoping scan...FtpIP:{}",ftpIp+":"+port);
							completeFlag = true;
							break;
						} else if (msgType == 1) {
							try {
								logger.info("Get MQ control message 'pause', now pausing scan...FtpIP:{}",ftpIp+":"+port);
								Thread.sleep(10000);
							} catch (InterruptedException e) {
								throw new RuntimeException(e);
							}
							continue;
						}
						extendWaitFlag = true; // wait longer next round unless a file gets sent
						try {
							if (ftpService.checkFtp4persistent()) {
								scanFtpFile(list, dataFileSuffix,
										checkFileSuffix, catalogNameReg,
										fileNameReg, overTime);
							} else {
								logger.error("Check ftp:{} connect fail for 5 times!please check ftp server... ",ftpIp+":"+port);
							}
						} catch (Exception e) {
							logger.error("Try scanFtpFile error. ftp:"+ftpIp+":"+port+"", e);
						}

						try {
							// The FTP connection is closed after every round, whether the scan
							// succeeded or not.
							ftpService.disconnect();
						} catch (Exception e) {
							 logger.error("ftp:{} disconnect error:{}.",ftpIp+":"+port,e);
						}

						logger.info(
								"ScanFtpFileThread{} {} scanFile complete,wait for next persistent. FtpIP:{}",
								Thread.currentThread().getId(), ftpInputerName,
								ftpIp + ":" + port);
						try {
							// Example with scan = 10: a round that sent a file waits 10 s, while
							// an idle round waits 60 s.
							if(extendWaitFlag){
								Thread.sleep(60*1000);
							}else{
								Thread.sleep(scan * 1000);
							}
						} catch (Exception e) {
							logger.error("Thread sleep error.", e);
						}
						
					} catch (Exception e) {
						logger.error("ScanFtpFileThread"
								+ Thread.currentThread().getId()
								+ " scanFile error.ftp:" + ftpIp+":"+port + ",error:",
								e.getMessage());
					}
				}
			}

			logger.info("ScanFtpFileThread{} {} scanFile end. FtpIP:{}", Thread
					.currentThread().getId(), ftpInputerName, ftpIp+":"+port);
		} catch (Exception e) {
			logger.error("ScanFtpFileThread{} excute error,serviceName:{},ftp:{},error:{}",
							Thread.currentThread().getId(),ftpInputerName,ftpIp+":"+port,
							e.getMessage());
		} finally {
			// release zookeeper connection and ftp connection slot
			zkService.releaseConnection();
			// Gives back the host slot counted down in init, using the same host-only znode.
			FTPServiceUtil.releaseConnect(zkService, ftpInputer.getZnode(),ftpService.getFtpGroup().getHost());
		}
	}

	/**
	 * Scans each DirCell in order and checks for stop between cells. isBatchSendComplete is reset
	 * per cell, so a full batch only skips date sub-directories within that cell. Afterwards it
	 * prunes the hash cache for directories whose latest time is older than overTime.
	 */
	private void scanFtpFile(List<DirCell> list,String dataFileSuffix,String checkFileSuffix,String catalogNameReg,
			String fileNameReg, int overTime) {
		for (DirCell cell : list) {
			if (msgType == 2) {
				logger.info("Get MQ control message 'stop', now stoping scanFtpFile...FtpIP:{}",ftpService.getFtpGroup().getPort());
				completeFlag = true;
				break;
			}
			isBatchSendComplete = false;
			scanFtpFile(ftpService.getFtpGroup().getHost(), ftpService.getFtpGroup().getPort(), 
					cell.getId(), cell.getFtpDir(), 
					cell.getLocalDir(), dataFileSuffix,
					checkFileSuffix, catalogNameReg, fileNameReg, overTime, cell.getCity());
		}

		// clear cached file hashes of dirs whose latest time is older than overTime.
		if(key2Time.size()>0){
			if(overTime<=0 ){
				// The default of 172800 s applies only to this local copy. Example: a directory
				// last updated 3 days ago gives 259200 s, which exceeds the default, so its hashes
				// are dropped.
				overTime = 60*60*24*2; //2days
			}
			Iterator<String> it = key2Time.keySet().iterator();
			while(it.hasNext()){
				String pathKey = it.next();
				if(((System.currentTimeMillis()-key2Time.get(pathKey))/1000) > overTime){
					path2fileHash.remove(pathKey);
					it.remove();
				}
			}
		}

	}

	/**
	 * Reused for every call. Its content is copied into key before any recursion, because each
	 * recursive call resets the builder.
	 */
	private StringBuilder zkBuffer = new StringBuilder();
	/**
	 * Scans one directory: cd into it, list it, ensure its offset znode exists and load the
	 * offset. It then filters and sorts the entries, recurses into accepted sub-directories and
	 * sends one entity per accepted non-empty file. Each early exit logs a reason through
	 * printScanFileLog. Offsets under key are not written here; the key travels in each entity via
	 * setZkNodeKey.
	 */
	private void scanFtpFile(String ftpIp, int port, String ftpId, String ftpDir,
			String localDir, String dataFileSuffix, String checkFileSuffix,
			String catalogNameReg, String fileNameReg, int overTime, String city) {
		
		String lastSubDir = ftpDir.substring(ftpDir.lastIndexOf("/")+1);
		// Once a batch is full, later date-named directories in this cell wait for the next pass.
		if(isBatchSendComplete && dirPattern.matcher(lastSubDir).matches()){ 
			printScanFileLog(Thread.currentThread().getId(),
					ftpInputerName, ftpIp, port, ftpId, ftpDir,
					dataFileSuffix, checkFileSuffix, catalogNameReg,
					fileNameReg, overTime,
					"Passing scanFtpFile by mulit-sub-dir.");
			return;
		}
		// A non-date directory clears the flag so that its own files are still scanned.
		isBatchSendComplete = false;
		
		// reset builder
		zkBuffer.setLength(0);
		// Base key is znode/service#host#port#id, for example ".../svc#host#21#d1".
		zkBuffer.append(ftpInputer.getZnode()).append("/")
				.append(ftpInputerName).append(_STR).append(ftpIp)
				.append(_STR).append(port).append(_STR).append(ftpId);
		
		// Example: root "/data" and ftpDir "/data/cityA/12345678" give segments "", "cityA" and
		// "12345678". Only "cityA" is not eight digits, so the key gets "/cityA" appended. All
		// date folders under one city therefore share one offset key.
		String subDir = ftpDir.replace(id2ftpDir.get(ftpId), "");
		String[] subStrs = subDir.split("/");
		String cityKey = "";
		if(subStrs.length>1){ // is sub path
			for(String string :subStrs){
				if(!dirPattern.matcher(string).matches()){
					cityKey+=string;
				}
			}
			if(!"".equals(cityKey.trim())){
				zkBuffer.append("/").append(cityKey);
			}
		}
		String key = zkBuffer.toString();
		boolean flag = false;
		
		try {
			// Both a false result and an exception end the scan of this directory.
			flag = ftpService.changeDestDir(ftpDir);
		} catch (Exception e1) {
			printScanFileLog(Thread.currentThread().getId(),
					ftpInputerName, ftpIp, port, ftpId, ftpDir,
					dataFileSuffix, checkFileSuffix, catalogNameReg,
					fileNameReg, overTime,
					"changeDestDir exception," + e1.getMessage());
			return;
		}
		
		if (!flag) {
			printScanFileLog(Thread.currentThread().getId(),
					ftpInputerName, ftpIp, port, ftpId, ftpDir,
					dataFileSuffix, checkFileSuffix, catalogNameReg,
					fileNameReg, overTime, "directory not exists!");
			return;
		}

		List<FTPFile> files = new ArrayList<FTPFile>();
		int totalNum = 0;
		FTPFile[] dataFiles = null;
		long listTime = 0;
		try {
			listTime = System.currentTimeMillis();
			dataFiles = ftpService.getFileList(ftpDir);
		} catch (Exception e) {
			printScanFileLog(Thread.currentThread().getId(),
					ftpInputerName, ftpIp, port, ftpId, ftpDir,
					dataFileSuffix, checkFileSuffix, catalogNameReg,
					fileNameReg, overTime, "list files error," + e.getMessage());
			return;
		}
		long costTime = System.currentTimeMillis() - listTime ;
		// Listings that take more than 10 s are logged together with the entry count.
		if(costTime>10000){
			logger.info("ScanFtpFileThread{} {} list files slowly,ftp:{},ftpDir:{},fileSize:{}. costTime:{}",
					Thread.currentThread().getId(),
					ftpInputerName, ftpIp+":"+port, ftpDir, dataFiles.length,costTime);
		}

		if (dataFiles != null && dataFiles.length == 0) {
			printScanFileLog(Thread.currentThread().getId(),
					ftpInputerName, ftpIp, port, ftpId, ftpDir,
					dataFileSuffix, checkFileSuffix, catalogNameReg,
					fileNameReg, overTime, "list files size 0.");
			return;
		}

		try {
			// The offset node must exist before scanning. If it cannot be created, the directory
			// is skipped for this pass.
			zkService.checkExistAndCreateZnode(key, "".getBytes());
		} catch (AppException e) {
			printScanFileLog(Thread.currentThread().getId(), ftpInputerName,
					ftpIp, port, ftpId, ftpDir, dataFileSuffix,
					checkFileSuffix, catalogNameReg, fileNameReg, overTime,"checkExistAndCreateZnode for zkNode:"+key+" failMsg:"+e.getMessage());
			return;
		}

		String lastFileName = "";
		Long lastModifyTime = 0L;
		
		// The saved offset is read from indexes 2 and 3. A time that is non-zero and not 13 digits
		// long (not epoch millis) causes the cached entry to be dropped. The value parsed here is
		// still used for the rest of this pass.
		if (zkInfoMap.containsKey(key)) {
			try {
				lastFileName = zkInfoMap.get(key)[2];
				lastModifyTime = Long.valueOf(zkInfoMap.get(key)[3]);
				if(lastModifyTime.toString().length()!=13
						&& lastModifyTime!=0L){
					printScanFileLog(Thread.currentThread().getId(), ftpInputerName, ftpIp,
							port, ftpId, ftpDir, dataFileSuffix, checkFileSuffix, catalogNameReg,
							fileNameReg, overTime,"Get zk modifyTime length != 13 error! key:"+key+",data:"+ Arrays.asList(zkInfoMap.get(key)));
					zkInfoMap.remove(key);
				}
			} catch (Exception e) {
				printScanFileLog(Thread.currentThread().getId(), ftpInputerName, ftpIp,
						port, ftpId, ftpDir, dataFileSuffix, checkFileSuffix, catalogNameReg,
						fileNameReg, overTime,"zkInfo transform error!key:"+key+",data:"+ Arrays.asList(zkInfoMap.get(key)));
				zkInfoMap.remove(key);
			}
		} else if (zkOffsetReset != null && !"".equals(zkOffsetReset)) {
			logger.info("Set zkOffsetReset '{}' for service:{} key:{}.",zkOffsetReset,ftpInputerName,key);
			if ("earliest".equals(zkOffsetReset.toLowerCase())) {
				zkInfoMap.put(key, new String[] { ftpIp, ftpDir, "", lastModifyTime+"" });
			} else if ("latest".equals(zkOffsetReset.toLowerCase())) {
				lastModifyTime = System.currentTimeMillis();
				zkInfoMap.put(key, new String[] { ftpIp, ftpDir, "", lastModifyTime+"" });
			} else {
				try {
					Date offsetTime = df.parse(zkOffsetReset);
					lastModifyTime = offsetTime.getTime();
					zkInfoMap.put(key, new String[] { ftpIp, ftpDir, "", lastModifyTime+"" });
				} catch (Exception e) {
					// On a parse failure nothing is cached and lastModifyTime stays 0.
					logger.error("Parse date error fot zkOffsetReset! please check...",e);
				}
			}
		}

		totalNum = dataFiles.length;
		boolean allMenu = true; // for just has dir
		
		//add list for dirs
		if (totalNum > 0 && totalNum<=30) {
			for (FTPFile ftpFile : dataFiles) {
				if (ftpFile.isFile()) {
					allMenu = false;
					break;
				}
			}
			
			if(allMenu){
				List<String> dirs = new ArrayList<String>(); 
				for (FTPFile ftpFile : dataFiles) {
					dirs.add(ftpFile.getName());
				}
				logger.info("ScanFtpFileThread{} {} list all dirs,ftp:{},ftpDir:{},dirSize:{}.dirs:{}",
						Thread.currentThread().getId(),
						ftpInputerName, ftpIp+":"+port, ftpDir, totalNum,dirs);
			}
		}

		if(!allMenu){ // sort by modify time, then by name
			// Sorts in place from oldest to newest, so earlier files are sent first and a batch
			// limit keeps the oldest.
			sortFiles(dataFiles);
		}
		
		// with check files, only keep data files that have a check file of the same base name
		if(checkFileSuffix!=null && !"".equals(checkFileSuffix)){
			List<FTPFile> checkfiles = new ArrayList<FTPFile>();
			for(FTPFile dataFile :dataFiles){
				if(dataFile.getName().endsWith(checkFileSuffix)){
					checkfiles.add(dataFile);
				}
			}
			
			if(checkfiles.size()>0){
				List<FTPFile> temp = new ArrayList<FTPFile>();
				List<FTPFile> dataList = new ArrayList<FTPFile>();
				Collections.addAll(dataList, dataFiles);
				dataList.removeAll(checkfiles);
				temp = ftpFileFilter(dataList.toArray(new FTPFile[0]),ftpDir, catalogNameReg, dataFileSuffix, 
						fileNameReg, lastFileName, lastModifyTime, overTime,ftpIp+":"+port+"|"+ftpId);
				for(FTPFile dataFile :temp){
					int dot = dataFile.getName().lastIndexOf(".");
					if(dot<0){
						continue;
					}
					String dName = dataFile.getName().substring(0,dot);
					for(FTPFile checkFile :checkfiles){
						String cName = checkFile.getName().substring(0,checkFile.getName().lastIndexOf("."));
						if(dName.equals(cName)){
							files.add(dataFile);
							break;
						}
					}
				}
			}
		}else{
			files = ftpFileFilter(dataFiles, ftpDir, catalogNameReg,
					dataFileSuffix, fileNameReg, lastFileName, lastModifyTime, overTime,ftpIp+":"+port+"|"+ftpId);
		}

		// skip when nothing passed the filter or the file count doesn't equal fileCountCheckNum
		if (files == null || files.size() <= 0
				|| (fileCountCheckNum != 0 && (fileCountCheckNum < 0 || files.size() != fileCountCheckNum))) {
			printScanFileLog(Thread.currentThread().getId(), ftpInputerName, ftpIp,
					port, ftpId, ftpDir, dataFileSuffix, checkFileSuffix, catalogNameReg,
					fileNameReg, overTime,"after ftpFileFilter list files size 0.");
			return;
		}

		AccessFtpFileEntity ftpFile = null;
		int fileNum = 0;
		int tmpNum = 0;
		int emptyNum = 0;
		String subPath = "";
		// Only used in the summary statistics log.
		int fileNumWithoutDir = files.size();
		
		//add list for dirs
		if (allMenu && totalNum > 0 && totalNum<=30) {
			List<String> dirs = new ArrayList<String>(); 
			for (FTPFile file : files) {
				dirs.add(file.getName());
			}
			logger.info("ScanFtpFileThread{} {} list all dirs after sort and filter,ftp:{},ftpDir:{},dirSize:{}.dirs:{}",
					Thread.currentThread().getId(),
					ftpInputerName, ftpIp+":"+port, ftpDir, totalNum,dirs);
		}
		for (FTPFile file : files) {
			// Sub-directories are scanned recursively with the same filters. The recursion shares
			// the batch flag and the caches.
			if(file.isDirectory()){
				fileNumWithoutDir = files.size()-1;
				scanFtpFile(ftpIp, port ,ftpId, ftpDir + "/" + file.getName(), 
						localDir, dataFileSuffix, checkFileSuffix, catalogNameReg, fileNameReg, overTime, city);
				continue;
			}
			
			long fileModifyTime = file.getTimestamp().getTimeInMillis();
			// Every file reaching this point has its name_modifyTime hash recorded, zero-size
			// files included, so the filter rejects it on later passes while the directory stays
			// cached. key2Time starts at the time the directory is first seen and rises to the
			// newest file time, which drives pruning.
			Integer fileHash = (file.getName()+"_"+fileModifyTime).hashCode();
			
			if(!path2fileHash.containsKey(ftpDir)){
				path2fileHash.put(ftpDir, new HashSet<Integer>());
				key2Time.put(ftpDir, System.currentTimeMillis());
			}
			path2fileHash.get(ftpDir).add(fileHash);
			if(fileModifyTime > key2Time.get(ftpDir)){
				key2Time.put(ftpDir, fileModifyTime); // save latest time.
			}
			
			// An empty file is counted and skipped. Because its hash is already cached, it is not
			// offered again unless its name or time changes.
			if (file.getSize() == 0) {
				logger.info("ScanFtpFileThread{} Send FtpFileInfo ignore by 0 size, serviceName:{}, fileName:{}, ftpIp:{}, ftpDir:{}, fileSize:{}, fileModifyTime:{}, cacheKey:{}, lastModifyTime:{}",
						Thread.currentThread().getId(), ftpInputerName,
						file.getName(), ftpIp+":"+port, ftpDir,
						file.getSize(), fileModifyTime, key, lastModifyTime);
				emptyNum++;
				continue;
			}
			
			// A send means data is flowing, so the next persistent round uses the short scan
			// interval.
			extendWaitFlag = false;

			if (ftpInputer.isUseSubMenu()) {
				// Masking clears the sign bit, so the sub-path is a non-negative number. Example:
				// a hash of -5 becomes 2147483643.
				subPath = String.valueOf((ftpIp + port + ftpDir).hashCode() & 0x7FFFFFFF);
			}

			ftpFile = new AccessFtpFileEntity();
			ftpFile.setFtpServiceName(ftpInputerName);
			ftpFile.setFtpGroup(ftpService.getFtpGroup());
			ftpFile.setFtpIp(ftpIp);
			ftpFile.setPort(port);
			ftpFile.setId(ftpId);
			ftpFile.setFtpDir(ftpDir);
			ftpFile.setLocalDir(localDir);
			// A missing or blank city is sent as "-1".
			ftpFile.setCity(city==null||"".equals(city)?"-1":city);
			ftpFile.setFtpFileName(file.getName());
			ftpFile.setFileSize(file.getSize());
			ftpFile.setFileModifyTime(fileModifyTime);
			ftpFile.setZkNodeKey(key);
			ftpFile.setSubPath(subPath);
			ftpFile.setZkConfig(zkService.getZkConfig());
			ftpFile.setSessionTimeout(zkService.getSessionTimeout());

			// Every grouping receives the same entity instance.
			for (IGrouping grouping : groupings) {
				grouping.send(ftpFile);
			}
			logger.info("ScanFtpFileThread{} Send FtpFileInfo, serviceName:{}, fileName:{}, ftpIp:{}, ftpDir:{}, fileSize:{}, fileModifyTime:{}, cacheKey:{}, lastModifyTime:{}",
					Thread.currentThread().getId(), ftpInputerName,
					file.getName(), ftpIp+":"+port, ftpDir, file.getSize(),
					fileModifyTime, key, lastModifyTime);
			fileNum++;

			if (statistics_info_log) {
				try {
					LogStatsEntity logStats = new LogStatsEntity();
					logStats.setModule(ModuleEnum.canal.name());
					logStats.setService(ftpInputerName);
					logStats.setAction(ActionEnum.scan.name());
					logStats.setMedia(MediaEnum.ftp.name());
					logStats.putDimVal(IndexEnum.files.name(), 1);
					logStats.putDimVal(IndexEnum.sizebytes.name(), file.getSize());
					logStats.putDimVal(IndexEnum.sizeMB.name(), file.getSize());
					statCollector.collect(logStats);
				} catch (Exception e) {
					logger.error("statistics_info_log log ftpFile:{} error,{}",file.getName(), e);
				}
			}
			// Example: with a batch count of 100, the loop stops after the 100th send and the flag
			// stays set for the rest of this DirCell.
			if (ftpInputer.getBatchFileCount() > 0) {
				if (fileNum >= ftpInputer.getBatchFileCount()) {
					isBatchSendComplete  = true;
					break;// batch full: following date sub-dirs are skipped until the next scan
				}
			}
		}
		
		// The summary is logged only when statistics are on and at least one file was sent.
		if(statistics_info_log && fileNum>0){
			try {
				logger.info(
						"service:{},action:{},ftpIp:{},prot:{},ftpDir:{},cacheKey:{},totalFiles:{},waitSendFiles:{},sendFiles:{},tmpFiles:{},emptyFiles:{},hostIp:{},LastFtpFileInfo:{}",
						ftpInputerName, "send_batch",ftpIp, port, ftpDir, key,
						totalNum, fileNumWithoutDir, fileNum, tmpNum, emptyNum,
						InetAddress.getLocalHost().getHostAddress().toString(),zkInfoMap.get(key)==null?"":Arrays.asList(zkInfoMap.get(key)));
			} catch (Exception e) {
				logger.error("print statistics_info_log error!", e);
			}
		}

		printScanFileLog(Thread.currentThread().getId(), ftpInputerName, ftpIp, port, ftpId,
				ftpDir, dataFileSuffix, checkFileSuffix, catalogNameReg,
				fileNameReg, overTime, "scan ftp file complete.");
	}

	/**
	 * One log line carrying the full scan config and the reason a directory scan ended. It is used
	 * at every exit of scanFtpFile.
	 */
	private void printScanFileLog(long threadId, String serviceName,
			String ftpIp, int port, String ftpId, String ftpDir,
			String dataFileSuffix, String checkFileSuffix,
			String catalogNameReg, String fileNameReg, int overTime,
			String reason) {
		logger.info(
				"ScanFtpFileThread{} {} scanFile. FtpIp:{}, port:{}, ftpId:{}, ftpDir:{}, dataFileSuffix:{}, checkFileSuffix:{}, catalogNameReg:{}, fileNameReg:{}, overTime:{}, endWithReason:{}",
				threadId, ftpInputerName, ftpIp, port, ftpId, ftpDir,
				dataFileSuffix, checkFileSuffix, catalogNameReg, fileNameReg,
				overTime, reason);
	}

	/**
	 * Keeps the entries accepted by checkftpFileFilter and preserves their input order.
	 */
	private List<FTPFile> ftpFileFilter(FTPFile[] dataFiles, String ftpDir,
			String catalogNameReg, String fileSuffix, String fileNameReg,
			String lastFileName, long modifyTime, int overTimeSec,String ftpIpAndId) {
		List<FTPFile> tmpEntry = new ArrayList<FTPFile>();
		for (FTPFile file : dataFiles) {
			if (checkftpFileFilter(file, ftpDir, catalogNameReg, fileSuffix,
					fileNameReg, lastFileName, modifyTime, overTimeSec,ftpIpAndId)) {
				tmpEntry.add(file);
			}
		}
		return tmpEntry;
	}

	/**
	 * A directory is accepted unless a catalog regex is set and its name does not fully match it.
	 * A file must pass, in order: the suffix check, a full match of fileNameReg (with no regex
	 * set, every file is rejected), the age limit and the end time. A name in retryFiles is then
	 * accepted at once. Otherwise the time must be newer than the offset and, when the directory
	 * is cached, the hash must not be cached.
	 */
	private boolean checkftpFileFilter(FTPFile file, String ftpDir,
			String catalogNameReg, String fileSuffix, String fileNameReg,
			String lastFileName, long modifyTime, int overTimeSec,String ftpIpAndId) {
		if (file.isDirectory()) {
			// filter catalogNameReg
			if (catalogNameReg != null && !"".equals(catalogNameReg)) {
				// catalogPattern was compiled in excute from this same value, so it is not null
				// when the regex is non-empty.
				if (!catalogPattern.matcher(file.getName()).matches()) {
					logger.info(
							"Pass processing sub-directory {} by catalogNameReg {} ",
							file.getName(), catalogNameReg);
					return false;
				}
			}
			return true;
		}

		String name = file.getName();
		long time = file.getTimestamp().getTimeInMillis();

		// filter fileSuffix
		boolean fileSuffixCheck = false;
		if (fileSuffix == null || "".equals(fileSuffix)) {
			fileSuffixCheck = true; // for no need filter suffix
		}
		if (fileSuffix != null && !"".equals(fileSuffix)) {
			if (!name.endsWith(fileSuffix)) {
				fileSuffixCheck = false;
			} else {
				fileSuffixCheck = true;
			}
		}
		if (fileSuffixCheck) {
			// filter file name regexp
			if (fileNameReg != null && !"".equals(fileNameReg)) {
				if (fileNamePattern.matcher(name).matches()) {
					// filter overdue time
					if (overTimeSec > 0) {
						// Example: with overTimeSec 3600, a file modified 2 hours ago gives 7200 >
						// 3600 and is rejected.
						if ((System.currentTimeMillis() - time) / 1000 > overTimeSec) {
							return false;
						}
					}
					// filter end time
					if (scanFileEndTime > 0) {
						if (time > scanFileEndTime) {
							return false;
						}
					}
					
					if(retryFiles!=null && retryFiles.size()>0 
							&& retryFiles.contains(name)){
						// Removing the name makes each retry happen once. It bypasses the offset
						// and hash checks below.
						retryFiles.remove(name); //remove first
						return true;
					}

					// A file whose time equals the saved offset is also rejected.
					if(time<=modifyTime){
						return false;
					}
					Integer fileHash = (name+"_"+time).hashCode();
					// For a cached directory, the hash of name and time decides. A file touched
					// again gets a new hash and is accepted.
					if (path2fileHash.containsKey(ftpDir)) {
						if(path2fileHash.get(ftpDir).contains(fileHash)){
							return false;
						}
						return true;
					} 
					if (name.compareTo(lastFileName) < 0) {
					}
					return true;
				}
			}
		}
		return false;
	}

	@SuppressWarnings("unused")
	private void doLogStats(String serviceName, String action, Object size,
			String ftpIp, String ftpDir) {
		try {
			LogStatsEntity logStats = new LogStatsEntity();
			logStats.setModule(ModuleEnum.canal.name());
			logStats.setService(serviceName);
			logStats.setAction(action + "_batch");
			logStats.setMedia(MediaEnum.ftp.name());
			if (ActionEnum.scan.name().equals(action)) {
				logStats.putDimVal(IndexEnum.files.name(), size);
				logStats.putDimVal("ftpIp", ftpIp);
				logStats.putDimVal("ftpDir", ftpDir);
			}
			statCollector.collect(logStats);
		} catch (Exception e) {
			logger.error("ScanFtpFileThread doLogStats error,serviceName="
					+ serviceName + ",action=" + action, e);
		}
	}

	/**
	 * Sorts the listing array in place using MODIFY_TIME_ORDER.
	 */
	private void sortFiles(FTPFile[] files) {
		Arrays.sort(files, MODIFY_TIME_ORDER);
	}

	/**
	 * Ascending by modify time, with names breaking ties. Example: a at t=5, b at t=3 and c at t=5
	 * sort as b, a, c.
	 */
	final Comparator<FTPFile> MODIFY_TIME_ORDER = new Comparator<FTPFile>() {
		@Override
		public int compare(FTPFile o1, FTPFile o2) {
			long t1 = o1.getTimestamp().getTimeInMillis();
			long t2 = o2.getTimestamp().getTimeInMillis();
			if (t1 == t2) {
				return o1.getName().compareTo(o2.getName());
			}
			if (t1 > t2) {
				return 1;
			}
			return -1;
		}
	};

}
