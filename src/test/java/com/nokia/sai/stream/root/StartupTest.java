/*
 * Starts the simple sample through Startup.main and passes once TestPrintUnit's captured output
 * shows the execute marker within 90 seconds.
 */
package com.nokia.sai.stream.root;

import static org.junit.Assert.assertTrue;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.demo.terrace.unit.TestPrintUnit;

import java.util.List;

import org.junit.Test;

public class StartupTest {

	@Test
	public void sampleTopologyDeliversRecordsToTheBolt() throws Exception {
		TestApp.use(TestApp.sample("samples/simple"));
		// Capture starts before main, so no early output is missed.
		List<String> printed = TestApp.capture(TestPrintUnit.class);

		Startup.main(new String[0]);

		assertTrue("records reach the bolt's print unit", TestApp.await(printed, "=========execute=========", 90));
	}
}
