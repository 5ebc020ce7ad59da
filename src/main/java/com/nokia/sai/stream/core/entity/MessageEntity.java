package com.nokia.sai.stream.core.entity;

/**
 * A control message as the message handlers get it: the service (topic) it came on and its text.
 */
public class MessageEntity {

	private String topicName;
	private String message;

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "MessageEntity [topicName=" + topicName + ", message=" + message + "]";
	}
}
