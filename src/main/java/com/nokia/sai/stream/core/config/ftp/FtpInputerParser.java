/*
 * Loads the FTP input configurations from inputer/ftpInputer.xml under Constants.CONFIG_PATH once,
 * as a map from name to FtpInputer, and returns that same cached map afterwards. Loading uses
 * XStream with Dom4J under double-checked locking.
 */
package com.nokia.sai.stream.core.config.ftp;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FtpInputerParser {

	private static final AppLogger logger = AppLoggerFactory.getLogger(FtpInputerParser.class);

	private static final Lock lock = new ReentrantLock();

	/**
	 * Stays null after a failed load, so the next getConfig call retries; volatile lets the
	 * unlocked check see a fully assigned map.
	 */
	private static volatile Map<String, FtpInputer> ftpInputerMap;

	@SuppressWarnings({ "unchecked" })
	public static Map<String, FtpInputer> getConfig() throws AppException {

		if (ftpInputerMap != null) {
			return ftpInputerMap;
		}
		lock.lock();
		if (ftpInputerMap != null) {
			// Unlocks by hand because this early return comes before the try whose finally
			// releases the lock.
			lock.unlock();
			return ftpInputerMap;
		}

		try {
			File file = new File(Constants.CONFIG_PATH + "inputer/ftpInputer.xml");
			FileInputStream input = null;
			XStream xstream = new XStream(new Dom4JDriver());
			input = new FileInputStream(file);
			// These aliases make the file read as ftpInputers holding ftpInputer entries, each
			// with a name key and a config value.
			xstream.alias("ftpInputers", Map.class);
			xstream.alias("name", String.class);
			xstream.alias("ftpInputer", Map.Entry.class);
			xstream.alias("config", FtpInputer.class);
			xstream.alias("dirs", List.class);
			xstream.alias("dir", DirCell.class);

			try {
				ftpInputerMap = (Map<String, FtpInputer>) xstream.fromXML(input);
			} finally {
				input.close();
			}

		} catch (Exception e) {
			throw new AppException("Translate config/inputer/ftpInputer.xml  error,", e);

		} finally {
			lock.unlock();
		}
		logger.info("load config/inputer/ftpInputer.xml success ...");

		return ftpInputerMap;
	}

	public static void main(String[] args) {
		try {
			Map<String, FtpInputer> map = getConfig();
			System.out.println(map);
		} catch (AppException e) {
			e.printStackTrace();
		}
	}
}
