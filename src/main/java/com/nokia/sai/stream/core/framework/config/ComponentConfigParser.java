/*
 * Loads component definitions from XML files into `ComponentConfig` objects with XStream.
 * `getConfig` parses a single file. `getConfigs` parses every .xml file in the topology component
 * directory, and one bad file fails the whole call. `main` prints the parsed tree for inspection.
 */
package com.nokia.sai.stream.core.framework.config;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.xml.DOMConfigurator;

public class ComponentConfigParser {

    private static final AppLogger logger = AppLoggerFactory.getLogger(ComponentConfigParser.class);

    public static ComponentConfig getConfig(File file) throws AppException {
        if (!file.exists()) {
            throw new AppException("file not found!" + file.getPath());
        }

        ComponentConfig componentConfig = null;
        FileInputStream in = null;
        try {
            // The Dom4J driver does the XML reading; the aliases below map element names to the
            // config classes.
            XStream xstream = new XStream(new Dom4JDriver());
            in = new FileInputStream(file);

            xstream.alias("component", ComponentConfig.class);
            xstream.alias("units", List.class);
            xstream.alias("unit", UnitConfig.class);
            xstream.alias("targets", List.class);
            // Inside a `targets` list, each "target" element becomes a plain string.
            xstream.alias("target", String.class);
            xstream.alias("params", List.class);
            xstream.alias("param", ParamDefConfig.class);
            xstream.alias("selector", List.class);
            xstream.alias("multiGroupingTarget", List.class);
            // Items of `selector` and `multiGroupingTarget` lists are read as name/value pairs.
            xstream.alias("item", ParamDefConfig.class);
            // Within a `ParamDefConfig`, a "select" element fills `paramName` and a "target"
            // element fills `paramValue`. A selector item therefore looks like a select/target
            // pair rather than a param's usual fields.
            xstream.aliasField("select", ParamDefConfig.class, "paramName");
            xstream.aliasField("target", ParamDefConfig.class, "paramValue");

            componentConfig = (ComponentConfig) xstream.fromXML(in);

            if (componentConfig == null) {
                throw new AppException("file can not parse!" + file.getPath());
            }
        } catch (Exception e) {
            logger.error("Xml File:" + file + " to Object fail:", e);
            throw new AppException("file can not parse!" + file.getPath());
        } finally {
            // Closed on both success and failure; a failure while closing is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        return componentConfig;
    }

    public static List<ComponentConfig> getConfigs() throws AppException {
        List<ComponentConfig> list = new ArrayList<ComponentConfig>();

        File path = new File(Constants.CONFIG_PATH + "/topology/component/");
        // Only regular files ending in ".xml" are taken; subdirectories and other files are
        // skipped. `listFiles` does not guarantee any order, so the list order may vary.
        File[] files = path.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                if (!pathname.isFile())
                    return false;

                if (!pathname.getName().endsWith(".xml"))
                    return false;

                return true;
            }
        });
        // `listFiles` returns null when the path is missing, is not a directory or cannot be read.
        if (files == null) {
            throw new AppException("directory can not read!" + path.getPath());
        }
        // The first file that fails to parse aborts the loop, so no partial list is returned.
        for (File file : files) {
            ComponentConfig componentConfig = getConfig(file);
            list.add(componentConfig);
        }

        return list;
    }

    public static void main(String[] args) throws AppException {
        // Sets up log4j from a relative path, so the tool must run from the directory that holds
        // config/.
        DOMConfigurator.configure("config/log4j.xml");
        List<ComponentConfig> list = getConfigs();

        for (ComponentConfig componentConfig : list) {
            System.out.println(componentConfig.getComponentName());
            System.out.println(componentConfig.isStart());
            System.out.println(componentConfig.getThreadNum());
            System.out.println(componentConfig.getQueueSize());
            // Units are iterated without a null check, so each component file needs a units
            // element. Targets, params and selector are checked and may be absent.
            for (UnitConfig serviceConfig : componentConfig.getUnits()) {
                System.out.println("    " + serviceConfig.getRef());
                System.out.println("    " + serviceConfig.getGrouping());
                System.out.println("    " + serviceConfig.getGroupingTarget());
                if (serviceConfig.getTargets() != null) {
                    System.out.println();
                    for (String target : serviceConfig.getTargets()) {
                        System.out.println("        " + target);
                    }
                }
                System.out.println();
                if (serviceConfig.getParams() != null) {
                    System.out.println();
                    for (ParamDefConfig target : serviceConfig.getParams()) {
                        System.out.println("        " + target.getParamName() + ":" + target.getParamValue());
                    }
                }
                System.out.println();
                if (serviceConfig.getSelector() != null) {
                    System.out.println();
                    for (ParamDefConfig target : serviceConfig.getSelector()) {
                        System.out.println("**************************");
                        System.out.println("        " + target.getParamName() + ":" + target.getParamValue());
                    }
                }
            }
        }

    }
}
