/*
 * Holds one component's name and its task id list, with the list size cached as taskCount.
 * setTaskIds sets both, so changing the list later leaves taskCount out of step, and a null list
 * throws NullPointerException.
 */
package com.nokia.sai.stream.core.framework.grouping.util;

import java.util.List;

public class StormRouterTaskPackage {

    private String boltName;
    private int taskCount;
    private List<Integer> taskIds;

    public String getBoltName() {
        return boltName;
    }

    public void setBoltName(String boltName) {
        this.boltName = boltName;
    }

    public int getTaskCount() {
        return taskCount;
    }

    /**
     * An index outside 0..taskCount-1 throws IndexOutOfBoundsException.
     */
    public int getTaskId(int index) {
        return taskIds.get(index);
    }

    public List<Integer> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Integer> taskIds) {
        this.taskIds = taskIds;
        this.taskCount = this.taskIds.size();
    }
}
