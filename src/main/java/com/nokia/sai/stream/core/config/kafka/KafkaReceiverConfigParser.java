/*
 * Reads commons/kafkaReceiverConfig.xml under Constants.CONFIG_PATH with XStream into a map from
 * service name to KafkaReceiverConfig and keeps it in a static field, so only the first successful
 * call touches the file. The root kafkas becomes a Map, and each kafka element supplies one entry
 * pairing a serviceName string with a config element. Inside a config, the properties and systems
 * lists hold name/value pairs read as ParamDefConfig. main prints every parameter plus the
 * zookeeper service, group id and auto-commit interval of each entry.
 */
package com.nokia.sai.stream.core.config.kafka;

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

public class KafkaReceiverConfigParser {

	private static final AppLogger logger = AppLoggerFactory
			.getLogger(KafkaReceiverConfigParser.class);

	private static Map<String, KafkaReceiverConfig> kafkaReceiverConfigs;

	public static Map<String, KafkaReceiverConfig> getConfig()
			throws AppException {
		File file = new File(Constants.CONFIG_PATH
				+ "commons/kafkaReceiverConfig.xml");
		
		// The cache check comes before any I/O, so a loaded map is returned without opening the
		// file.
		if (kafkaReceiverConfigs != null)
			return kafkaReceiverConfigs;

		FileInputStream in = null;
		try {
			// Dom4JDriver makes XStream parse the input with dom4j.
			XStream xstream = new XStream(new Dom4JDriver());
			in = new FileInputStream(file);
			xstream.alias("kafkas", Map.class);
			// Each kafka element is read as one Map.Entry: its serviceName string is the key and
			// its config element is the value.
			xstream.alias("kafka", Map.Entry.class);
			xstream.alias("serviceName", String.class);
			xstream.alias("config", KafkaReceiverConfig.class);
			xstream.alias("properties", List.class);
			xstream.alias("prop", ParamDefConfig.class);

			// The child elements name and value bind to ParamDefConfig's paramName and paramValue
			// fields, and this binding serves both prop and sys elements.
			xstream.aliasField("name", ParamDefConfig.class, "paramName");
			xstream.aliasField("value", ParamDefConfig.class, "paramValue");

			xstream.alias("systems", List.class);
			xstream.alias("sys", ParamDefConfig.class);

			xstream.aliasField("name", ParamDefConfig.class, "paramName");
			xstream.aliasField("value", ParamDefConfig.class, "paramValue");

			// The unchecked cast relies on the root element being kafkas.
			kafkaReceiverConfigs = (Map<String, KafkaReceiverConfig>) xstream.fromXML(in);
			return kafkaReceiverConfigs;
		} catch (Exception e) {
			// Any file or parse error, including FileNotFoundException from opening the stream,
			// becomes an AppException with the path. The cache stays null.
			throw new AppException("Translate config file error :" + file, e);
		} finally {
			// This runs on success and on failure alike. A close error is only logged, so it
			// cannot replace the result or the original exception.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
		}
	}

	public static void main(String[] args) throws AppException {
		Map<String, KafkaReceiverConfig> kafkaReceiverConfigs = getConfig();

		for (KafkaReceiverConfig config : kafkaReceiverConfigs.values()) {
			// properties and systems may be absent from the XML, so they are null-checked before
			// iterating.
			if (config.getProperties() != null) {
				for (ParamDefConfig paramDefConfig : config.getProperties()) {
					System.out.println(paramDefConfig.getParamName() + "   :   "
							+ paramDefConfig.getParamValue());
				}
			}
			if (config.getSystems() != null) {
				for (ParamDefConfig paramDefConfig : config.getSystems()) {
					System.out.println(paramDefConfig.getParamName() + "   :   "
							+ paramDefConfig.getParamValue());
				}
			}
			
			System.out.println(config.getZookeeperService());
			System.out.println(config.getGroupId());
			System.out.println(config.getAutoCommitIntervalMs());
		}
	}
}
