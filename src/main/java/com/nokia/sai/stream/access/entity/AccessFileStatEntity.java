/*
 * Accumulates per-period file counts and byte totals for an access service and renders them as a
 * log line. combine folds another instance's totals into this one. statsInfo turns the current
 * totals, with the action and service fields inherited from AbsStatEntity, into a LogEntity
 * string.
 */
package com.nokia.sai.stream.access.entity;

import com.nokia.sai.stream.core.constants.StatisticsEnum;
import com.nokia.sai.stream.core.interfaces.IStatistics;
import com.nokia.sai.stream.core.logger.entity.LogEntity;
import com.nokia.sai.stream.core.statistics.entity.AbsStatEntity;

import java.io.Serializable;
import java.math.BigDecimal;

public class AccessFileStatEntity extends AbsStatEntity implements Serializable {

    private static final long serialVersionUID = -4342541068094842045L;
    private long totalfiles;
    private double totalsizes;

    public long getTotalfiles() {
        return totalfiles;
    }

    public void setTotalfiles(long totalfiles) {
        this.totalfiles = totalfiles;
    }

    public double getTotalsizes() {
        return totalsizes;
    }

    public void setTotalsizes(double totalsizes) {
        this.totalsizes = totalsizes;
    }

    /**
     * Adds the other instance's totals into this one. Passing any IStatistics that is not an
     * AccessFileStatEntity fails the cast with ClassCastException.
     */
    @Override
    public void combine(IStatistics entity) {
        AccessFileStatEntity fileStatE = (AccessFileStatEntity) entity;
        totalfiles += fileStatE.getTotalfiles();
        totalsizes += fileStatE.getTotalsizes();
    }

    @Override
    public String statsInfo() {
        LogEntity log = new LogEntity();
        log.setAction(action);
        log.setService(service);
        log.setOtherTag(StatisticsEnum.totalfiles.name(), totalfiles);
        log.setOtherTag(StatisticsEnum.totalsizes.name(), BigDecimal.valueOf(totalsizes));
        // Divides bytes by 1048576 to show mebibytes with two decimals; for example, 3145728 bytes
        // gives "3.00MB". The cost tag that follows is the fixed text "60s", not a measured time.
        log.setOtherTag(StatisticsEnum.totalsizesMB.name(), String.format("%.2f",(totalsizes / 1048576)) + "MB");
        log.setOtherTag(StatisticsEnum.cost.name(), "60s");

        return log.toString();
    }
}
