/*
 * Reads the inputer definitions file into `InputerDefConfig` objects, aliasing the root to a list
 * and each inputer element to one definition. A missing file or a null parse result raises
 * `AppException`. `main` prints each definition's name and class.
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

public class InputerDefConfigParser {

    private static final AppLogger logger = AppLoggerFactory.getLogger(InputerDefConfigParser.class);

    public static List<InputerDefConfig> getConfigs() throws AppException {
        // Fixed path under the config root; this is a different file from the topology inputer.xml
        // that holds instances.
        File file = new File(Constants.CONFIG_PATH + "/topology/define/inputer_define.xml");
        if (!file.exists()) {
            throw new AppException("file not found!" + file.getPath());
        }
        Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();
        aliasMap.put("inputers", List.class);
        aliasMap.put("inputer", InputerDefConfig.class);

        // Unchecked raw cast; the XML root must map to a list of `InputerDefConfig` entries.
        List<InputerDefConfig> inputerDefConfigs = (List) XmlUtil.xmlToObject(file, aliasMap);
        if (inputerDefConfigs == null) {
            throw new AppException("file can not parse!" + file.getPath());
        }

        return inputerDefConfigs;
    }

    public static void main(String[] args) throws AppException {
        List<InputerDefConfig> list = getConfigs();
        for (InputerDefConfig inputerDefConfig : list) {
            System.out.println(inputerDefConfig.getName());
            System.out.println(inputerDefConfig.getInputerClass());
        }
    }

}
