/*
 * Stand-in for the metadata library's com.jalrorio.bighead.roe.meta.webservice.util.ServerConfigUtil, written from its callers in this project.
 */
package com.jalrorio.bighead.roe.meta.webservice.util;

import com.jalrorio.bighead.roe.meta.common.MetaException;
import com.jalrorio.bighead.roe.meta.webservice.entity.WebServiceEntity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the web service config file. Each element under the root describes one service; its child
 * elements (serviceName, serviceUrl, serviceClass, serviceImplClass, userName, password,
 * connectionTimeout, receiveTimeout) fill a WebServiceEntity.
 */
public class ServerConfigUtil {

	/**
	 * Returns the services of the file keyed by serviceName. A later service with the same name
	 * replaces an earlier one.
	 */
	public static Map<String, WebServiceEntity> getWebServiceEntityMap(String path) throws MetaException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		} catch (Exception e) {
			throw new MetaException("cannot read web service config file: " + path, e);
		}
		Map<String, WebServiceEntity> map = new HashMap<String, WebServiceEntity>();
		NodeList services = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < services.getLength(); i++) {
			if (services.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			WebServiceEntity entity = new WebServiceEntity();
			NodeList props = services.item(i).getChildNodes();
			for (int j = 0; j < props.getLength(); j++) {
				if (props.item(j).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element prop = (Element) props.item(j);
				String value = prop.getTextContent().trim();
				switch (prop.getTagName()) {
				case "serviceName":
					entity.setServiceName(value);
					break;
				case "serviceUrl":
					entity.setServiceUrl(value);
					break;
				case "serviceClass":
					entity.setServiceClass(value);
					break;
				case "serviceImplClass":
					entity.setServiceImplClass(value);
					break;
				case "userName":
					entity.setUserName(value);
					break;
				case "password":
					entity.setPassword(value);
					break;
				case "connectionTimeout":
					entity.setConnectionTimeout(value);
					break;
				case "receiveTimeout":
					entity.setReceiveTimeout(value);
					break;
				default:
					break;
				}
			}
			map.put(entity.getServiceName(), entity);
		}
		return map;
	}

}
