package com.nokia.sai.stream.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * File helpers, and the lookup of the application directory (the folder that holds config/).
 */
public class FileUtil {

	/**
	 * The application directory, without a trailing slash: the working directory when it holds
	 * config/, else the nearest folder above the classes or jar that holds config/, else null.
	 */
	public static String getAppDirectory() {
		File dir = new File(System.getProperty("user.dir"));
		if (new File(dir, "config").isDirectory()) {
			return dir.getAbsolutePath();
		}
		try {
			dir = new File(FileUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			return null;
		}
		for (; dir != null; dir = dir.getParentFile()) {
			if (new File(dir, "config").isDirectory()) {
				return dir.getAbsolutePath();
			}
		}
		return null;
	}

	/**
	 * Creates the directory and its parents when it does not exist yet.
	 */
	public static void createPathByCheck(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Deletes the file, or the directory with everything under it.
	 */
	public static void deletePath(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Writes the remaining bytes of the buffer to the file, replacing its content.
	 */
	public static void saveFile(ByteBuffer buffer, File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		try {
			FileChannel channel = out.getChannel();
			while (buffer.hasRemaining()) {
				channel.write(buffer);
			}
		} finally {
			out.close();
		}
	}
}
