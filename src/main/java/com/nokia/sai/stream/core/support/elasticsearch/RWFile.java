/*
 * Loads text lines into Elasticsearch in timed batches and can generate a large test input file.
 * writeFile appends 5,000,000 comma-separated lines to data.txt in the working directory. main
 * reads every file under the data directory line by line and wraps each line in a map under
 * "msg_content". It sends these maps through bulk in batches of 10000 and prints the time for each
 * batch and the running total.
 */
package com.nokia.sai.stream.core.support.elasticsearch;

import com.nokia.sai.stream.core.constants.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkResponse;

public class RWFile {
	
	public static void writeFile() throws Exception {
		
		// The pattern zero-pads to eight digits, so 42 becomes "00000042" and the largest value,
		// 5000000, still fits.
		DecimalFormat format = new DecimalFormat("00000000");
				
		// The stream opens in append mode, so a second run adds another 5,000,000 lines instead of
		// replacing the file.
		BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(
						new FileOutputStream(System.getProperty("user.dir") + File.separator + "data.txt", true), "UTF-8"), 2048);
		
		StringBuilder sb = Constants.getLocalStringBuilder();
		
		for (int i=1; i<=5000000; i++) {
			
			// The builder is reused across iterations, so resetting its length keeps each line
			// from carrying the previous one.
			sb.setLength(0);
			sb.append(format.format(i));
			sb.append(",");
			sb.append("20180212085124");
			sb.append(",");
			sb.append("10000000001");
			sb.append(",");
			sb.append("10000000002");
			sb.append(",");
			sb.append("中文测试");
			sb.append(",");
			sb.append("0");
			
			writer.write(sb.toString());
			writer.newLine();
			
		}
		
		writer.flush();
		writer.close();
		
	}
	
	/**
	 * Sends the collected maps as one bulk, prints the time it took and the running total, and
	 * returns that total.
	 */
	private static long bulk(EsUtil es, List lst, long total) throws Exception {

		long start = System.currentTimeMillis();

		// In MAP mode each list item is cast to Map, and its id is read from its "msg_idx" key.
		BulkResponse bulkResponse = es.add("cpapmssam", "ms_sam_bas_tab", "msg_idx", lst, DataTypeEnum.MAP);

		// A bulk with failed items does not throw here; the failures are only printed, and timing
		// carries on.
		if (bulkResponse.hasFailures()) {
			System.out.println(bulkResponse.buildFailureMessage());
		}

		long cur = System.currentTimeMillis() - start;

		total += cur;

		System.out.println("cur:[" + cur + "] total:[" + total + "]");

		// Clearing the shared list lets main fill it again, so the size check can reach 10000 once
		// more.
		lst.clear();
		return total;
	}

	public static void main(String[] args) throws Exception {
		
        List<String> ips = new ArrayList<String>();
        ips.add("10.10.167.233");
        ips.add("10.10.167.234");
        ips.add("10.10.167.235");

        EsUtil es = new EsUtil("myes5", ips, 9300);
        es.openClient();
        try {
        

		File data_dir = new File(System.getProperty("user.dir") + File.separator + "data");
		
		File[] files = data_dir.listFiles();
		// listFiles returns null when the data path is missing or is not a directory.
		if (files == null) {
			throw new FileNotFoundException(data_dir.getPath());
		}
		
		System.out.println(System.currentTimeMillis());
		
		long total = 0;
		for (File file : files) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"), 2048);
			try {

			List lst = new ArrayList();
			String temp = null;
			while ((temp = reader.readLine()) != null) {
				Map<String, Object> map = new HashMap<>();
				map.put("msg_content", temp);
				lst.add(map);
				// With 25,000 lines, two full batches are sent here and the last 5,000 are sent
				// after the loop.
				if (lst.size() == 10000) {
					total = bulk(es, lst, total);
				}
			}
			if (!lst.isEmpty()) {
				total = bulk(es, lst, total);
			}
			} finally {
			reader.close();
			}
		}

		System.out.println(System.currentTimeMillis());

        } finally {
		es.closeClient();
        }
	}

}
