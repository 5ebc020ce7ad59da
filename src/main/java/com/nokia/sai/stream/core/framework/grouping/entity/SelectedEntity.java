/*
 * Selects its payload for exactly one id by equality. For example, new SelectedEntity(3, x)
 * answers true only for isSelected(3), and getData returns x.
 */
package com.nokia.sai.stream.core.framework.grouping.entity;

/**
 * 在fields中使用 包含此类中的对象的distributeGrouping 将会被selected到特点的task接收
 *
 */
public class SelectedEntity implements ISelectedEntity {


    private int selectedId = 0;
    private Object obj = 0;

    public SelectedEntity(int selectedId, Object obj) {
        this.selectedId = selectedId;
        this.obj = obj;
    }

    @Override
    public boolean isSelected(int selectedTaskId) {
        return selectedId == selectedTaskId;
    }

    @Override
    public Object getData() {
        return obj;
    }

}
