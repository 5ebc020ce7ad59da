/*
 * Checks how StreamTopology loads config and builds a bolt's init context, each test on its own
 * edited copy of samples/simple. The cases are a deleted unit_define.xml, an unknown unit ref and
 * component, a selector expanding into filter units, and an unknown grouping that falls back. The
 * bolt helper wraps one component name in a StormBoltConfig, so buildStreamInitContext can run
 * directly after initComponentConfig has read the changed files.
 */
package com.nokia.sai.stream.core.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ComponentConfig;
import com.nokia.sai.stream.core.framework.config.StormBoltConfig;
import com.nokia.sai.stream.core.framework.config.UnitConfig;
import com.nokia.sai.stream.core.framework.selector.SelectedFilter;
import com.nokia.sai.stream.demo.terrace.unit.TestPrintUnit;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules the start rests on, each against a changed copy of the sample app directory.
 */
public class StreamTopologyTest {

	/**
	 * Component route: unit pick targets p and has a selector sending select 1 to a and select 2
	 * to b, plus the plain units a and b.
	 */
	private static final String SELECTOR_COMPONENT = "<component><componentName>route</componentName>"
			+ "<start>true</start><threadNum>1</threadNum><queueSize>10</queueSize><units>"
			+ "<unit><name>pick</name><ref>print</ref><targets><target>p</target></targets>"
			+ "<selector><item><select>1</select><target>a</target></item>"
			+ "<item><select>2</select><target>b</target></item></selector></unit>"
			+ "<unit><name>a</name><ref>print</ref></unit><unit><name>b</name><ref>print</ref></unit>"
			+ "</units></component>";

	/**
	 * A bolt named bolt1 holding only the given component, as buildStreamInitContext expects.
	 */
	private static StormBoltConfig bolt(String component) {
		StormBoltConfig bolt = new StormBoltConfig();
		bolt.setName("bolt1");
		bolt.setComponents(Arrays.asList(component));
		return bolt;
	}

	@Test
	public void missingConfigFileIsReported() throws Exception {
		File app = TestApp.use(TestApp.copy("samples/simple"));
		new File(app, "config/topology/define/unit_define.xml").delete();
		try {
			// Loading config must throw an AppException whose message starts with file not found!
			StreamTopology.initComponentConfig();
			fail("a missing unit_define.xml must stop the start");
		} catch (AppException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("file not found!"));
		}
	}

	@Test
	public void unknownRefIsReported() throws Exception {
		File app = TestApp.use(TestApp.copy("samples/simple"));
		TestApp.write(app, "topology/component/printer.xml", "<component><componentName>printer</componentName>"
				+ "<start>true</start><threadNum>1</threadNum><queueSize>10</queueSize>"
				+ "<units><unit><name>p</name><ref>nowhere</ref></unit></units></component>");
		// Loading succeeds here; the bad ref is only caught when the bolt context is built.
		StreamTopology.initComponentConfig();
		try {
			StreamTopology.buildStreamInitContext(bolt("printer"));
			fail("an unknown unit ref must stop the start");
		} catch (AppException e) {
			assertEquals("UnitDefConfig nowhere not found!", e.getMessage());
		}
		try {
			StreamTopology.buildStreamInitContext(bolt("absent"));
			fail("an unknown component must stop the start");
		} catch (AppException e) {
			assertEquals("ComponentConfig absent not found!", e.getMessage());
		}
	}

	@Test
	public void selectorExpandsIntoSelectedFilterUnits() throws Exception {
		File app = TestApp.use(TestApp.copy("samples/simple"));
		TestApp.write(app, "topology/component/route.xml", SELECTOR_COMPONENT);
		StreamTopology.initComponentConfig();

		// The first component's units list pick first, then the declared units and the generated
		// filters.
		ComponentConfig component = StreamTopology.buildStreamInitContext(bolt("route")).getComponentConfigs().get(0);

		UnitConfig pick = component.getUnits().get(0);
		// The selector replaces pick's own target p with one filter per item, named after the unit
		// and the item index.
		assertEquals("the unit's own targets give way to the filters",
				Arrays.asList("_pick_selector_0", "_pick_selector_1"), pick.getTargets());
		// Index 4 holds the second generated filter.
		UnitConfig second = component.getUnits().get(4);
		assertEquals("_pick_selector_1", second.getName());
		assertEquals(SelectedFilter.class.getName(), second.getUnitClass());
		assertEquals(Arrays.asList("b"), second.getTargets());
		// Each filter targets its item's target and carries its select value as its first param
		// name: item 2 gives select 2 and target b.
		assertEquals("2", second.getParams().get(0).getParamName());
	}

	@Test
	public void unknownGroupingFallsBackToLocalOrShuffle() throws Exception {
		File app = TestApp.use(TestApp.copy("samples/simple"));
		TestApp.edit(app, "topology/topology.xml", "SHUFFLE_GROUPING", "NO_SUCH_GROUPING");
		// capture collects the log lines of each class, so the fallback message and the printer's
		// execute line can be checked.
		List<String> built = TestApp.capture(StreamTopology.class);
		List<String> printed = TestApp.capture(TestPrintUnit.class);

		StreamTopology.root("topology.xml");

		assertTrue(built.contains("grouping configure error, default used localOrShuffleGrouping spout1"));
		// Waits, with a limit of 90, for the print unit's execute line, which proves the fallback
		// grouping still delivers records.
		assertTrue("records still reach the bolt", TestApp.await(printed, "=========execute=========", 90));
	}
}
