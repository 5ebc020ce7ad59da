/*
 * Loads counter-to-KPI mappings once from exchange/counter2kpi_mapping.xml under
 * Constants.CONFIG_PATH and caches them in a singleton. Each mapping's descKpiTable may name
 * several tables separated by ';'. getConfig splits these into one pair per table and keeps only
 * the first of any equal pairs. exists lets callers check that the exchange directory is present
 * before calling getConfig.
 */
package com.nokia.sai.stream.core.config.biz.exchange;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CounterKpiMappingConfigParser {

    private final AppLogger logger = AppLoggerFactory.getLogger(CounterKpiMappingConfigParser.class);

    private static CounterKpiMappingConfigParser configParser = new CounterKpiMappingConfigParser();

    private List<CounterKpiMappingConfig> configs;

    private CounterKpiMappingConfigParser() {
    }

    public static CounterKpiMappingConfigParser getInstance() {
        return configParser;
    }

    /**
     * Returns true only when the exchange path exists and is a directory. It does not check for
     * the mapping file itself.
     */
    public boolean exists() {
        final File configFileDir = new File(Constants.CONFIG_PATH + "exchange");
        if (!configFileDir.exists()) {
            return false;
        }
        if (!configFileDir.isDirectory()) {
            return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public List<CounterKpiMappingConfig> getConfig() throws AppException {
        // A loaded list, even an empty one, is returned from cache. Because a failure resets the
        // field to null, the next call reads the file again.
        if (configs != null) {
            return configs;
        }
        final File file = new File(Constants.CONFIG_PATH + "exchange/counter2kpi_mapping.xml");

        final Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();
        // Maps the root element "mappings" to a List and each "mapping" element to a
        // CounterKpiMappingConfig.
        aliasMap.put("mappings", List.class);
        aliasMap.put("mapping", CounterKpiMappingConfig.class);

        try {
            final List<CounterKpiMappingConfig> tmpList = (List<CounterKpiMappingConfig>) XmlUtil
                    .xmlToObject(file, aliasMap);
            configs = new ArrayList<CounterKpiMappingConfig>();
            for (final CounterKpiMappingConfig mapping : tmpList) {
                // For a counter C1 with table text "K1;K2;K1", this yields C1->K1 and C1->K2.
                // split drops trailing empty pieces, so "K1;" gives only K1. A mapping with a null
                // table throws here, and that surfaces as AppException.
                final String[] kpiTables = mapping.getDescKpiTable().split(";");
                for (final String kpiTable : kpiTables) {
                    final CounterKpiMappingConfig config = new CounterKpiMappingConfig();
                    config.setSrcCounter(mapping.getSrcCounter());
                    config.setDescKpiTable(kpiTable);
                    // contains compares through equals, so each new pair is checked against every
                    // pair already kept.
                    if (!configs.contains(config)) {
                        configs.add(config);
                    }
                }
            }
        } catch (final Exception e) {
            // Clearing the field keeps a half-built list from being served as cached.
            configs = null;
            throw new AppException("Translate config file error :" + file, e);
        }
        logger.info("Read config file success : ");
        return configs;
    }

    // for test
    public static void main(final String[] args) throws AppException {
        // Prints each expanded pair as counter->table.
        for (final CounterKpiMappingConfig config : CounterKpiMappingConfigParser.getInstance().getConfig()) {
            System.out.println(config.getSrcCounter() + "->" + config.getDescKpiTable());
        }
    }
}
