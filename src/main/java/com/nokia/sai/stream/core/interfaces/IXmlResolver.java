/*
 * Reads XML either from an input stream with a named source or from a message string, returning an
 * object array.
 */
package com.nokia.sai.stream.core.interfaces;

import java.io.InputStream;

/**
 * XML解析接口
 */
public interface IXmlResolver {
     Object[] readXmlFile(String ifXmlSource, InputStream input) throws Exception;
     Object[] resolverXmlMessage(String message) throws Exception;
}
