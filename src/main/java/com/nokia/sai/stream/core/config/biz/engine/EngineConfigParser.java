/*
 * Builds one EngineConfig per ".xml" file in a directory. getConfigList lists the matching files
 * and, for each one, creates a fresh EngineConfig and applies the global engine.updateOnlineRule
 * flag through getGlobalConfig. It then hands that object to getConfig, which passes it with the
 * file to XmlUtil.xmlToObject and keeps the returned object. The order matters because the global
 * value is already set on the object the XML step receives. One unreadable file aborts the whole
 * list with AppException.
 */
package com.nokia.sai.stream.core.config.biz.engine;

import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.XmlUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.xml.DOMConfigurator;

public class EngineConfigParser {

    private static final AppLogger logger = AppLoggerFactory.getLogger(EngineConfigParser.class);

    /**
     * A parse error is logged and thrown as AppException, so a broken file adds no entry to the
     * list.
     */
    private EngineConfig getConfig(final File file, final EngineConfig config)
            throws AppException {
        // The map is built on each call and ties the root element name "engine" to EngineConfig.
        final Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();
        aliasMap.put("engine", EngineConfig.class);
        EngineConfig obj = config;
        try {
            obj = (EngineConfig) XmlUtil.xmlToObject(file, aliasMap, obj);
        } catch (final Exception e) {
            logger.error("Translate config file error :" + file, e);
            throw new AppException("Translate config file error :" + file);
        }
        logger.info("Read config file success : " + obj);
        return obj;
    }

    public List<EngineConfig> getConfigList(final String filePath)
            throws AppException {
        final File configFileDir = new File(filePath);
        // Rejects both a missing path and a path that names a plain file.
        if (!configFileDir.isDirectory()) {
            throw new AppException("Config file path is not exist : " + filePath);
        }
        // The suffix test is case-sensitive, so "engine.XML" is skipped while "engine.xml" is
        // read.
        final File[] configFiles = configFileDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(final File file) {
                if (file.getName().endsWith(".xml")) {
                    return true;
                }
                return false;
            }
        });
        // listFiles returns null when the directory cannot be read. A directory with no ".xml"
        // files fails here too, so a returned list is never empty.
        if (configFiles == null || configFiles.length == 0) {
            throw new AppException("Config file is not exist : " + filePath);
        }
        final List<EngineConfig> configList = new ArrayList<EngineConfig>();
        EngineConfig config;
        for (final File configFile : configFiles) {
            // A new object per file keeps one file's values from carrying into the next. The list
            // follows listFiles order, which java.io.File does not fix.
            config = new EngineConfig();
            config = getGlobalConfig(config);
            config = getConfig(configFile, config);
            configList.add(config);
        }

        return configList;
    }

    /**
     * On an exception this returns the object passed in, so its defaults are kept.
     */
    private EngineConfig getGlobalConfig(final EngineConfig config) {
        try {
            // Boolean.parseBoolean gives true only for "true" in any case, so a value such as
            // "yes" sets false. An absent key leaves the default true.
            final String updateOnlineRule = GlobalConfig.getConfigByKey("engine.updateOnlineRule");
            if (updateOnlineRule != null) {
                config.setUpdateRuleOnline(Boolean.parseBoolean(updateOnlineRule));
            }
            return config;
        } catch (final Exception e) {
            logger.error("Get global config in global.properties error . ", e);
        }
        return config;
    }

    // for test
    public static void main(final String[] args) throws Exception {
        // Sets up log4j from its XML file, then parses the engine config directory and logs the
        // resulting list.
        DOMConfigurator.configure(Constants.LOG4J_CONFIG_PATH);
        final EngineConfigParser parser = new EngineConfigParser();
        final List<EngineConfig> configList = parser.getConfigList(Constants.ENGINE_CONFIG_PATH);
        logger.error("=====>" + configList);
    }
}
