/*
 * Per-source tally of lines seen and their total character length, with the length kept as a
 * double for the megabyte report.
 */
package com.nokia.sai.stream.engine.service;

class BussStatisticsInfo {
    private long count = 0;
    private double size = 0;

    public BussStatisticsInfo() {

    }

    public long getCount() {
        return count;
    }

    public double getSize() {
        return size;
    }

    public void add(String data) {
        ++count;
        size = size + data.length();
    }
}
