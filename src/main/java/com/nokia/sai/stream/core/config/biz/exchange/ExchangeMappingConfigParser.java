/*
 * Reads exchange/exchange_config.xml under Constants.CONFIG_PATH once into an
 * ExchangeMappingConfig. The root element is mapped through the "config" alias, and the result is
 * cached in the singleton. Later calls return the cached object without rereading the file.
 */
package com.nokia.sai.stream.core.config.biz.exchange;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.XmlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ExchangeMappingConfigParser {
	private final AppLogger logger = AppLoggerFactory.getLogger(ExchangeMappingConfigParser.class);

	private static ExchangeMappingConfigParser configParser = new ExchangeMappingConfigParser();
	private ExchangeMappingConfig config;
	
	private ExchangeMappingConfigParser() {
	}

	public static ExchangeMappingConfigParser getInstance() {
		return configParser;
	}

	public ExchangeMappingConfig getConfig() throws AppException {
		// The field is assigned only after xmlToObject returns, so a failed read leaves it null
		// and the next call tries again.
		if (config != null) {
			return config;
		}
		final File file = new File(Constants.CONFIG_PATH + "exchange/exchange_config.xml");
		final Map<String, Class<?>> aliasMap = new HashMap<String, Class<?>>();
		aliasMap.put("config", ExchangeMappingConfig.class);
		
		try {
			config = (ExchangeMappingConfig) XmlUtil
					.xmlToObject(file, aliasMap);

		} catch (final Exception e) {
			throw new AppException("Translate config file error :" + file, e);
		}

		logger.info("Read config file success : ");
		return config;
	}

	// for test
	public static void main(final String[] args) throws AppException {
		// Loads the config and prints its update-online flag.
		ExchangeMappingConfig oExchangeMappingConfig=ExchangeMappingConfigParser.getInstance().getConfig();
		System.out.println(oExchangeMappingConfig.isUpdateRuleOnline());
	}
}
