/*
 * Describes one file found in HDFS for processing. It holds the service name, file name, path,
 * size and modification time, an HdfsConfig, a ZkConfig, a node key and a session timeout. It
 * extends HDFSDirCell and adds only stored values with getters and setters; callers fill it and
 * hand it on.
 */
package com.nokia.sai.stream.access.entity;

import com.nokia.sai.stream.core.config.hdfs.HDFSDirCell;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfig;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfig;

public class AccessHdfsFileEntity extends HDFSDirCell {
    private static final long serialVersionUID = 1L;
    private String hdfsServiceName;
    private String fileName;
    private long fileModifyTime;
    private String zkNodeKey;
    private long fileSize;
    private HdfsConfig config;
    private ZkConfig zkConfig;
    private int sessionTimeout;
    /**
     * path is kept apart from fileName; nothing here joins them or checks that they agree.
     */
    private String path;

    public String getHdfsServiceName() {
        return hdfsServiceName;
    }

    public void setHdfsServiceName(String hdfsServiceName) {
        this.hdfsServiceName = hdfsServiceName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileModifyTime() {
        return fileModifyTime;
    }

    public void setFileModifyTime(long fileModifyTime) {
        this.fileModifyTime = fileModifyTime;
    }

    public ZkConfig getZkConfig() {
        return zkConfig;
    }

    public void setZkConfig(ZkConfig zkConfig) {
        this.zkConfig = zkConfig;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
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

    public HdfsConfig getConfig() {
        return config;
    }

    public void setConfig(HdfsConfig config) {
        this.config = config;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Appends super.toString(), so the inherited HDFSDirCell fields appear inside this text.
     * config, zkConfig, sessionTimeout and path are left out.
     */
    @Override
    public String toString() {
        return "AccessHdfsFileEntity [hdfsServiceName=" + hdfsServiceName
                + ", fileName=" + fileName + ", fileSize=" + fileSize
                + ", fileModifyTime=" + fileModifyTime + ", zkNodeKey="
                + zkNodeKey + ", toString()=" + super.toString() + "]";
    }
}
