/*
 * Decides, entry by entry, which files of an FTP listing pass. The constructor stores the
 * selection settings and compiles the name pattern. accept gets each file's modification time,
 * from the server through the FTPClient when a directory and client are set or else from the
 * listing timestamp. It then tests that time against an age limit, a retry set and a checkpoint
 * made of modifyTime and lastFileName.
 */
package com.nokia.sai.stream.access.util;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

import shade.storm.org.apache.commons.lang.StringUtils;

public class FtpFileFilter implements FTPFileFilter {
    private final static AppLogger logger = AppLoggerFactory.getLogger(FtpFileFilter.class);
    private String fileSuffix;
    private String fileNameReg;
    private String lastFileName;
    private long modifyTime;
    private int overTimeSec;
    private Pattern pattern;
    private Set<String> retryFiles;
    private String ftpIp;
    private String ftpDir;
    private FTPClient ftpClient;
    private SimpleDateFormat df = null;

    public FtpFileFilter(String fileSuffix, String fileNameReg, String lastFileName, long modifyTime,
            int overTimeSec, Set<String> retryFiles, String ftpIp, String ftpDir, FTPClient ftpClient) {
        this.fileSuffix = fileSuffix;
        this.fileNameReg = fileNameReg;
        this.lastFileName = lastFileName;
        this.modifyTime = modifyTime;
        this.overTimeSec = overTimeSec;

        // Without a regex no pattern is made, and files with the suffix skip every check below.
        if (fileNameReg != null) {
            pattern = Pattern.compile(fileNameReg);
        }
        this.retryFiles = retryFiles;
        this.ftpIp = ftpIp;
        this.ftpDir = ftpDir;
        this.ftpClient = ftpClient;
        // The date format is fetched once here and reused by every accept call on this filter.
        df = DateTimeUtil.day14_format.get();

    }

    public boolean accept(FTPFile file) {
        if (file.isDirectory())
            return true;
        String name = file.getName();
        long time = 0;
        String timeStr = "";
        // Costs one server request per listed file on this path; if the reply is empty or
        // unparseable, or the call fails, time stays 0 and the file looks very old to the checks
        // below.
        if (ftpDir != null && !"".equals(ftpDir) && ftpClient != null) {
        	try {
				timeStr = ftpClient.getModificationTime(ftpDir + "/" + name);
				if(timeStr != null && !"".equals(timeStr)){
					// the server reply may carry a status code before the timestamp
					if(timeStr.contains(" ")){
						time = df.parse(StringUtils.split(timeStr, " ")[1]).getTime();
					}else{
						time = df.parse(timeStr).getTime();
					}
								
				}
			} catch (ParseException e) {
				logger.error("Parse time error!", e);
				e.printStackTrace();
			} catch (IOException e) {
				logger.error("get modificationTime error !", e);
				e.printStackTrace();
			}
        }else{
        	time = file.getTimestamp().getTimeInMillis();
        }
        
        // .tmp names pass before the suffix test, whatever their age or name.
        if (name.endsWith(".tmp"))
            return true;
        if (name.endsWith(fileSuffix)) {
            if (fileNameReg != null) {
            	if(pattern.matcher(name).matches()){
            		if(overTimeSec > 0){
            			// Age is in whole seconds from TimerUtil's current time: with overTimeSec
            			// 3600, a file modified two hours ago gives 7200 > 3600 and is rejected. A
            			// time of 0 fails here whenever a limit is set.
            			if ((TimerUtil.currentTimeMillis - time) / 1000 > overTimeSec) {
            				return false;
            			}
            		}
                    if (retryFiles != null && retryFiles.size() > 0) {
                        // A matched retry name is removed from the caller's set, so a retried file
                        // passes once and skips the checkpoint tests; a listed "x.csv.tmp" also
                        // lets "x.csv" through.
                        if (retryFiles.contains(name)) {
                            retryFiles.remove(name);
                            return true;
                        } else if (retryFiles.contains(name + ".tmp")) {
                            retryFiles.remove(name + ".tmp");
                            return true;
                        }
                    }
                    // Files older than the checkpoint pass only when ftpIp is set, the gap is
                    // under two hours in whole minutes, and checkFileExecuted returns false for
                    // this IP and the name's hashCode; a 90-minute gap goes to that check, while a
                    // 3-hour gap is rejected.
                    if (time < modifyTime) {
                        if (ftpIp != null && !"".equals(ftpIp)
                                && ((modifyTime - time) / 1000 / 60) < 2 * 60) {
                        	if(DataCacheUtil.checkFileExecuted(ftpIp,name.hashCode())){
                        		return false;
                        	}else{
                        		return true;
                        	}
                        } else {
                            return false;
                        }
                    } else if (time == modifyTime && name.compareTo(lastFileName) <= 0) {
                        return false;
                    }
            	}
            }
            return true;
        }
        return false;
    }
}
