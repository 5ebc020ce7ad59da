/*
 * Node of a unit tree that runs its unit on a batch and feeds the output to each child node,
 * recursing down the tree. prepare walks the tree the same way, depth-first, preparing the current
 * unit before its children.
 */
package com.nokia.sai.stream.core.framework.unit;

import com.nokia.sai.stream.core.exception.AppException;

import java.util.Collection;
import java.util.List;

public class UnitNode {
    private IUnit current = null;
    private List<UnitNode> nextList = null;

    public UnitNode() {
    }

    public void prepare() throws AppException{
        // current must be set before prepare or execute is called.
        current.prepare();
        if (nextList != null) {
            for (UnitNode next : nextList) {
                next.prepare();
            }
        }
    }
    
    public void execute(Collection<?> datas) {
        Collection<?> result = current.execute(datas);
        executeNexts(result);
    }

    public void executeNexts(Collection<?> datas) {
        // A missing or empty child list, or a null or empty result, ends propagation; every child
        // receives the same collection instance.
        if (nextList != null && nextList.size() != 0) {
            if (datas != null && datas.size() != 0) {
                for (UnitNode next : nextList) {
                    next.execute(datas);
                }
            }
        }
    }

    public IUnit getCurrent() {
        return current;
    }

    public void setCurrent(IUnit current) {
        this.current = current;
    }

    public List<UnitNode> getNextList() {
        return nextList;
    }

    public void setNextList(List<UnitNode> nextList) {
        this.nextList = nextList;
    }
}
