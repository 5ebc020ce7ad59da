package com.nokia.sai.stream.core.interfaces.service;

import com.jalrorio.bighead.roe.meta.webservice.entity.WebServiceEntity;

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

    /**
     * Filters with the function's extra parameters; this base ignores them.
     */
    public String handleBuffer(String[] fields, String value, int minuteField, String datasourceCode, String extPars) {
        return handleBuffer(fields, value, minuteField, datasourceCode);
    }

    /**
     * Called once with the function's extra parameters before the first filtering. A subclass
     * that needs the metadata web service or the indexes of other fields sets wsFlag or
     * indexsFlag here.
     */
    public void init(String extPars) {
    }

    protected boolean wsFlag = false;
    protected boolean indexsFlag = false;
    protected WebServiceEntity webServiceEntity;
    protected int[] indexs;

    public boolean isWsFlag() {
        return wsFlag;
    }

    public void setWebServiceEntity(WebServiceEntity webServiceEntity) {
        this.webServiceEntity = webServiceEntity;
    }

    public boolean isIndexsFlag() {
        return indexsFlag;
    }

    public void setIndexs(int[] indexs) {
        this.indexs = indexs;
    }

}
