package com.nokia.sai.stream.access.tools.ftp.entity;

import java.util.Objects;
import java.util.Set;

/**
 * One FTP server scanned by the ftp tools: login, transfer settings, the accepted file suffix and
 * the directories to scan. Entities are equal when host and port are, so equal servers can be
 * merged into one map entry.
 */
public class FtpEntity {

    private String host;
    private int port;
    private String username;
    private String passwd;
    private String charset;
    private String model;
    private String fileExtName;
    private Set<String> dirs;

    /**
     * Adds the other entity's directories into this entity's set. Both sets must be non-null.
     */
    public void combineDirs(FtpEntity ftpEntity) {
        this.dirs.addAll(ftpEntity.getDirs());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        FtpEntity ftpEntity = (FtpEntity) o;
        return port == ftpEntity.port && Objects.equals(host, ftpEntity.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        return "FtpEntity(host=" + host + ", port=" + port + ", username=" + username + ", charset=" + charset
                + ", model=" + model + ", fileExtName=" + fileExtName + ", dirs=" + dirs + ")";
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getFileExtName() {
        return fileExtName;
    }

    public void setFileExtName(String fileExtName) {
        this.fileExtName = fileExtName;
    }

    public Set<String> getDirs() {
        return dirs;
    }

    public void setDirs(Set<String> dirs) {
        this.dirs = dirs;
    }
}
