/*
 * Checks the units that prepare access records: a processing selector with the pretreat plug-in,
 * then the flat unit, the ex-counter converter and the dispatch filter. The class setup copies the
 * app, adds the DEMO_PRE step service with the flats element in every dispatch, and starts
 * metadata and tables. Each test then builds its own unit and feeds records through run().
 * routed() builds an already-split DEMO_PRE record with null data and a given dispatch, which is
 * the shape the units after a selector receive. DEMO_HTTP records from the sample config serve as
 * the case of a dispatch without flats or extra services.
 */
package com.nokia.sai.stream.access;

import static com.nokia.sai.stream.access.AccessUnits.line;
import static com.nokia.sai.stream.access.AccessUnits.minutesAgo;
import static com.nokia.sai.stream.access.AccessUnits.param;
import static com.nokia.sai.stream.access.AccessUnits.routes;
import static com.nokia.sai.stream.access.AccessUnits.run;
import static org.junit.Assert.assertEquals;

import com.nokia.sai.stream.access.converter.Attr2ExcounterConverter;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.selector.ProcessingDataSelector;
import com.nokia.sai.stream.access.unit.AccessDataFlatUnit;
import com.nokia.sai.stream.access.unit.AccessDispatchOutputFilter;
import com.nokia.sai.stream.core.framework.unit.IUnit;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The one-step processing selectors with the pretreat plug-in that a handle's pretreatClassName
 * names, and the units that follow a selector's branch: the flat unit, the ex-counter converter
 * and the dispatch filter. DEMO_PRE pretreats with HttpPretreatService; its dispatch d1 flattens
 * URL on ";".
 */
public class DataSelectorTest {

	@BeforeClass
	public static void build() throws Exception {
		AccessUnits.copy();
		AccessUnits.service("DEMO_PRE", "<pretreatClassName>com.nokia.sai.stream.access.pretreat.HttpPretreatService"
				+ "</pretreatClassName>", "<flats><flat><col>URL</col><splite>3B</splite></flat></flats>");
		AccessUnits.start();
	}

	@AfterClass
	public static void stop() {
		AccessUnits.stop();
	}

	private static QueueEntity routed(String dispatch, String... fields) {
		QueueEntity record = line("DEMO_PRE", null);
		record.setDispatherName(dispatch);
		record.setDataSplit(fields);
		return record;
	}

	@Test
	public void processingSelectorPretreatsDerivesAndFansOut() throws Exception {
		// ProcessingDataSelector takes raw lines with data set and no split, and splits them
		// itself.
		IUnit selector = AccessUnits.unit(ProcessingDataSelector.class, "");
		String time = minutesAgo(0);
		List<String> routes = routes(run(selector, line("DEMO_PRE", time + ",13800000001,0416,u")));
		assertEquals(routes.toString(), 8, routes.size());
		// The ODM function fills MSISDN_COPY from the loaded ODM tables; none is loaded, so it is empty.
		for (int id = 1; id <= 8; id++) {
			// Pretreatment turns the third field 0416 into 021, as the assertion expects. Each
			// route carries the same fields under its own dispatch d1..d8.
			assertEquals(id + ":d" + id + ":" + time + ",13800000001,021,u,", routes.get(id - 1));
		}
		// A line that does not split into the service's fields gives no output.
		assertEquals("a malformed line", 0, run(selector, line("DEMO_PRE", "broken-line")).size());
	}

	@Test
	public void flatUnitExplodesTheFlatColumn() throws Exception {
		IUnit flat = AccessUnits.unit(AccessDataFlatUnit.class, "");
		// The d1 record's URL "a;b" becomes two rows that differ only in that column. The
		// DEMO_HTTP record passes unchanged as the third row, so the output keeps input order.
		List<Object> rows = run(flat, routed("d1", "t", "1", "021", "a;b", "1"), line("DEMO_HTTP", null));
		assertEquals(3, rows.size());
		assertEquals(Arrays.asList("t", "1", "021", "a", "1"), Arrays.asList(((QueueEntity) rows.get(0)).getDataSplit()));
		assertEquals(Arrays.asList("t", "1", "021", "b", "1"), Arrays.asList(((QueueEntity) rows.get(1)).getDataSplit()));
		assertEquals("a record of a dispatch without flats passes as it is", "DEMO_HTTP",
				((QueueEntity) rows.get(2)).getServiceName());
	}

	@Test
	public void exCounterConverterProjectsTheDispatchFields() throws Exception {
		IUnit converter = AccessUnits.unit(Attr2ExcounterConverter.class, "");
		QueueEntity record = line("DEMO_HTTP", null);
		record.setDispatherName("toLocal");
		record.setDataSplit(new String[] { "t", "13800000001", "imsi", "u", "9" });
		// From five fields the converter keeps the four that the toLocal dispatch names, dropping
		// the third (imsi).
		List<Object> out = run(converter, record);
		assertEquals(Arrays.asList("t", "13800000001", "u", "9"), Arrays.asList(((QueueEntity) out.get(0)).getDataSplit()));
	}

	@Test
	public void dispatchFilterKeepsListedOrUnlistedDispatches() throws Exception {
		// The -IN suffix keeps only records whose service:dispatch pair is listed, and -NOTIN
		// keeps only the others. Both keep input order.
		IUnit in = AccessUnits.unit(AccessDispatchOutputFilter.class, param("serviceName:dispatchName-IN", "DEMO_PRE:d1"));
		IUnit notIn = AccessUnits.unit(AccessDispatchOutputFilter.class,
				param("serviceName:dispatchName-NOTIN", "DEMO_PRE:d1"));
		QueueEntity d1 = routed("d1", "x");
		QueueEntity d2 = routed("d2", "x");
		assertEquals(Arrays.asList(d1), run(in, d1, d2));
		assertEquals(Arrays.asList(d2), run(notIn, d1, d2));
	}
}
