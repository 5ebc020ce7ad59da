package com.nokia.sai.stream.core.config.redis;

import java.io.Serializable;

/**
 * Connection settings of one Redis service from redisConfig.xml. host is "ip:port". name is not
 * in the file: RedisConfigParser sets it to the service name.
 */
public class RedisConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String host;
    private String passwd;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    /**
     * The password is masked, as in ZkConfig, so it never reaches the logs.
     */
    @Override
    public String toString() {
        return "RedisConfig [name=" + name + ", host=" + host + ", passwd="
                + (passwd == null ? null : "******") + "]";
    }
}
