/*
 * Runs a loop that periodically lists files on each configured FTP host and forwards every file it
 * has not seen before to all groupings, also recording that file in Redis. For each directory it
 * keeps a high-water mark in memory and in Redis: the newest modification time seen, and the names
 * of the files carrying exactly that time. The next round skips those names. Construction calls
 * init, which reloads these marks from Redis and re-sends the files Redis already lists. doMessage
 * switches the loop between running, paused and stopped through msgType. scan passes this instance
 * to FtpUtil.deepLoopFtp, which can read the public getters.
 */
package com.nokia.sai.stream.access.inputer;

import com.nokia.sai.stream.access.entity.AccessFtpFileEntity;
import com.nokia.sai.stream.access.inputer.entity.FileDetails;
import com.nokia.sai.stream.access.inputer.entity.FtpEntity;
import com.nokia.sai.stream.access.inputer.entity.FtpFileEntity;
import com.nokia.sai.stream.access.inputer.util.FtpUtil;
import com.nokia.sai.stream.access.inputer.util.RedisUtil;
import com.nokia.sai.stream.core.config.ftp.DirCell;
import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.config.ftp.FtpInputer;
import com.nokia.sai.stream.core.config.redis.RedisConfig;
import com.nokia.sai.stream.core.constants.Constants;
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
import com.nokia.sai.stream.core.support.ftp.TpService;
import com.nokia.sai.stream.core.support.redis.RedisFactory;
import com.nokia.sai.stream.core.support.redis.RedisOperator;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.FastJsonSerializer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * A scanning worker that is also a message handler, so control messages on the scan topic can
 * pause, resume or end its run loop.
 */
public class ScanFtp2RedisThread implements Runnable, MessageHandler {

	private final static AppLogger logger = AppLoggerFactory.getLogger(ScanFtp2RedisThread.class);
	
	private String ftpInputerName;
	private FtpInputer ftpInputer;
	private List<IGrouping> groupings;
	private RedisConfig redisConfig;
	private RedisOperator redisOperator;
	private boolean isStatistics;
	private StatCollector statCollector;
	/**
	 * Stays at Integer.MAX_VALUE when no positive keep time is configured; it is passed to every
	 * RedisUtil write and drives clearCache.
	 */
	private int maxKeepTimeSecs = Integer.MAX_VALUE;

	/**
	 * Keeps the value -1 unless init derives a reset point from the scanOffsetReset setting;
	 * exposed through a getter.
	 */
	private long scanOffsetResetMillis = -1;
	private long scanFileEndTimeMillis = -1;
	private Pattern dirNamePattern = null;
	private Pattern fileNamePattern = null;
	
	/**
	 * 0 means scan, 1 means pause and 2 means stop. doMessage writes it and run reads it, so
	 * volatile makes a write by the message thread visible to the loop.
	 */
	private volatile int msgType = 0;
	
	private Map<String, List<FtpGroup>> ftpMap;
	
	/**
	 * Taken from the inputer as is; run iterates its values, and each FtpEntity carries the
	 * service, directories and group used by scan and shuffleFile.
	 */
	private Map<FtpEntity,FtpEntity> FTP_DIRS_MAP;
	
	/**
	 * Per host, maps a directory entry to the newest file modification time in milliseconds seen
	 * so far.
	 */
	private Map<FtpEntity, Map<FtpFileEntity, Long>> FTP_DIRS_TIMESTAMP_MAP = new HashMap<>();
	
	/**
	 * Per host, maps a directory entry to the names of the files whose modification time equals
	 * the timestamp cached for that directory, so they are not sent twice.
	 */
	private Map<FtpEntity, Map<FtpFileEntity, Set<String>>> FTP_DIRS_FILES_MAP = new HashMap<>();

