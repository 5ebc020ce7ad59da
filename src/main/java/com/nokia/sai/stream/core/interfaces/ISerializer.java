/*
 * Turns an object of type T into a String, failing with AppException.
 */
package com.nokia.sai.stream.core.interfaces;

import com.nokia.sai.stream.core.exception.AppException;

public interface ISerializer<T> {
	String writeObject(T obj) throws AppException;
}
