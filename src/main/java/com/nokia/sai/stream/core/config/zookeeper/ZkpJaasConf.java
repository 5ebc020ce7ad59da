package com.nokia.sai.stream.core.config.zookeeper;

import java.io.Serializable;

/**
 * Item type of ZkConfig's jaasConfList ("jaasConf" elements of zkConfig.xml). The code reads no
 * setting from it, so it carries none.
 */
public class ZkpJaasConf implements Serializable {

    private static final long serialVersionUID = 1L;

}
