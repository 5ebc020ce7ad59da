/*
 * Runs a single scan of every configured FTP server, logs each data file found under its
 * directories with server, modification time, size and full path, then returns. main configures
 * logging, fills the static FTP_DIRS_MAP through init and calls execute directly with a null
 * context, which execute never reads. A server that refuses the connection is abandoned by
 * throwing inside execute; its printing step still runs, with an empty list.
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
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 
 * <br>==========================
 * <br> > this is used to Ftp reported files,
 * 
 *         FtpClient Config
 */
public class FtpFileAllPrinterOnce implements Job {

    private static final AppLogger logger = AppLoggerFactory.getLogger(FtpFileAllPrinterOnce.class);
    /**
     * Filled once by init and keyed by FtpEntity's equals and hashCode, so equal servers from
     * several inputers share one entry.
     */
    private static Map<FtpEntity, FtpEntity> FTP_DIRS_MAP = new HashMap<FtpEntity, FtpEntity>();
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Exceptions from logging setup, init or the scan are logged here, and main returns without
     * rethrowing them.
     */
    public static void main(String[] args) throws Exception{
        try{
            DOMConfigurator.configure("./config/log4j.xml");
            init();
            logger.info("FtpFileAllPrinterOnce init finished, FTP_DIRS_MAP={}", FTP_DIRS_MAP);
            // No Quartz scheduler is used here; a plain instance is enough because execute reads
            // only static state.
            new FtpFileAllPrinterOnce().execute(null);
        }catch(Exception e){
            logger.error("FtpFileAllPrinterOnce main error, ", e);
        }
    }
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.info("******************* Start scan ftp file list ***********************");
        for (FtpEntity ftpEntity : FTP_DIRS_MAP.values()) {
            logger.info("===>> Start scan ftp={}, port={}", ftpEntity.getHost(), ftpEntity.getPort());
            List<FtpFileEntity> fileList = new ArrayList<FtpFileEntity>();
            // One client per server, closed in the finally block whichever way the try block ends.
            FtpClientUtil ftpClientUtil = new FtpClientUtil(ftpEntity);
            try{
                // If this server refuses the connection, waits 10 seconds once and then skips it.
                while(!ftpClientUtil.connect()){
                    Thread.sleep(10000);
                    // The thrown exception goes to the catch below, so the directory loop is
                    // skipped and the while body never runs a second time.
                    throw new Exception("FtpFileAllPrinterOnce connect failed, host=" + ftpEntity.getHost() + ", port=" + ftpEntity.getPort());
                }
                
                Set<String> dirs = ftpEntity.getDirs();
                for (String path : dirs) {
                    try{
                        // An unreachable directory is logged, and the remaining directories are
                        // still tried on the same connection.
                        if(!ftpClientUtil.cd(path)) {
                            logger.info(" ！！！！！Warning..., Path doesn't reach ！！！！！ ftp={}, port={}, path={}", ftpEntity.getHost(), ftpEntity.getPort(), path);
                            continue;
                        }
                        // Gets the inputer's data file suffix and this server's list; whatever it
                        // collects is logged below.
                        ftpClientUtil.deepLoopAll(path, ftpEntity.getFileExtName(), fileList);
                    }catch(Exception e2){
                        logger.error("FtpFileAllPrinterOnce loop dir error ... host={}, port={}, path={}; ", ftpEntity.getHost(), ftpEntity.getPort(), path, e2);
                    }
                }
            }catch(Exception e1){
                logger.error("FtpFileAllPrinterOnce execute error ... ",e1);
            }finally{
                ftpClientUtil.close();
            }
            
            // deal the file result; Timestamp
            try{
                for (FtpFileEntity ftpFileEntity : fileList) {
                    String path = ftpFileEntity.getPath();
                    FTPFile ftpFile = ftpFileEntity.getFile();
                    // A missing timestamp logs FileTime=null; otherwise the time is formatted in
                    // the JVM's default zone.
                    String dateStr = ftpFile.getTimestamp() == null ? null : sdf.format(new Date(ftpFile.getTimestamp().getTimeInMillis()));
                    // The logged file joins the entry's directory and name, e.g. /data and a.csv
                    // give /data/a.csv.
                    logger.info("---> Host={}, Port={}, FileTime={}, FileSize={}, File={}", ftpEntity.getHost(), ftpEntity.getPort(), dateStr,
                                                                                         ftpFile.getSize(), path+"/"+ftpFile.getName());
                }
            }catch(Exception e){
                logger.error("FtpFileAllPrinterOnce deal file list error, ", e);
            }
        }
        logger.info("******************* End scan ftp file list ***********************");
    }
    
    /**
     * Builds the server table with one FtpEntity per group of each inputer's FTP service, carrying
     * that inputer's suffix and directory set. An entity equal to one already stored is not kept
     * itself and only passes its directories on through combineDirs.
     */
    private static void init() throws AppException {
        Map<String, List<FtpGroup>> ftpMap = FtpConfigParser.getFtpGroupListMap();
        Map<String, FtpInputer> intputerMap = FtpInputerParser.getConfig(); // inputer mustn't empty
        
        for (String key : intputerMap.keySet()) {
            FtpInputer ftpInputer = intputerMap.get(key);
            // A service missing from the group map gives null here, and the loop throws
            // NullPointerException, which main catches and logs before any scan.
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
                // The HashSet collapses duplicate directory strings coming from different
                // DirCells.
                Set<String> set = new HashSet<String>();
                ftpEntity.setDirs(set);
                
                List<DirCell> dirs = ftpInputer.getDirs();
                for (DirCell dir : dirs) {
                    set.add(dir.getFtpDir());
                }
                
                // Equality of servers comes from FtpEntity's equals and hashCode.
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
