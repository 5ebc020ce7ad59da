/*
 * Checks that the file-reading unit unpacks zip, gz, tar.gz and tar inputs and plain files into
 * one queued item per line. build makes one service config per archive type by copying
 * DEMO_HTTP.xml with its fileType changed, then starts AccessUnits and wires the read component to
 * the lines component to get a shared BoltContext. read writes the given bytes into data/deal and
 * runs the unit on an AccessFileEntity. It asserts that the file was moved to bak, then returns
 * the items taken from lines as service:data. Every test goes through read, so each one also
 * checks the move to bak.
 */
package com.nokia.sai.stream.access;

import static com.nokia.sai.stream.access.AccessUnits.bolt;
import static com.nokia.sai.stream.access.AccessUnits.component;
import static com.nokia.sai.stream.access.AccessUnits.execute;
import static com.nokia.sai.stream.access.AccessUnits.taken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.sai.stream.TestApp;
import com.nokia.sai.stream.access.entity.AccessFileEntity;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.framework.context.BoltContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FileReadUnit built with its grouping as a bolt builds it, reading the files of services whose
 * input fileType is zip, gz, tar.gz or tar, and an empty plain file: the lines of each reach the
 * grouping, and the file moves to its bak folder.
 */
public class FileReadTest {

	/**
	 * Two lines, each ending in a newline; every archive test wraps exactly these bytes.
	 */
	private static final byte[] LINES = "l1,x\nl2,y\n".getBytes();
	private static BoltContext context;
	private static File input;

	@BeforeClass
	public static void build() throws Exception {
		File app = AccessUnits.copy();
		// DEMO_HTTP.xml is the template, and every generated service differs from it only in name
		// and fileType.
		String xml = new String(Files.readAllBytes(new File(app, "config/access/input/DEMO_HTTP.xml").toPath()), "UTF-8");
		for (String type : new String[] { "zip", "gz", "tar.gz", "tar" }) {
			// For example, "tar.gz" becomes the service DEMO_TARGZ.
			String service = "DEMO_" + type.replace(".", "").toUpperCase();
			TestApp.write(app, "access/input/" + service + ".xml", xml.replace("DEMO_HTTP", service).replace(
					"<fileType>csv<", "<fileType>" + type + "<"));
		}
		AccessUnits.start();
		// read sends its output through RandomGrouping to the lines component, which is where
		// taken collects it.
		component("read", 10, "fileRead", "", "<grouping>RandomGrouping</grouping><groupingTarget>lines</groupingTarget>"
				+ "<groupingCacheSize>1</groupingCacheSize>");
		component("lines", 100, "print", "", "");
		context = bolt("read", "lines");
		input = new File(app, "data/deal");
		input.mkdirs();
	}

	@AfterClass
	public static void stop() {
		AccessUnits.stop();
	}

	private static List<String> read(String service, String name, byte[] content) throws Exception {
		File file = new File(input, name);
		Files.write(file.toPath(), content);
		AccessFileEntity entity = new AccessFileEntity();
		entity.setServiceName(service);
		entity.setDataFile(file);
		entity.setDataFileName(name);
		entity.setCity("0");
		entity.setFileSize(content.length);
		execute(context, "read", entity);
		// The bak path is data/bak/<service>/CITY_0/<name>; CITY_0 matches the city "0" set on the
		// entity.
		assertTrue(name + " moves to bak", new File(AccessUnits.app, "data/bak/" + service + "/CITY_0/" + name).exists());
		List<String> lines = new ArrayList<String>();
		// Each taken item is cast to QueueEntity and recorded as service:data, for example
		// DEMO_ZIP:l1,x.
		for (Object line : taken(context, "lines", 1)) {
			lines.add(((QueueEntity) line).getServiceName() + ":" + ((QueueEntity) line).getData());
		}
		return lines;
	}

	private static byte[] tar(boolean gzip) throws Exception {
		File file = File.createTempFile("lines", ".tar");
		// With gzip set, the tar stream writes through a GZIPOutputStream. The resources close in
		// reverse order, so the tar archive is finished before the gzip stream ends.
		try (OutputStream out = gzip ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file);
				TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
			TarArchiveEntry entry = new TarArchiveEntry("in/a.csv");
			// The size must be set before putArchiveEntry, because the tar header records it and
			// the bytes written have to match it.
			entry.setSize(LINES.length);
			tar.putArchiveEntry(entry);
			tar.write(LINES);
			tar.closeArchiveEntry();
		}
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void compressedFilesAreReadLineByLine() throws Exception {
		File zip = File.createTempFile("lines", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a.csv"));
			out.write(LINES);
		}
		assertEquals(Arrays.asList("DEMO_ZIP:l1,x", "DEMO_ZIP:l2,y"), read("DEMO_ZIP", "f.zip", Files.readAllBytes(zip.toPath())));
		File gz = File.createTempFile("lines", ".gz");
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write(LINES);
		}
		assertEquals(Arrays.asList("DEMO_GZ:l1,x", "DEMO_GZ:l2,y"), read("DEMO_GZ", "f.csv.gz", Files.readAllBytes(gz.toPath())));
		assertEquals(Arrays.asList("DEMO_TARGZ:l1,x", "DEMO_TARGZ:l2,y"), read("DEMO_TARGZ", "f.tar.gz", tar(true)));
		assertEquals(Arrays.asList("DEMO_TAR:l1,x", "DEMO_TAR:l2,y"), read("DEMO_TAR", "f.tar", tar(false)));
	}

	@Test
	public void aLastLineWithoutSeparatorIsRead() throws Exception {
		// The last line has no trailing newline, so the reader has to emit l2,y at the end of
		// input.
		byte[] open = "l1,x\nl2,y".getBytes();
		assertEquals(Arrays.asList("DEMO_HTTP:l1,x", "DEMO_HTTP:l2,y"), read("DEMO_HTTP", "open.csv", open));
		File zip = File.createTempFile("open", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a.csv"));
			out.write(open);
			// A second zip entry follows the unterminated one. l2,y and l3,z must still come out
			// as separate lines in entry order.
			out.putNextEntry(new ZipEntry("b.csv"));
			out.write("l3,z\n".getBytes());
		}
		assertEquals(Arrays.asList("DEMO_ZIP:l1,x", "DEMO_ZIP:l2,y", "DEMO_ZIP:l3,z"), read("DEMO_ZIP", "open.zip", Files.readAllBytes(zip.toPath())));
		File gz = File.createTempFile("open", ".gz");
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write(open);
		}
		assertEquals(Arrays.asList("DEMO_GZ:l1,x", "DEMO_GZ:l2,y"), read("DEMO_GZ", "open.csv.gz", Files.readAllBytes(gz.toPath())));
	}

	@Test
	public void emptyFileSendsNothingAndMovesToBak() throws Exception {
		// An empty file yields no lines, but read still asserts that it moved to bak.
		assertEquals(0, read("DEMO_HTTP", "empty.csv", new byte[0]).size());
	}
}
