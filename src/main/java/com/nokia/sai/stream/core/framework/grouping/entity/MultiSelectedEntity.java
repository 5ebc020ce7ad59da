/*
 * Selects its payload for every id listed in a given array. isSelected scans the array linearly,
 * so duplicate ids do no harm and an empty array selects nothing.
 */
package com.nokia.sai.stream.core.framework.grouping.entity;

/**
 * 在fields中使用 包含此类中的对象的distributeGrouping 将会被selected到的多个的task接收
 *
 */
public class MultiSelectedEntity implements ISelectedEntity {


    private int[] selectedIds = null;
    private Object obj = 0;

    public MultiSelectedEntity(int[] selectedIds, Object obj) {
        this.selectedIds = selectedIds;
        this.obj = obj;
    }

    @Override
    public boolean isSelected(int selectedTaskId) {
        // A null array makes this loop throw NullPointerException.
        for(int id : this.selectedIds) {
            if (id == selectedTaskId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getData() {
        return obj;
    }

}
