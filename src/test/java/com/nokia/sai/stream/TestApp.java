package com.nokia.sai.stream;

import com.nokia.sai.stream.core.constants.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Test support: the sample app directories under the project root, copies of them to change, and
 * the log lines that a class writes.
 */
public class TestApp {

	public static File sample(String name) {
		return new File(System.getProperty("basedir", ".."), name).getAbsoluteFile();
	}

	/**
	 * Points the program's paths at the app directory, as Startup finds it.
	 */
	public static File use(File appDir) {
		Constants.initAppPath(appDir.getPath());
		return appDir;
	}

	/**
	 * A copy of the sample app directory's config in a new temporary folder, its relative paths
	 * made absolute.
	 */
	public static File copy(String name) throws IOException {
		final Path from = sample(name).toPath();
		final Path to = Files.createTempDirectory("app");
		try (Stream<Path> paths = Files.walk(from.resolve("config"))) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					// Paths in the sample are relative to the app directory, where a run starts.
					String text = new String(Files.readAllBytes(path), "UTF-8");
					text = text.replace(">data/", ">" + to + "/data/").replace(">config/", ">" + to + "/config/");
					Files.write(target, text.getBytes("UTF-8"));
				}
			}
		}
		return to.toFile();
	}

	public static void write(File appDir, String configFile, String text) throws IOException {
		Files.write(new File(appDir, "config/" + configFile).toPath(), text.getBytes("UTF-8"));
	}

	/**
	 * Collects the messages that the class logs at INFO and above from now on.
	 */
	public static List<String> capture(Class<?> klass) {
		final List<String> messages = new CopyOnWriteArrayList<String>();
		Logger logger = Logger.getLogger(klass);
		logger.setLevel(Level.INFO);
		logger.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				messages.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		return messages;
	}

	/**
	 * Waits up to the given seconds for the list to hold a message that contains the text.
	 */
	public static boolean await(List<String> messages, String text, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			for (String message : messages) {
				if (message.contains(text)) {
					return true;
				}
			}
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * The tables of src/main/sql/mysql.sql in the machine's MariaDB.
	 */
	public static void createTables() throws Exception {
		String sql = new String(Files.readAllBytes(new File(TestApp.sample("src/main/sql"), "mysql.sql").toPath()), "UTF-8");
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
				Statement statement = conn.createStatement()) {
			for (String one : sql.split(";")) {
				if (one.replaceAll("(?m)^--.*$", "").trim().length() > 0) {
					statement.execute(one);
				}
			}
		}
	}

	/**
	 * An ActiveMQ broker on 127.0.0.1:61616, where the sample's jmsConfig.xml points, keeping no
	 * messages on disk.
	 */
	public static BrokerService startBroker() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://127.0.0.1:61616");
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}
}
