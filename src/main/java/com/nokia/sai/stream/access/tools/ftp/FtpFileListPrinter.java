/*
 * Every ten minutes, scans each configured FTP server and logs the files it collects, except those
 * named as newest in the previous run, keeping caches across Quartz firings in static maps.
 * execute collects files through deepLoop, which is given the timestamp cache, logs the entries,
 * then refreshes both caches from this run's list. The timestamp cache keeps the highest time per
 * file group, and the name cache keeps the names sharing the newest time. Entries whose key update
 * time is over three days old are swept at the end. init must fill FTP_DIRS_MAP before the
 * scheduler starts.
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
import org.apache.log4j.xml.DOMConfigurator;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 *  <br> > this is used to Ftp reported files, Quartz start every 10 minutes;
 * 
 *         FtpClient Config
 */
@DisallowConcurrentExecution
public class FtpFileListPrinter implements Job{

    private static final AppLogger logger = AppLoggerFactory.getLogger(FtpFileListPrinter.class);
    /**
     * Keyed by FtpEntity's equals and hashCode; equal servers from several inputers share one
     * entry whose directories are merged by init.
     */
    private static Map<FtpEntity, FtpEntity> FTP_DIRS_MAP = new HashMap<FtpEntity, FtpEntity>();
    /**
     * For each server, maps each file-group key to the largest modification time recorded for it.
     * The whole map, not one server's entry, is handed to deepLoop.
     */
    private static Map<FtpEntity, Map<FtpFileEntity, Long>> FTP_DIRS_TIMESTAMP_MAP = new HashMap<FtpEntity, Map<FtpFileEntity, Long>>();
    /**
     * For each server, maps each file-group key to the names of the files that carried the newest
     * timestamp in the last run that saw that group; names in it are not logged again.
     */
    private static Map<FtpEntity, Map<FtpFileEntity, Set<String>>> FTP_DIRS_FILES_MAP = new HashMap<FtpEntity, Map<FtpFileEntity, Set<String>>>();
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * 72 * 3600 * 1000 = 259,200,000 ms; the product fits in an int before being widened to long,
     * so it does not overflow.
     */
    private static long CACHE_TIME = 72 * 3600 * 1000;  // 3 days

