/*
 * Contract for turning one item into another; returning null drops the item.
 */
package com.nokia.sai.stream.core.framework.converter;

public interface IConverter {
    public Object convert(Object data);
}
