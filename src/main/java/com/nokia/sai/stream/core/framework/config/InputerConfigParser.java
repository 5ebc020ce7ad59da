/*
 * Reads the inputer instances file into `InputerConfig` objects. The root element maps to a list,
 * and nested grouping and param lists map to `GroupingDefConfig` and `ParamDefConfig`. A missing
 * file or a null parse result raises `AppException`. `main` configures log4j and prints each
 * inputer's name, reference, groupings and params.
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

import org.apache.log4j.xml.DOMConfigurator;

public class InputerConfigParser {

    private static final AppLogger logger = AppLoggerFactory.getLogger(InputerConfigParser.class);

    public static List<InputerConfig> getConfigs() throws AppException {
        File file = new File(Constants.CONFIG_PATH + "/topology/inputer.xml");
        if (!file.exists()) {
            throw new AppException("file not found!" + file.getPath());
        }
        // Element-name aliases. Without "groupings" and "params" mapped to `List`, the nested
        // lists would not become collections of the config classes.
        Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();
        aliasMap.put("inputers", List.class);
        aliasMap.put("inputer", InputerConfig.class);
        aliasMap.put("groupings", List.class);
        aliasMap.put("params", List.class);
        aliasMap.put("grouping", GroupingDefConfig.class);
        aliasMap.put("param", ParamDefConfig.class);

        // Unchecked raw cast; the root element is expected to be an inputers list.
        List<InputerConfig> inputerConfigs = (List) XmlUtil.xmlToObject(file, aliasMap);
        if (inputerConfigs == null) {
            throw new AppException("file can not parse!" + file.getPath());
        }

        return inputerConfigs;
    }

    public static void main(String[] args) throws AppException {
        DOMConfigurator.configure("config/log4j.xml");
        List<InputerConfig> list = getConfigs();
        for (InputerConfig inputerConfig : list) {
            System.out.println(inputerConfig.getName());
            System.out.println(inputerConfig.getRef());
            // Groupings and params are read without null checks, so every inputer needs both
            // elements for `main` to finish.
            for (GroupingDefConfig grouping : inputerConfig.getGroupings()) {
                System.out.println(grouping.getGroupingType());
                System.out.println(grouping.getGroupingTarget());
            }
            for (ParamDefConfig Param : inputerConfig.getParams()) {
                System.out.println(Param.getParamName());
                System.out.println(Param.getParamValue());
            }
        }
    }

}
