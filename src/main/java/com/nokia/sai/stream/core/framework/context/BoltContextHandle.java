/*
 * Callback through which an implementer is handed a BoltContext.
 */
package com.nokia.sai.stream.core.framework.context;

public interface BoltContextHandle {
    public void setBoltContext(BoltContext context);
}
