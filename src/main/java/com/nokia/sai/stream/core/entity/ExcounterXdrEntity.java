/*
 * Holds one record already split into fields, together with a service name, and renders the fields
 * back as one comma-separated line through toString.
 */
package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.constants.Constants;

import java.io.Serializable;

public class ExcounterXdrEntity implements Serializable {

    private static final long serialVersionUID = -4319481856851412903L;
    private String[] dataSplit;

    private String serviceName;

    public String[] getDataSplit() {
        return dataSplit;
    }

    public void setDataSplit(String[] dataSplit) {
        this.dataSplit = dataSplit;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public String toString() {
        // dataSplit must be non-null and hold at least one element; each later element is appended
        // after a comma.
        StringBuilder sb = Constants.getLocalStringBuilder(dataSplit[0]);
        for (int i = 1; i < dataSplit.length; i++) {
            sb.append(",").append(dataSplit[i]);
        }
        return sb.toString();
    }
}
