/*
 * Base for records that carry a time slice: initSlice rounds the record's report time down to the
 * start of the slice for the configured granularity and stores it along with the type. Both slice
 * fields are transient, so Java serialization does not keep them. Subclasses supply a delimited
 * text rendering.
 */
package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.constants.SliceEnum;
import com.nokia.sai.stream.core.metadata.entity.MetaCounterOutEntity;
import com.nokia.sai.stream.core.util.DateTimeUtil;

import java.io.Serializable;
import java.text.NumberFormat;

public abstract class SliceData implements Serializable,Cloneable {
	private static final long serialVersionUID = 1L;
	/**
	 * 时间片粒度类型
	 */
	protected transient char sliceType = 'H';
	/**
	 * 时间片粒度
	 */
	protected transient long sliceTime;
	

	/**
	 * Sets the type first because the rounding branch is chosen from it.
	 */
	public void initSlice(String sliceType) {
		setSliceType(sliceType);
		initSlice(this);
	}
	public void initSlice(SliceData sliceData) {
		// Works only on XdrEntity instances; any other subclass throws ClassCastException here.
		XdrEntity report = (XdrEntity)sliceData;
		long _rpt = report.getReportTime();
		// The last two digits of report time: 201910091047 gives 47, so a 5-minute slice is
		// 201910091047 - 47%5 = 201910091045.
		long _rpt_l2 = _rpt - _rpt/100*100;
		if(SliceEnum.SLICE_1MIN.getShortName()==sliceType){
			sliceTime = _rpt;
		}else if(SliceEnum.SLICE_5MIN.getShortName()==sliceType){
			sliceTime = _rpt - _rpt_l2%5;
		}else if(SliceEnum.SLICE_10MIN.getShortName()==sliceType){
			sliceTime = _rpt - _rpt_l2%10;
		}else if(SliceEnum.SLICE_15MIN.getShortName()==sliceType){
			sliceTime = _rpt - _rpt_l2%15;
		}else if(SliceEnum.SLICE_30MIN.getShortName()==sliceType){
			sliceTime = _rpt - _rpt_l2%30;
		}else if(SliceEnum.SLICE_60MIN.getShortName()==sliceType){
			// Hour, day, month and year slices drop 2, 4, 6 and 8 trailing digits: 2019100910,
			// 20191009, 201910 and 2019.
			long sixtySlice = _rpt/100;
			sliceTime = sixtySlice;
		}else if(SliceEnum.SLICE_DAY.getShortName()==sliceType){
			long oneDaySlice = _rpt/10000;
			sliceTime = oneDaySlice;
		}else if(SliceEnum.SLICE_WEEK.getShortName()==sliceType){
			long weekSlice = DateTimeUtil.getWeekTimeSlice(_rpt);
			sliceTime = weekSlice;
		}else if(SliceEnum.SLICE_MONTH.getShortName()==sliceType){
			long monthSlice = _rpt/1000000;
			sliceTime = monthSlice;
		}else if(SliceEnum.SLICE_YEAR.getShortName()==sliceType){
			long yearSlice = _rpt/100000000;
			sliceTime = yearSlice;
		}else{
			// An unknown type falls back to hourly and overwrites sliceType to match.
			long sixtySlice = _rpt/100;
			sliceType = SliceEnum.SLICE_60MIN.getShortName();
			sliceTime = sixtySlice;
		}
	}

	public Long getCityOid() {
		return -1L;
	}
	public abstract String toString(MetaCounterOutEntity counterOutEntity,String splitChar,String lineChar,String nullCharReplace,NumberFormat decimalsDigitNumberFormat,boolean isDecimals,int decimalsDigit);
	
	
	public String getSliceType() {
		return String.valueOf(sliceType);
	}
	public void setSliceType(SliceEnum sliceType) {
		this.sliceType = sliceType.getShortName();
	}
	public void setSliceType(String sliceType) {
		// Only the first character is kept; an empty string throws
		// StringIndexOutOfBoundsException.
		this.sliceType = sliceType.charAt(0);
	}
	public long getSliceTime() {
		return sliceTime;
	}
	public void setSliceTime(long sliceTime) {
		this.sliceTime = sliceTime;
	}

	public static void main(String[] args) throws Exception {
		//201910091040 as example ,give 1 min and 10 intervals as example
		long min = 201910091040L;
		long slice = min - (min - min/100*100)%10;
		System.out.println(slice);
	}
}
