package com.nokia.sai.stream.access;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Test support: a ZooKeeper server and a Kafka 0.10.2 broker in-process on free ports of
 * 127.0.0.1 (topics created on first use, one partition each), a producer and a reader of topics.
 */
public class KafkaHosts {

	public static int zkPort, kafkaPort;
	private static NIOServerCnxnFactory zk;
	private static KafkaServerStartable kafka;

	/*
	 * The ZooKeeper 3.4 client finds a server's host in the text of its unresolved address, which
	 * Java 14 and later write as "127.0.0.1/<unresolved>:port": that name is resolved through a
	 * hosts file, set before the first name lookup of this JVM.
	 */
	static {
		try {
			File hosts = File.createTempFile("hosts", "");
			String name = new String(Files.readAllBytes(new File("/proc/sys/kernel/hostname").toPath()), "UTF-8").trim();
			Files.write(hosts.toPath(), ("127.0.0.1 localhost " + name + " 127.0.0.1/<unresolved>\n").getBytes("UTF-8"));
			System.setProperty("jdk.net.hosts.file", hosts.getPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static void start() throws Exception {
		File dir = Files.createTempDirectory("kafka").toFile();
		zkPort = freePort();
		zk = new NIOServerCnxnFactory();
		zk.configure(new InetSocketAddress("127.0.0.1", zkPort), 50);
		zk.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500));
		kafkaPort = freePort();
		Properties props = new Properties();
		props.put("zookeeper.connect", "127.0.0.1:" + zkPort);
		props.put("listeners", "PLAINTEXT://127.0.0.1:" + kafkaPort);
		props.put("broker.id", "0");
		props.put("log.dirs", new File(dir, "logs").getPath());
		props.put("num.partitions", "1");
		props.put("offsets.topic.replication.factor", "1");
		props.put("offsets.topic.num.partitions", "1");
		kafka = new KafkaServerStartable(new KafkaConfig(props));
		kafka.startup();
	}

	public static void stop() {
		if (kafka != null) {
			kafka.shutdown();
		}
		if (zk != null) {
			zk.shutdown();
		}
	}

	/**
	 * The config file's text with the sample's broker and ZooKeeper addresses replaced by these.
	 */
	public static String point(String text) {
		return text.replace("127.0.0.1:9092", "127.0.0.1:" + kafkaPort).replace("127.0.0.1:2181", "127.0.0.1:" + zkPort);
	}

	public static void send(String topic, String... messages) throws Exception {
		Properties props = new Properties();
		props.put("bootstrap.servers", "127.0.0.1:" + kafkaPort);
		props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		try (KafkaProducer<String, String> producer = new KafkaProducer<String, String>(props)) {
			for (String message : messages) {
				producer.send(new ProducerRecord<String, String>(topic, message)).get();
			}
		}
	}

	/**
	 * Reads the topic from its start until it has the given count of messages whose value starts
	 * with the prefix, or the seconds pass; each as "partition:value", sorted.
	 */
	public static List<String> read(String topic, String prefix, int count, int seconds) {
		Properties props = new Properties();
		props.put("bootstrap.servers", "127.0.0.1:" + kafkaPort);
		props.put("group.id", "reader" + System.nanoTime());
		props.put("auto.offset.reset", "earliest");
		props.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
		props.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		List<String> messages = new ArrayList<String>();
		try (KafkaConsumer<byte[], String> consumer = new KafkaConsumer<byte[], String>(props)) {
			consumer.subscribe(Collections.singletonList(topic));
			long end = System.currentTimeMillis() + seconds * 1000L;
			while (messages.size() < count && System.currentTimeMillis() < end) {
				for (ConsumerRecord<byte[], String> record : consumer.poll(200)) {
					if (record.value().startsWith(prefix)) {
						messages.add(record.partition() + ":" + record.value());
					}
				}
			}
		}
		Collections.sort(messages);
		return messages;
	}
}
