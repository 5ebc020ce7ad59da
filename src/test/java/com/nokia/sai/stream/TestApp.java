package com.nokia.sai.stream;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.framework.StreamTopology;
import com.nokia.sai.stream.core.framework.config.StormBoltConfig;
import com.nokia.sai.stream.core.framework.config.StormConfigParser;
import com.nokia.sai.stream.core.framework.config.UnitConfig;
import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.resource.Resourcebuilder;
import com.nokia.sai.stream.core.framework.unit.IUnit;
import com.nokia.sai.stream.core.util.SerializeUtil;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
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

	private static int units;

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
	 * Replaces text in a config file of the copy, e.g. a sample's port with that of a test host.
	 */
	public static void edit(File appDir, String configFile, String from, String to) throws IOException {
		String text = new String(Files.readAllBytes(new File(appDir, "config/" + configFile).toPath()), "UTF-8");
		write(appDir, configFile, text.replace(from, to));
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
	 * Drops the files of app/data/sample into the copy's data/input.
	 */
	public static void dropSamples(File appDir) throws IOException {
		File input = new File(appDir, "data/input");
		input.mkdirs();
		for (File one : sample("app/data/sample").listFiles()) {
			Files.copy(one.toPath(), new File(input, one.getName()).toPath());
		}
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

	/**
	 * Serves the metadata file on a free port and points the copy's wsConfig.xml at it.
	 */
	public static MetaWebServer serveMeta(File appDir, File metadata) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		edit(appDir, "commons/wsConfig.xml", ":18931/", ":" + port + "/");
		MetaWebServer server = new MetaWebServer(metadata, port);
		server.start();
		return server;
	}

	/**
	 * Opens the named resources of the copy's config as a bolt opens them.
	 */
	public static void openResources(File appDir, String... resources) throws Exception {
		write(appDir, "topology/units.xml", "<storm><topologyName>units</topologyName><workers>1</workers><bolts/>"
				+ "<resources><resource>" + String.join("</resource><resource>", resources) + "</resource></resources></storm>");
		StreamTopology.initResourceConfig();
		BoltContext boltContext = new BoltContext();
		boltContext.setResourceConfigs(StreamTopology.buildResources(StormConfigParser.getConfig(new File(
				Constants.TOPOLOGY_PATH + "units.xml"))));
		Resourcebuilder builder = new Resourcebuilder(boltContext);
		builder.build();
		builder.start();
	}

	/**
	 * Adds the unit class to the copy's unit_define.xml under the given name.
	 */
	public static void define(File appDir, String name, Class<?> unitClass) throws IOException {
		edit(appDir, "topology/define/unit_define.xml", "</units>", "<unit><name>" + name + "</name><unitClass>"
				+ unitClass.getName() + "</unitClass></unit></units>");
	}

	/**
	 * The unit of the given class (its params as component XML), built from a component holding it
	 * alone as a bolt builds it, deserialized from its UnitConfig and prepared.
	 */
	public static IUnit unit(File appDir, Class<?> unitClass, String params) throws Exception {
		String name = "u" + (++units);
		define(appDir, name, unitClass);
		write(appDir, "topology/component/" + name + ".xml", "<component><componentName>" + name
				+ "</componentName><start>true</start><threadNum>1</threadNum><queueSize>10</queueSize><units><unit>"
				+ "<name>" + name + "</name><ref>" + name + "</ref><params>" + params + "</params></unit></units></component>");
		StreamTopology.initComponentConfig();
		StormBoltConfig bolt = new StormBoltConfig();
		bolt.setName("bolt1");
		bolt.setComponents(Arrays.asList(name));
		UnitConfig config = StreamTopology.buildStreamInitContext(bolt).getComponentConfigs().get(0).getUnits().get(0);
		new File(appDir, "config/topology/component/" + name + ".xml").delete();
		IUnit unit = (IUnit) SerializeUtil.bytes2Obj(config.getSerializeObject());
		unit.prepare();
		return unit;
	}
}
