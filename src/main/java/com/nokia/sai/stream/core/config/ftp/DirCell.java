/*
 * Describes one directory pairing: an ftp directory with its local directory, plus id, city and
 * shuffleTaskIds text. Identity rests on the ftp directory alone, and clone copies a cell onto
 * another ftp directory.
 */
package com.nokia.sai.stream.core.config.ftp;

import java.io.Serializable;
import java.util.Objects;

public class DirCell implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String ftpDir;
    private String localDir;
    private String city;

    private String shuffleTaskIds;

    /**
     * Equality and hash use ftpDir only. Two cells with different ids or local dirs but the same
     * ftpDir count as one entry in a HashSet or as one HashMap key, and two cells whose ftpDir is
     * null are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DirCell dirCell = (DirCell) o;
        return Objects.equals(ftpDir, dirCell.ftpDir);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ftpDir);
    }

    /**
     * An overload taking a directory, not an override of Object.clone. It copies every field
     * except ftpDir, which takes the argument. For example, cloning a cell for /in/a with "/in/b"
     * gives a cell equal to any other /in/b cell, not to its source.
     */
    public DirCell clone(String ftpDir){
        DirCell dirCell= new DirCell();
        dirCell.setId(id);
        dirCell.setFtpDir(ftpDir);
        dirCell.setLocalDir(localDir);
        dirCell.setCity(city);
        dirCell.setShuffleTaskIds(shuffleTaskIds);
        return dirCell;
    }

    @Override
    public String toString() {
        return "DirCell(id=" + this.getId() + ", ftpDir=" + this.getFtpDir() + ", localDir=" + this.getLocalDir() + ", city=" + this.getCity() + ", shuffleTaskIds=" + this.getShuffleTaskIds() + ")";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFtpDir() {
        return ftpDir;
    }

    public void setFtpDir(String ftpDir) {
        this.ftpDir = ftpDir;
    }

    public String getLocalDir() {
        return localDir;
    }

    public void setLocalDir(String localDir) {
        this.localDir = localDir;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getShuffleTaskIds() {
        return shuffleTaskIds;
    }

    public void setShuffleTaskIds(String shuffleTaskIds) {
        this.shuffleTaskIds = shuffleTaskIds;
    }
}
