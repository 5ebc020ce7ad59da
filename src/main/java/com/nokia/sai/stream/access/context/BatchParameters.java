/*
 * Serializable holder for one batch's settings. The constructor takes the service name, path,
 * topic, statistics entity and string builder together. The data time stays at zero until
 * setDatatTime is called. Every field also has a setter, so a holder can be changed after it is
 * built.
 */
package com.nokia.sai.stream.access.context;

import com.nokia.sai.stream.core.statistics.entity.AbsStatEntity;

import java.io.Serializable;

public class BatchParameters implements Serializable {

    private static final long serialVersionUID = -8300156845879560267L;

    /**
     * 本地存放的Hdfs文件的路径
     */
    private String path;

    /**
     * 业务文件名称
     */
    private String topic;

    /**
     * 业务名称
     */
    private String serviceName;

    private AbsStatEntity absStatEntity;

    /**
     * The builder is kept by reference, not copied, so text appended through the getter is seen by
     * anyone else holding the same builder.
     */
    private StringBuilder strBuilder;

    /**
     * A long that defaults to 0, because the constructor never sets it.
     */
    private long datatTime;

    public BatchParameters(String serviceName, String path, String topic, AbsStatEntity absStatEntity, StringBuilder strBuilder) {

        this.path = path;

        this.topic = topic;

        this.serviceName = serviceName;

        this.absStatEntity = absStatEntity;

        this.strBuilder = strBuilder;

    }

    public long getDatatTime() {
        return datatTime;
    }

    public void setDatatTime(long datatTime) {
        this.datatTime = datatTime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public AbsStatEntity getAbsStatEntity() {
        return absStatEntity;
    }

    public void setAbsStatEntity(AbsStatEntity absStatEntity) {
        this.absStatEntity = absStatEntity;
    }

    public StringBuilder getStrBuilder() {
        return strBuilder;
    }

    public void setStrBuilder(StringBuilder strBuilder) {
        this.strBuilder = strBuilder;
    }
}
