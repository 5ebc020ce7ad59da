/*
 * Checks DataProcessingStepSelector and DataCombineStepSelector against two services defined
 * before the app starts. One selector is built once and shared by every test. select pushes one
 * raw line through it and renders the routes as strings. Lines are built around minutesAgo so the
 * time checks see fresh or aged records. Each test then counts the routes or compares one of them.
 */
package com.nokia.sai.stream.access;

import static com.nokia.sai.stream.access.AccessUnits.line;
import static com.nokia.sai.stream.access.AccessUnits.minutesAgo;
import static com.nokia.sai.stream.access.AccessUnits.routes;
import static com.nokia.sai.stream.access.AccessUnits.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.selector.DataCombineStepSelector;
import com.nokia.sai.stream.access.selector.DataProcessingStepSelector;
import com.nokia.sai.stream.core.framework.unit.IUnit;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The step selectors, each built from config as a bolt builds it, and the rules of the steps that
 * a handle's dataChecks name: DEMO_STEP runs PRE (HttpPretreat), LESS, MORE, ALARM, OVERTIME,
 * FILTER1OR2 and DERIVED; DEMO_STEP2 runs NOMETA and FILTER1AND2.
 */
public class StepSelectorTest {

	/**
	 * Built once in build and shared; the tests only push lines through it.
	 */
	private static IUnit processing;
	/**
	 * Path of the app's data/input folder, used as the key of DEMO_STEP2's path mapper.
	 */
	private static String input;

	@BeforeClass
	public static void build() throws Exception {
		File app = AccessUnits.copy();
		input = new File(app, "data/input").getPath();
		// keepMin 60 and alarmMin 1 are the bounds the age test probes at 30 and 90 minutes. CITY
		// with 021,010 and MSISDN with 7 are the two values FILTER1OR2 accepts.
		AccessUnits.service("DEMO_STEP", "<keepMin>60</keepMin><alarmMin>1</alarmMin><firstPos>CITY</firstPos>"
				+ "<firstStr>021,010</firstStr><secondPos>MSISDN</secondPos><secondStr>7</secondStr><pretreatClassName>com.nokia.sai.stream.access.pretreat.HttpPretreat"
				+ "</pretreatClassName><dataChecks><dataCheck>PRE</dataCheck><dataCheck>LESS</dataCheck>"
				+ "<dataCheck>MORE</dataCheck><dataCheck>ALARM</dataCheck><dataCheck>OVERTIME</dataCheck>"
				+ "<dataCheck>FILTER1OR2</dataCheck><dataCheck>DERIVED</dataCheck></dataChecks>", "");
		// The path transform maps the input folder to from-input and writes it into URL. The
		// filter values require city 010 and MSISDN 1.
		AccessUnits.service("DEMO_STEP2", "<firstPos>CITY</firstPos><firstStr>010</firstStr><secondPos>MSISDN</secondPos>"
				+ "<secondStr>1</secondStr><transforms><transform>"
				+ "<type>path</type><destCol>URL</destCol><mappers><mapper><name>" + input + "</name><value>from-input"
				+ "</value></mapper></mappers></transform></transforms><dataChecks><dataCheck>NOMETA</dataCheck>"
				+ "<dataCheck>FILTER1AND2</dataCheck></dataChecks>", "");
		// Started only after both services are defined, so the selector built next sees them.
		AccessUnits.start();
		processing = AccessUnits.unit(DataProcessingStepSelector.class, "");
	}

	@AfterClass
	public static void stop() {
		AccessUnits.stop();
	}

	/**
	 * Runs a single raw line through the shared selector and returns each route rendered as the
	 * test strings compare.
	 */
	private static List<String> select(String service, String data) throws Exception {
		return routes(run(processing, line(service, data)));
	}

	@Test
	public void processingStepSelectorFansOutToEveryDispatchType() throws Exception {
		String time = minutesAgo(0);
		List<String> routes = select("DEMO_STEP", time + ",13800000001,021,http://a.example/x");
		// Eight routes, one per dispatch d1 to d8 in id order. Each carries the four input fields
		// plus a derived column holding a copy of MSISDN 13800000001.
		assertEquals(routes.toString(), 8, routes.size());
		for (int id = 1; id <= 8; id++) {
			assertEquals(id + ":d" + id + ":" + time + ",13800000001,021,http://a.example/x,13800000001",
					routes.get(id - 1));
		}
	}

