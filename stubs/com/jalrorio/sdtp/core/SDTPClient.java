/*
 * Stand-in for the SDTP client library's com.jalrorio.sdtp.core.SDTPClient, written from its
 * callers in this project. It speaks a small framing of its own over TCP, which
 * com.jalrorio.sdtp.SdtpListener accepts:
 *
 *   frame = length (4-byte big-endian int: the number of bytes after it), kind (1 byte), body
 *   kind 1, login, sent once by start():
 *       version (1 byte), sub-version (1 byte), then as DataOutput.writeUTF strings the
 *       authentication mode (e.g. LTE_2_2_0), the user and the password (user and password are
 *       empty for NO_AUTHENTICATION)
 *   kind 2, data, sent by sendData():
 *       message type name as a writeUTF string ("" when the type is null), then the data bytes
 *       up to the end of the frame
 *
 * The server sends nothing back.
 */
package com.jalrorio.sdtp.core;

import com.jalrorio.sdtp.entity.MessageType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client that logs in to an SDTP server and sends data messages to it. start() connects; when
 * the server cannot be reached the client stays unconnected, and sendData then throws.
 */
public class SDTPClient {

	static final byte LOGIN = 1;
	static final byte DATA = 2;

	private static final int CONNECT_TIMEOUT_MS = 5000;

	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private final AbstractAuthentication authentication;

	private Socket socket;
	private DataOutputStream out;

	private SDTPClient(Builder builder) {
		this.host = builder.host;
		this.port = builder.port;
		this.user = builder.user;
		this.password = builder.password;
		this.authentication = builder.authentication;
	}

	/**
	 * Connects and logs in. A failure is not thrown: it leaves the client unconnected.
	 */
	public synchronized void start() {
		stop();
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			DataOutputStream o = new DataOutputStream(s.getOutputStream());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(body);
			boolean withCredentials = authentication.isWithCredentials();
			d.writeByte(authentication.getVersion());
			d.writeByte(authentication.getSubVersion());
			d.writeUTF(authentication.getName());
			d.writeUTF(withCredentials && user != null ? user : "");
			d.writeUTF(withCredentials && password != null ? password : "");
			writeFrame(o, LOGIN, body.toByteArray());
			socket = s;
			out = o;
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException e1) {
				// the connection failed already
			}
		}
	}

	public synchronized boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	/**
	 * Sends one data message of the given type.
	 */
	public synchronized void sendData(byte[] data, MessageType messageType) throws IOException {
		if (!isConnected()) {
			throw new IOException("SDTP client is not connected to " + host + ":" + port);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream(data.length + 16);
		DataOutputStream d = new DataOutputStream(body);
		d.writeUTF(messageType == null ? "" : messageType.name());
		d.write(data);
		writeFrame(out, DATA, body.toByteArray());
	}

	/**
	 * Closes the connection, if any.
	 */
	public synchronized void stop() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
		socket = null;
		out = null;
	}

	private static void writeFrame(DataOutputStream o, byte kind, byte[] body) throws IOException {
		o.writeInt(body.length + 1);
		o.writeByte(kind);
		o.write(body);
		o.flush();
	}

	/**
	 * Builds a client from the user, password, server address and authentication mode.
	 */
	public static class Builder {
		private final String user;
		private final String password;
		private String host;
		private int port;
		private AbstractAuthentication authentication;

		public Builder(String user, String password) {
			this.user = user;
			this.password = password;
		}

		public Builder setHost(String host) {
			this.host = host;
			return this;
		}

		public Builder setPort(int port) {
			this.port = port;
			return this;
		}

		public Builder setAuthentication(AbstractAuthentication authentication) {
			this.authentication = authentication;
			return this;
		}

		public SDTPClient build() {
			return new SDTPClient(this);
		}
	}
}
