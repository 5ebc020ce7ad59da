/*
 * Keeps, for each IP, a bounded first-in-first-out list of file hashes, so callers can ask whether
 * a hash was already recorded for that IP.
 */
package com.nokia.sai.stream.access.util;

import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class DataCacheUtil {
	private static  int CACHE_SIZE = 1000;
	private static ConcurrentHashMap<String,Vector<Integer>> ip2filehashs = new ConcurrentHashMap<String,Vector<Integer>>();
	
	public static void cacheFileInfo(String ip,Integer fileHash){
		Vector<Integer> fileInfos;
		if(!ip2filehashs.containsKey(ip)){
			fileInfos = new Vector<Integer>(CACHE_SIZE);
			// putIfAbsent settles a race between threads creating the same IP's list; the thread
			// that loses adopts the winner's vector.
			Vector<Integer> existing = ip2filehashs.putIfAbsent(ip, fileInfos);
			if(existing != null) {
				fileInfos = existing;
			}
		} else {
			fileInfos=ip2filehashs.get(ip);
		}
		// The size check, eviction and add must run as one step so the list never exceeds
		// CACHE_SIZE; the oldest hash, at index 0, is evicted. Duplicates are not checked, so a
		// repeated hash takes another slot.
		synchronized(fileInfos) {
			if(fileInfos.size() + 1 > CACHE_SIZE) {
				fileInfos.remove(0);
			}
			fileInfos.add(fileHash);
		}
	}
	public static boolean checkFileExecuted(String ip,Integer fileHash){
		if(ip2filehashs.containsKey(ip) && ip2filehashs.get(ip).contains(fileHash)){
			return true;
		}
		return false;
	}

	public static ConcurrentHashMap<String, Vector<Integer>> getIp2filehashs() {
		// Returns the live map, not a copy.
		return ip2filehashs;
	}

}
