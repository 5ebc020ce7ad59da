/*
 * Parses a string into a string value or a string list, each paired with an Integer key, or into a
 * list of objects, and reports failures as AppException.
 */
package com.nokia.sai.stream.core.interfaces;

import com.nokia.sai.stream.core.entity.KeyValueEntity;
import com.nokia.sai.stream.core.exception.AppException;

import java.util.List;

public interface IDeserializer {
	KeyValueEntity<Integer, String> readString(String str) throws AppException;
	KeyValueEntity<Integer, List<String>> readStringList(String str) throws AppException;
	List<?> readObjectList(String str) throws AppException;
}
