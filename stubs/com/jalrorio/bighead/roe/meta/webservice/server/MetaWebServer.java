/*
 * Stand-in for the metadata web service (its REST facade and its web services), written from the
 * callers in this project: core/meta/client, core/metadata/MetaDataResource, core/metadata/service
 * and core/metadata/util/RestConvertUtil.
 */
package com.jalrorio.bighead.roe.meta.webservice.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;

/**
 * Metadata web service on 127.0.0.1, serving the metadata of a JSON data file.
 * <p>
 * The data file is one JSON object whose members are lists of records: datasources,
 * datasourceFields, datasourceAttrs, attrFuncs, odms, odmMaps, exCounters, keys, keyMaps,
 * sources, counters, counterExchanges, tables, rules, javas and verSchemas. Records carry the
 * properties of the answer entities plus the codes they are looked up by (datasourceCode,
 * serviceName, srcCode, destCode, sourceCode, tableName, datasourceAttrOid).
 * <p>
 * REST facade: POST /meta/facade/controller/&lt;area&gt;/&lt;Controller&gt;/&lt;operation&gt; with the
 * operation's parameter as body (plain text for a code, JSON for a number, a list or a map, empty
 * for none); the answer is {"status":true,"data":...} or {"status":false,"exception":{"message":...}}.
 * <p>
 * Web services: POST /ws/&lt;serviceName&gt;/&lt;method&gt; with the JSON array of the arguments; the
 * answer is the JSON of the return value, or status 500 with the error text.
 * <p>
 * Start: java ... MetaWebServer &lt;data file&gt; &lt;port&gt;
 */
public class MetaWebServer {

	private final JSONObject data;

	private final HttpServer server;

