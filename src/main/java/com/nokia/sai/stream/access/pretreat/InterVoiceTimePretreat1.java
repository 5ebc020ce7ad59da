/*
 * Sets a classification flag and a reformatted end time on one split record for a voice service.
 * pretreat looks up column positions by name in the index map from the parent class and reads the
 * calling and called numbers. It stores the flag from isNumberAndLengFive in one column. It then
 * copies the end time into another column in dashed form. The record is changed in place and
 * returned.
 */
package com.nokia.sai.stream.access.pretreat;

import com.nokia.sai.stream.access.abs.PretreatServiceAbs;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.exception.AppException;

import java.util.HashMap;
import java.util.regex.Pattern;

/** 
 * 描述:InterVoiceTimePretreat1 业务预处理接口
 * 
 */
public class InterVoiceTimePretreat1 extends PretreatServiceAbs{


	private static final long serialVersionUID = 2986169260493876557L;


	public InterVoiceTimePretreat1() {

	}


	

	/*
     * 判断主被叫号码是否全部为数字且长度同时大于等于5，
     * 并将yyyyMMddHHmmss格式的通话结束时间转成yyyy-MM-dd HH:mm:ss
     */
	@Override
	public <T> T pretreat(T t) throws AppException{
		QueueEntity queueE = (QueueEntity)t;
		String[] attr = queueE.getDataSplit();  //分割后的数据
		HashMap map = super.getMap();		
		// Each of these keys must be in the map, because a missing key returns null and unboxing
		// it to int throws NullPointerException.
		int callendtimeIndex = (int) map.get("callendtime");
		int callendtime_endIndex = (int) map.get("end_time_data");
		int callingnumberIndex = (int) map.get("callingnumber");
		int callednumber1Index = (int) map.get("callednumber");
		int is_num_lengthfiveIndex = (int) map.get("is_num_lengthfive");
		
		
		// The flag is always one of "0", "1" or "2", and it is written whether or not the time
		// conversion below runs.
		attr[is_num_lengthfiveIndex] = isNumberAndLengFive(attr[callingnumberIndex],attr[callednumber1Index]);
		
		//yyyyMMddHHmmss转 yyyy-MM-dd HH:mm:ss
		// Only 14-character values are converted, e.g. "20170827114220" becomes "2017-08-27
		// 11:42:20". Any other length leaves the target column as it came in.
		if(attr[callendtimeIndex].length() == 14){  //格式(yyyyMMddHHmmss)
			 
			  String Date_1 = attr[callendtimeIndex].substring(0, 4);  //年
			  String Date_2 = attr[callendtimeIndex].substring(4, 6);  //月
			  String Date_3 = attr[callendtimeIndex].substring(6, 8);  //日
			  String Date_4 = attr[callendtimeIndex].substring(8, 10);  //时
			  String Date_5 = attr[callendtimeIndex].substring(10, 12);  //分
			  String Date_6 = attr[callendtimeIndex].substring(12, 14);  //秒
			  
			  attr[callendtime_endIndex] = Date_1+"-"+Date_2+"-"+Date_3+" "+Date_4+":"+Date_5+":"+Date_6;
		}
		
		return t;
	}
	
		 
	//判断主被叫号码是否为纯数字
	public String isNumberAndLengFive(String srcStr1, String srcStr2){ 
        /**
          * 判断主被叫号码是否全部为数字且长度同时大于等于5
          * @param srcStr1 srcStr2 主被叫号码 
          * @return 判断后的结果，0--主被叫为空或有一个不为数字；1--都为数字，但有一个长度小于5；2--都为数字，且长度都大于等于5
         */
		
           String destStr = "";
           // If either number is null or empty, the result is "0" and no pattern check is made.
           if((null == srcStr1 || ("").equals(srcStr1)) || (null == srcStr2 || ("").equals(srcStr2))){
        	   destStr = "0";
        	   return destStr;
           }
        	   
    	    //判断主被叫号码是否为纯数字
		    Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");  
	        // The pattern accepts an optional leading "+" or "-" followed by digits only. The
	        // length checks below count that sign, so "+1234" has length 5.
	        boolean isNum = pattern.matcher(srcStr1).matches() && pattern.matcher(srcStr2).matches();
	         
	         //isNum ==true 纯数字  ; false 不是纯数字
	        if(isNum==true && srcStr1.length() >= 5 && srcStr2.length() >= 5){
	        	destStr = "2";  //为纯数字且长度都大于等于5
	        }
	        else if (isNum==true){
	        	destStr = "1"; //为纯数字，但有一个长度小于5
	        }
	        else{
	        	destStr="0";  //不是纯数字
	        }
	        return destStr; 
	}

}
