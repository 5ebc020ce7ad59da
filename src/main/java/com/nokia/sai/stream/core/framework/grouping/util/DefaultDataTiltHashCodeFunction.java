/*
 * Identity remapping that returns the hash unchanged, so routing becomes plain key modulo task
 * count.
 */
package com.nokia.sai.stream.core.framework.grouping.util;

public class DefaultDataTiltHashCodeFunction implements DataTiltHashCodeFunction {
    @Override
    public int reHashCode(int hashcode, int groupCount) {
        return hashcode;
    }
}
