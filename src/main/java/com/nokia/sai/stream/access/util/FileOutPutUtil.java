/*
 * Writes text to local files, either through writers cached per file name or through a writer
 * opened and closed in one call. The cached path uses two caller-owned maps: file name to writer,
 * and writer hashCode to last write time from TimerUtil.currentTimeMillis. closeBufferedWriters
 * then flushes and closes writers idle longer than TIME_LONG, or all of them when isCloseFile is
 * true, and drops them from both maps.
 */
package com.nokia.sai.stream.access.util;

import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class FileOutPutUtil {
	
	/**
	 * Idle limit in milliseconds: 60,000, one minute. It is public and not final, so callers can
	 * change it.
	 */
	public static long TIME_LONG=60*1000L;
	
	public static final Logger logger = Logger.getLogger(FileOutPutUtil.class);
	
	/**
	 * write file to local
	 * @param fileName
	 * @param data
	 * @param errDataOutputMap
	 * @param lastWriteTimeMap
	 * @throws IOException
	 */
	public static void filesWriteToLocal(String fileName, String data,HashMap<String, BufferedWriter> errDataOutputMap,HashMap<Integer, Long> lastWriteTimeMap) throws IOException {
		BufferedWriter bufferedWriter = null;
		try {
			if(errDataOutputMap.get(fileName)==null){
				// Append mode, so a file reopened after its writer was closed keeps its earlier
				// content. No charset is given, so the platform default is used.
				bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, true)));
				errDataOutputMap.put(fileName, bufferedWriter);
			}else{
				bufferedWriter=errDataOutputMap.get(fileName);
			}
			// The time is refreshed on every write. A file written at 0 and 50,000 stays open
			// until the time passes 110,000.
			lastWriteTimeMap.put(bufferedWriter.hashCode(), TimerUtil.currentTimeMillis);
			bufferedWriter.write(data);
			// Flushing after each write puts the data in the file even while the writer stays
			// cached.
			bufferedWriter.flush();
		} catch (IOException e) {
			logger.error("write files to local error:" +fileName );
			// On failure the writer stays in the map.
			throw new IOException(e);
		}
	}
	/**
	 * 覆盖写
	 * @param fileName
	 * @param data
	 * @throws IOException
	 */
	public static void fileWriteToLocal(String fileName, String data) throws IOException {
		BufferedWriter bufferedWriter = null;
		try {
			// No append flag, so any existing content is replaced.
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName)));
			bufferedWriter.write(data);
			bufferedWriter.flush();
		} catch (Exception e) {
			logger.error("write file to local error:"+fileName);
			e.printStackTrace();
		} finally {
			if(bufferedWriter!=null){
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					logger.error("write file to local error:"+fileName);
				}
			}
		}
	}
	
	public static void fileWriteAppend(String fileName, String data) throws IOException {
		BufferedWriter bufferedWriter = null;
		try {
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, true)));
			bufferedWriter.write(data);
			bufferedWriter.flush();
		} catch (Exception e) {
			logger.error("write file append error:"+fileName);
			e.printStackTrace();
		} finally {
			if(bufferedWriter!=null){
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					logger.error("write file append error:"+fileName);
				}
			}
		}
	}
	
	public static void closeFileWriter(BufferedWriter bufferedWriter) throws IOException {
		try {
			if(bufferedWriter!=null){
				bufferedWriter.flush();
				bufferedWriter.close();
			}
		} catch (IOException e) {
			logger.error("FileWriter close error!");
			throw new IOException(e);
		}
	}

	public static void closeBufferedWriters(HashMap<String, BufferedWriter> errDataOutputMap,
			HashMap<Integer, Long> lastWriteTimeMap,boolean isCloseFile) throws IOException {
		BufferedWriter bufferedWriter = null;
		List<String> tmp = new ArrayList<String>();
		String fileName = "";
		try {
			for (String filename : errDataOutputMap.keySet()) {
				fileName=filename;
				bufferedWriter=errDataOutputMap.get(fileName);
				// Every cached writer needs a time entry, or unboxing the null fails. With the
				// time at 200,000 and a last write at 130,000, 70,000 exceeds 60,000 and the
				// writer is closed.
				if(TimerUtil.currentTimeMillis-lastWriteTimeMap.get(bufferedWriter.hashCode())>TIME_LONG || isCloseFile){
					bufferedWriter.flush();
					bufferedWriter.close();
					lastWriteTimeMap.remove(bufferedWriter.hashCode());
					tmp.add(filename);
					logger.info("write error file,file="+fileName+" ok!");
				}
			}
		} catch (IOException e) {
			logger.error("closeFileWriters error:"+fileName,e);
			throw new IOException(e);
		} finally {
			// Keys are removed after the loop, because removing them while iterating keySet throws
			// ConcurrentModificationException. The writers closed before a failing close go too.
			for (String key : tmp) {
				errDataOutputMap.remove(key);
			}
		}
		tmp=null;
	}
	/**
	 * 阻塞写
	 * @param fileName
	 * @param data
	 * @param errDataOutputMap
	 * @param lastWriteTimeMap
	 * @throws IOException
	 */
	public static void filesWriteBlockingToLocal(String fileName, String data,HashMap<String, BufferedWriter> errDataOutputMap,HashMap<Integer, Long> lastWriteTimeMap) throws IOException {
		BufferedWriter bufferedWriter = null;
		try {
			if(errDataOutputMap.get(fileName)==null){
				bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, true)));
				errDataOutputMap.put(fileName, bufferedWriter);
				// The time is set only when the writer is created. Writes are neither flushed nor
				// re-timed, so data stays buffered until the writer is closed about a minute after
				// it opened.
				lastWriteTimeMap.put(bufferedWriter.hashCode(), TimerUtil.currentTimeMillis);
			}else{
				bufferedWriter=errDataOutputMap.get(fileName);
			}
			bufferedWriter.write(data);
		} catch (IOException e) {
			logger.error("filesWriteBlockingToLocal：write files to local error:" +fileName );
			throw new IOException(e);
		}
	}
	
}
