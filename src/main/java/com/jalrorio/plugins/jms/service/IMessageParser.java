/*
 * Callback that receives each consumed message, either as raw text or as a MessageEntity.
 */
package com.jalrorio.plugins.jms.service;

import com.nokia.sai.stream.core.support.jms.entity.MessageEntity;

public interface IMessageParser {
    public void dealMessage(String txt);
    public void dealMessage(MessageEntity msg);
}
