/*
 * Static front over one FtpFileSortedMap shared by every caller in the class loader. It files FTP
 * file entities under their name or under their modification time as a string, and both go through
 * putFile, which takes the map's lock and monitor.
 */
package com.nokia.sai.stream.access.util;

import com.nokia.sai.stream.access.entity.AccessFtpFileEntity;

import java.io.Serializable;

public class FtpFileCacheUtil implements Serializable{

	private static final long serialVersionUID = 1L;
	public static FtpFileSortedMap ffSortedMap = new FtpFileSortedMap();
	
    public static void putFtpFileByName(AccessFtpFileEntity affe){
    	ffSortedMap.putFile(affe.getFtpFileName(), affe);
    }
    
    public static void putFtpFileByTime(AccessFtpFileEntity affe){
    	ffSortedMap.putFile(String.valueOf(affe.getFileModifyTime()), affe);
    }

    public static FtpFileSortedMap getAffSortedMap(){
    	return ffSortedMap;
    }
}
