package com.nokia.sai.stream.access;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.framework.StreamTopology;
import com.nokia.sai.stream.core.framework.component.Component;
import com.nokia.sai.stream.core.framework.component.Componentbuilder;
import com.nokia.sai.stream.core.framework.config.StaticGlobalConfig;
import com.nokia.sai.stream.core.framework.config.StormBoltConfig;
import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.context.ComponentContext;
import com.nokia.sai.stream.core.framework.grouping.entity.ComponentPackage;
import com.nokia.sai.stream.core.framework.grouping.entity.SelectedEntity;
import com.nokia.sai.stream.core.framework.unit.IUnit;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Test support for the access jobs: a copy of the sample app directory with extra services
 * DEMO_STEP* (fields REPORT_TIME, MSISDN, CITY, URL and the derived MSISDN_COPY, eight dispatches
 * d1..d8 of types hdfs..es), its metadata served on a free port, the tables of mysql.sql, and units built from a one-unit
 * component by the framework's builders, as a bolt builds them.
 */
final class AccessUnits {

	static final String[] TYPES = { "hdfs", "hbase", "kafka", "local", "engine", "ftp", "sdtp", "es" };

	static File app;
	static MetaWebServer server;
	private static JSONObject meta;

	/**
	 * Copies the sample app directory and loads the sample metadata; services are added before
	 * start.
	 */
	static File copy() throws Exception {
		return copy("app");
	}

	/** The same with another sample app directory and its metadata. */
	static File copy(String sample) throws Exception {
		app = TestApp.use(TestApp.copy(sample));
		meta = JSON.parseObject(new String(Files.readAllBytes(new File(TestApp.sample(sample), "meta/metadata.json")
				.toPath()), "UTF-8"));
		return app;
	}

	/**
	 * Adds a step service: its input, handle (with the given extra elements) and output config, and
	 * its metadata. MSISDN_COPY is derived from MSISDN through an ODM function without a map, so it
	 * is an attribute but not one of the raw datasource fields.
	 */
	static void service(String name, String handle, String dispatchExtra) throws Exception {
		service(name, handle, dispatchExtra, "REPORT_TIME", "MSISDN", "CITY", "URL", "MSISDN_COPY");
	}

	/**
	 * The same with other field names, the last one derived from the second.
	 */
	static void service(String name, String handle, String dispatchExtra, String... fields) throws Exception {
		TestApp.write(app, "access/input/" + name + ".xml", new String(Files.readAllBytes(new File(app,
				"config/access/input/DEMO_HTTP.xml").toPath()), "UTF-8").replace("DEMO_HTTP", name)
				.replace(">0</city>", ">7</city>"));
		TestApp.write(app, "access/handle/" + name + ".xml", "<handle><serviceName>" + name + "</serviceName>"
				+ "<aheadtimeMins>-1</aheadtimeMins>" + (handle.contains("<keepMin>") ? "" : "<keepMin>-1</keepMin>")
				+ (handle.contains("<alarmMin>") ? "" : "<alarmMin>-1</alarmMin>")
				+ "<firstPosI>-1</firstPosI><secondPosI>-1</secondPosI><firstMap/><secondMap/>" + handle + "</handle>");
		String output = new String(Files.readAllBytes(new File(app, "config/access/output/DEMO_HTTP.xml").toPath()),
				"UTF-8");
		String dispatch = output.substring(output.indexOf("<dispatch>"), output.indexOf("</dispatch>") + 11);
		StringBuilder dispatchs = new StringBuilder();
		for (int i = 0; i < TYPES.length; i++) {
			dispatchs.append(dispatch.replace("toLocal", "d" + (i + 1)).replace(">local<", ">" + TYPES[i] + "<")
					.replace("DEMO_HTTP_OUT", "STEP_OUT").replace("</dispatch>", dispatchExtra
					+ "<esIndexSuffix>i</esIndexSuffix><esTypeSuffix>t</esTypeSuffix><esId>MSISDN</esId></dispatch>"));
		}
		TestApp.write(app, "access/output/" + name + ".xml", "<output><serviceName>" + name
				+ "</serviceName><dispatchs>" + dispatchs + "</dispatchs></output>");

		meta.getJSONArray("datasources").add(JSON.parseObject("{'datasourceCode':'" + name + "'}"));
		for (int i = 0; i < fields.length; i++) {
			if (i < fields.length - 1) {
				meta.getJSONArray("datasourceFields").add(JSON.parseObject("{'datasourceCode':'" + name
						+ "','fieldName':'" + fields[i] + "','fieldNumber':" + i + ",'dataLength':16}"));
			}
			meta.getJSONArray("datasourceAttrs").add(JSON.parseObject("{'datasourceCode':'" + name + "','oid':"
					+ (100 + i) + ",'fieldName':'" + fields[i] + "','fieldNumber':" + i + ",'fieldType':1,'fieldDesc':'"
					+ fields[i].toLowerCase() + "','reportTimeTag':" + (i == 0 ? 1 : 0) + ",'dataType':"
					+ (i == 0 ? 1 : 2) + ",'dateFormat':" + (i == 0 ? 3 : 0) + "}"));
			meta.getJSONArray("exCounters").add(JSON.parseObject("{'srcCode':'" + name + "','destCode':'STEP_OUT',"
					+ "'fieldName':'" + fields[i] + "','fieldNumber':" + i + ",'fieldType':1,'dataType':2,'fieldNumberSub':"
					+ i + "}"));
		}
		if (meta.getJSONArray("attrFuncs") == null) {
			meta.put("attrFuncs", new JSONArray());
		}
		meta.getJSONArray("attrFuncs").add(JSON.parseObject("{'serviceName':'" + name
				+ "','columnX':1,'columnY':4,'function':'ODM'}"));
	}

