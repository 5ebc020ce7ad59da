/*
 * A payload wrapper that answers, for each candidate id, whether that receiver should get
 * getData().
 */
package com.nokia.sai.stream.core.framework.grouping.entity;

/**
 * 在fields中使用 包含此类中的对象的distributeGrouping 将会被selected到的task接收
 *
 */
public interface ISelectedEntity  {



    public boolean isSelected(int selectedId);
    
    public Object getData();


}
