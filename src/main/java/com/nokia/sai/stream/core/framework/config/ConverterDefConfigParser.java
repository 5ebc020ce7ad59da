/*
 * Reads the converter definitions file into a list of `UnitDefConfig` objects, aliasing the
 * converters root element to a list and each converter element to one definition. A missing file
 * or a null parse result raises `AppException`. `main` prints each definition's name and class.
 */
package com.nokia.sai.stream.core.framework.config;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.XmlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConverterDefConfigParser {

    private static final AppLogger logger = AppLoggerFactory.getLogger(ConverterDefConfigParser.class);

    public static List<UnitDefConfig> getConfigs() throws AppException {
        // Fixed location under the config root; there is no fallback path.
        File file = new File(Constants.CONFIG_PATH + "/topology/define/converter_define.xml");
        if (!file.exists()) {
            throw new AppException("file not found!" + file.getPath());
        }
        Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();
        aliasMap.put("converters", List.class);
        aliasMap.put("converter", UnitDefConfig.class);

        // The raw cast trusts the root element to map to a list of `UnitDefConfig`. A different
        // root type surfaces as `ClassCastException` here or when the elements are read.
        List<UnitDefConfig> serviceDefConfigs = (List) XmlUtil.xmlToObject(file, aliasMap);

        if (serviceDefConfigs == null) {
            throw new AppException("file can not parse!" + file.getPath());
        }

        return serviceDefConfigs;
    }

    public static void main(String[] args) throws AppException {
        List<UnitDefConfig> list = getConfigs();
        for (UnitDefConfig serviceDefConfig : list) {
            System.out.println(serviceDefConfig.getName());
            System.out.println(serviceDefConfig.getUnitClass());
        }
    }
}
