/*
 * Finds files on the configured FTP servers that are new since the previous run and logs each one
 * with host, port, time and size. While the server map is empty, init merges the inputer and FTP
 * group configuration into one FtpEntity per distinct server, with the union of its directories.
 * scan then connects to each server and has FtpClientUtil.deepLoop list files not older than the
 * cached time. It logs those not already reported and updates two static caches: the newest file
 * time per FtpFileEntity key, and the names seen at that time. Cache entries whose key's update
 * time is more than three days old are then dropped.
 */
package com.nokia.sai.stream.access.tools.ftp;

import com.nokia.sai.dimension.commons.interfaces.AppLogger;
import com.nokia.sai.dimension.commons.logger.AppLoggerFactory;
import com.nokia.sai.stream.access.tools.ftp.entity.FtpEntity;
import com.nokia.sai.stream.access.tools.ftp.entity.FtpFileEntity;
import com.nokia.sai.stream.access.tools.ftp.util.FtpClientUtil;
import com.nokia.sai.stream.core.config.ftp.DirCell;
import com.nokia.sai.stream.core.config.ftp.FtpConfigParser;
import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.config.ftp.FtpInputer;
import com.nokia.sai.stream.core.config.ftp.FtpInputerParser;
import com.nokia.sai.stream.core.exception.AppException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.net.ftp.FTPFile;
import org.quartz.DisallowConcurrentExecution;

/**
 * Scans the configured ftp directories and logs the files found since the last scan.
 */
@DisallowConcurrentExecution
public class FtpScanIncreUtil {
	private static final AppLogger logger = AppLoggerFactory.getLogger(FtpScanIncreUtil.class);
	
	/**
	 * Holds each distinct server once, with the same object as key and value, so init can fetch
	 * the stored instance for an equal entity and merge directories into it.
	 */
	private static Map<FtpEntity, FtpEntity> FTP_DIRS_MAP = new HashMap<FtpEntity, FtpEntity>();
	/**
	 * Per server, the newest file time in milliseconds recorded for each FtpFileEntity key;
	 * deepLoop accepts only files at or after it.
	 */
	private static Map<FtpEntity, Map<FtpFileEntity, Long>> FTP_DIRS_TIMESTAMP_MAP = new HashMap<FtpEntity, Map<FtpFileEntity, Long>>();
	/**
	 * Per server, the names of the files that carried the recorded newest time, used to hide files
	 * listed again at exactly that time.
	 */
	private static Map<FtpEntity, Map<FtpFileEntity, Set<String>>> FTP_DIRS_FILES_MAP = new HashMap<FtpEntity, Map<FtpFileEntity, Set<String>>>();
	
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * 3 * 24 * 60 * 60 gives 259,200 seconds, and times 1000L gives 259,200,000 ms; the long
	 * factor makes the product a long.
	 */
	private static long CACHE_TIME = 3 * 24 * 60 * 60 * 1000L;

