/*
 * One source-counter to destination-KPI-table pair. equals and hashCode cover both fields, so
 * CounterKpiMappingConfigParser can use List.contains to drop a pair it has already added.
 */
package com.nokia.sai.stream.core.config.biz.exchange;

public class CounterKpiMappingConfig {

    private String srcCounter;
    private String descKpiTable;

    public String getSrcCounter() {
        return srcCounter;
    }

    public void setSrcCounter(final String srcCounter) {
        this.srcCounter = srcCounter;
    }

    public String getDescKpiTable() {
        return descKpiTable;
    }

    public void setDescKpiTable(final String descKpiTable) {
        this.descKpiTable = descKpiTable;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the two fields with the usual 31 multiplier and counts null as 0. With both
        // fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
        result = prime * result + ((descKpiTable == null) ? 0 : descKpiTable.hashCode());
        result = prime * result + ((srcCounter == null) ? 0 : srcCounter.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same runtime class, so a subclass instance never equals a plain one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CounterKpiMappingConfig other = (CounterKpiMappingConfig) obj;
        // Two null tables count as equal, and a null never equals a non-null one. The counter
        // check below follows the same rule.
        if (descKpiTable == null) {
            if (other.descKpiTable != null) {
                return false;
            }
        } else if (!descKpiTable.equals(other.descKpiTable)) {
            return false;
        }
        if (srcCounter == null) {
            if (other.srcCounter != null) {
                return false;
            }
        } else if (!srcCounter.equals(other.srcCounter)) {
            return false;
        }
        return true;
    }


}
