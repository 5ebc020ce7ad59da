/*
 * Stand-in for an SDTP server, written for the SDTP client stand-in
 * (com.jalrorio.sdtp.core.SDTPClient, whose top comment describes the framing): it accepts
 * clients on 127.0.0.1 and keeps every data message it receives, and can also write them to a
 * file.
 */
package com.jalrorio.sdtp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens on 127.0.0.1 for SDTP clients. Each data message is kept in memory (see getMessages)
 * and, when an output file is given, appended to it as one line: the message type, a tab, the
 * data bytes and a newline.
 */
public class SdtpListener {

	private static final byte LOGIN = 1;
	private static final byte DATA = 2;

	private final ServerSocket serverSocket;
	private final File outFile;
	private final List<Message> messages = new ArrayList<Message>();
	private final List<Socket> clients = new ArrayList<Socket>();

	/**
	 * Starts listening on the port (0 for any free port) of 127.0.0.1; outFile may be null.
	 */
	public SdtpListener(int port, File outFile) throws IOException {
		this.outFile = outFile;
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				accept();
			}
		}, "sdtp-listener-" + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * The data messages received so far, in arrival order.
	 */
	public List<Message> getMessages() {
		synchronized (messages) {
			return new ArrayList<Message>(messages);
		}
	}

	/**
	 * Stops listening and closes the client connections.
	 */
	public void close() throws IOException {
		serverSocket.close();
		synchronized (clients) {
			for (Socket client : clients) {
				client.close();
			}
			clients.clear();
		}
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			final Socket client;
			try {
				client = serverSocket.accept();
			} catch (IOException e) {
				return;
			}
			synchronized (clients) {
				clients.add(client);
			}
			Thread reader = new Thread(new Runnable() {
				@Override
				public void run() {
					read(client);
				}
			}, "sdtp-client-" + client.getPort());
			reader.setDaemon(true);
			reader.start();
		}
	}

	/**
	 * Reads the frames of one client until it disconnects.
	 */
	private void read(Socket client) {
		String authentication = null;
		String user = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
			while (true) {
				int length;
				try {
					length = in.readInt();
				} catch (EOFException e) {
					return;
				}
				byte[] frame = new byte[length];
				in.readFully(frame);
				DataInputStream body = new DataInputStream(new ByteArrayInputStream(frame, 1, length - 1));
				if (frame[0] == LOGIN) {
					body.readByte();
					body.readByte();
					authentication = body.readUTF();
					user = body.readUTF();
				} else if (frame[0] == DATA) {
					String type = body.readUTF();
					byte[] data = new byte[body.available()];
					body.readFully(data);
					received(new Message(authentication, user, type, data));
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				// closing anyway
			}
			synchronized (clients) {
				clients.remove(client);
			}
		}
	}

	private void received(Message message) throws IOException {
		synchronized (messages) {
			messages.add(message);
			if (outFile != null) {
				OutputStream out = new FileOutputStream(outFile, true);
				try {
					out.write(message.getType().getBytes(StandardCharsets.UTF_8));
					out.write('\t');
					out.write(message.getData());
					out.write('\n');
				} finally {
					out.close();
				}
			}
		}
	}

	/**
	 * Runs a listener until the process ends. Arguments: port, output file.
	 */
	public static void main(String[] args) throws Exception {
		SdtpListener listener = new SdtpListener(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("SDTP listener on 127.0.0.1:" + listener.getPort() + ", writing to " + args[1]);
		Thread.sleep(Long.MAX_VALUE);
	}

	/**
	 * One data message with the login of the connection that sent it.
	 */
	public static class Message {
		private final String authentication;
		private final String user;
		private final String type;
		private final byte[] data;

		Message(String authentication, String user, String type, byte[] data) {
			this.authentication = authentication;
			this.user = user;
			this.type = type;
			this.data = data;
		}

		/**
		 * The authentication mode of the login, e.g. LTE_2_2_0; null when the client never logged in.
		 */
		public String getAuthentication() {
			return authentication;
		}

		/**
		 * The user of the login; empty for NO_AUTHENTICATION.
		 */
		public String getUser() {
			return user;
		}

		/**
		 * The message type name; empty when the client sent none.
		 */
		public String getType() {
			return type;
		}

		public byte[] getData() {
			return data;
		}
	}
}
