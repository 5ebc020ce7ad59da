/*
 * Pairs one source field with one destination field for copying values, keeping each field's name
 * and index side by side. It only stores the pair; nothing here checks that the names and indexes
 * agree.
 */
package com.nokia.sai.stream.access.entity;

import java.io.Serializable;

public class DataCopyEntity implements Serializable {

    private static final long serialVersionUID = 3161410466813368260L;
    private String srcField; //源字段名
    private String destField; //目标字段名
    private int srcOrder;   //源字段索引
    private int destOrder;  //拷贝字段索引

    public String getSrcField() {
        return srcField;
    }

    public void setSrcField(String srcField) {
        this.srcField = srcField;
    }

    public String getDestField() {
        return destField;
    }

    public void setDestField(String destField) {
        this.destField = destField;
    }

    public int getSrcOrder() {
        return srcOrder;
    }

    public void setSrcOrder(int srcOrder) {
        this.srcOrder = srcOrder;
    }

    public int getDestOrder() {
        return destOrder;
    }

    public void setDestOrder(int destOrder) {
        this.destOrder = destOrder;
    }

    /**
     * Prints both names and both indexes; an index never set shows as 0.
     */
    @Override
    public String toString() {
        return "DataCopyEntity [srcField=" + srcField + ", destField="
                + destField + ", srcOrder=" + srcOrder + ", destOrder="
                + destOrder + "]";
    }

}
