package com.jalrorio.plugins.jms.entity;

/**
 * One producer or consumer entry of the plug-in's JMS config: a broker destination and, for a
 * consumer, the IMessageParser class that gets its messages.
 */
public class ConfigEntity {

	private String id;
	private String url;
	private String user;
	private String password;
	private String transMode;
	private String subject;
	private String parserClass;

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * "Queue" or "Topic", in any case.
	 */
	public String getTransMode() {
		return transMode;
	}

	public String getSubject() {
		return subject;
	}

	public String getParserClass() {
		return parserClass;
	}
}
