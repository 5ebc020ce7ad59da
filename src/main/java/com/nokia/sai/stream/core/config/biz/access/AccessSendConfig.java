/*
 * Reads send-priority rules from a text file, one rule per line as four dot-separated fields
 * (source code, dispatch type, service name, dispatch name), then "=" and an integer deal level.
 * Each rule becomes a SendOutPutEntity whose vid score rises with each field that is not the "*"
 * wildcard and with the line number. The returned list is sorted by that score, highest first, so
 * the most specific rules come first.
 */
package com.nokia.sai.stream.core.config.biz.access;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AccessSendConfig {
	private final static AppLogger logger = AppLoggerFactory.getLogger(AccessSendConfig.class);

	public static List<SendOutPutEntity> parsePropConfigOutput() throws Exception {
		File file = new File(Constants.SEND_CONFIG_PATH);
		if (!file.exists()) {
			logger.warn("File : " + Constants.SEND_CONFIG_PATH + " does not exist!!!");
			// A missing file returns null, not an empty list.
			return null;
		}

		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		String temp = null;
		List<SendOutPutEntity> list = new ArrayList<SendOutPutEntity>();
		// Counts every line read, comment lines included, and the count is added into each rule's
		// vid.
		int line = 0;
		try {
			fis = new FileInputStream(file);
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);
			temp = br.readLine();
			line++;
			// an empty file yields null instead of an empty list
			if (temp == null) {
				return null;
			}
			while (temp != null) {
				// Any line not starting with # must have "=" and four dotted fields, or the index
				// or number error lands in the catch below.
				if (!temp.startsWith("#")) {
					String sub[] = StringUtil.split(temp, "=");
					String[] subsub = StringUtil.split(sub[0], ".");
					String bizCode = subsub[0];
					String dispatchType = subsub[1];
					String serviceName = subsub[2];
					String dispatchName = subsub[3];
					String level = sub[1];
					int deal = Integer.parseInt(level);

					SendOutPutEntity outPutEntity = new SendOutPutEntity();
					outPutEntity.setSourceCode(bizCode);
					outPutEntity.setDispatchType(dispatchType);
					outPutEntity.setServiceName(serviceName);
					outPutEntity.setDispatchName(dispatchName);
					outPutEntity.setDeal(deal);
					// more specific (non-wildcard) entries get a higher priority
					int vid = 0;
					if (!"*".equals(dispatchName)) {
						vid += 1000000;// NOPMD
					}
					if (!"*".equals(serviceName)) {
						vid += 100000;
					}
					if (!"*".equals(dispatchType)) {
						vid += 10000;
					}
					if (!"*".equals(bizCode)) {
						vid += 1000;
					}
					vid += line;
					outPutEntity.setVid(vid);
					list.add(outPutEntity);
				}
				temp = br.readLine();
				line++;
			}
			Collections.sort(list, new Comparator<Object>() {
				public int compare(Object o1, Object o2) {
					SendOutPutEntity stu1 = (SendOutPutEntity) o1;
					SendOutPutEntity stu2 = (SendOutPutEntity) o2;
					if (stu1.getVid() == stu2.getVid()) {
						return 0;
					}
					// Subtracting o1 from o2 orders the list by vid from highest to lowest.
					return stu2.getVid() - stu1.getVid();
				}
			});
		} catch (Exception e) {
			logger.error("parsePropConfigOutput is error,", e);
			// One bad line discards every rule read so far, and the method returns an empty list
			// instead.
			list = new ArrayList<SendOutPutEntity>();
		} finally {
			try {
				br.close();
				isr.close();
				fis.close();
			} catch (Exception e) {
				logger.error("parsePropConfigOutput is error,", e);
			}
		}
		return list;
	}

	public static void main(String[] arg) throws Exception {
		System.out.println(parsePropConfigOutput());// NOPMD
	}

}