    public static void main(String[] args) throws Exception{
        DOMConfigurator.configure("./config/log4j.xml");
        
        init();
        logger.info("FtpFileListPrinter init finished, FTP_DIRS_MAP={}", FTP_DIRS_MAP);
        
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        // define the job and tie it to our MyJob class
        JobDetail jobDetail =
                JobBuilder.newJob(FtpFileListPrinter.class).withIdentity("MyJob", // name
                                                                             "Group1").build(); // group
                                                                             
        // Fires at second 0 of minutes 0, 10, 20, 30, 40 and 50 of every hour; with
        // @DisallowConcurrentExecution a scan that runs longer delays the next firing instead of
        // overlapping on the shared static maps.
        CronTrigger cronTrigger =
                TriggerBuilder
                        .newTrigger()
                        .withIdentity("tigger1", "TGroup1")
                        .withSchedule(
                                CronScheduleBuilder
                                        .cronSchedule("0 0/10 * * * ?")).build();

        scheduler.scheduleJob(jobDetail, cronTrigger);

        scheduler.start();
    }
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        
        logger.info("******************* Start scan ftp file list ***********************");
        for (FtpEntity ftpEntity : FTP_DIRS_MAP.values()) {
            logger.info("===>> Start scan ftp={}, port={}", ftpEntity.getHost(), ftpEntity.getPort());
            List<FtpFileEntity> fileList = new ArrayList<FtpFileEntity>();
            FtpClientUtil ftpClientUtil = new FtpClientUtil(ftpEntity);
            try{
                // A server that cannot connect is skipped in this run; the other servers are
                // still scanned.
                if(!ftpClientUtil.connect()){
                    logger.info(" ！！！！！Warning..., Ftp doesn't connect ！！！！！ ftp={}, port={}", ftpEntity.getHost(), ftpEntity.getPort());
                    // continue still closes the client in finally and also skips the cache update,
                    // so this server's cached times and names stay unchanged.
                    continue;
                }
                
                Set<String> dirs = ftpEntity.getDirs();
                for (String path : dirs) {
                    try{
                        if(!ftpClientUtil.cd(path)) {
                            logger.info(" ！！！！！Warning..., Path doesn't reach ！！！！！ ftp={}, port={}, path={}", ftpEntity.getHost(), ftpEntity.getPort(), path);
                            continue;
                        }
                        // Gets the whole timestamp cache together with the suffix and this
                        // server's list.
                        ftpClientUtil.deepLoop(path, ftpEntity.getFileExtName(), FTP_DIRS_TIMESTAMP_MAP, fileList);
                    }catch(Exception e2){
                        logger.error("FtpFileListPrinter loop dir error ... host={}, port={}, path={}; error={}", ftpEntity.getHost(), ftpEntity.getPort(), path, e2);
                    }
                }
            }catch(Exception e1){
                logger.error("FtpFileListPrinter execute error ... ",e1);
            }finally{
                ftpClientUtil.close();
            }
            
            // deal the file result; Timestamp
            try{
                // Read before the cache update below, so names are compared with the previous
                // run's newest set; updating first would hide the newest files of this run.
                Map<FtpFileEntity, Set<String>> fileSetMap = FTP_DIRS_FILES_MAP.get(ftpEntity);
                for (FtpFileEntity ftpFileEntity : fileList) {
                    String path = ftpFileEntity.getPath();
                    FTPFile ftpFile = ftpFileEntity.getFile();
                    
                    // On the first run for a server there is no set map yet, so every collected
                    // file is logged.
                    if(fileSetMap != null) {
                        // E.g. if the last run stored {b.csv, c.csv} for a group, b.csv found
                        // again in that group is skipped, while d.csv is logged.
                        Set<String> fileSet = fileSetMap.get(ftpFileEntity);
                        if(fileSet != null && fileSet.contains(ftpFile.getName())) {
                            // skip the old files contained in the new list
                            continue;
                        }
                    }
                    
                    String dateStr = ftpFile.getTimestamp() == null ? null : sdf.format(new Date(ftpFile.getTimestamp().getTimeInMillis()));
                    logger.info("---> Host={}, Port={}, FileTime={}, FileSize={}, File={}", ftpEntity.getHost(), ftpEntity.getPort(), dateStr,
                                                                                         ftpFile.getSize(), path+"/"+ftpFile.getName());
                }
                
                logger.info("******************* update cache; host={}, port={}", ftpEntity.getHost(), ftpEntity.getPort());
                // update cache "FTP_DIRS_TIMESTAMP_MAP" & "FTP_DIRS_FILES_MAP"
                Map<FtpFileEntity, Long> ftpDirsTimeStampMap = FTP_DIRS_TIMESTAMP_MAP.get(ftpEntity);
                // Created on first use for this server; the inner maps then persist across runs in
                // the static fields.
                if(ftpDirsTimeStampMap == null) {
                    ftpDirsTimeStampMap = new HashMap<FtpFileEntity, Long>();
                    FTP_DIRS_TIMESTAMP_MAP.put(ftpEntity, ftpDirsTimeStampMap);
                }
                
                Map<FtpFileEntity, Set<String>> ftpDirsFilesMap = FTP_DIRS_FILES_MAP.get(ftpEntity);
                if(ftpDirsFilesMap == null) {
                    ftpDirsFilesMap = new HashMap<FtpFileEntity, Set<String>>();
                    FTP_DIRS_FILES_MAP.put(ftpEntity, ftpDirsFilesMap);
                }
                
                // Groups this run's files by FtpFileEntity equality, keeping the order of
                // fileList; each key is the first entry of its group.
                Map<FtpFileEntity, List<FtpFileEntity>> switchList2Map = switchList2Map(fileList);
                for (FtpFileEntity path : switchList2Map.keySet()) {
                    List<FtpFileEntity> list = switchList2Map.get(path);
                    if(list.size() > 0) {
                        // the last element is treated as the latest file
                        FtpFileEntity tmpFile = list.get(list.size()-1);
                        // The last entry's time drives both the timestamp update and the rebuilt
                        // name set, even when the stored time is larger.
                        long timeInMillis = tmpFile.getFile().getTimestamp().getTimeInMillis();
                        // Removed before put so the map keeps this run's key object; put on an
                        // existing key would keep the old key, and the sweep ages entries by the
                        // key's getUpdateTime.
                        Long timeStamp = ftpDirsTimeStampMap.remove(path);
                        // Keeps the larger of stored and new, e.g. stored 1000 with new 900 stays
                        // 1000, and new 1200 replaces it.
                        if(timeStamp == null || timeInMillis > timeStamp) {
                            timeStamp = timeInMillis;
                        }
                        ftpDirsTimeStampMap.put(path, timeStamp);
                        
                        Set<String> lastFiles = new HashSet<String>();
                        // Removed for the same key-replacement reason; the name set is rebuilt
                        // from scratch on every run.
                        ftpDirsFilesMap.remove(path);
                        ftpDirsFilesMap.put(path, lastFiles);
                        // Walks back from the last entry and stops at the first different time,
                        // e.g. times 5, 7, 7 for a, b, c store {b, c}, while 7, 5, 7 store only c.
                        for (int i = list.size()-1; i >= 0; i--) {
                            FtpFileEntity _file = list.get(i);
                            if(_file.getFile().getTimestamp().getTimeInMillis() != timeInMillis) {
                                break;
                            }
                            lastFiles.add(_file.getFile().getName());
                        }
                    }
                }
            }catch(Exception e){
                logger.error("FtpFileListPrinter deal file list error, ", e);
            }
        }
        
