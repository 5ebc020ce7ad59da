/*
 * Holds four MapDB stores: heap, memory, direct memory and a temporary file. Each is created once
 * when the class loads and is closed at JVM shutdown. makeOrGet returns the map already made under
 * a name in that store, so callers that pass the same name share one map.
 */
package com.nokia.sai.stream.core.support.mapdb;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;

public class MapdbBuilder {
	private static final DB heapDB = DBMaker.newHeapDB().transactionDisable().closeOnJvmShutdown().make();
	private static final DB memoryDB = DBMaker.newMemoryDB().transactionDisable().closeOnJvmShutdown().make();
	private static final DB memoryDirectDB = DBMaker.newMemoryDirectDB().transactionDisable().closeOnJvmShutdown().make();
	/**
	 * Writes are asynchronous and not synced to disk, and the store's files are deleted when it
	 * closes.
	 */
	private static final DB tempFileDB = DBMaker.newTempFileDB()
			.mmapFileEnableIfSupported()
			.mmapFileCleanerHackDisable()
			.asyncWriteEnable()
			.commitFileSyncDisable()
			.transactionDisable()
			.closeOnJvmShutdown()
			.deleteFilesAfterClose()
			.make();

	public static <K,V> HTreeMap<K, V> buildHeapHashMap(String name){
		return heapDB.createHashMap(name).makeOrGet();
	}

	public static <K,V> HTreeMap<K, V> buildMemoryHashMap(String name){
		return memoryDB.createHashMap(name).makeOrGet();
	}

	public static <K,V> HTreeMap<K, V> buildMemoryDirectHashMap(String name){
		return memoryDirectDB.createHashMap(name).makeOrGet();
	}

	public static <K,V> HTreeMap<K, V> buildTempFileDBHashMap(String name){
		return tempFileDB.createHashMap(name).makeOrGet();
	}
}
