/*
 * Holds the description of one incoming data file as a plain serializable value. It records the
 * data and check file names and their File handles, the full data path, and the service, city,
 * type and code the file belongs to. It also keeps the size, origin path, timestamp and sub path.
 * It has no logic: other code fills it through the setters and reads it back.
 */
package com.nokia.sai.stream.access.entity;

import java.io.File;
import java.io.Serializable;

public class AccessFileEntity implements Serializable {

    /**
     * Fixed serialization version id. Changing it makes instances written under the old id fail to
     * deserialize.
     */
    private static final long serialVersionUID = 5780605871091415279L;

    private String city;
    private String dataFileName;
    private String checkFileName;
    private String dataFileNameAllPath;
    /**
     * The File handles sit beside the name fields, but nothing here keeps them in step, so setting
     * a name does not update its File or the other way round.
     */
    private File dataFile;
    private File checkFile;
    private String serviceName;
    private String fileType;
    private String code;
    private long fileSize;         //文件大小
    private String fromPath;    //文件来源路径
    /**
     * fileTime is a raw long whose unit and epoch are whatever the caller passes to setFileTime.
     */
    private long fileTime;  //文件时间
    private String subPath;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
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

    public File getDataFile() {
        return dataFile;
    }

    public void setDataFile(File dataFile) {
        this.dataFile = dataFile;
    }

    public File getCheckFile() {
        return checkFile;
    }

    public void setCheckFile(File checkFile) {
        this.checkFile = checkFile;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDataFileNameAllPath() {
        return dataFileNameAllPath;
    }

    public void setDataFileNameAllPath(String dataFileNameAllPath) {
        this.dataFileNameAllPath = dataFileNameAllPath;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFromPath() {
        return fromPath;
    }

    public void setFromPath(String fromPath) {
        this.fromPath = fromPath;
    }

    public long getFileTime() {
        return fileTime;
    }

    public void setFileTime(long fileTime) {
        this.fileTime = fileTime;
    }

    public String getSubPath() {
        return subPath;
    }

    public void setSubPath(String subPath) {
        this.subPath = subPath;
    }


    /**
     * The text lists names, paths, File handles, service, type and code. It leaves out size,
     * origin path, file time and sub path, so those never appear in logs built from it. Unset
     * references print as "null".
     */
    @Override
    public String toString() {
        return "AccessFileEntity [" +
                "city\t=" + city +
                ", dataFileName\t=" + dataFileName +
                ", checkFileName\t="
                + checkFileName +
                ", dataFileNameAllPath\t=" + dataFileNameAllPath +
                ", dataFile\t=" + dataFile +
                ", checkFile\t=" + checkFile +
                ", serviceName=" + serviceName +
                ", fileType=" + fileType +
                ", code=" + code +
                "]";
    }

}
