package com.nokia.sai.stream.core.statistics;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.IStatistics;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide statistics collector, reporting once a minute.
 * <p>
 * collect merges stat entities that are equal (same keys) with combine; every 60 seconds the
 * merged entities are written to the log with statsInfo and dropped.
 * <p>
 * doCollect sums values per id, dimension key and index. Once 60 seconds have passed since the
 * id was last reported (or first counted), it returns all sums of that id, keyed by dimension
 * key and then index, for the caller to report; otherwise it returns null. The caller then clears
 * the id with clearByKey.
 */
public class StatCollector {

	private static final AppLogger logger = AppLoggerFactory.getLogger(StatCollector.class);

	/**
	 * Report period in milliseconds.
	 */
	private static final long PERIOD = 60 * 1000L;

	private static volatile StatCollector instance;

	private final Map<IStatistics, IStatistics> stats = new LinkedHashMap<IStatistics, IStatistics>();
	private long lastReport = System.currentTimeMillis();

	private final Map<String, Map<String, Map<String, Object>>> counters = new HashMap<String, Map<String, Map<String, Object>>>();
	private final Map<String, Long> counterStart = new HashMap<String, Long>();

	private StatCollector() {
	}

	/**
	 * Returns the one collector of this process, made on first call.
	 */
	public static StatCollector get() {
		if (instance == null) {
			synchronized (StatCollector.class) {
				if (instance == null) {
					instance = new StatCollector();
				}
			}
		}
		return instance;
	}

	/**
	 * Merges the entity into an equal one already held, or keeps it; writes out and drops all held
	 * entities when the period has passed.
	 */
	public void collect(IStatistics stat) {
		List<IStatistics> toReport = null;
		synchronized (stats) {
			IStatistics old = stats.get(stat);
			if (old == null) {
				stats.put(stat, stat);
			} else {
				old.combine(stat);
			}
			long now = System.currentTimeMillis();
			if (now - lastReport >= PERIOD) {
				toReport = new ArrayList<IStatistics>(stats.values());
				stats.clear();
				lastReport = now;
			}
		}
		if (toReport != null) {
			for (IStatistics s : toReport) {
				logger.info(s.statsInfo());
			}
		}
	}

	/**
	 * Adds value to the sum of id / dimKey / index. Whole numbers are summed as Long, other
	 * numbers as Double; a value that is not a number replaces the old one. Returns a copy of all
	 * sums of the id when the period has passed, else null.
	 */
	public Map<String, Map<String, Object>> doCollect(String id, String dimKey, String index, Object value) {
		synchronized (counters) {
			Map<String, Map<String, Object>> idMap = counters.get(id);
			if (idMap == null) {
				idMap = new HashMap<String, Map<String, Object>>();
				counters.put(id, idMap);
				counterStart.put(id, System.currentTimeMillis());
			}
			Map<String, Object> indexMap = idMap.get(dimKey);
			if (indexMap == null) {
				indexMap = new HashMap<String, Object>();
				idMap.put(dimKey, indexMap);
			}
			indexMap.put(index, add(indexMap.get(index), value));

			if (System.currentTimeMillis() - counterStart.get(id) < PERIOD) {
				return null;
			}
			Map<String, Map<String, Object>> copy = new HashMap<String, Map<String, Object>>();
			for (Map.Entry<String, Map<String, Object>> e : idMap.entrySet()) {
				copy.put(e.getKey(), new HashMap<String, Object>(e.getValue()));
			}
			return copy;
		}
	}

	/**
	 * Drops all sums of the id; its period starts again with the next doCollect.
	 */
	public void clearByKey(String id) {
		synchronized (counters) {
			counters.remove(id);
			counterStart.remove(id);
		}
	}

	private static Object add(Object old, Object value) {
		if (old == null || !(old instanceof Number) || !(value instanceof Number)) {
			return value;
		}
		if (isWhole(old) && isWhole(value)) {
			return ((Number) old).longValue() + ((Number) value).longValue();
		}
		return ((Number) old).doubleValue() + ((Number) value).doubleValue();
	}

	private static boolean isWhole(Object n) {
		return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
	}
}