        // Runs once after all servers, including those skipped because they could not connect, so
        // stale entries age out for unreachable servers too.
        try {
            logger.info("******************* Clear cache; preserve duration = 3D ...");
            // clear "FTP_DIRS_TIMESTAMP_MAP" & "FTP_DIRS_FILES_MAP"
            for (Map<FtpFileEntity, Long> value : FTP_DIRS_TIMESTAMP_MAP.values()) {
                Iterator<Map.Entry<FtpFileEntity,Long>> iterator = value.entrySet().iterator();
                while(iterator.hasNext()) {
                    Map.Entry<FtpFileEntity, Long> next = iterator.next();
                    // Age is measured from the key's getUpdateTime, e.g. an entry updated
                    // 259,200,001 ms ago is removed, and one updated exactly 259,200,000 ms ago is
                    // kept.
                    if(System.currentTimeMillis() - next.getKey().getUpdateTime() > CACHE_TIME) {
                        // Removing through the iterator avoids the ConcurrentModificationException
                        // that a map.remove call inside this loop would raise.
                        iterator.remove();
                    }
                }
            }
            for (Map<FtpFileEntity, Set<String>> value : FTP_DIRS_FILES_MAP.values()) {
                Iterator<Map.Entry<FtpFileEntity,Set<String>>> iterator = value.entrySet().iterator();
                while(iterator.hasNext()) {
                    Map.Entry<FtpFileEntity, Set<String>> next = iterator.next();
                    // Both caches were given the same key object per group, so this sweep drops
                    // the same groups as the first one.
                    if(System.currentTimeMillis() - next.getKey().getUpdateTime() > CACHE_TIME) {
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("FtpFileListPrinter clear cache error, ", e);
        }
        
        logger.info("******************* End scan ftp file list ***********************");
    }
    
    /**
     * Builds the groups in one pass: an entry with no equal key starts a new list and becomes its
     * key, and later equal entries are appended, so each list keeps fileList order. An empty list
     * gives an empty map.
     */
    private Map<FtpFileEntity, List<FtpFileEntity>> switchList2Map(List<FtpFileEntity> fileList) {
        Map<FtpFileEntity, List<FtpFileEntity>> map = new HashMap<FtpFileEntity,List<FtpFileEntity>>();
        for (FtpFileEntity fileEntity : fileList) {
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
     * Builds FTP_DIRS_MAP with one FtpEntity per group of each inputer's FTP service, carrying
     * that inputer's suffix and directory set; an entity equal to one already stored only hands
     * its directories over through combineDirs.
     */
    private static void init() throws AppException {
        Map<String, List<FtpGroup>> ftpMap = FtpConfigParser.getFtpGroupListMap();
        Map<String, FtpInputer> intputerMap = FtpInputerParser.getConfig(); // inputer mustn't empty
        
        for (String key : intputerMap.keySet()) {
            FtpInputer ftpInputer = intputerMap.get(key);
            // A service missing from the group map gives null here, and the loop throws
            // NullPointerException out of init before the scheduler is created.
            List<FtpGroup> ftpGroups = ftpMap.get(ftpInputer.getFtpService());  // ftpGroups mustn't empty
            for (FtpGroup group : ftpGroups) {
                FtpEntity ftpEntity = new FtpEntity();
                ftpEntity.setHost(group.getHost());
                ftpEntity.setPort(group.getPort());
                ftpEntity.setCharset(group.getCharset());
                ftpEntity.setModel(group.getModel());
                ftpEntity.setUsername(group.getUser());
                ftpEntity.setPasswd(group.getPassword());
                ftpEntity.setFileExtName(ftpInputer.getDataFileSuffix());
                // The HashSet collapses duplicate directory strings from different DirCells.
                Set<String> set = new HashSet<String>();
                ftpEntity.setDirs(set);
                
                List<DirCell> dirs = ftpInputer.getDirs();
                for (DirCell dir : dirs) {
                    set.add(dir.getFtpDir());
                }
                
                // Which groups count as the same server is decided by FtpEntity's equals and
                // hashCode.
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
