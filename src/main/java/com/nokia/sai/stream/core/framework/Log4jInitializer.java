/*
 * Carries a Log4j setup as text. getDriverConfig reads the file at Constants.LOG4J_CONFIG_PATH
 * into a string, and setWorkerConfig writes such a string to log4j.xml in the working directory
 * and then applies it. Both methods synchronize on the class.
 */
package com.nokia.sai.stream.core.framework;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.util.SystemUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.log4j.xml.DOMConfigurator;

public class Log4jInitializer {

	/**
	 * 读取Log4j配置
	 * 
	 * @throws IOException
	 */
	public static synchronized String getDriverConfig() throws IOException {
		File configFile = new File(Constants.LOG4J_CONFIG_PATH);
		FileInputStream fis = null;
		BufferedReader br = null;
		String config = null;
		try {
			fis = new FileInputStream(configFile);
			// The file is read as UTF-8 in 1024-char chunks; an IOException still propagates,
			// after both streams are closed in the finally block.
			br = new BufferedReader(new InputStreamReader(fis, "utf-8"));
			StringBuilder configSB = Constants.getLocalStringBuilder();
			char[] buff = new char[1024];
			int size;
			while ((size = br.read(buff)) != -1) {
				configSB.append(new String(buff, 0, size));
			}
			config = configSB.toString();
		} finally {
			if (br != null) {
				br.close();
			}
			if (fis != null) {
				fis.close();
			}
		}

		return config;
	}

	/**
	 * 配置每个worker实例的Log4j
	 * 
	 * @throws IOException
	 */
	public static synchronized void setWorkerConfig(String config) throws IOException {
		// The pid property is set before configuring, so the written XML can use ${pid} through
		// Log4j's system-property substitution.
		System.setProperty("pid", SystemUtil.getProcessID() + "");
		File configFile = new File("log4j.xml");
		FileOutputStream fos = null;
		BufferedWriter bw = null;
		try {
			fos = new FileOutputStream(configFile);
			bw = new BufferedWriter(new OutputStreamWriter(fos, "utf-8"));
			bw.write(config);
		} finally {
			if (bw != null) {
				bw.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		// Runs only after the finally block has closed the writer, so the file is fully flushed
		// when Log4j reads it.
		DOMConfigurator.configure("log4j.xml");
	}
}
