/*
 * Loads commons/zkConfig.xml into a map from service name to ZkConfig, including nested JAAS
 * entries, and holds the map in an eagerly created singleton. The map is cached in an instance
 * field after the first successful parse. A failed parse leaves it null, so the next call rereads
 * the file.
 */
package com.nokia.sai.stream.core.config.zookeeper;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.XmlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZkConfigParser {

    private final AppLogger logger = AppLoggerFactory.getLogger(ZkConfigParser.class);

    /**
     * Created when the class loads; the private constructor makes getInstance the only way to
     * reach the cached map.
     */
    private static ZkConfigParser configParser = new ZkConfigParser();

    private Map<String, ZkConfig> zkConfigs;

    private ZkConfigParser() {
    }

    public static ZkConfigParser getInstance() {
        return configParser;
    }

    /**
     * Get the Zk configs keyed by service name.
     * For details, see zkConfig.xml.
     * @throws AppException if the config file cannot be read
     */
    public Map<String, ZkConfig> getConfig() throws AppException {

        if (zkConfigs != null) {
            return zkConfigs;
        }

        File file = new File(Constants.CONFIG_PATH + "commons/zkConfig.xml");

        Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();

        // Each zookeeper entry pairs a serviceName string key with a config element, and
        // jaasConfList children become ZkpJaasConf items.
        aliasMap.put("zookeepers", Map.class);
        aliasMap.put("zookeeper", Map.Entry.class);
        aliasMap.put("serviceName", String.class);
        aliasMap.put("config", ZkConfig.class);
        aliasMap.put("jaasConfList", List.class);
        aliasMap.put("jaasConf", ZkpJaasConf.class);

        try {
            zkConfigs = (Map<String, ZkConfig>) XmlUtil.xmlToObject(file, aliasMap);
        } catch (Exception e) {
            throw new AppException("Translate config file error :" + file, e);
        }

        logger.info("Read config file success : " + zkConfigs);

        return zkConfigs;
    }

}
