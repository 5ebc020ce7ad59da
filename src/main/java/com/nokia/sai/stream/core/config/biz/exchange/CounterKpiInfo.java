/*
 * Describes one counter-to-KPI pairing. It stores the counter code and target table name, plus
 * entity class names derived from each through EntityNameCreater.createrCounterName. It also
 * carries two Java method source strings. The setters wrap caller-supplied body text in fixed
 * method signatures, so callers pass only statements and read back complete method source.
 */
package com.nokia.sai.stream.core.config.biz.exchange;

import com.nokia.sai.stream.core.util.EntityNameCreater;

import java.io.Serializable;

public class CounterKpiInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String counterKpiMappingMethodString;
    private String calculateMethodString;

    // source counter class name
    private String counterEntityClassName;
    // desc kpi class name
    private String kpiEntityClassName;

    private String counterCode;
    private String fTableName;

    /**
     * Both class names come from the same creator method and are fixed here, since they have no
     * setters.
     */
    public CounterKpiInfo(final String counterCode, final String fTableName) {
        this.counterCode = counterCode;
        this.fTableName = fTableName;
        counterEntityClassName = EntityNameCreater.createrCounterName(counterCode);
        kpiEntityClassName = EntityNameCreater.createrCounterName(fTableName);
    }

    /**
     * For a body "x = 1;" the stored string is "public void counterKpiMapping(CounterEntity
     * counterEntity) throws AppException {\nx = 1;\n}". StringBuffer turns a null body into the
     * text "null".
     */
    public void setCounterKpiMappingMethodString(final String counterKpiMappingMethodString) {
        final StringBuffer counterKpiMappingMethodBuffer = new StringBuffer();
        counterKpiMappingMethodBuffer
                .append("public void counterKpiMapping(CounterEntity counterEntity) throws AppException {\n");
        counterKpiMappingMethodBuffer.append(counterKpiMappingMethodString).append("\n");
        counterKpiMappingMethodBuffer.append("}");
        this.counterKpiMappingMethodString = counterKpiMappingMethodBuffer.toString();
    }

    /**
     * Wraps the body the same way as the mapping setter, but in a no-argument calculate()
     * signature.
     */
    public void setCalculateMethodString(final String calculateMethodString) {
        final StringBuffer calculateMethodBuffer = new StringBuffer();
        calculateMethodBuffer.append("public void calculate() throws AppException {\n");
        calculateMethodBuffer.append(calculateMethodString).append("\n");
        calculateMethodBuffer.append("}");
        this.calculateMethodString = calculateMethodBuffer.toString();
    }

    /**
     * @return the counterKpiMappingMethodString
     */
    public String getCounterKpiMappingMethodString() {
        // Stays null until the matching setter has been called.
        return counterKpiMappingMethodString;
    }

    /**
     * @return the calculateMethodString
     */
    public String getCalculateMethodString() {
        return calculateMethodString;
    }

    public String getCounterEntityClassName() {
        return counterEntityClassName;
    }

    public String getKpiEntityClassName() {
        return kpiEntityClassName;
    }

    public String getCounterCode() {
        return counterCode;
    }

    public String getfTableName() {
        return fTableName;
    }

}
