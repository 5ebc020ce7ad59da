/*
 * Reads a list of isolation host names from an XML file whose hosts root holds host string
 * elements. No result is cached, so each call rereads the file. main loads isolationHosts.xml from
 * the config path and prints each host.
 */
package com.nokia.sai.stream.core.config.storm;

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

public class IsolationHostsConfigParser {

    private static final AppLogger logger = AppLoggerFactory.getLogger(IsolationHostsConfigParser.class);

    /**
     * Read isolation hosts.
     * @param file config file
     * @return The list of isolation Hosts
     * @throws AppException exception
     */
    public static List<String> getConfig(File file) throws AppException {

        // Starts as an empty list so a missing file yields no hosts rather than null.
        List<String> list = new ArrayList<String>();

        if(file.exists()) {
            Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();
            aliasMap.put("hosts", List.class);
            aliasMap.put("host", String.class);
            // The parsed list replaces the empty default outright; nothing is merged.
            list = (List<String>)XmlUtil.xmlToObject(file, aliasMap);
        }

        return list;
    }

    public static void main(String[] args) throws AppException {

        List<String> list = getConfig(new File(Constants.CONFIG_PATH + "isolationHosts.xml"));
        System.out.println("list = " + list);
        for(String s : list) {
            System.out.println(s);
        }
    }
}
