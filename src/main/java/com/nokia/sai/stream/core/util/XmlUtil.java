package com.nokia.sai.stream.core.util;

import com.nokia.sai.stream.core.exception.AppException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;

import java.io.File;
import java.util.Map;

/**
 * Reads an XML file into objects through XStream, with one alias per map entry.
 */
public class XmlUtil {

	@SuppressWarnings("rawtypes")
	public static Object xmlToObject(File file, Map<String, ? extends Class> aliasMap) throws AppException {
		return xmlToObject(file, aliasMap, null);
	}

	/**
	 * With a root object, the file's values are written into it and it is returned.
	 */
	@SuppressWarnings("rawtypes")
	public static Object xmlToObject(File file, Map<String, ? extends Class> aliasMap, Object root)
			throws AppException {
		XStream xstream = new XStream(new Dom4JDriver());
		for (Map.Entry<String, ? extends Class> alias : aliasMap.entrySet()) {
			xstream.alias(alias.getKey(), alias.getValue());
		}
		try {
			return root == null ? xstream.fromXML(file) : xstream.fromXML(file, root);
		} catch (Exception e) {
			throw new AppException("Xml File:" + file + " to Object fail", e);
		}
	}
}
