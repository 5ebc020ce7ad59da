/*
 * Finds an XML configuration file under the application directory and turns it into a JmsConfig
 * through XmlUtil. Call setXmlFile first, then init, which resolves the file and checks it, then
 * getConfig, which reads the file that init resolved.
 */
package com.jalrorio.plugins.jms.config;

import com.nokia.sai.stream.core.util.FileUtil;
import com.nokia.sai.stream.core.util.XmlUtil;
import com.jalrorio.plugins.jms.entity.ConfigEntity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class JmsConfigParser {
	private static final Logger logger = Logger.getLogger(JmsConfigParser.class);
	private String xmlFile;
	private File xmlConfigFile;
	
	public void init() throws Exception {
		// The relative path is appended as it stands, so it must start with a separator, as in
		// "/classes/jmsConfig.xml".
		xmlConfigFile = new File(FileUtil.getAppDirectory() + xmlFile);
		if (!xmlConfigFile.isFile()) {
			throw new Exception("xmlFile config error:" + xmlConfigFile.getPath());
		}
		logger.info("Jms Config init successed!");
	}
	
	public JmsConfig getConfig() throws Exception {
		// Aliases tie names in the XML to classes: the two list wrappers become List, and each
		// producer or consumer entry becomes a ConfigEntity.
		Map<String, Class> aliasMap = new HashMap<String, Class>();
		aliasMap.put("JmsConfig", JmsConfig.class);
		aliasMap.put("producerList", List.class);
		aliasMap.put("producer", ConfigEntity.class);
		aliasMap.put("consumerList", List.class);
		aliasMap.put("consumer", ConfigEntity.class);
		JmsConfig jmsConfig = (JmsConfig) XmlUtil.xmlToObject(xmlConfigFile, aliasMap);
		return jmsConfig;
	}
	
	public String getXmlFile() {
		return xmlFile;
	}

	public void setXmlFile(String xmlFile) {
		this.xmlFile = xmlFile;
	}

	public static void main(final String[] agrs) throws Exception {
		JmsConfigParser parser = new JmsConfigParser();
		parser.setXmlFile("/classes/jmsConfig.xml");
		parser.init();
		
		JmsConfig config = parser.getConfig();
		logger.info(config.getConsumerList().get(0).getSubject());
	}
}
