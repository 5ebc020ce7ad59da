/*
 * Serializable ZooKeeper client settings for one service as ZkConfigParser builds them from
 * zkConfig.xml: a connect string, three timeouts, optional JAAS entries, and schema, user and
 * password strings.
 */
package com.nokia.sai.stream.core.config.zookeeper;

import java.io.Serializable;
import java.util.List;

public class ZkConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String connectStr;
    /**
     * The timeouts are kept as the raw XML strings, in milliseconds by their names, so callers
     * must parse them and handle a missing or non-numeric value.
     */
    private String sessionTimeoutMs;
    private String syncTimeMs;
    private String connectionTimeoutMs;
    /**
     * Filled from jaasConf elements under a jaasConfList element, and null when the XML has none.
     */
    private List<ZkpJaasConf> jaasConfList;
    private String schema;
    private String user;
    private String passwd;

    public String getConnectStr() {
        return connectStr;
    }

    public void setConnectStr(String connectStr) {
        this.connectStr = connectStr;
    }

    public String getSessionTimeoutMs() {
        return sessionTimeoutMs;
    }

    public void setSessionTimeoutMs(String sessionTimeoutMs) {
        this.sessionTimeoutMs = sessionTimeoutMs;
    }

    public String getSyncTimeMs() {
        return syncTimeMs;
    }

    public void setSyncTimeMs(String syncTimeMs) {
        this.syncTimeMs = syncTimeMs;
    }

    public String getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    public void setConnectionTimeoutMs(String connectionTimeoutMs) {
        this.connectionTimeoutMs = connectionTimeoutMs;
    }

    public List<ZkpJaasConf> getJaasConfList() {
        return jaasConfList;
    }

    public void setJaasConfList(List<ZkpJaasConf> jaasConfList) {
        this.jaasConfList = jaasConfList;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    @Override
    public String toString() {
        // Prints the connect string, schema, user, masked password and JAAS list, but leaves out
        // the three timeout values.
        StringBuffer sb = new StringBuffer("ZkConfig{");
        sb.append("connectStr='").append(connectStr).append("'  ");
        sb.append("schema='").append(schema).append("'  ");
        sb.append("user='").append(user).append("'  ");
        // the password is masked so it never reaches the logs
        sb.append("passwd='").append(passwd == null ? null : "******").append("'  ");
        sb.append("jaasConfList='").append(jaasConfList).append("'  ");
        sb.append('}');
        return sb.toString();
    }
}
