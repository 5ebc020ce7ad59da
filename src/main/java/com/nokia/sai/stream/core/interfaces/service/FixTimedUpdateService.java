/*
 * A single hook, updateFlag, that may throw any Exception to its caller.
 */
package com.nokia.sai.stream.core.interfaces.service;

/**
 * 固定调度更新
 */
public interface FixTimedUpdateService {
     void updateFlag() throws Exception;
}
