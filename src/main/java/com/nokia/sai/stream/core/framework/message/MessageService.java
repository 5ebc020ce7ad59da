/*
 * Single JMS consumer that fans incoming messages out to registered handlers. init starts one
 * JmsListener per configured consumer, each feeding the shared instance. The builders register
 * inputers and resources that implement MessageHandler. dealMessage logs each message, wraps it
 * and calls the handlers in registration order. Handler-list access is synchronized on the
 * instance, so registration and dispatch from different threads never overlap.
 */
package com.nokia.sai.stream.core.framework.message;

import com.nokia.sai.stream.core.config.jms.JmsConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.JmsConsumerService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;
import com.nokia.sai.stream.core.support.jms.handler.JmsListener;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class MessageService implements JmsConsumerService {

    private static final AppLogger logger = AppLoggerFactory.getLogger(MessageService.class);

    private static boolean isInit = false;
    private static MessageService _messageService = new MessageService();

    private List<MessageHandler> messageHandlers = new ArrayList<MessageHandler>();

    /**
     * Later calls return at once. isInit is set only after every listener has started, so an
     * exception leaves it false, and a retry starts listeners again from the first entry.
     */
    public synchronized static void init(JmsConfig jmsConfig) throws Exception {
        if (isInit) {
            return;
        }

        for (MqThemeEntity oConfig : jmsConfig.getConsumerList()) {
            JmsListener oJmsListener = new JmsListener(oConfig, _messageService);
            oJmsListener.consumeMessage();
        }
        isInit = true;
    }

    public synchronized static MessageService getInstance() {
        return _messageService;
    }

    public synchronized void addMessageHandler(MessageHandler messageHandler) {
        this.messageHandlers.add(messageHandler);
    }

    public synchronized void removeMessageHandler(MessageHandler messageHandler) {
        this.messageHandlers.remove(messageHandler);
    }

    private MessageService() {
    }

    @Override
    public synchronized void dealMessage(String serviceName, Object msg) throws Exception {
        StringBuilder sb = Constants.getLocalStringBuilder();
        sb.append("MessageService jms message : ").append("topicName = ").append(serviceName).append("; message = ").append(msg.toString());
        logger.warn(sb.toString());

        MessageEntity oMessageEntity = new MessageEntity();
        oMessageEntity.setTopicName(serviceName);
        oMessageEntity.setMessage(msg.toString());

        // add and remove lock this same monitor, so the list can change mid-loop only through a
        // handler that adds or removes from inside doMessage. That case is logged, and the
        // remaining handlers miss this message. An AppException from a handler propagates and also
        // skips them.
        try {
            for (MessageHandler messageHandler : messageHandlers) {
                messageHandler.doMessage(oMessageEntity);
            }
        } catch (ConcurrentModificationException e) {
            logger.error("some MessageHandler modify [messageHandlers list], and processing pause time is too long! Do not use the [MessageService] thread to deal with the business!", e);
        }
    }

}
