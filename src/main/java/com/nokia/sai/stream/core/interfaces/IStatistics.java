/*
 * Declares combining with another IStatistics and rendering a statistics summary string.
 */
package com.nokia.sai.stream.core.interfaces;

public interface IStatistics {
    public void combine(IStatistics st);
    public String statsInfo();
}
