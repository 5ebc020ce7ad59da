/*
 * Lists eighteen action names as constants, from input to redo.
 */
package com.nokia.sai.stream.core.statistics.enums;

public enum ActionEnum {
	input,output,filter,deal,handle,scan,read,consume,produce,upload,download,close,open,statistic,check,function,overflow,redo
}
