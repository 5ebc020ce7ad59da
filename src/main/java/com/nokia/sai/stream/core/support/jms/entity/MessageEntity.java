package com.nokia.sai.stream.core.support.jms.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * A JMS object message: its type and its values. Its toString is the text that the listener hands
 * on.
 */
public class MessageEntity implements Serializable {

	private static final long serialVersionUID = 2178395513046618724L;

	private String messageType;
	private Map<String, String> messageMap;

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public Map<String, String> getMessageMap() {
		return messageMap;
	}

	public void setMessageMap(Map<String, String> messageMap) {
		this.messageMap = messageMap;
	}

	@Override
	public String toString() {
		return "MessageEntity [messageType=" + messageType + ", messageMap=" + messageMap + "]";
	}
}
