/*
 * Holds the connection details of one broker destination as a value object. Equality and hash use
 * url, user, subject and transMode but not the password, so two entries that differ only in
 * password count as one, for example as map or set keys.
 */
package com.nokia.sai.stream.core.support.jms.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * One broker destination: its URL, credentials, subject and mode ("Queue" or "Topic").
 */
public class MqInfoEntity implements Serializable {

	private static final long serialVersionUID = -3357542017553412853L;

	private String url;
	private String user;
	private String password;
	private String subject;
	private String transMode;

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getSubject() {
		return subject;
	}

	public String getTransMode() {
		return transMode;
	}

	/**
	 * Equal destinations hash alike, so each is connected once.
	 */
	@Override
	public int hashCode() {
		// Joining the fields with "|" and hashing the result keeps hashCode consistent with
		// equals. A null field appears as "null" in both objects, and the password is left out
		// here just as in equals.
		return (url + "|" + user + "|" + subject + "|" + transMode).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(obj instanceof MqInfoEntity)) {
			return false;
		}
		MqInfoEntity other = (MqInfoEntity) obj;
		return Objects.equals(url, other.url) && Objects.equals(user, other.user)
				&& Objects.equals(subject, other.subject) && Objects.equals(transMode, other.transMode);
	}

	@Override
	public String toString() {
		return "MqInfoEntity [url=" + url + ", user=" + user + ", subject=" + subject + ", transMode=" + transMode + "]";
	}
}