    /**
     * Static and shared, and SimpleDateFormat is not thread-safe, so handleFileList formats under
     * a lock on it.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public ScanFtp2RedisThread(AccessFtp2RedisInputer inputer){
		this.ftpInputerName = inputer.getFtpInputerName();
		this.ftpInputer = inputer.getFtpInputer();
		this.ftpMap = inputer.getFtpMap();
		this.FTP_DIRS_MAP = inputer.getFTP_DIRS_MAP();
		this.redisConfig = inputer.getRedisConfig();
		// redisOperator and groupings must be set before init runs, because init reads Redis keys
		// and sends files through shuffleFile.
		this.redisOperator = RedisFactory.getRedisOperator(redisConfig);
		this.groupings = inputer.getGroupings();
		this.isStatistics = inputer.isStatistics();
		int maxKeepTimeHours = inputer.getFtpInputer().getMaxKeepTimeHours();
		// For example, 24 hours becomes 86400 seconds; a zero or negative setting leaves the
		// unlimited default.
		if(maxKeepTimeHours > 0){
			maxKeepTimeSecs = maxKeepTimeHours * 3600;
		}

		init();
	}
	
	@Override
	public void doMessage(MessageEntity message) throws AppException {
		// Messages on other topics, and unknown commands on this topic, leave the state unchanged.
		if("stream.inputer.scan".equalsIgnoreCase(message.getTopicName())){
			if("start".equalsIgnoreCase(message.getMessage())){
				this.msgType = 0;
			}else if("pause".equalsIgnoreCase(message.getMessage())){
				this.msgType = 1;
			}else if("stop".equalsIgnoreCase(message.getMessage())){
				this.msgType = 2;
			}
		}
	}

	@Override
	public void run() {
		// A stop takes effect only at the top of the loop, so a stop sent during a scan or the
		// interval sleep waits until that step finishes.
		while(msgType < 2){
			// While paused, the loop polls every 5 seconds instead of scanning, so resuming can
			// take up to 5 seconds.
			if(msgType == 1){
				try {
					Thread.sleep(5000);
					logger.info("---> scan thread has paused, sleep 5s .... ");
				} catch (InterruptedException e) {
					logger.error("thread sleep error; ", e);
				}
				continue;
			}
			
			logger.info("******************* Start scan ftp file list ***********************");
			try{
				// Per host, the steps run in order: list the files, forward the new ones against
				// the old cache, then advance the cache. Updating the cache first would mark this
				// round's files as already seen before they were sent.
				for(FtpEntity ftpEntity : FTP_DIRS_MAP.values()){
					List<FtpFileEntity> fileList = scan(ftpEntity);
					handleFileList(ftpEntity, fileList);
					updateCache(ftpEntity, fileList);
				}
				clearCache();
				// A scan interval of 60 seconds gives a 60000 ms pause. If an exception skips this
				// sleep, the next round starts without waiting.
				Thread.sleep(ftpInputer.getScanIntervalSec() * 1000);
			}catch(Exception e){
				logger.error("scan error; ftpInputerName={}", ftpInputerName, e);
			}
			logger.info("******************* End scan ftp file list ***********************");
		}
		logger.info("===>> scan thread has stopped !!!");
	}

	private void init() {
		try {
            // If the service has no group entry, the loop below throws. The catch then logs it and
            // loading stops, but the patterns and offsets further down are still set.
            List<FtpGroup> ftpGroups = ftpMap.get(ftpInputer.getFtpService());
			List<DirCell> dirs = ftpInputer.getDirs();

			for (FtpGroup group : ftpGroups) {
				String host = group.getHost();
				int port = group.getPort();
				for (DirCell dir : dirs) {
					String ftpDir = dir.getFtpDir();

					StringBuilder sb = Constants.getLocalStringBuilder();
					// The trailing * matches keys such as "FTPTS:host:21:/data/sub", so timestamps
					// of subdirectories under the configured directory are loaded too.
					sb.append("FTPTS").append(":").append(host).append(":").append(port).append(":").append(ftpDir).append("*");

					Set<String> timestampKeys = redisOperator.KEYS.keys(sb.toString());
					for (String key : timestampKeys) {
						// Parts 1, 2 and 3 of the key are host, port and directory path. The cache
						// key is an entry that carries only that path.
						String[] split = key.split(":");
						FtpEntity ftpEntity = new FtpEntity(split[1], Integer.parseInt(split[2]));
						Map<FtpFileEntity, Long> dirsTimeStampMap = FTP_DIRS_TIMESTAMP_MAP.get(ftpEntity);
						if (dirsTimeStampMap == null) {
							dirsTimeStampMap = new HashMap<>();
							FTP_DIRS_TIMESTAMP_MAP.put(ftpEntity, dirsTimeStampMap);
						}
						FtpFileEntity ftpFileEntity = new FtpFileEntity(null, split[3], null, null);

						dirsTimeStampMap.put(ftpFileEntity, Long.parseLong(redisOperator.STRINGS.get(key)));
					}

					sb.setLength(0);
					sb.append("FTPCL").append(":").append(host).append(":").append(port).append(":").append(ftpDir).append("*");
					Set<String> fileListKeys = redisOperator.KEYS.keys(sb.toString());
					// Each FTPCL value is a JSON array of file names that is deserialized into a
					// Set, matching what updateCache writes through putRedisFiles4Timestamp.
					FastJsonSerializer<Set> fastJsonSerializer = new FastJsonSerializer<>(Set.class);
					for (String key : fileListKeys) {
						String[] split = key.split(":");
						FtpEntity ftpEntity = new FtpEntity(split[1], Integer.parseInt(split[2]));
						Map<FtpFileEntity, Set<String>> dirsFilesMap = FTP_DIRS_FILES_MAP.get(ftpEntity);
						if (dirsFilesMap == null) {
							dirsFilesMap = new HashMap<>();
							FTP_DIRS_FILES_MAP.put(ftpEntity, dirsFilesMap);
						}
						FtpFileEntity ftpFileEntity = new FtpFileEntity(null, split[3], null, null);
						String tmpSetStr = redisOperator.STRINGS.get(key);
						dirsFilesMap.put(ftpFileEntity, fastJsonSerializer.deserialize4Str(tmpSetStr));
					}

					// The files Redis already holds for this directory are sent to the groupings
					// again, with the FTPFile rebuilt from the stored name, size and modification
					// time.
					Set<FileDetails> fileDetails = RedisUtil.loadRedisFiles(redisOperator, host, port, ftpDir);

					for (FileDetails fileDetail : fileDetails) {
						FtpEntity ftpEntity = new FtpEntity(host, port);
						ftpEntity.setFtpGroup(group);
						FTPFile ftpFile = new FTPFile();
						ftpFile.setName(fileDetail.getFileName());
						ftpFile.setSize(fileDetail.getFileSize());

						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(fileDetail.getModifyTime());
						ftpFile.setTimestamp(calendar);
						FtpFileEntity ftpFileEntity = new FtpFileEntity(dir.getId(), fileDetail.getPath(), dir.getCity(), ftpFile);
						shuffleFile(ftpEntity, ftpFileEntity);
					}
				}
			}
			
			logger.info("ScanFtp2RedisThread init success... thread={}", Thread.currentThread().getName());
		}catch(Exception e) {
			logger.error("ScanFtp2RedisThread init error; ", e);
		}
		
		if(ftpInputer.getCatalogPrefixReg() != null 
				&& !"".equalsIgnoreCase(ftpInputer.getCatalogPrefixReg())) {
			dirNamePattern = Pattern.compile(ftpInputer.getCatalogPrefixReg());
		}
		if(ftpInputer.getFileNamePrefixReg() != null 
				&& !"".equalsIgnoreCase(ftpInputer.getFileNamePrefixReg())) {
			fileNamePattern = Pattern.compile(ftpInputer.getFileNamePrefixReg());
		}
		
		String scanOffsetReset = ftpInputer.getScanOffsetReset();
		if(scanOffsetReset != null && !"".equals(scanOffsetReset)) {
			// "earliest" keeps -1, and "latest" uses the moment of construction. Any other value
			// is parsed with DateTimeUtil.day14_format; if parsing fails, the value stays at -1
			// and an error is logged.
			if("earliest".equals(scanOffsetReset.toLowerCase())) {
				scanOffsetResetMillis = -1;
			}else if("latest".equals(scanOffsetReset.toLowerCase())) {
				scanOffsetResetMillis = System.currentTimeMillis();
			}else {
				try {
					Date resetTime = DateTimeUtil.day14_format.get().parse(scanOffsetReset);
					scanOffsetResetMillis = resetTime.getTime();
				}catch(Exception e){
					logger.error("Parse date error for scanOffsetReset! please check...", e);
				}
			}
		}
		
		String scanFileEndTime = ftpInputer.getScanFileEndTime();
		// The value stays at -1 when the setting is absent or cannot be parsed.
		if(scanFileEndTime != null && !"".equals(scanFileEndTime)) {
			try {
				Date endTime = DateTimeUtil.day14_format.get().parse(scanFileEndTime);
				scanFileEndTimeMillis = endTime.getTime();
			}catch(Exception e){
				logger.error("Parse date error for scanFileEndTime! please check...", e);
			}
		}
		// Settles the program's zone before the first listing is dated, as ScanFtpFileThread does.
		DateTimeUtil.time_zone.get();
		
		statCollector = StatCollector.get();
	}
	
	private List<FtpFileEntity> scan(FtpEntity ftpEntity){
		logger.info("===>> Start scan host={}:{}", ftpEntity.getHost(), ftpEntity.getPort());
		long start = System.currentTimeMillis();

		List<FtpFileEntity> fileList = new ArrayList<>();
		
		TpService tpService = ftpEntity.getTpService();
		try{			
			boolean isConnected = false;
			int i = 0;
			// Up to four connect attempts, with waits of 5, 10 and 15 seconds between them (30
			// seconds in total) before the host is skipped for this round.
			while(!(isConnected = tpService.connect()) && ++i<=3){
				Thread.sleep(i*5*1000);
			}
			if(!isConnected){
				logger.error("ftp reconnect 3 times fail, skip it ... host={}:{}", ftpEntity.getHost(), ftpEntity.getPort());
				// The finally block still disconnects, and the empty list means nothing is sent or
				// cached for this host.
				return fileList;
			}
			
			Set<DirCell> dirs = ftpEntity.getDirs();
			// A failure in one directory is logged and the loop moves on to the next directory, so
			// one bad path does not hide the others.
			for(DirCell dir : dirs){
				try{					
					if(!FtpUtil.isExsits(tpService,dir.getFtpDir())){
						logger.warn("Path doesn't reach, skip it ... host={}:{}, path={}", ftpEntity.getHost(), ftpEntity.getPort(), dir.getFtpDir());
						continue;
					}
					if(tpService instanceof FtpService) {						
						FTPClient ftpClient = ((FtpService)tpService).getFtpClient();
						// Passive mode is set on every scan because each scan opens a new
						// connection.
						ftpClient.enterLocalPassiveMode();						
						FtpUtil.deepLoopFtp(ftpClient, ftpEntity, dir, this, fileList);
					}else{
						throw new Exception("Sftp no implement exception !!! ");
					}
				}catch(Exception e2){
					logger.error("loop dir error; host={}:{}, path={}; error={}", ftpEntity.getHost(), ftpEntity.getPort(), dir.getFtpDir(), e2);
				}
			}
		}catch(Exception e1){
			logger.error("execute error; ", e1);
		}finally{
			tpService.disconnect();
		}
		
		// updateCache reads the last entry of each directory group as the newest, so it depends on
		// the order this sort leaves.
		FtpUtil.sortList(fileList);
		logger.info("===>> end scan host={}:{}, cost={}", ftpEntity.getHost(), ftpEntity.getPort(), (System.currentTimeMillis()-start));
		return fileList;
	}

	private void updateCache(FtpEntity ftpEntity, List<FtpFileEntity> fileList) {

		try {
			logger.info("###### update cache; host={}:{}", ftpEntity.getHost(), ftpEntity.getPort());
			Map<FtpFileEntity, Long> ftpDirsTimeStampMap = FTP_DIRS_TIMESTAMP_MAP.get(ftpEntity);
			if (ftpDirsTimeStampMap == null) {
				ftpDirsTimeStampMap = new HashMap<>();
				FTP_DIRS_TIMESTAMP_MAP.put(ftpEntity, ftpDirsTimeStampMap);
			}
			Map<FtpFileEntity, Set<String>> ftpDirsFilesMap = FTP_DIRS_FILES_MAP.get(ftpEntity);
			if (ftpDirsFilesMap == null) {
				ftpDirsFilesMap = new HashMap<>();
				FTP_DIRS_FILES_MAP.put(ftpEntity, ftpDirsFilesMap);
			}
			//更新缓存
			Map<FtpFileEntity, List<FtpFileEntity>> switchList2Map = switchList2Map(fileList);
			for (FtpFileEntity path : switchList2Map.keySet()) {
				List<FtpFileEntity> list = switchList2Map.get(path);
				// Example: files a at 10:00, b at 10:05 and c at 10:05 give the timestamp 10:05
				// and the name set {b, c}. The timestamp only moves forward, but the name set is
				// rebuilt from this round every time.
				if (list.size() > 0) {
					FtpFileEntity tmpFile = list.get(list.size() - 1);
					long timeInMillis = tmpFile.getFile().getTimestamp().getTimeInMillis();
					Long timeStamp = ftpDirsTimeStampMap.get(path);
					if (timeStamp == null || timeInMillis > timeStamp) {
						ftpDirsTimeStampMap.remove(path);
						ftpDirsTimeStampMap.put(path, timeInMillis);
						RedisUtil.putRedisTimestamp(redisOperator, ftpEntity.getHost(), ftpEntity.getPort(), path.getPath(),
								timeInMillis + "", maxKeepTimeSecs);
					}
					Set<String> lastFiles = new HashSet<>();
					ftpDirsFilesMap.remove(path);
					ftpDirsFilesMap.put(path, lastFiles);
					// Walking back from the end stops at the first file with a different time, so
					// only the names tied at the newest time are kept.
					for (int i = list.size() - 1; i >= 0; i--) {
						FtpFileEntity _file = list.get(i);
						if (_file.getFile().getTimestamp().getTimeInMillis() != timeInMillis) {
							break;
						}
						lastFiles.add(_file.getFile().getName());
					}
					RedisUtil.putRedisFiles4Timestamp(redisOperator, ftpEntity.getHost(), ftpEntity.getPort(),
							path.getPath(), lastFiles, maxKeepTimeSecs);
				}
			}
		}catch (Exception e){
			logger.error("updateCache error; ", e);
		}
	}

	/**
	 * Groups files by FtpFileEntity equality, the same key type used for the cached directory
	 * maps, and keeps each group in list order.
	 */
	private Map<FtpFileEntity, List<FtpFileEntity>> switchList2Map(List<FtpFileEntity> fileList){
		Map<FtpFileEntity, List<FtpFileEntity>> map = new HashMap<>();
		for(FtpFileEntity fileEntity : fileList){
			List<FtpFileEntity> tmpList = map.get(fileEntity);
			if(tmpList == null){
				tmpList = new ArrayList<>();
				tmpList.add(fileEntity);
				map.put(fileEntity, tmpList);
			}else{
				tmpList.add(fileEntity);
			}
		}
		return map;
	}

