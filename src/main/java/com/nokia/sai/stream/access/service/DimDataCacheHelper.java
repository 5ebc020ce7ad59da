/*
 * Holds dimension rows in StaticGlobalControl.odmMap as one key-to-values map per application
 * name, written row by row with put or replaced whole with reload. The lock and the flag are
 * static, so every instance coordinates with every other.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.core.exception.AppException;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DimDataCacheHelper{
	private static volatile boolean loading = false;
	private static final Lock lock=new ReentrantLock();
	public void put(String appName, String key, String[] value)throws AppException {
		Object2ObjectMap<String, String[]> subMap = StaticGlobalControl.odmMap.get(appName);
		// Double-checked creation: the second lookup under the lock stops two threads from each
		// installing a new sub-map.
		if(subMap == null){
			try{
				lock.lock();
				subMap = StaticGlobalControl.odmMap.get(appName);
				if(subMap == null){
					subMap = new Object2ObjectOpenHashMap<String, String[]>();
					StaticGlobalControl.odmMap.put(appName, subMap);
				}
			}finally{
				lock.unlock();
			}
		}
		try{
			lock.lock();
			subMap.put(key, value);
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * Installs subMap, which the caller has filled, in place of the old map.
	 */
	public void reload(String appName,Object2ObjectMap<String, String[]> subMap){
		 // get waits in 100 ms steps while this flag is set, so readers pause around the swap.
		 loading = true;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	     StaticGlobalControl.odmMap.put(appName, subMap);
	     loading = false;
	}

	public String[] get(String appName, String key)throws AppException {
		while(loading){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Object2ObjectMap<String, String[]> subMap =StaticGlobalControl.odmMap.get(appName);
		// appName must already have a map here.
		return subMap.get(key);
	}
}
