/*
 * Wraps each object passed to handle in a CustomEmitDirectEntity, using the next id from taskIds
 * in round-robin order. A null array passes data through unchanged. The counter is per instance
 * and is not reset between calls.
 */
package com.nokia.sai.stream.core.framework.grouping.util;

import com.nokia.sai.stream.core.framework.grouping.entity.CustomEmitDirectEntity;

import java.io.Serializable;

public class CustomEmitDirectHandler implements Serializable {
    private static final long serialVersionUID = 1L;
    private int arrCount = 0;
    private int[] taskIds = null;

    public CustomEmitDirectHandler(int[] taskIds) {
        this.taskIds = taskIds;
    }

    public Object handle(Object data) {
        if(taskIds == null) {
            return data;
        }

        // The counter wraps before it is used, so ids {7,8} give 7, 8, 7, 8 and so on. An empty
        // array still indexes position 0 and throws ArrayIndexOutOfBoundsException.
        if(arrCount >= taskIds.length) {
            arrCount = 0;
        }
        CustomEmitDirectEntity<Object> custormEmitDirectEntity = new CustomEmitDirectEntity<Object>(taskIds[arrCount], data);
        arrCount++;
        return custormEmitDirectEntity;
    }
}
