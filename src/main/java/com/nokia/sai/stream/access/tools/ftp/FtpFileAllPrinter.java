/*
 * Scans every configured FTP server four times a day and logs each data file found under its
 * directories with server, modification time, size and full path. main builds the server table
 * once from the FTP group and inputer configuration, then hands control to a Quartz scheduler that
 * calls execute on each cron firing. execute only reads the static FTP_DIRS_MAP that init filled,
 * so init must finish before the scheduler starts. Each server gets its own FtpClientUtil
 * connection and its own file list. Errors are caught and logged per directory or per server, so
 * later servers are still scanned.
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
 *  <br> > this is used to Ftp reported files, Quartz start every 6 hours
 * 
 *         FtpClient Config
 */
@DisallowConcurrentExecution
public class FtpFileAllPrinter implements Job{

    private static final AppLogger logger = AppLoggerFactory.getLogger(FtpFileAllPrinter.class);
    /**
     * Server table keyed by FtpEntity's own equals and hashCode; the value is the first entity
     * seen for that key, and later equal entities only pass on their directories. It is static
     * because Quartz builds a new job instance for each firing, so an instance field would not
     * carry the table over from main.
     */
    private static Map<FtpEntity, FtpEntity> FTP_DIRS_MAP = new HashMap<FtpEntity, FtpEntity>();
    /**
     * Formats file modification times in the JVM's default time zone for the log lines.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void main(String[] args) throws Exception{
        // Logging is configured first so messages from init and the scheduler use the log4j setup,
        // read from a path relative to the working directory.
        DOMConfigurator.configure("./config/log4j.xml");
        
        // Must run before scheduling, because execute iterates FTP_DIRS_MAP and never builds it.
        init();
        logger.info("FtpFileAllPrinter init finished, FTP_DIRS_MAP={}", FTP_DIRS_MAP);
        
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        // define the job and tie it to our MyJob class
        JobDetail jobDetail =
                JobBuilder.newJob(FtpFileAllPrinter.class).withIdentity("MyJob", // name
                                                                             "Group1").build(); // group
                                                                             
        // Fires at second 0, minute 0 of hours 0, 6, 12 and 18 each day, which is every six hours.
        CronTrigger cronTrigger =
                TriggerBuilder
                        .newTrigger()
                        .withIdentity("tigger1", "TGroup1")
                        .withSchedule(
                                CronScheduleBuilder
                                        .cronSchedule("0 0 0,6,12,18 * * ?")).build();

        // The job and trigger are registered before start, so the first firing is already known
        // when the scheduler begins running.
        scheduler.scheduleJob(jobDetail, cronTrigger);

        scheduler.start();
    }
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.info("******************* Start scan ftp file list ***********************");
        for (FtpEntity ftpEntity : FTP_DIRS_MAP.values()) {
            logger.info("===>> Start scan ftp={}, port={}", ftpEntity.getHost(), ftpEntity.getPort());
            // A fresh list per server, so every log line below belongs to this host and a failed
            // server contributes nothing.
            List<FtpFileEntity> fileList = new ArrayList<FtpFileEntity>();
            FtpClientUtil ftpClientUtil = new FtpClientUtil(ftpEntity);
            try{
                // A server that cannot be connected or logged in to is skipped for this run, so
                // later servers in the map are still scanned.
                if(!ftpClientUtil.connect()){
                    logger.error("FtpFileAllPrinter connect failed, skip ftp={}, port={}", ftpEntity.getHost(), ftpEntity.getPort());
                    // continue still runs the finally block, so the client is closed; the printing
                    // step for this server is skipped.
                    continue;
                }
                
                Set<String> dirs = ftpEntity.getDirs();
                for (String path : dirs) {
                    try{
                        // A directory that cannot be entered is logged and skipped, and the other
                        // directories of the same server are still walked.
                        if(!ftpClientUtil.cd(path)) {
                            logger.info(" ！！！！！Warning..., Path doesn't reach ！！！！！ ftp={}, port={}, path={}", ftpEntity.getHost(), ftpEntity.getPort(), path);
                            continue;
                        }
                        // Gets the inputer's data file suffix and the per-server list; whatever it
                        // adds to fileList is what gets logged below.
                        ftpClientUtil.deepLoopAll(path, ftpEntity.getFileExtName(), fileList);
                    }catch(Exception e2){
                        logger.error("FtpFileAllPrinter loop dir error ... host={}, port={}, path={}; error={}", ftpEntity.getHost(), ftpEntity.getPort(), path, e2);
                    }
                }
            }catch(Exception e1){
                logger.error("FtpFileAllPrinter execute error ... ",e1);
            }finally{
                // Runs on success, on an exception and on the continue above, so the connection is
                // released in every case.
                ftpClientUtil.close();
            }
            
            // deal the file result; Timestamp
            try{
                for (FtpFileEntity ftpFileEntity : fileList) {
                    String path = ftpFileEntity.getPath();
                    FTPFile ftpFile = ftpFileEntity.getFile();
                    // A listing entry without a timestamp logs FileTime=null instead of failing;
                    // otherwise the Calendar's milliseconds are formatted with sdf.
                    String dateStr = ftpFile.getTimestamp() == null ? null : sdf.format(new Date(ftpFile.getTimestamp().getTimeInMillis()));
                    // The logged file is the entry's directory joined to its name, e.g. path /data
                    // and name a.csv give /data/a.csv.
                    logger.info("---> Host={}, Port={}, FileTime={}, FileSize={}, File={}", ftpEntity.getHost(), ftpEntity.getPort(), dateStr,
                                                                                         ftpFile.getSize(), path+"/"+ftpFile.getName());
                }
            }catch(Exception e){
                logger.error("FtpFileAllPrinter deal file list error, ", e);
            }
        }
        logger.info("******************* End scan ftp file list ***********************");
    }
    
    /**
     * Builds FTP_DIRS_MAP from configuration. Each inputer names an FTP service, and each group
     * under that service becomes an FtpEntity with its connection settings, the inputer's data
     * file suffix and the inputer's FTP directories. An entity equal to one already stored is
     * merged through combineDirs, so each server key appears once in the map.
     */
    private static void init() throws AppException {
        Map<String, List<FtpGroup>> ftpMap = FtpConfigParser.getFtpGroupListMap();
        Map<String, FtpInputer> intputerMap = FtpInputerParser.getConfig(); // inputer mustn't empty
        
        for (String key : intputerMap.keySet()) {
            FtpInputer ftpInputer = intputerMap.get(key);
            // Every inputer's service must exist in the group map; a missing one gives null here
            // and the for loop throws NullPointerException out of init.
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
                // The HashSet drops repeated directories, e.g. two DirCells both giving /in leave
                // a single entry.
                Set<String> set = new HashSet<String>();
                ftpEntity.setDirs(set);
                
                List<DirCell> dirs = ftpInputer.getDirs();
                for (DirCell dir : dirs) {
                    set.add(dir.getFtpDir());
                }
                
                // Which groups count as the same server is decided by FtpEntity's equals and
                // hashCode, not by this method.
                FtpEntity tmpFtp = FTP_DIRS_MAP.get(ftpEntity);
                if(tmpFtp == null) {
                    FTP_DIRS_MAP.put(ftpEntity, ftpEntity);
                }else {
                    // The later entity is not stored itself; only what combineDirs takes from it
                    // reaches the map.
                    tmpFtp.combineDirs(ftpEntity);
                }
            }
        }
    }

}
