/*
 * Holds how records are split by time: the index of the time column, a split type code and a
 * date-format code. All three are plain ints whose meanings are defined by the code that reads
 * them.
 */
package com.nokia.sai.stream.access.entity;

import java.io.Serializable;

public class SliceTimeEntity implements Serializable {

    private static final long serialVersionUID = -7253281183721342439L;

    /**
     * All three fields default to 0, so an unset value cannot be told apart from an explicit 0.
     */
    private int timeCol;  //用于时间切分字段
    private int timeType;      //时间切分类型
    private int dateFormat;    //日期格式化规则

    public int getTimeCol() {
        return timeCol;
    }

    public void setTimeCol(int timeCol) {
        this.timeCol = timeCol;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public int getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(int dateFormat) {
        this.dateFormat = dateFormat;
    }


}
