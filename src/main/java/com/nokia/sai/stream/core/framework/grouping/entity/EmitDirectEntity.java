/*
 * Pairs a payload t with a Storm task id; StormAdapterGrouping.send emits t directly to that task.
 */
package com.nokia.sai.stream.core.framework.grouping.entity;

/**
 * 在fields中使用 包含此类中的对象的distributeGrouping将会投递到特点的task
 *
 * @param <T>
 */
public class EmitDirectEntity<T> {

    public int task;
    public T t;

    public EmitDirectEntity(int task, T t) {
        this.task = task;
        this.t = t;
    }
}
