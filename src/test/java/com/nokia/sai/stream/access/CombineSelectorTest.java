/*
 * Checks that DataCombineSelector fills a derived column from a dimension table and sends each
 * record to every dispatch. Once per class, the setup writes an Ecell.csv with one row (oid 41,
 * code 460001). It points the dimension.config system property at a properties file naming that
 * folder, adds the DEMO_DIM step service, starts metadata and tables, and builds one selector
 * shared by both tests. select() wraps the given fields as an already-split DEMO_DIM record of
 * city 7 and runs it through that selector.
 */
package com.nokia.sai.stream.access;

import static com.nokia.sai.stream.access.AccessUnits.line;
import static com.nokia.sai.stream.access.AccessUnits.minutesAgo;
import static com.nokia.sai.stream.access.AccessUnits.routes;
import static com.nokia.sai.stream.access.AccessUnits.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.selector.DataCombineSelector;
import com.nokia.sai.stream.core.framework.unit.IUnit;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DataCombineSelector on already-split records of DEMO_DIM (REPORT_TIME, MSISDN, CELL_ID, URL and
 * the derived ECELL_OID), whose handle names the dimension plug-in HttpDimensionService: the
 * dimension client stand-in looks CELL_ID up in the Ecell table of the test's dimension data.
 */
public class CombineSelectorTest {

	private static IUnit combine;

	@BeforeClass
	public static void build() throws Exception {
		File app = AccessUnits.copy();
		File dim = new File(app, "dim");
		dim.mkdirs();
		Files.write(new File(dim, "Ecell.csv").toPath(), "oid,ecellEciCode\n41,460001\n".getBytes());
		File config = new File(app, "config/dimension.properties");
		Files.write(config.toPath(), ("dimension.data.dir=" + dim).getBytes());
		// Set before AccessUnits.start and before the unit is built, so code reading the property
		// during that setup finds the file.
		System.setProperty("dimension.config", config.getPath());
		// ECELL_OID, the last field, is the derived one: it gets an attribute but no datasource
		// field.
		AccessUnits.service("DEMO_DIM", "<dimensionClassName>com.nokia.sai.stream.access.dimension.HttpDimensionService"
				+ "</dimensionClassName>", "", "REPORT_TIME", "MSISDN", "CELL_ID", "URL", "ECELL_OID");
		AccessUnits.start();
		combine = AccessUnits.unit(DataCombineSelector.class, "");
	}

	@AfterClass
	public static void stop() {
		AccessUnits.stop();
	}

	private static List<Object> select(String... fields) throws Exception {
		QueueEntity record = line("DEMO_DIM", null);
		// The data stays null; only dataSplit carries the fields, as for a record that is already
		// split.
		record.setDataSplit(fields);
		return run(combine, record);
	}

	@Test
	public void combineSelectorLooksUpTheDimensionAndFansOut() throws Exception {
		String time = minutesAgo(0);
		// The fifth field is the empty slot for ECELL_OID. The selector puts 41 there, the oid of
		// CELL_ID 460001, on each of the eight routes d1..d8.
		List<String> routes = routes(select(time, "13800000001", "460001", "u", ""));
		assertEquals(routes.toString(), 8, routes.size());
		for (int id = 1; id <= 8; id++) {
			assertEquals(id + ":d" + id + ":" + time + ",13800000001,460001,u,41", routes.get(id - 1));
		}
		// A CELL_ID missing from the table is added with oid 42, one above the only existing 41.
		// get(3) is the route of dispatch d4, since one record gives routes in id order.
		assertEquals("an unknown cell is added to the table", "4:d4:" + time + ",1,460002,u,42",
				routes(select(time, "1", "460002", "u", "")).get(3));
	}

	@Test
	public void recordsNeedTheRawFieldsPlusOneSlotPerDerivedColumn() throws Exception {
		// Four fields leave no slot for the derived column, and six are one too many. Both give no
		// output and are written to the city 7 error folder.
		assertEquals("no slot for ECELL_OID", 0, select(minutesAgo(0), "1", "460001", "u").size());
		assertEquals("one field too many", 0, select(minutesAgo(0), "1", "460001", "u", "", "x").size());
		File errors = new File(AccessUnits.app, "data/error/DEMO_DIM/CITY_7");
		// The error file is written later, so this waits up to 15 seconds for any file. Then the
		// first file must hold both reasons, "less" and "more".
		for (int i = 0; i < 150 && (errors.list() == null || errors.list().length == 0); i++) {
			Thread.sleep(100);
		}
		String text = new String(Files.readAllBytes(errors.listFiles()[0].toPath()), "UTF-8");
		assertTrue(text, text.contains("err reason:less") && text.contains("err reason:more"));
	}
}