	@Test
	public void combineStepSelectorTakesSplitRecords() throws Exception {
		IUnit combine = AccessUnits.unit(DataCombineStepSelector.class, "");
		String time = minutesAgo(0);
		QueueEntity record = line("DEMO_STEP", null);
		// A record already split into fields is fed in. City 0416 is rewritten to 021, and the
		// empty last field is filled with the derived MSISDN, as route 4 shows.
		record.setDataSplit(new String[] { time, "13800000002", "0416", "http://b.example/y", "" });
		List<String> routes = routes(run(combine, record));
		assertEquals(8, routes.size());
		assertEquals("4:d4:" + time + ",13800000002,021,http://b.example/y,13800000002", routes.get(3));
		record = line("DEMO_STEP", null);
		// Only three fields, so the combine selector emits nothing.
		record.setDataSplit(new String[] { time, "13800000002", "021" });
		assertEquals("a record short of fields is dropped", 0, run(combine, record).size());
	}

	@Test
	public void pretreatStepRewritesTheCity() throws Exception {
		// The pretreat turns city 0416 into 021, which also lets the record pass FILTER1OR2.
		assertTrue(select("DEMO_STEP", minutesAgo(0) + ",13800000001,0416,u").get(0).contains(",021,"));
	}

	@Test
	public void lessAndMoreStepsDropRecordsOfTheWrongWidth() throws Exception {
		// Three fields is below, and five above, the width the LESS and MORE checks accept.
		assertEquals(0, select("DEMO_STEP", minutesAgo(0) + ",13800000001,021").size());
		assertEquals(0, select("DEMO_STEP", minutesAgo(0) + ",13800000001,021,u,extra").size());
	}

	@Test
	public void alarmStepKeepsLateRecordsThatOvertimeDropsWhenTooOld() throws Exception {
		// At 30 minutes the record is past alarmMin 1 but within keepMin 60, so all eight routes
		// survive. At 90 minutes OVERTIME drops it.
		assertEquals("past alarmMin but within keepMin", 8, select("DEMO_STEP", minutesAgo(30) + ",1,021,u").size());
		assertEquals("past keepMin", 0, select("DEMO_STEP", minutesAgo(90) + ",1,021,u").size());
	}

	@Test
	public void filterStepsKeepOnlyListedValues() throws Exception {
		// OR: city 010 passes, and 999 with MSISDN 1 fails both values. MSISDN 7 passes on the
		// second value despite city 999. DEMO_STEP2's AND needs city 010 and MSISDN 1 together.
		assertEquals(8, select("DEMO_STEP", minutesAgo(0) + ",1,010,u").size());
		assertEquals("FILTER1OR2", 0, select("DEMO_STEP", minutesAgo(0) + ",1,999,u").size());
		assertEquals("FILTER1OR2 second value", 8, select("DEMO_STEP", minutesAgo(0) + ",7,999,u").size());
		assertEquals(8, select("DEMO_STEP2", minutesAgo(0) + ",1,010,u").size());
		assertEquals("FILTER1AND2", 0, select("DEMO_STEP2", minutesAgo(0) + ",1,021,u").size());
		assertEquals("FILTER1AND2 second value", 0, select("DEMO_STEP2", minutesAgo(0) + ",2,010,u").size());
	}

	@Test
	public void nometaStepMapsThePathIntoAColumn() throws Exception {
		String time = minutesAgo(0);
		// URL u becomes from-input, and the last field stays empty since DEMO_STEP2 has no DERIVED
		// step.
		assertEquals("1:d1:" + time + ",1,010,from-input,", select("DEMO_STEP2", time + ",1,010,u").get(0));
	}

	@Test
	public void malformedLineGoesToTheErrorFile() throws Exception {
		// An unsplittable line yields no route. It lands in exactly one file under
		// data/error/DEMO_STEP/CITY_7, and that file contains the line.
		assertEquals(0, select("DEMO_STEP", "broken-line").size());
		File errors = new File(AccessUnits.app, "data/error/DEMO_STEP/CITY_7");
		assertEquals(Arrays.asList(errors.list()).toString(), 1, errors.list().length);
		assertTrue(java.nio.file.Files.readAllLines(errors.listFiles()[0].toPath()).contains("broken-line"));
	}
}
