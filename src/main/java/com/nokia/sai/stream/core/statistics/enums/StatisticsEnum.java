/*
 * Defines field-name constants from module to xdrows, with most size fields paired as a byte count
 * and an MB variant, plus a fixed cost string.
 */
package com.nokia.sai.stream.core.statistics.enums;

public enum StatisticsEnum {
	module,submodule,service,subservice,area,city,xdr,hostip,hostname,process,thread,action,msg,table,input,output,inputrows,outputrows,totalrows,errorows,warningrows,filterows,
	inputsizes,inputsizesMB,
	outputsizes,outputsizesMB,
	totalsizes,totalsizesMB,
	recordsize,recordsizeMB,
	
	totalfiles,totalfilesMB,
	
	size,sizeMB,batch,starttime,endtime,cost,timeout,slicetime,time,logtime,rate,traceid,status,user,maxdelay,mindelay,avgdelay,delay,sql,clazz,kafkaservice,kafkatopic,datas,overtimerows,times,keyvalue,xdrows;
	public static final String COST_VALUE="60s";
	/**
	 * Prints a constant's name, showing that name() returns the identifier as written, e.g.
	 * inputsizes.
	 */
	public static void main(String[] arg) throws Exception {
		System.out.println(StatisticsEnum.inputsizes.name());
	}
}
