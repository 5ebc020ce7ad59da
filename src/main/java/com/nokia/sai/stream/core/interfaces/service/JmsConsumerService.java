/*
 * Handles one message received on a named topic; any Exception propagates.
 */
package com.nokia.sai.stream.core.interfaces.service;

/**
 * Jms消息消费接口
 */
public interface JmsConsumerService {
    void dealMessage(String topic, Object message) throws Exception;
}
