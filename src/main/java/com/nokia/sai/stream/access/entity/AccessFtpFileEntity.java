/*
 * Describes one file found on an FTP server together with the settings needed to handle it. These
 * are the server name, address and port, the file name, modification time and size, the FTP group,
 * a ZkConfig, a RedisConfig, a node key and a session timeout. It extends DirCell, so it also
 * carries whatever state that type holds. It only stores values: callers fill it and pass it on to
 * the code that fetches and tracks the file.
 */
package com.nokia.sai.stream.access.entity;

import com.nokia.sai.stream.core.config.ftp.DirCell;
import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.config.redis.RedisConfig;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfig;

public class AccessFtpFileEntity extends DirCell {

    /**
     * The version id is the constant 1L, so Java serialization treats every field layout of this
     * class as compatible and will try to read older streams with the current fields.
     */
    private static final long serialVersionUID = 1L;
    private String ftpServiceName;
    private String ftpIp;
    /**
     * port defaults to 0 when never set, and nothing here checks it lies in the valid port range.
     */
    private int port;
    private String ftpFileName;
    /**
     * fileModifyTime and fileSize are stored as given; this class neither reads them from the
     * server nor checks them.
     */
    private long fileModifyTime;
    private FtpGroup ftpGroup;
    /**
     * zkNodeKey and zkConfig are independent fields: setting the config does not derive a key, so
     * callers must set both.
     */
    private String zkNodeKey;
    private long fileSize;
    private ZkConfig zkConfig;
    private RedisConfig redisConfig;
    /**
     * The unit of sessionTimeout is not fixed here; the value is stored and returned unchanged.
     */
    private int sessionTimeout;
    private String subPath;
    /**
     * dataFileName and checkFileName are held next to ftpFileName with no link between the three
     * enforced here.
     */
    private String dataFileName;
    private String checkFileName;

    public String getFtpServiceName() {
        return ftpServiceName;
    }

    public void setFtpServiceName(String ftpServiceName) {
        this.ftpServiceName = ftpServiceName;
    }

    public String getFtpIp() {
        return ftpIp;
    }

    public void setFtpIp(String ftpIp) {
        this.ftpIp = ftpIp;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getFtpFileName() {
        return ftpFileName;
    }

    public void setFtpFileName(String ftpFileName) {
        this.ftpFileName = ftpFileName;
    }

    public long getFileModifyTime() {
        return fileModifyTime;
    }

    public void setFileModifyTime(long fileModifyTime) {
        this.fileModifyTime = fileModifyTime;
    }

    public FtpGroup getFtpGroup() {
        return ftpGroup;
    }

    public void setFtpGroup(FtpGroup ftpGroup) {
        this.ftpGroup = ftpGroup;
    }

    public String getZkNodeKey() {
        return zkNodeKey;
    }

    public void setZkNodeKey(String zkNodeKey) {
        this.zkNodeKey = zkNodeKey;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public ZkConfig getZkConfig() {
        return zkConfig;
    }

    public void setZkConfig(ZkConfig zkConfig) {
        this.zkConfig = zkConfig;
    }

    public RedisConfig getRedisConfig() {
        return redisConfig;
    }

    public void setRedisConfig(RedisConfig redisConfig) {
        this.redisConfig = redisConfig;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public String getSubPath() {
        return subPath;
    }

    public void setSubPath(String subPath) {
        this.subPath = subPath;
    }

    public String getDataFileName() {
        return dataFileName;
    }

    public void setDataFileName(String dataFileName) {
        this.dataFileName = dataFileName;
    }

    public String getCheckFileName() {
        return checkFileName;
    }

    public void setCheckFileName(String checkFileName) {
        this.checkFileName = checkFileName;
    }

    /**
     * Builds the text through the getters, so a subclass overriding them changes the output.
     * Fields inherited from DirCell are not included. The group and config objects appear through
     * their own toString.
     */
    @Override
	public String toString() {
		return new StringBuilder("AccessFtpFileEntity(")
				.append("ftpServiceName=").append(getFtpServiceName())
		        .append(", ftpIp=").append(getFtpIp())
		        .append(", port=").append(getPort())
		        .append(", ftpFileName=").append(getFtpFileName())
		        .append(", fileModifyTime=").append(getFileModifyTime())
		        .append(", ftpGroup=").append(getFtpGroup())
		        .append(", zkNodeKey=").append(getZkNodeKey())
		        .append(", fileSize=").append(getFileSize())
		        .append(", zkConfig=").append(getZkConfig())
		        .append(", redisConfig=").append(getRedisConfig())
		        .append(", sessionTimeout=").append(getSessionTimeout())
		        .append(", subPath=").append(getSubPath())
		        .append(", dataFileName=").append(getDataFileName())
		        .append(", checkFileName=").append(getCheckFileName())
				.append(")")
				.toString();
	}
    
}
