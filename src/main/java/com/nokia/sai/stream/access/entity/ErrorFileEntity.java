/*
 * Carries one file's record: the service, the file's full name, a destination type, a dispatch
 * name, a log date, row count and size, an address, an oid, a status and a creation time. It only
 * holds values for other code to fill and read. Serializable lets it be passed or stored whole.
 */
package com.nokia.sai.stream.access.entity;

import java.io.Serializable;
import java.util.Date;

public class ErrorFileEntity implements Serializable {

    private static final long serialVersionUID = 1238595941834617795L;
    private String serviceName;

    private String fullName;
    private String desType;
    private String dispatchName;
    /**
     * logDate is a String, so its format is whatever the caller writes. createTime is a separate
     * Date, and nothing keeps the two in step.
     */
    private String logDate;
    private long rowNumber;
    private long fileSize;

    private String gfIp;
    private long oid;
    /**
     * status is free text; no set of allowed values is enforced here.
     */
    private String status;
    private Date createTime;


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getDesType() {
        return desType;
    }

    public void setDesType(String desType) {
        this.desType = desType;
    }

    public String getDispatchName() {
        return dispatchName;
    }

    public void setDispatchName(String dispatchName) {
        this.dispatchName = dispatchName;
    }

    public String getLogDate() {
        return logDate;
    }

    public void setLogDate(String logDate) {
        this.logDate = logDate;
    }

    public long getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(long rowNumber) {
        this.rowNumber = rowNumber;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getGfIp() {
        return gfIp;
    }

    public void setGfIp(String gfIp) {
        this.gfIp = gfIp;
    }

    public long getOid() {
        return oid;
    }

    public void setOid(long oid) {
        this.oid = oid;
    }

    /**
     * The text starts with the prefix GfErrorEntity rather than this class's name, so a log search
     * for ErrorFileEntity will not match it. createTime is not included.
     */
    @Override
    public String toString() {
        return "GfErrorEntity [" +
                "serviceName\t=" + serviceName +
                ", fullName\t=" + fullName +
                ", desType\t=" + desType +
                ", dispatchName\t=" + dispatchName +
                ", logDate\t=" + logDate +
                ", rowNumber\t=" + rowNumber +
                ", fileSize=" + fileSize +
                ", gfIp=" + gfIp +
                ", status=" + status +
                ", oid=" + oid
                + "]";
    }

}
