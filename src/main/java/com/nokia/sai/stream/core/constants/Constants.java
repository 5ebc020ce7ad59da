/*
 * Holds configuration file locations and the fixed strings, sizes and codes shared across the
 * stream modules. The config paths are mutable statics built from one application root: a static
 * block fills them when the class loads, and initAppPath can be called again later to rebase them
 * all. It also keeps a table of slice-time format codes and hands out one reusable StringBuilder
 * per thread.
 */
package com.nokia.sai.stream.core.constants;

import com.nokia.sai.stream.core.util.FileUtil;

import java.util.HashMap;

public class Constants {
	/**
	 * Default root, kept whenever no application directory is supplied.
	 */
	public static String APP_PATH = "./";

	/**
	 * Assigned by initAppPath, which first runs from the static block at class load; every other
	 * path below is built on top of it.
	 */
	public static String CONFIG_PATH;

	public static String LOG4J_CONFIG_PATH;

	public static String GLOBAL_CONFIG_PATH;

	public static String KRYO_CONFIG_PATH;

	public static String STORM_CONFIG_PATH;

	public static String INPUTER_CONFIG_PATH;

	public static String ENGINE_CONFIG_PATH;

	public static String ACCESS_CONFIG_PATH;

	public static String OUTPUTER_CONFIG_PATH;

	public static String SHUFFLE_CONFIG_PATH;

	public static String WS_CONFIG_FILE;

	public static String SEND_CONFIG_PATH;

	public static String TOPOLOGY_PATH;

	public static String ACCESS_INPUT_PATH;

	public static String ACCESS_HANDLE_PATH;

	public static String ACCESS_OUTPUT_PATH;

	public static String CLIENT_PATH;

	public static String ACCESS_COMBINE_PATH;
	
	public static final String CRYPT_KEY = "CRYPT_KEY_PLACEHOLDER";
	
	public static final String ACCESS_MESSAGE_ETLCONSUMER = "ETL";
	
	public static final String ACCESS_MESSAGE_CARPOCONSUMER = "CARPO";
	
	public static final String ACCESS_MESSAGE_LOACHCONSUMER = "LOACH";

	/**
	 * 8 * 1024 = 8192; the three output buffer sizes below use the same value.
	 */
	public static final int ACCESS_BLOCK = 8 * 1024;
	
	public static final int ACCESS_OUT_BUFFER_SNAPPY = 8 * 1024;
	
	public static final int ACCESS_OUT_BUFFER_GZIP = 8 * 1024;
	
	public static final int ACCESS_OUT_BUFFER_FILE = 8 * 1024;

	/**
	 * Ends with a dot so a simple class name can follow directly, e.g. this prefix + "Foo" +
	 * XDR_CLASS_SUFFIX gives com.nokia.sai.stream.core.entity.xdr.FooXdrEntity.
	 */
	public static final String XDR_CLASS_PACKAGE = "com.nokia.sai.stream.core.entity.xdr.";

	public static final String COUNTER_CLASS_PACKAGE = "com.nokia.sai.stream.core.entity.counter.";

	public static final String XDR_CLASS_SUFFIX = "XdrEntity";

	public static final String COUNTER_CLASS_SUFFIX = "CounterEntity";

	public static final String COUNTER_FORMULA_CLASS_SUFFIX = "CounterFormulaEntity";

	public static final String XDR_ERROR_LINE_KEY = "errLine";

	public static final String RULE_FILE_PATH = "ruleCache/";

	public static final String RULE_FILE_SUFFIX = ".drl";

	public static final String JAVA_FILE_SUFFIX = ".formula";

	public static final String CLASSNAME_HASHCODE_SPLIT = "_";

	public static final String VERSION_SPLIT = "@";

	/**
	 * When these separators are passed to String.split, ^ and | are regex metacharacters and must
	 * be quoted, for example with Pattern.quote.
	 */
	public static final String OBJECT_SPLIT = "~^";

	public static final String FIELD_SPLIT = "`^";

	public static final String SLICETIME_SPLIT = "|";

	public static final String CARDINALITY_START = "L*";

	public static final int PACKAGE_SIZE = 100;

	public static final int PACKAGE_TIMEOUT = 3000;

	public static final String JMS_ROWNUMBER = "rowNumber";

	public static final String JMS_FULLNAME = "fullName";

	public static final String JMS_FILESIZE = "fileSize";

	public static final String JMS_TOPIC_SCAN = "stream.inputer.scan";

	public static final String JMS_TOPIC_INPUTER = "stream.inputer.handle";

	public static final String JMS_TOPIC_DIMENSION = "stream.dimension.reload";

	public static final String JMS_TOPIC_REDUCE = "stream.reduce.outdata";

	public static final String JMS_TOPIC_EXCHANGE = "stream.exchange.outdata";

	public static final String JMS_TOPIC_OUTPUTER = "stream.outputer.closefile";

	public static final String JMS_TOPIC_RELOAD = "stream.config.reload";

	public static final String JMS_TOPIC_ODM = "odm.config.load";

