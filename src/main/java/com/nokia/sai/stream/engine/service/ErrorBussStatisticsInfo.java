/*
 * Per-source tally of bad lines: the count and character total cover every line, but only the
 * first ten lines are kept as samples.
 */
package com.nokia.sai.stream.engine.service;

import java.util.ArrayList;
import java.util.List;

class ErrorBussStatisticsInfo {
    private long             count      = 0;
    private double           size       = 0;
    private List<String>     errorLines = new ArrayList<String>();

    public ErrorBussStatisticsInfo() {

    }

    public long getCount() {
        return count;
    }

    public double getSize() {
        return size;
    }

    public List<String> getErrorLines() {
        return errorLines;
    }

    public void add(String data) {
        ++count;
        size = size + data.length();
        // Bounds memory use, since the eleventh and later lines are counted but not stored.
        if (errorLines.size() < 10) {
            errorLines.add(data);
        }
    }

}
