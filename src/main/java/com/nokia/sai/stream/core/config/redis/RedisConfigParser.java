/*
 * Reads commons/redisConfig.xml into a map from service name to RedisConfig through XmlUtil
 * aliases, caches it in a static field and returns the cached map on later calls. The test method
 * configures log4j from ./config/log4j.xml before loading, so the load runs with logging set up.
 */
package com.nokia.sai.stream.core.config.redis;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.XmlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.xml.DOMConfigurator;
import org.junit.Test;

public class RedisConfigParser {

    private static final AppLogger logger = AppLoggerFactory.getLogger(RedisConfigParser.class);

    private static Map<String, RedisConfig> redisConfigs;

    public static Map<String, RedisConfig> getConfig() throws AppException {

        if (redisConfigs != null) {
            return redisConfigs;
        }

        File file = new File(Constants.CONFIG_PATH + "commons/redisConfig.xml");
        Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();

        aliasMap.put("redises", Map.class);
        aliasMap.put("redis", Map.Entry.class);
        aliasMap.put("serviceName", String.class);
        aliasMap.put("config", RedisConfig.class);

        try {
            redisConfigs = (Map<String, RedisConfig>) XmlUtil.xmlToObject(file, aliasMap);
            // Each RedisConfig gets its own service name by copying in its map key; for example,
            // an entry keyed cache gets the name cache.
            for (String key : redisConfigs.keySet()) {
                redisConfigs.get(key).setName(key);
            }
        } catch (Exception e) {
            // Parse failures surface as AppException naming the file.
            throw new AppException("Resolver config file error, " + file, e);
        }

        logger.info("Read config file success : " + redisConfigs);
        return redisConfigs;

    }

    @Test
    public void test() throws AppException {
        DOMConfigurator.configure("./config/log4j.xml");
        getConfig();
    }

}