	public static final String JMS_MESSAGE_ALL = "all";

	public static final String JMS_MESSAGE_START = "start";

	public static final String JMS_MESSAGE_PAUSE = "pause";

	public static final String JMS_MESSAGE_STOP = "stop";

	public static final String JMS_MESSAGE_OUT = "out";

	public static final String JMS_MESSAGE_CLOSE = "close";

	public static final String REST = "rest";

	public static final String WS = "ws";

	public static final String DIRECT = "direct";

	public static final String MICRO = "micro";

	public static final String HDFS = "hdfs";

	public static final String HIVE = "hive";

	public static final String HBASE = "hbase";

	public static final String KAFKA = "kafka";

	public static final String FTP = "ftp";

	public static final String SFTP = "sftp";

	public static final String LOCAL = "local";

	public static final String SDTP = "sdtp";

	public static final String ENGINE = "engine";

	public static final String ES = "es";

	static {
		// Runs at class load; if the directory lookup returns null, APP_PATH stays "./" and
		// CONFIG_PATH becomes ".//config/".
		initAppPath(FileUtil.getAppDirectory());
	}

	/**
	 * A null argument keeps the current root and only rebuilds the derived paths;
	 * initAppPath("/opt/app") gives CONFIG_PATH "/opt/app/config/" and LOG4J_CONFIG_PATH
	 * "/opt/app/config/log4j.xml".
	 */
	public static void initAppPath(String appPath) {
		if (null != appPath) {
			APP_PATH = appPath;
		}
		// Must be assigned first because every later assignment appends to it; a root ending in a
		// separator yields a doubled one.
		CONFIG_PATH = APP_PATH + "/config/";
		LOG4J_CONFIG_PATH = CONFIG_PATH + "log4j.xml";
		GLOBAL_CONFIG_PATH = CONFIG_PATH + "global.properties";
		KRYO_CONFIG_PATH = CONFIG_PATH + "kryoRegister.properties";
		STORM_CONFIG_PATH = CONFIG_PATH + "storm.properties";
		INPUTER_CONFIG_PATH = CONFIG_PATH + "inputer/";
		ENGINE_CONFIG_PATH = CONFIG_PATH + "engine/handler/";
		ACCESS_CONFIG_PATH = CONFIG_PATH + "access/";
		OUTPUTER_CONFIG_PATH = CONFIG_PATH + "engine/outputer/";
		SHUFFLE_CONFIG_PATH = CONFIG_PATH + "shuffle/";
		WS_CONFIG_FILE = CONFIG_PATH + "commons/wsConfig.xml";
		TOPOLOGY_PATH = CONFIG_PATH + "topology/";
		ACCESS_INPUT_PATH = CONFIG_PATH + "access/input/";
		ACCESS_HANDLE_PATH = CONFIG_PATH + "access/handle/";
		ACCESS_OUTPUT_PATH = CONFIG_PATH + "access/output/";
		CLIENT_PATH = CONFIG_PATH + "meta/";
		ACCESS_COMBINE_PATH = CONFIG_PATH + "access/combine/";
		SEND_CONFIG_PATH = CONFIG_PATH+"accessDeliver.properties";
	}

	/**
	 * Codes "1" to "4" hold date-time patterns with or without milliseconds, while "10" and "11"
	 * hold labels rather than patterns; any other code looks up null.
	 */
	public static final HashMap<String, String> scliceTime = new HashMap<String, String>();
	
	
	static 
	{	
		scliceTime.put("1", "yyyy-mm-dd hh24:mi:ss");
		
		scliceTime.put("2", "yyyy-mm-dd hh24:mi:ss,SSS");
		
		scliceTime.put("3", "yyyy/mm/dd hh24:mi:ss");
		
		scliceTime.put("4", "yyyy/mm/dd hh24:mi:ss,SSS");
		
		scliceTime.put("10", "秒数");
		
		scliceTime.put("11", "毫秒数");
	}

	/**
	 * Each thread gets its own builder, created with capacity 64 on its first get, so threads
	 * never share one.
	 */
	private static ThreadLocal<StringBuilder> localStringBuilder = new ThreadLocal<StringBuilder>() {
		@Override
		protected synchronized StringBuilder initialValue() {
			return new StringBuilder(64);
		}
	};

	/**
	 * get a ThreadLocal String Builder
	 */
	public static StringBuilder getLocalStringBuilder(String str) {
		// Clears and reuses this thread's single builder, so one returned earlier on the same
		// thread is changed too: after sb1 = getLocalStringBuilder("ab"), calling
		// getLocalStringBuilder("c") makes sb1 read "c".
		StringBuilder sb = localStringBuilder.get();
		sb.setLength(0);
		sb.append(str);
		return sb;
	}

	/**
	 * get a ThreadLocal String Builder
	 */
	public static StringBuilder getLocalStringBuilder() {
		// Returns the same per-thread builder as the overload above, emptied.
		StringBuilder sb = localStringBuilder.get();
		sb.setLength(0);
		return sb;
	}

}