	public MetaWebServer(File dataFile, int port) throws IOException {
		this.data = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/meta/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				handleRest(exchange);
			}
		});
		server.createContext("/ws/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				handleWs(exchange);
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The port the server listens on (the bound one when it was created with port 0).
	 */
	public int getPort() {
		return server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: MetaWebServer <data file> <port>");
			System.exit(1);
		}
		MetaWebServer metaServer = new MetaWebServer(new File(args[0]), Integer.parseInt(args[1]));
		metaServer.start();
		System.out.println("metadata service on 127.0.0.1:" + metaServer.getPort() + " serving " + args[0]);
	}

	private void handleRest(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String operation = path.substring(path.lastIndexOf('/') + 1);
		String body = readBody(exchange);
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		Object param;
		if (body.isEmpty()) {
			param = null;
		} else if (contentType != null && contentType.startsWith("application/json")) {
			param = JSON.parse(body);
		} else {
			param = body;
		}
		JSONObject result = new JSONObject();
		try {
			Object answer = rest(operation, param);
			result.put("status", true);
			result.put("data", answer);
		} catch (UnsupportedOperationException e) {
			send(exchange, 404, e.getMessage(), "text/plain");
			return;
		} catch (Exception e) {
			JSONObject exception = new JSONObject();
			exception.put("message", String.valueOf(e));
			result.put("status", false);
			result.put("exception", exception);
		}
		send(exchange, 200, JSON.toJSONString(result), "application/json");
	}

	private void handleWs(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/");
		String body = readBody(exchange);
		JSONArray args = body.isEmpty() ? new JSONArray() : JSON.parseArray(body);
		try {
			Object answer = ws(parts[parts.length - 2], parts[parts.length - 1], args);
			send(exchange, 200, JSON.toJSONString(answer), "application/json");
		} catch (UnsupportedOperationException e) {
			send(exchange, 404, e.getMessage(), "text/plain");
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e), "text/plain");
		}
	}

	/**
	 * Answers one operation of the REST facade.
	 */
	private Object rest(String operation, Object param) {
		switch (operation) {
		case "getSourceInfoBySourceStoreKeyCodeAndDestStoreKeyCodes":
			return sourceInfo4Storm(((JSONObject) param).getString("sourceStoreKeyCode"));
		case "getCounterInfoByDestStoreKeyCode":
			return first("counters", "destCode", param);
		case "getDestStoreKeyCodeListBySourceStoreKeyCode":
			return destCodes(param);
		case "getRuleInfoBySourceStoreKeyCodeAndDestStoreKeyCodes":
			return bySourceAndDests("rules", ((JSONObject) param).getString("sourceStoreKeyCode"),
					((JSONObject) param).getJSONArray("destStoreKeyCodes"));
		case "getDataSourceAttrInfosByCode":
			return select("datasourceAttrs", "datasourceCode", param);
		case "getDatasourceFieldsByCode":
			return select("datasourceFields", "datasourceCode", param);
		case "getDatasourcesByCodes":
			return selectIn("datasources", "datasourceCode", (JSONArray) param);
		case "getSourceInfosByCodes":
			return selectIn("sources", "sourceCode", (JSONArray) param);
		case "getExCountersBySrcAndDestStoreKeyCode": {
			JSONArray result = new JSONArray();
			for (Object o : select("exCounters", "srcCode", ((JSONObject) param).get("srcCode"))) {
				if (same(((JSONObject) o).get("destCode"), ((JSONObject) param).get("destCode"))) {
					result.add(o);
				}
			}
			return result;
		}
		case "getAttrFuncsByCode":
			return select("attrFuncs", "serviceName", param);
		case "getLogic4OdmInfo":
			return list("odms");
		case "getOdmMapsByLogicDetilsId":
			return select("odmMaps", "datasourceAttrOid", param);
		case "getLogic4KeyVoInfo":
			return list("keys");
		case "getKeyIdsByLogicDetailsId": {
			JSONArray result = new JSONArray();
			for (Object o : select("keyMaps", "datasourceAttrOid", param)) {
				result.add(((JSONObject) o).getString("keyOid"));
			}
			return result;
		}
		default:
			throw new UnsupportedOperationException("unknown operation " + operation);
		}
	}

	/**
	 * Answers one method of a web service.
	 */
	private Object ws(String service, String method, JSONArray args) {
		switch (service + "." + method) {
		case "sourceService.getSourceInfo4Storm":
			return sourceInfo4Storm(args.getString(0));
		case "sourceService.getDestCodeListBySourceCode":
			return destCodes(args.get(0));
		case "sourceService.getSourceInfo4Access":
			return list("sources");
		case "counterService.getCounterInfo4Storm":
			return first("counters", "destCode", args.get(0));
		case "counterService.getCounterExchange4Storm":
			return selectIn(select("counterExchanges", "destCode", args.get(0)), "fTableName", args.getJSONArray(1));
		case "counterService.getCounterSliceType4HBone": {
			JSONObject counter = first("counters", "destCode", args.get(0));
			return counter == null ? null : counter.getString("sliceType");
		}
		case "datasourceService.getDatasourceList":
			return list("datasources");
		case "datasourceService.getDatasourceFieldListByDatasourceCode":
			return select("datasourceFields", "datasourceCode", args.get(0));
		case "datasourceService.getDataSourceAttrEntity":
			return select("datasourceAttrs", "datasourceCode", args.get(0));
		case "datasourceService.getDataFileEntity":
			return list("attrFuncs");
		case "datasourceService.getDatasourceOdmEntity":
			return list("odms");
		case "datasourceService.getMetaDatasourceOdmMap":
			return select("odmMaps", "datasourceAttrOid", args.get(0));
		case "datasourceService.getExCounterEntity":
			return select("exCounters", "destCode", args.get(0));
		case "outputShareService.getVerSchemaList":
			return list("verSchemas");
		case "outputShareService.getVerSchemaByBizCodeAndBizType": {
			JSONObject latest = null;
			for (Object o : select("verSchemas", "bizCode", args.get(0))) {
				JSONObject ver = (JSONObject) o;
				if (same(ver.get("bizType"), args.get(1))
						&& (latest == null || ver.getIntValue("verId") > latest.getIntValue("verId"))) {
					latest = ver;
				}
			}
			return latest;
		}
		case "outputShareService.getVerSchemaByVerId":
			return first("verSchemas", "verId", args.get(0));
		case "ruleService.getRuleDrlBySourceCode4StormUnit":
			return bySourceAndDests("rules", args.getString(0), args.getJSONArray(1));
		case "ruleService.getJavaStringBySourceCode4StormUnit":
			return bySourceAndDests("javas", args.getString(0), args.getJSONArray(1));
		case "storeService.getTableColumnOrder":
			return first("tables", "tableName", args.get(0));
		default:
			throw new UnsupportedOperationException("unknown method " + service + "." + method);
		}
	}

	/**
	 * Record layout of a source: its record with sourceOid set from its oid.
	 */
	private JSONObject sourceInfo4Storm(String sourceCode) {
		JSONObject source = first("sources", "sourceCode", sourceCode);
		if (source == null) {
			return null;
		}
		JSONObject result = new JSONObject(source);
		result.put("sourceOid", source.get("oid"));
		return result;
	}

	/**
	 * Codes of the counters fed by a source.
	 */
	private JSONArray destCodes(Object sourceCode) {
		JSONArray result = new JSONArray();
		for (Object o : select("counters", "sourceCode", sourceCode)) {
			result.add(((JSONObject) o).getString("destCode"));
		}
		return result;
	}

	/**
	 * Records of a source whose destCode is one of destCodes (all of the source's when destCodes is
	 * null).
	 */
	private JSONArray bySourceAndDests(String table, String sourceCode, JSONArray destCodes) {
		JSONArray result = select(table, "sourceCode", sourceCode);
		return destCodes == null ? result : selectIn(result, "destCode", destCodes);
	}

	private JSONArray list(String table) {
		JSONArray records = data.getJSONArray(table);
		return records == null ? new JSONArray() : records;
	}

	private JSONArray select(String table, String key, Object value) {
		JSONArray result = new JSONArray();
		for (Object o : list(table)) {
			if (same(((JSONObject) o).get(key), value)) {
				result.add(o);
			}
		}
		return result;
	}

	private JSONObject first(String table, String key, Object value) {
		JSONArray found = select(table, key, value);
		return found.isEmpty() ? null : found.getJSONObject(0);
	}

	private JSONArray selectIn(String table, String key, Collection<?> values) {
		return selectIn(list(table), key, values);
	}

	private static JSONArray selectIn(JSONArray records, String key, Collection<?> values) {
		JSONArray result = new JSONArray();
		for (Object o : records) {
			for (Object value : values) {
				if (same(((JSONObject) o).get(key), value)) {
					result.add(o);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Compares a record value with a requested one by their text, so 7 and "7" match.
	 */
	private static boolean same(Object recordValue, Object value) {
		return recordValue != null && value != null && String.valueOf(recordValue).equals(String.valueOf(value));
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		in.close();
		return new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
	}

	private static void send(HttpExchange exchange, int code, String body, String contentType) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

}
