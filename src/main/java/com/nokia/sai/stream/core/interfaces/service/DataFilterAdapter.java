package com.nokia.sai.stream.core.interfaces.service;

import org.apache.log4j.Logger;

/**
 * 过滤预留接口
 */
public abstract class DataFilterAdapter {
    private final static Logger logger = Logger.getLogger(DataFilterAdapter.class);
    /**
     * Public mutable fields that callers and subclasses read and write directly. They default to
     * false, zero and the empty string.
     */
    public boolean remote = false;
    public long timetime = 0;
    public int indexStrategy;
    public String logName = "";

    /**
     * 执行过滤
     */
    public abstract String handleBuffer(String[] fields, String value, int minuteField, String datasourceCode);

}
