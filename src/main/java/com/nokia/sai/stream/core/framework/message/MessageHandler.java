/*
 * Callback that MessageService invokes with each incoming JMS message, wrapped as a MessageEntity.
 */
package com.nokia.sai.stream.core.framework.message;

import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;

/**
 * 
 * MessageHandler
 *
 */
public interface MessageHandler {

    public abstract void doMessage(MessageEntity messageEntity) throws AppException;

}
