/*
 * Counts rows and bytes seen by an access service during a statistics period and turns them into
 * log text. It keeps per-category row counters (first, second, less, more, history, alarm, error,
 * all, ok), input and output byte totals, and a map of per-key counts. combine sums these across
 * instances, statsInfo or the older getStatInfoOld reports them, and reset zeroes them. Together
 * these let one instance be merged into, logged and reused for the next period.
 */
package com.nokia.sai.stream.access.entity;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.constants.StatisticsEnum;
import com.nokia.sai.stream.core.interfaces.IStatistics;
import com.nokia.sai.stream.core.logger.entity.LogEntity;
import com.nokia.sai.stream.core.statistics.entity.AbsStatEntity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class AccessStatEntity extends AbsStatEntity implements Serializable {
    private static final long serialVersionUID = -4544205226804816338L;
    /**
     * Row counters are int, so a combined total beyond Integer.MAX_VALUE wraps to a negative
     * number. The byte totals use long.
     */
    private int moreRow;
    private int lessRow;
    private int firstRow;
    private int secondRow;
    private int historyRow;
    private int alarmRow;
    private int errorRow;
    private int allRow;

    private int okRow;

    private long allSize;
    private long okSize;

    /**
     * Maps each group key to a count. getGroupFieldsMap and setGroupFieldsMap hand over the live
     * map rather than a copy, so changes made through either side are shared.
     */
    private HashMap<String, Integer> groupFieldsMap = new HashMap<String, Integer>();

    /**
     * Adds every counter of the other instance into this one and merges its map key by key. The
     * argument must be an AccessStatEntity, or the cast throws ClassCastException.
     */
    @Override
    public void combine(IStatistics entity) {
        AccessStatEntity accessStat = (AccessStatEntity) entity;
        moreRow += accessStat.getMoreRow();
        lessRow += accessStat.getLessRow();
        firstRow += accessStat.getFirstRow();
        secondRow += accessStat.getSecondRow();
        historyRow += accessStat.getHistoryRow();
        alarmRow += accessStat.getAlarmRow();
        errorRow += accessStat.getErrorRow();
        allRow += accessStat.getAllRow();
        okRow += accessStat.getOkRow();

        allSize += accessStat.getAllSize();
        okSize += accessStat.getOkSize();

        HashMap<String, Integer> combMap = accessStat.getGroupFieldsMap();
        // When both maps are empty nothing is merged. Otherwise every key of the other map is
        // added: this {a=2} and other {a=3, b=1} give {a=5, b=1}, while keys found only in this
        // map keep their counts.
        if (groupFieldsMap.size() > 0 || combMap.size() > 0) {
            for (String key : combMap.keySet()) {
                if (groupFieldsMap.containsKey(key)) {
                    groupFieldsMap.put(key, groupFieldsMap.get(key) + combMap.get(key));
                } else {
                    groupFieldsMap.put(key, combMap.get(key));
                }
            }
        }
        // Only clears the local variable; the other instance keeps its map unchanged.
        combMap = null;
    }

    @Override
    public String statsInfo() {
        LogEntity log = new LogEntity();
        log.setAction(action);
        log.setService(service);
        // Copies the map so the log holds its own entries, and sets the times tag to the number of
        // distinct keys, for example 3 for {a, b, c}. With an empty map neither is added.
        if (groupFieldsMap.size() > 0) {
            Map<String, Object> map = new HashMap<>(groupFieldsMap);
            log.setOtherTagMap(map);
            log.setOtherTag(StatisticsEnum.times.name(), groupFieldsMap.size());
        }

        log.setOtherTag(StatisticsEnum.inputrows.name(), allRow);
        log.setOtherTag(StatisticsEnum.outputrows.name(), okRow);

        log.setOtherTag(StatisticsEnum.inputsizes.name(), BigDecimal.valueOf(allSize));
        // Bytes are divided by 1048576.0 to give mebibytes with two decimals; for example, 1572864
        // bytes gives "1.50MB".
        log.setOtherTag(StatisticsEnum.inputsizesMB.name(), String.format("%.2f",(allSize / 1048576.0)) + "MB");

        log.setOtherTag(StatisticsEnum.outputsizes.name(), BigDecimal.valueOf(okSize));
        log.setOtherTag(StatisticsEnum.outputsizesMB.name(), String.format("%.2f",(okSize / 1048576.0)) + "MB");

        log.setOtherTag("FIRST", firstRow);
        log.setOtherTag("SECOND", secondRow);

        log.setOtherTag("LESS", lessRow);
        log.setOtherTag("MORE", moreRow);
        log.setOtherTag("ERR", errorRow);

        log.setOtherTag(StatisticsEnum.overtimerows.name(), historyRow);
        log.setOtherTag(StatisticsEnum.warningrows.name(), alarmRow);

        // The cost tag is the fixed text "60s", not a measured duration.
        log.setOtherTag(StatisticsEnum.cost.name(), "60s");

        return log.toString();
    }

    /**
     * Builds the older report format on the builder from Constants.getLocalStringBuilder. It is a
     * space-separated line: REG, the service, the labelled counters, the service again, the raw
     * input and output byte totals, and the fixed COST 60000. When the map has entries, TIME, the
     * key count and key:count pairs follow.
     */
    public String getStatInfoOld() {
        StringBuilder sb = Constants.getLocalStringBuilder();
        sb.append("REG")
                .append(" ").append(service)
                .append(" FIRST ").append(firstRow)
                .append(" SECOND ").append(secondRow)
                .append(" ALL ").append(allRow)
                .append(" OK ").append(okRow)
                .append(" LESS ").append(lessRow)
                .append(" HI ").append(historyRow)
                .append(" NALA ").append(alarmRow)
                .append(" MORE ").append(moreRow)
                .append(" ERR ").append(errorRow)
                .append(" ").append(service).append(" ")
                .append(allSize).append(" ").append(okSize)
                .append(" COST ").append("60000");

        if (groupFieldsMap.size() > 0) {
            int size = groupFieldsMap.size();
            sb.append(" TIME ")
                    .append(size);

            // Pairs follow HashMap iteration order, which is not sorted and can differ as keys are
            // added.
            for (String key : groupFieldsMap.keySet()) {
                sb.append(" ").append(key)
                        .append(":").append(groupFieldsMap.get(key));
            }
        }

        String info = sb.toString();

        return info;
    }

    /**
     * Clears the map in place, so a map previously obtained through getGroupFieldsMap, or passed
     * to setGroupFieldsMap, is emptied as well.
     */
    public void reset() {
        moreRow = 0;
        lessRow = 0;
        firstRow = 0;
        secondRow = 0;
        historyRow = 0;
        alarmRow = 0;
        errorRow = 0;
        allRow = 0;

        okRow = 0;

        allSize = 0L;
        okSize = 0L;
        groupFieldsMap.clear();
    }

    public int getMoreRow() {
        return moreRow;
    }

    public void setMoreRow(int moreRow) {
        this.moreRow = moreRow;
    }

    public int getLessRow() {
        return lessRow;
    }

    public void setLessRow(int lessRow) {
        this.lessRow = lessRow;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public void setFirstRow(int firstRow) {
        this.firstRow = firstRow;
    }

    public int getSecondRow() {
        return secondRow;
    }

    public void setSecondRow(int secondRow) {
        this.secondRow = secondRow;
    }

    public int getHistoryRow() {
        return historyRow;
    }

    public void setHistoryRow(int historyRow) {
        this.historyRow = historyRow;
    }

    public int getAlarmRow() {
        return alarmRow;
    }

    public void setAlarmRow(int alarmRow) {
        this.alarmRow = alarmRow;
    }

    public int getErrorRow() {
        return errorRow;
    }

    public void setErrorRow(int errorRow) {
        this.errorRow = errorRow;
    }

    public int getAllRow() {
        return allRow;
    }

    public void setAllRow(int allRow) {
        this.allRow = allRow;
    }

    public int getOkRow() {
        return okRow;
    }

    public void setOkRow(int okRow) {
        this.okRow = okRow;
    }

    public long getAllSize() {
        return allSize;
    }

    public void setAllSize(long allSize) {
        this.allSize = allSize;
    }

    public long getOkSize() {
        return okSize;
    }

    public void setOkSize(long okSize) {
        this.okSize = okSize;
    }

    public HashMap<String, Integer> getGroupFieldsMap() {
        return groupFieldsMap;
    }

    public void setGroupFieldsMap(HashMap<String, Integer> groupFieldsMap) {
        this.groupFieldsMap = groupFieldsMap;
    }

    /**
     * Prints one formatting example to standard error. 1032867863 bytes divided by 1048576.0 is
     * about 985.02, so the line carries the tag xxm with "985.02MB".
     */
    public static void main(String[] args) {
        LogEntity log = new LogEntity();
        int size = 1032867863;
        log.setOtherTag("xxm", String.format("%.2f",(size / 1048576.0)) + "MB");

        System.err.println(log.toString());
    }
}
