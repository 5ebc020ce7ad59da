/*
 * Enumerates storage media, each with a numeric code, and lets callers look up a code by media
 * name through a static map filled while the constants are built.
 */
package com.nokia.sai.stream.core.constants;

import java.util.HashMap;
import java.util.Map;

public enum MetaMediaEnum {
	ORACLE("oracle",0),HDFS("hdfs",1),HIVE("hive",2),HBASE("hbase",3),KAFKA("kafka",4),ES("es",5),LOCAL("local",10);
	
	private MetaMediaEnum(String name, int value) {
		this.name = name;
		this.value = value;
		// Enum constants are built before other static fields are set; the map field has no
		// initializer, so the map created here survives.
		getName2ValueMap().put(name, value);
	}
	
	
	private String name;
	
	/**
	 * 电信介质编码
	 * */
	private int value;
	
	public String getName() {
		return name;
	}
	
	public int getValue() {
		return value;
	}
	
	
	private static Map<String, Integer> name2ValueMap;

	private static Map<String, Integer> getName2ValueMap() {
		if(name2ValueMap==null){
			name2ValueMap = new HashMap<String, Integer>();
		}
		return name2ValueMap;
	}
	
	/**
	 * Unknown names give null, e.g. "hive" gives 2.
	 */
	public static Integer getValByName(String name){
		if(name2ValueMap.containsKey(name)){
			return name2ValueMap.get(name);
		}
		return null;
	}


	/**
	 * Prints 2 to standard error.
	 */
	public static void main(String[] args) {
		System.err.println(getValByName("hive"));
	}
}
