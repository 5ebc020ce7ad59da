/*
 * Reads hbaseConfig.xml under the configured config path into a map from service name to
 * HbaseConfig, using XStream over Dom4J. The result is kept in a static field so that later
 * getConfig calls reuse it. No lock is taken around the check or the load, and the field is
 * assigned only when parsing returns.
 */
package com.nokia.sai.stream.core.config.hbase;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * HBase configuration Parser
 */
public class HbaseConfigParser {

	private static final AppLogger logger = AppLoggerFactory.getLogger(HbaseConfigParser.class);

	private static Map<String, HbaseConfig> hbaseConfigs;

	@SuppressWarnings("unchecked")
	public static Map<String, HbaseConfig> getConfig() throws AppException {
		// Returns the cached map once a load has succeeded.
		if (hbaseConfigs != null) {
			return hbaseConfigs;
		}
		File file = new File(Constants.CONFIG_PATH + "commons/hbaseConfig.xml");
		FileInputStream in = null;
		try {

			XStream xstream = new XStream(new Dom4JDriver());
			in = new FileInputStream(file);
			// The root <hbases> is a Map of <hbase> entries, each keyed by <serviceName> with a
			// <config> HbaseConfig value. Inside a config, <properties> is a List of <prop> items.
			xstream.alias("hbases", Map.class);
			xstream.alias("hbase", Map.Entry.class);
			xstream.alias("serviceName", String.class);
			xstream.alias("config", HbaseConfig.class);
			xstream.alias("properties", List.class);
			xstream.alias("prop", ParamDefConfig.class);
			// In the XML a property uses <name> and <value>, which map onto ParamDefConfig's
			// paramName and paramValue fields.
			xstream.aliasField("name", ParamDefConfig.class, "paramName");
			xstream.aliasField("value", ParamDefConfig.class, "paramValue");
			hbaseConfigs = (Map<String, HbaseConfig>) xstream.fromXML(in);
		} catch (Exception e) {
			// Any failure, including a missing file or malformed XML, is wrapped in AppException
			// with the file path. hbaseConfigs stays null, so the next call parses again.
			throw new AppException("Translate hbaseConfig.xml config file error :" + file, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
		}
		logger.info("Read config hbaseConfig.xml file success : " + file);
		return hbaseConfigs;
	}

	/**
	 * Prints each service's extra properties, then its ZooKeeper and write settings.
	 */
	public static void main(String[] args) throws AppException {

		Map<String, HbaseConfig> hbaseConfigs = getConfig();

		for (HbaseConfig config : hbaseConfigs.values()) {
			if (config.getProperties() != null) {
				for (ParamDefConfig paramDefConfig : config.getProperties()) {
					System.out.println(paramDefConfig.getParamName() + "   :   " + paramDefConfig.getParamValue());
				}
			}
			System.out.println(config.getZookeeperConnect());
			System.out.println(config.getZookeeperService());
			System.out.println(config.getZookeeperSessionTimeoutMs());
			System.out.println(config.getZnodeParent());
			System.out.println(config.getWriteBuffer());
			System.out.println(config.isAutoFlush());
			System.out.println(config.isWalFlag());
		}

	}
}
