/*
 * Walks FTP directory trees and collects the files due for scanning, using name, extension and
 * time filters taken from a ScanFtp2RedisThread. deepLoopFtp lists one directory through a filter,
 * recurses into accepted subdirectories and appends accepted files to the caller's list, which
 * sortList can then order by file timestamp. For the time filter, a file with an entry in the
 * thread's per-server timestamp map is checked against that stored time. Any other file is checked
 * by timeRangeCompare against the configured start and end bounds. isExsits answers a path check
 * for either FTP or SFTP services.
 */
package com.nokia.sai.stream.access.inputer.util;

import com.nokia.sai.stream.access.inputer.ScanFtp2RedisThread;
import com.nokia.sai.stream.access.inputer.entity.FtpEntity;
import com.nokia.sai.stream.access.inputer.entity.FtpFileEntity;
import com.nokia.sai.stream.core.config.ftp.DirCell;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.ftp.FtpService;
import com.nokia.sai.stream.core.support.ftp.SftpService;
import com.nokia.sai.stream.core.support.ftp.TpService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

/**
 * 描述: FTP工具类
 *
 */
public class FtpUtil {
    private static final AppLogger logger = AppLoggerFactory.getLogger(FtpUtil.class);

    /**
     * 文件路径、目录路径是否存在
     */
    public static boolean isExsits(TpService tpService, String path) {
        try {
            // Any service that is not an FtpService is cast to SftpService; a failed cast or any
            // other error is logged and yields false.
            if (tpService instanceof FtpService) {
                FtpService ftpService = (FtpService) tpService;

                FTPClient ftpClient = ftpService.getFtpClient();
                // Passive mode is set before listing so that the client opens the data connection.
                ftpClient.enterLocalPassiveMode();

                FTPFile[] files = ftpClient.listFiles(path);

                // The path counts as present only when the listing returns at least one entry.
                if (files != null && files.length > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                SftpService sftpService = (SftpService) tpService;
                return sftpService.isDirExist(path);
            }
        } catch (Exception e) {
            logger.error("verify path exists error; ", e);
        }
        return false;
    }

    /**
     * 深度loop目录
     */
    public static void deepLoopFtp(FTPClient ftpClient,
                                   FtpEntity ftpEntity,
                                   DirCell dir,
                                   ScanFtp2RedisThread thread,
                                   List<FtpFileEntity> list) {
        FTPFile[] files = null;
        try {
            // The filter runs for each entry, so a rejected subdirectory is neither returned nor
            // descended into.
            files = ftpClient.listFiles(dir.getFtpDir(), new FTPFileFilter() {
                @Override
                public boolean accept(FTPFile file) {
                    String fileName = file.getName();
                    long fileTimeStamp = file.getTimestamp().getTimeInMillis();

                    // A directory is accepted when no directory pattern is set, and otherwise only
                    // when its whole name matches.
                    if (file.isDirectory()) {
                        Pattern dirNamePattern = thread.getDirNamePattern();
                        if (dirNamePattern != null) {
                            return dirNamePattern.matcher(fileName).matches();
                        }
                    } else {
                        String fileExtName = ftpEntity.getFileExtName();
                        if (fileExtName != null && !fileName.endsWith(fileExtName)) {
                            return false;
                        }

                        // Names ending in .tmp, in any letter case, are excluded even after
                        // passing the extension check.
                        if (fileName.toLowerCase().endsWith(".tmp")) {
                            return false;
                        }

                        Pattern patternFileName = thread.getFileNamePattern();
                        if (patternFileName != null && !patternFileName.matcher(fileName).matches()) {
                            return false;
                        }

                        // A missing map for this server means it is newly configured, so only the
                        // configured time range applies.
                        Map<FtpFileEntity, Long> dirsTimeStamp = (Map) thread.getFTP_DIRS_TIMESTAMP_MAP().get(ftpEntity);
                        if (dirsTimeStamp == null) {// 不存在为新配置，需要判断时间范围
                            if (!FtpUtil.timeRangeCompare(thread, fileTimeStamp)) return false;
                        } else {
                            Long timeStamp = dirsTimeStamp.get(new FtpFileEntity(null, dir.getFtpDir(), dir.getCity(), file));
                            if (timeStamp == null) { // 不存在为新配置，需要判断时间范围
                                if (!FtpUtil.timeRangeCompare(thread, fileTimeStamp)) return false;
                            } else {
                                // Example: a stored timestamp of 1000 and an end time of 5000
                                // accept files stamped 1000 through 5000; with an end time of 0 or
                                // below, anything from 1000 on passes. A file stamped exactly at
                                // the stored time is accepted again.
                                long scanFileEndTimeMillis = thread.getScanFileEndTimeMillis();
                                if (scanFileEndTimeMillis > 0) {
                                    boolean result = fileTimeStamp >= timeStamp && fileTimeStamp <= scanFileEndTimeMillis;
                                    if (!result) return false;
                                } else {
                                    boolean result = fileTimeStamp >= timeStamp;
                                    if (!result) return false;
                                }
                            }
                        }
                    }

                    return true;
                }
            });
        } catch (Exception e) {
            // On a listing error files stays null, so this directory and everything under it add
            // nothing to the list.
            logger.error("deepLoopFtp error; host={}:{}, path={}", ftpEntity.getHost(), ftpEntity.getPort(), dir.getFtpDir(), e);
        }

        if (files != null && files.length > 0) {
            for (FTPFile file : files) {
                if (file.isDirectory()) {
                    // Entries whose names start with a dot are not descended into, even when the
                    // directory pattern accepted them.
                    if (!file.getName().startsWith(".")) {
                        // The child path is the parent path plus "/" plus the name, e.g. /in and
                        // day1 give /in/day1, and files found below record that path.
                        DirCell cloneDir = dir.clone(dir.getFtpDir() + "/" + file.getName());
                        FtpUtil.deepLoopFtp(ftpClient, ftpEntity, cloneDir, thread, list);
                    }
                } else if (file.isFile()) {
                    // Entries that are neither directories nor regular files, such as symbolic
                    // links, are not added.
                    list.add(new FtpFileEntity(dir.getId(), dir.getFtpDir(), dir.getCity(), file));
                }
            }
        }
    }

    /**
     * 按文件时间戳正序排列
     */
    public static void sortList(List list) {
        // The raw list must hold only FtpFileEntity or the comparator throws ClassCastException;
        // equal timestamps keep their existing order because the sort is stable.
        Collections.sort(list, new Comparator<FtpFileEntity>() {
            @Override
            public int compare(FtpFileEntity o1, FtpFileEntity o2) {
                return Long.compare(o1.getFile().getTimestamp().getTimeInMillis(), o2.getFile().getTimestamp().getTimeInMillis());
            }
        });
    }

    /**
     * 文件是否在同步时间范围内
     */
    private static boolean timeRangeCompare(ScanFtp2RedisThread thread, long fileTime) {
        long scanOffsetResetMillis = thread.getScanOffsetResetMillis();
        long scanFileEndTimeMillis = thread.getScanFileEndTimeMillis();

        boolean start = false;
        // Example: a reset time of 1000 and an end time of 2000 accept 1000 and 2000 but reject
        // 999 and 2001. Only -1 disables a bound here; 0 acts as a real bound, unlike the
        // greater-than-zero test in deepLoopFtp.
        if (scanOffsetResetMillis == -1) {
            start = true;
        } else {
            start = (fileTime - scanOffsetResetMillis) >= 0;
        }

        boolean end = false;
        if (scanFileEndTimeMillis == -1) {
            end = true;
        } else {
            end = (scanFileEndTimeMillis - fileTime) >= 0;
        }

        return start && end;
    }
}
