/*
 * Creates a chain of directories under a fixed root on an FTP server, one level at a time, through
 * a single static client shared by every call.
 */
package com.nokia.sai.stream.core.support.ftp;

import com.nokia.sai.stream.core.util.StringUtil;

import java.io.File;

import org.apache.commons.net.ftp.FTPClient;

public class FtpDemo{
	
	static FTPClient ftpClient = new FTPClient();
	
	public static void main(String[] args){
		creatPath("demouser/123");
	}
	
	/**
	 * Makes one makeDirectory call per path prefix: "demouser/123" gives /app/bighead/demouser,
	 * then /app/bighead/demouser/123. The boolean from makeDirectory is ignored, so true only
	 * means no exception was thrown.
	 */
	public static boolean creatPath(String addPath){
		try{
			
			String[] dirs = StringUtil.split(addPath, "/");
			String workDir = "/app/bighead";
			for(String dir : dirs){
				workDir = workDir + "/" + dir;
				ftpClient.makeDirectory(workDir);
			}
			return true;
		}catch(Exception e){
			System.out.printf("FtpService create path:%s error,%s%n", addPath, e);
			return false;
		}
	}
	
}
