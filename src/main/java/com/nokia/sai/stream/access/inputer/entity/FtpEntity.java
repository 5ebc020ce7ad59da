/*
 * Holds one FTP or SFTP endpoint with its group, transfer service, file-extension filter and the
 * set of directories to scan. Identity is host and port alone, so entries for the same server
 * compare equal, can be merged with combineDirs and can serve as map keys, as FtpUtil does when it
 * looks up per-server timestamps.
 */
package com.nokia.sai.stream.access.inputer.entity;

import com.nokia.sai.stream.core.config.ftp.DirCell;
import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.support.ftp.TpService;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

/**
 * 描述: FTP实体
 *
 */
public class FtpEntity implements Serializable {
    private static final long serialVersionUID = 8070107429555747504L;
    private String host;
    private int port;
    private FtpGroup ftpGroup;
    private TpService tpService;
    private String fileExtName;
    /**
     * Filled through setDirs; combineDirs adds into this set, so it must already be set and
     * modifiable.
     */
    private Set<DirCell> dirs;

    public FtpEntity(String host, int port) {
        super();
        this.host = host;
        this.port = port;
    }

    /**
     * Adds the other entity's directories into this one's set; the set implementation decides
     * whether duplicate DirCell entries collapse.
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
        // Only host and port are compared, so two entities with different groups, services,
        // extensions or directories are still equal.
        return port == ftpEntity.port && Objects.equals(host, ftpEntity.host);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping hash maps and sets consistent.
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        return "FtpEntity(host=" + this.getHost() + ", port=" + this.getPort() + ", ftpGroup=" + this.getFtpGroup()
                + ", tpService=" + this.getTpService() + ", fileExtName=" + this.getFileExtName() + ", dirs="
                + this.getDirs() + ")";
    }

    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public FtpGroup getFtpGroup() {
        return this.ftpGroup;
    }

    public void setFtpGroup(FtpGroup ftpGroup) {
        this.ftpGroup = ftpGroup;
    }

    public TpService getTpService() {
        return this.tpService;
    }

    public void setTpService(TpService tpService) {
        this.tpService = tpService;
    }

    public String getFileExtName() {
        return this.fileExtName;
    }

    public void setFileExtName(String fileExtName) {
        this.fileExtName = fileExtName;
    }

    public Set<DirCell> getDirs() {
        return this.dirs;
    }

    public void setDirs(Set<DirCell> dirs) {
        this.dirs = dirs;
    }
}
