/*
 * Hook that remaps a key's hash, given the target task count, before the router's modulo step.
 */
package com.nokia.sai.stream.core.framework.grouping.util;

public interface DataTiltHashCodeFunction {
    int reHashCode(int hashcode, int groupCount);
}
