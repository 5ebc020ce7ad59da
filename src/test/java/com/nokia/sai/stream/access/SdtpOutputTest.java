package com.nokia.sai.stream.access;

import static org.junit.Assert.assertEquals;

import com.jalrorio.bighead.roe.meta.webservice.server.MetaWebServer;
import com.jalrorio.sdtp.SdtpListener;
import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.core.framework.StreamTopology;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The SDTP sample (samples/outputs-sdtp): the sample files dropped into the input folder come out
 * as SDTP data frames, one a record, through SdtpInOutEntityConverter, DeliverUnit and
 * Sdtp4AccessOutputUnit, sent to the listener after an LTE_2_2_0 login.
 */
public class SdtpOutputTest {

	@Test
	public void droppedFilesComeOutAsSdtpFrames() throws Exception {
		SdtpListener listener = new SdtpListener(0, null);
		try {
			TestApp.createTables();
			new MetaWebServer(new File(TestApp.sample("app"), "meta/metadata.json"), 18931).start();
			File app = TestApp.use(TestApp.copy("samples/outputs-sdtp"));
			TestApp.edit(app, "commons/sdtpConfig.xml", ">18950<", ">" + listener.getPort() + "<");
			TestApp.dropSamples(app);

			StreamTopology.root("topology.xml");

			for (int i = 0; i < 600 && listener.getMessages().size() < 3; i++) {
				Thread.sleep(100);
			}
			List<String> frames = new ArrayList<String>();
			for (SdtpListener.Message message : listener.getMessages()) {
				frames.add(message.getAuthentication() + " " + message.getUser() + " " + new String(message.getData(), "UTF-8"));
			}
			Collections.sort(frames);
			List<String> expected = new ArrayList<String>();
			for (String row : HdfsOutputTest.ROWS) {
				expected.add("LTE_2_2_0 demo " + row + "\n");
			}
			assertEquals(expected, frames);
		} finally {
			listener.close();
		}
	}
}
