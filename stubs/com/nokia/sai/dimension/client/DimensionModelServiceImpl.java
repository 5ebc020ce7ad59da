/*
 * Stand-in for the dimension client library's model service, written from the callers of
 * DimensionModelService in this project.
 */
package com.nokia.sai.dimension.client;

import com.nokia.sai.dimension.commons.exception.AppException;
import com.nokia.sai.dimension.commons.interfaces.service.DimensionModelService;
import com.nokia.sai.dimension.model.DimensionModel;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dimension lookups from data files and ODM lookups from a database.
 * <p>
 * The table of a model is read on first use from {@code <dimension.data.dir>/<Model>.csv}: a
 * comma-separated file whose first line names the columns (e.g. {@code oid,ecellEciCode,cityOid});
 * a missing file is an empty table. Rows added by models with writeTable on are kept in memory
 * only. ODM tables are read with the SQL given by the caller over JDBC
 * ({@code dimension.jdbc.url}, {@code dimension.jdbc.user}, {@code dimension.jdbc.password}).
 * {@link #reload()} drops the loaded model tables, so they are read again on next use.
 */
public class DimensionModelServiceImpl implements DimensionModelService {

	static final List<DimensionModelServiceImpl> SERVICES = new CopyOnWriteArrayList<DimensionModelServiceImpl>();

	private final Properties dimensionConfig;
	private final Map<String, Table> tables = new HashMap<String, Table>();
	private final Map<String, Object2ObjectMap<String, String[]>> odmTables = new HashMap<String, Object2ObjectMap<String, String[]>>();

	public DimensionModelServiceImpl(Properties dimensionConfig) {
		this.dimensionConfig = dimensionConfig == null ? new Properties() : dimensionConfig;
		SERVICES.add(this);
	}

	@Override
	public <T> T handleDimension(T model) throws AppException {
		if (!(model instanceof DimensionModel)) {
			throw new AppException("not a dimension model: " + (model == null ? null : model.getClass()));
		}
		DimensionModel m = (DimensionModel) model;
		Map<String, Object> keys = m.getKeys();
		if (keys.isEmpty()) {
			m.fill(Collections.singletonMap("oid", "-1"));
			return model;
		}
		List<String> columns = new ArrayList<String>(keys.keySet());
		List<String> keyValues = new ArrayList<String>();
		for (Object v : keys.values()) {
			keyValues.add(v == null ? "" : v.toString());
		}
		synchronized (tables) {
			Table table = getTable(m.getTableName());
			Map<String, String> row = table.find(columns, keyValues);
			if (row == null && m.isWriteTable()) {
				row = new LinkedHashMap<String, String>();
				row.put("oid", String.valueOf(++table.maxOid));
				for (int i = 0; i < columns.size(); i++) {
					row.put(columns.get(i), keyValues.get(i));
				}
				table.add(row);
			}
			m.fill(row != null ? row : Collections.singletonMap("oid", "-1"));
		}
		return model;
	}

	@Override
	public Object[] handleDimension(String odmName, String odmSql, String key) throws AppException {
		Object2ObjectMap<String, String[]> odm;
		synchronized (odmTables) {
			odm = odmTables.get(odmName);
		}
		if (odm == null && odmSql != null) {
			initOdmDimension(odmName, odmSql);
			synchronized (odmTables) {
				odm = odmTables.get(odmName);
			}
		}
		return odm == null ? null : odm.get(key);
	}

	@Override
	public void initOdmDimension(String odmName, String odmSql) throws AppException {
		Object2ObjectMap<String, String[]> odm = new Object2ObjectOpenHashMap<String, String[]>();
		String url = dimensionConfig.getProperty("dimension.jdbc.url");
		if (url == null) {
			throw new AppException("dimension.jdbc.url is not configured, can not load odm " + odmName);
		}
		try (Connection conn = DriverManager.getConnection(url, dimensionConfig.getProperty("dimension.jdbc.user"),
				dimensionConfig.getProperty("dimension.jdbc.password"));
				Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(odmSql)) {
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			while (rs.next()) {
				String[] row = new String[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getString(i + 1);
				}
				odm.put(row[0], row);
			}
		} catch (Exception e) {
			throw new AppException("load odm " + odmName + " error, sql=" + odmSql, e);
		}
		synchronized (odmTables) {
			odmTables.put(odmName, odm);
		}
	}

	@Override
	public Object2ObjectMap<String, Object2ObjectMap<String, String[]>> getAllOdmMap(String odmName) throws AppException {
		Object2ObjectMap<String, Object2ObjectMap<String, String[]>> result = new Object2ObjectOpenHashMap<String, Object2ObjectMap<String, String[]>>();
		synchronized (odmTables) {
			Object2ObjectMap<String, String[]> odm = odmTables.get(odmName);
			result.put(odmName, odm == null ? new Object2ObjectOpenHashMap<String, String[]>() : odm);
		}
		return result;
	}

	/**
	 * Drops the loaded model tables; they are read from their files again on next use.
	 */
	public void reload() {
		synchronized (tables) {
			tables.clear();
		}
	}

	private Table getTable(String name) throws AppException {
		Table table = tables.get(name);
		if (table == null) {
			table = new Table();
			String dir = dimensionConfig.getProperty("dimension.data.dir");
			if (dir != null) {
				File file = new File(dir, name + ".csv");
				if (file.isFile()) {
					try {
						table.load(file);
					} catch (IOException | RuntimeException e) {
						throw new AppException("read dimension table " + file + " error", e);
					}
				}
			}
			tables.put(name, table);
		}
		return table;
	}

	/**
	 * Rows of one table, with an index per list of key columns made on first lookup.
	 */
	private static class Table {
		private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		private final Map<List<String>, Map<List<String>, Map<String, String>>> indexes = new HashMap<List<String>, Map<List<String>, Map<String, String>>>();
		private long maxOid = 0;

		void load(File file) throws IOException {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8))) {
				String line = reader.readLine();
				if (line == null) {
					return;
				}
				String[] header = line.split(",", -1);
				while ((line = reader.readLine()) != null) {
					if (line.trim().isEmpty()) {
						continue;
					}
					String[] fields = line.split(",", -1);
					Map<String, String> row = new LinkedHashMap<String, String>();
					for (int i = 0; i < header.length && i < fields.length; i++) {
						row.put(header[i].trim(), fields[i].trim());
					}
					add(row);
				}
			}
		}

		void add(Map<String, String> row) {
			rows.add(row);
			String oid = row.get("oid");
			if (oid != null && !oid.isEmpty()) {
				maxOid = Math.max(maxOid, Long.parseLong(oid));
			}
			for (Map.Entry<List<String>, Map<List<String>, Map<String, String>>> e : indexes.entrySet()) {
				e.getValue().put(values(row, e.getKey()), row);
			}
		}

		Map<String, String> find(List<String> columns, List<String> keyValues) {
			Map<List<String>, Map<String, String>> index = indexes.get(columns);
			if (index == null) {
				index = new HashMap<List<String>, Map<String, String>>();
				for (Map<String, String> row : rows) {
					List<String> v = values(row, columns);
					if (!index.containsKey(v)) {
						index.put(v, row);
					}
				}
				indexes.put(columns, index);
			}
			return index.get(keyValues);
		}

		private static List<String> values(Map<String, String> row, List<String> columns) {
			List<String> v = new ArrayList<String>(columns.size());
			for (String c : columns) {
				String s = row.get(c);
				v.add(s == null ? "" : s);
			}
			return v;
		}
	}
}