	/**
	 * Serves the metadata on a free port that the copy's wsConfig.xml names, and opens the
	 * metadata and database resources of the sample topology as a bolt opens them.
	 */
	static void start() throws Exception {
		File metaFile = new File(app, "metadata.json");
		Files.write(metaFile.toPath(), meta.toJSONString().getBytes("UTF-8"));
		server = TestApp.serveMeta(app, metaFile);
		TestApp.createTables();

		TestApp.openResources(app, "metaData", "dataSource");
	}

	static void stop() {
		if (server != null) {
			server.stop();
		}
	}

	static IUnit unit(Class<?> unitClass, String params) throws Exception {
		return TestApp.unit(app, unitClass, params);
	}

	/**
	 * Builds the named components of the copy's config/topology/component as a bolt builds them
	 * (executers with queues, units, groupings), without starting their threads: a test runs a
	 * component with {@link #execute} and reads the queues of the others.
	 */
	static BoltContext bolt(String... components) throws Exception {
		StreamTopology.initComponentConfig();
		StormBoltConfig bolt = new StormBoltConfig();
		bolt.setName("bolt1");
		bolt.setComponents(Arrays.asList(components));
		StaticGlobalConfig.setGlobalConfigs(GlobalConfig.getConfigs());
		BoltContext context = new BoltContext();
		context.setComponentConfigs(StreamTopology.buildStreamInitContext(bolt).getComponentConfigs());
		context.setComponentContext(new ComponentContext());
		new Componentbuilder(context).build();
		BoltContext.set(context);
		for (String name : components) {
			context.getComponentContext().getComponentList(name).get(0).prepare();
		}
		return context;
	}

	/**
	 * Runs the records through the component as its executer does (units, then triggers).
	 */
	static void execute(BoltContext context, String component, Object... records) throws Exception {
		Component one = context.getComponentContext().getComponentList(component).get(0);
		one.execute(Arrays.asList(records));
	}

	/**
	 * Takes what the groupings have put into the component's queues, waiting up to the given
	 * seconds for the first package.
	 */
	static List<Object> taken(BoltContext context, String component, int seconds) throws Exception {
		List<Object> records = new ArrayList<Object>();
		for (int i = 0; i < seconds * 10 && records.isEmpty(); i++) {
			for (BlockingQueue<Object> queue : context.getComponentContext().getQueueList(component)) {
				for (Object pkg; (pkg = queue.poll()) != null;) {
					records.addAll(((ComponentPackage) pkg).getList());
				}
			}
			Thread.sleep(100);
		}
		return records;
	}

	/**
	 * Writes a one-unit component of one thread; grouping holds the unit's grouping elements.
	 */
	static void component(String name, int queueSize, String ref, String params, String grouping) throws Exception {
		TestApp.write(app, "topology/component/" + name + ".xml", "<component><componentName>" + name
				+ "</componentName><start>false</start><threadNum>1</threadNum><queueSize>" + queueSize
				+ "</queueSize><units><unit><name>" + name + "</name><ref>" + ref + "</ref><params>" + params
				+ "</params>" + grouping + "</unit></units></component>");
	}

	/**
	 * Adds the unit class to the copy's unit_define.xml under the given name.
	 */
	static void define(String name, Class<?> unitClass) throws Exception {
		TestApp.define(app, name, unitClass);
	}

	static String param(String name, String value) {
		return "<param><paramName>" + name + "</paramName><paramValue>" + value + "</paramValue></param>";
	}

	/**
	 * A line as FileReadUnit sends it, from a file of the service's city 7.
	 */
	static QueueEntity line(String service, String data) {
		QueueEntity line = new QueueEntity();
		line.setServiceName(service);
		line.setData(data);
		line.setLineNum(1);
		line.setCity("7");
		line.setFileName("f1.csv");
		return line;
	}

	/**
	 * A report time the given minutes before now, in the metadata's date format 3.
	 */
	static String minutesAgo(int minutes) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - minutes * 60000L));
	}

	/**
	 * Runs the records through the unit and returns what it passes on.
	 */
	static List<Object> run(IUnit unit, Object... records) throws Exception {
		return new ArrayList<Object>((Collection<?>) unit.execute(Arrays.asList(records)));
	}

	/**
	 * The selector's output as "id:dispatch:fields" strings, ids from the SelectedEntity routes.
	 */
	static List<String> routes(List<Object> selected) {
		List<String> routes = new ArrayList<String>();
		for (Object one : selected) {
			SelectedEntity entity = (SelectedEntity) one;
			for (int id = 1; id <= 8; id++) {
				if (entity.isSelected(id)) {
					QueueEntity record = (QueueEntity) entity.getData();
					routes.add(id + ":" + record.getDispatherName() + ":" + String.join(",", record.getDataSplit()));
				}
			}
		}
		return routes;
	}
}
