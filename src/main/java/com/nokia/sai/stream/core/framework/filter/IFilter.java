/*
 * Contract deciding per item whether it passes, with true keeping it.
 */
package com.nokia.sai.stream.core.framework.filter;

public interface IFilter {
    public boolean filter(Object data);
}
