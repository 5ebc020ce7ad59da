/*
 * Lists nineteen keyword constants, from total and keyval through redo.
 */
package com.nokia.sai.stream.core.statistics.enums;

public enum KeywordEnum {
	total,keyval,first,second,aheadtime,overtime,warning,more,less,error,ok,whiteUrl,urlSuffix,contentType,dispatchFilter,overTimeMin,rateSampling,org,redo
}
