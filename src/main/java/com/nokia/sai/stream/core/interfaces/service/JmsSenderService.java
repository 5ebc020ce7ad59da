/*
 * Sends one message object; failures propagate as any Exception.
 */
package com.nokia.sai.stream.core.interfaces.service;

/**
 * Jms消息发送接口
 */
public interface JmsSenderService {
    void sendMessage(Object message) throws Exception;
}