	/**
	 * Print the new ftp file list and update the scan cache.
	 */
	@SuppressWarnings("unchecked")
	public void scan() {
		logger.info("******************* Start scan ftp file list ***********************");
		// If init throws before adding anything, the map stays empty and the next scan tries
		// again.
		if (FTP_DIRS_MAP.isEmpty()) {
			try {
				init();
			} catch (AppException e) {
				logger.error("FtpFileListPrinter init error, ", e);
			}
		}
		for (FtpEntity ftpEntity : FTP_DIRS_MAP.values()) {
			logger.info("===>> Start scan ftp={}, port={}", ftpEntity.getHost(), ftpEntity.getPort());
			// Collects files from every directory of this server; deepLoop appends each
			// directory's files sorted by time, after those of its subdirectories.
			List<FtpFileEntity> fileList = new ArrayList<FtpFileEntity>();
			FtpClientUtil ftpClientUtil = new FtpClientUtil(ftpEntity);
			try {
				// A server that cannot be connected to is skipped in this run; the other servers are
				// still scanned.
				if (!ftpClientUtil.connect()) {
					logger.error("FtpScanIncreUtil connect failed, skip ftp={}, port={}", ftpEntity.getHost(), ftpEntity.getPort());
					continue;
				}
				Set<String> dirs = ftpEntity.getDirs();
				for (String path : dirs) {
					try {
						if(!ftpClientUtil.cd(path)) {
							logger.info(" \uff01\uff01\uff01\uff01\uff01Warning..., Path doesn't reach \uff01\uff01\uff01\uff01\uff01 ftp={}, port={}, path={}", ftpEntity.getHost(), ftpEntity.getPort(), path);
							continue;
						}
						ftpClientUtil.deepLoop(path, ftpEntity.getFileExtName(), FTP_DIRS_TIMESTAMP_MAP, fileList);
					}catch (Exception e) {
						logger.error("FtpFileListPrinter loop dir error ... host={}, port={}, path={}; error={}", ftpEntity.getHost(), ftpEntity.getPort(), path, e);
					}
				}
			} catch (Exception e) {
				logger.error("FtpFileListPrinter execute error ... ", e);
			} finally {
				ftpClientUtil.close();
			}
			
			// Runs even when listing stopped with an exception, so files collected up to that
			// point are still logged and cached.
			try {
				Map<FtpFileEntity, Set<String>> fileSetMap = FTP_DIRS_FILES_MAP.get(ftpEntity);
				for(FtpFileEntity ftpFileEntity:fileList) {
					String path = ftpFileEntity.getPath();
					FTPFile ftpFile = ftpFileEntity.getFile();
					
					// skip files already reported with the last cached timestamp
					if(fileSetMap != null) {
						Set<String> fileSet = fileSetMap.get(ftpFileEntity);
						if(fileSet != null && fileSet.contains(ftpFile.getName())) {
							continue;
						}
					}
					// A file without a timestamp is logged with FileTime=null.
					String dateStr = ftpFile.getTimestamp() == null ? null : sdf.format(new Date(ftpFile.getTimestamp().getTimeInMillis()));
					logger.info("---> Host={}, Port={}, FileTime={}, FileSize={}, File={}", ftpEntity.getHost(), ftpEntity.getPort(), dateStr, ftpFile.getSize(), path
							+ "/" + ftpFile.getName());
				}

				logger.info("******************* update cache; host={}, port={}", ftpEntity.getHost(), ftpEntity.getPort());
				Map<FtpFileEntity, Long> ftpDirsTimeStampMap = FTP_DIRS_TIMESTAMP_MAP.get(ftpEntity);
				if(ftpDirsTimeStampMap == null) {
					ftpDirsTimeStampMap = new HashMap<FtpFileEntity, Long>();
					FTP_DIRS_TIMESTAMP_MAP.put(ftpEntity, ftpDirsTimeStampMap);
				}
				Map<FtpFileEntity, Set<String>> ftpDirsFilesMap = FTP_DIRS_FILES_MAP.get(ftpEntity);
				if(ftpDirsFilesMap == null) {
					ftpDirsFilesMap = new HashMap<FtpFileEntity, Set<String>>();
					FTP_DIRS_FILES_MAP.put(ftpEntity, ftpDirsFilesMap);
				}

				Map<FtpFileEntity, List<FtpFileEntity>> switchList2Map = switchList2Map(fileList);
				for(FtpFileEntity path:switchList2Map.keySet()) {
					List<FtpFileEntity> list = switchList2Map.get(path);
					if(list.size() > 0) {
						// Takes the last entry as the newest, which relies on deepLoop having
						// sorted the files ascending by time; for example, times 100, 200, 200
						// give timeInMillis 200.
						FtpFileEntity tmpFile = list.get(list.size() - 1);
						long timeInMillis = tmpFile.getFile().getTimestamp().getTimeInMillis();
						// Removing before putting makes the key from this scan the stored one,
						// because HashMap.put on an existing equal key keeps the old key object;
						// the expiry check below reads getUpdateTime from that key.
						Long timeStamp = ftpDirsTimeStampMap.remove(path);
						// The cached time only moves forward; the key is put again on every scan, as
						// the name set below is.
						if(timeStamp == null || timeInMillis > timeStamp) {
							timeStamp = timeInMillis;
						}
						ftpDirsTimeStampMap.put(path, timeStamp);
						// The old name set is replaced rather than extended, so it holds only the
						// files at the latest time.
						Set<String> lastFiles = new HashSet<String>();
						ftpDirsFilesMap.remove(path);
						ftpDirsFilesMap.put(path, lastFiles);
						// Walks back from the newest entry and stops at the first older time. With
						// times 100, 200, 200, both names at 200 are kept; the next deepLoop lists
						// them again (200 >= 200), but they are skipped above, while a new name at
						// 200 is still logged.
						for (int index = list.size() - 1; index >= 0; index--) {
							FtpFileEntity _file = list.get(index);
							if (_file.getFile().getTimestamp().getTimeInMillis() != timeInMillis) {
								break;
							}
							lastFiles.add(_file.getFile().getName());
						}
					}
				}
			}catch (Exception e) {
				logger.error("FtpFileListPrinter deal file list error, ", e);
			}
			
		}
		
		try{
			logger.info("******************* Clear cache; preserve duration = 3D ...");
			// Only inner entries expire, so a server's maps stay even when empty. An expired key
			// has no cached time, so every matching file under it is listed and logged again on
			// the next scan.
			for(Map<FtpFileEntity, Long> value:FTP_DIRS_TIMESTAMP_MAP.values()) {
				Iterator<Map.Entry<FtpFileEntity, Long>> it = value.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<FtpFileEntity, Long> next = it.next();
					if(System.currentTimeMillis() - next.getKey().getUpdateTime() > CACHE_TIME) {
						it.remove();
					}
				}
			}
			// Both maps get the same key object in the update step, so their entries expire
			// together.
			for(Map<FtpFileEntity, Set<String>> value:FTP_DIRS_FILES_MAP.values()) {
				Iterator<Map.Entry<FtpFileEntity, Set<String>>> it = value.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<FtpFileEntity, Set<String>> next = it.next();
					if(System.currentTimeMillis() - next.getKey().getUpdateTime() > CACHE_TIME) {
						it.remove();
					}
				}
			}
		}catch (Exception e) {
			logger.error("FtpFileListPrinter clear cache error, ", e);
		}
		logger.info("******************* End scan ftp file list ***********************");
	}
	
	/**
	 * Buckets entries by FtpFileEntity equality, keyed by the first entry of each bucket; input
	 * order is kept within a bucket, and an empty list gives an empty map.
	 */
	private Map<FtpFileEntity, List<FtpFileEntity>> switchList2Map(List<FtpFileEntity> fileList) {
		Map<FtpFileEntity, List<FtpFileEntity>> map = new HashMap<FtpFileEntity, List<FtpFileEntity>>();
		for(FtpFileEntity fileEntity : fileList) {
			List<FtpFileEntity> tmpList = map.get(fileEntity);
			if(tmpList == null) {
				tmpList = new ArrayList<FtpFileEntity>();
				tmpList.add(fileEntity);
				map.put(fileEntity, tmpList);
			}else {
				tmpList.add(fileEntity);
			}
		}
		return map;
	}

	/**
	 * For every inputer, each group of its ftp service becomes an FtpEntity carrying the inputer's
	 * file suffix and directories. An entity equal to one already stored is merged into it with
	 * combineDirs instead of being added.
	 */
	private static void init() throws AppException {
		Map<String, List<FtpGroup>> ftpMap = FtpConfigParser.getFtpGroupListMap();
		Map<String, FtpInputer> inputerMap = FtpInputerParser.getConfig();
		
		for (String key : inputerMap.keySet()) {
			FtpInputer ftpInputer = inputerMap.get(key);

			List<FtpGroup> ftpGroups = ftpMap.get(ftpInputer.getFtpService());
			for (FtpGroup group : ftpGroups) {
				FtpEntity ftpEntity = new FtpEntity();
				ftpEntity.setHost(group.getHost());
				ftpEntity.setPort(group.getPort());
				ftpEntity.setCharset(group.getCharset());
				ftpEntity.setModel(group.getModel());
				ftpEntity.setUsername(group.getUser());
				ftpEntity.setPasswd(group.getPassword());
				ftpEntity.setFileExtName(ftpInputer.getDataFileSuffix());
				
				// The set is attached before it is filled, so the entity sees the directories
				// added below; duplicate directories collapse into one entry.
				Set<String> set = new HashSet<String>();
				ftpEntity.setDirs(set);
				List<DirCell> dirs = ftpInputer.getDirs();
				for (DirCell dir : dirs) {
					set.add(dir.getFtpDir());
				}
				
				FtpEntity tmpFtp = FTP_DIRS_MAP.get(ftpEntity);
				if(tmpFtp == null) {
					FTP_DIRS_MAP.put(ftpEntity, ftpEntity);
				}else {
					tmpFtp.combineDirs(ftpEntity);
				}
			}
		}
	}
}