	private void clearCache() {
		try{
			logger.info("###### Clear cache; keep duration = {}H ...", ftpInputer.getMaxKeepTimeHours());
			// Only the in-memory maps are pruned here; the Redis writes receive maxKeepTimeSecs
			// separately.
			if(maxKeepTimeSecs < 0){
				return;
			}
			long currentTimeMillis = System.currentTimeMillis();
			for (Map<FtpFileEntity, Long> value : FTP_DIRS_TIMESTAMP_MAP.values()) {
				Iterator<Map.Entry<FtpFileEntity, Long>> iterator = value.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<FtpFileEntity, Long> next = iterator.next();
					// Age is measured from the entry key's update time in whole seconds. For
					// example, with a 24-hour keep, an entry updated 25 hours ago is 90000 seconds
					// old, which is more than 86400, so it is removed.
					if(((currentTimeMillis - next.getKey().getUpdateTime())/1000) > maxKeepTimeSecs) {
						iterator.remove();
						logger.info("Clear timestamp cache; info={}", next.getKey());
					}
				}
			}
			for (Map<FtpFileEntity, Set<String>> value : FTP_DIRS_FILES_MAP.values()) {
				Iterator<Map.Entry<FtpFileEntity, Set<String>>> iterator = value.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<FtpFileEntity, Set<String>> next = iterator.next();
					if(((currentTimeMillis - next.getKey().getUpdateTime())/1000) > maxKeepTimeSecs) {
						iterator.remove();
						logger.info("Clear file list cache; info={}", next.getKey());
					}
				}
			}
		}catch(Exception e){
			logger.error("clearCache error; ", e);
		}
	}
	
	private void handleFileList(FtpEntity ftpEntity, List<FtpFileEntity> fileList) {
		// A host with no cached name sets has every listed file forwarded.
		Map<FtpFileEntity, Set<String>> fileSetMap = FTP_DIRS_FILES_MAP.get(ftpEntity);
		for (FtpFileEntity ftpFileEntity : fileList) {
			String path = ftpFileEntity.getPath();
			FTPFile ftpFile = ftpFileEntity.getFile();
			if (fileSetMap != null) {
				// Only names tied at the cached newest time are skipped. Other files are expected
				// to be filtered during listing by deepLoopFtp, which reads this thread's getters.
				Set<String> fileSet = fileSetMap.get(ftpFileEntity);
				if (fileSet != null && fileSet.contains(ftpFile.getName())) {
					continue;
				}
			}
			// The file is sent first, then recorded in Redis, counted and logged. shuffleFile
			// catches its own errors, so the Redis record is written even if sending fails.
			shuffleFile(ftpEntity, ftpFileEntity);
			RedisUtil.putRedisFile(redisOperator, ftpEntity.getHost(), ftpEntity.getPort(),
					path, ftpFile.getName(), ftpFile.getSize(), ftpFile.getTimestamp().getTimeInMillis(),
					maxKeepTimeSecs);
			statistics(ftpEntity, ftpFileEntity);

			String dateStr;
			synchronized (sdf) {
				dateStr = sdf.format(new Date(ftpFile.getTimestamp().getTimeInMillis()));
			}
			logger.info("Scan ftp file -> Host={}:{}, FileTime={}, FileSize={}, File={}",
					ftpEntity.getHost(),ftpEntity.getPort(),dateStr,ftpFile.getSize(), path + "/" + ftpFile.getName());
		}
	}

	private void shuffleFile(FtpEntity ftpEntity, FtpFileEntity ftpFileEntity){
		try{
			FTPFile file = ftpFileEntity.getFile();
			AccessFtpFileEntity entity = new AccessFtpFileEntity();
			entity.setFtpServiceName(ftpInputerName);
			entity.setFtpGroup(ftpEntity.getFtpGroup());
			entity.setFtpIp(ftpEntity.getHost());
			entity.setPort(ftpEntity.getPort());
			entity.setRedisConfig(redisConfig);
			entity.setId(ftpFileEntity.getId());
			entity.setCity(ftpFileEntity.getCity());
			entity.setFtpDir(ftpFileEntity.getPath());
			entity.setFtpFileName(file.getName());
			entity.setFileSize(file.getSize());
			entity.setFileModifyTime(file.getTimestamp().getTimeInMillis());
			
			// An exception from one grouping skips the remaining groupings for this file; it is
			// logged below and not passed to the caller.
			for(IGrouping grouping : groupings){
				grouping.send(entity);
			}
		}catch(Exception e){
			logger.error("shuffle file error; host={}:{}, file={}", ftpEntity.getHost(), ftpEntity.getPort(), ftpFileEntity.getPath()+"/"+ftpFileEntity.getFile().getName(), e);
		}
	}
	
	private void statistics(FtpEntity ftpEntity, FtpFileEntity ftpFileEntity) {
		// Each new file adds one file and its byte size to the statistics, with the target written
		// as host:port/path.
		if(isStatistics){
			try{
				LogStatsEntity logStats = new LogStatsEntity();
				logStats.setModule(ModuleEnum.canal.name());
				logStats.setService(ftpInputerName);
				logStats.setAction(ActionEnum.scan.name());
				logStats.setMedia(MediaEnum.ftp.name());
				StringBuilder sb=Constants.getLocalStringBuilder();
				sb.append(ftpEntity.getHost()).append(":").append(ftpEntity.getPort())
					.append("/").append(ftpFileEntity.getPath());
				logStats.setTarget(sb.toString());
				logStats.putDimVal(IndexEnum.files.name(), 1);
				logStats.putDimVal(IndexEnum.sizebytes.name(), ftpFileEntity.getFile().getSize());
				logStats.putDimVal(IndexEnum.sizeMB.name(), ftpFileEntity.getFile().getSize());
				
				statCollector.collect(logStats);
			}catch(Exception e){
				logger.error("statistics error; host={}:{}, file={}", ftpEntity.getHost(), ftpEntity.getPort(), ftpFileEntity.getPath()+"/"+ftpFileEntity.getFile().getName(), e);
			}
		}
	}

	/**
	 * Read by code given this instance, such as FtpUtil.deepLoopFtp; -1 means init set no reset
	 * point.
	 */
	public long getScanOffsetResetMillis() {
		return scanOffsetResetMillis;
	}

	public long getScanFileEndTimeMillis() {
		return scanFileEndTimeMillis;
	}

	/**
	 * Null when no directory expression is configured.
	 */
	public Pattern getDirNamePattern() {
		return dirNamePattern;
	}

	public Pattern getFileNamePattern() {
		return fileNamePattern;
	}

	/**
	 * Returns the live map, so a caller's changes alter the cache this thread uses to advance
	 * timestamps.
	 */
	public Map<FtpEntity, Map<FtpFileEntity, Long>> getFTP_DIRS_TIMESTAMP_MAP() {
		return FTP_DIRS_TIMESTAMP_MAP;
	}
}
