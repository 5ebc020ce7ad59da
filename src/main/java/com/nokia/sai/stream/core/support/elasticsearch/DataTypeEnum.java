/*
 * Tells EsUtil's bulk add whether list items are JSON text or maps.
 */
package com.nokia.sai.stream.core.support.elasticsearch;

public enum DataTypeEnum {

	JSON, MAP;
}
