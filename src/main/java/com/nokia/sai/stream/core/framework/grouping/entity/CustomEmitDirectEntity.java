/*
 * Pairs a payload t with an int index; CustomEmitDirectHandler fills index round-robin.
 */
package com.nokia.sai.stream.core.framework.grouping.entity;

public class CustomEmitDirectEntity<T> {

    public int index;
    public T t;

    public CustomEmitDirectEntity(int index, T t) {
        this.index = index;
        this.t = t;
    }
}
