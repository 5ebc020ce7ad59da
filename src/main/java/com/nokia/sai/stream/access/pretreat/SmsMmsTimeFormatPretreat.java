/*
 * Reformats a 14-character yyyyMMddHHmmss send time in a split SMS/MMS record into "yyyy-MM-dd
 * HH:mm:ss". The column positions are looked up by name in the index map from the parent class.
 * The result goes into a separate target column. The main method runs the same slicing on a fixed
 * value and prints it.
 */
package com.nokia.sai.stream.access.pretreat;

import com.nokia.sai.stream.access.abs.PretreatServiceAbs;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.HashMap;

/** 
 * 描述:SMS_MMS相关json输入的业务预处理接口
 * 
 */
public class SmsMmsTimeFormatPretreat extends PretreatServiceAbs{


	private static final long serialVersionUID = 2986169260493876557L;

	private static final AppLogger logger = AppLoggerFactory.getLogger(SmsMmsTimeFormatPretreat.class);
	
	
	public SmsMmsTimeFormatPretreat() {
	}
	
	
	
	@Override
	public <T> T pretreat(T t) throws AppException{  //mo_time 20170827114220
		QueueEntity queueE = (QueueEntity)t;
		String[] attr = queueE.getDataSplit();  //分割后的数据
		HashMap map = super.getMap();		
		// Both "mo_time" and "end_time_data" must be keys in the map, or unboxing the null result
		// throws NullPointerException.
		int moTimeIndex = (int) map.get("mo_time");
		int moTime_endIndex = (int) map.get("end_time_data");
		
		// For example, "20170819210000" becomes "2017-08-19 21:00:00". A value of any other length
		// leaves the target column as it came in, and a null value throws NullPointerException
		// here.
		if(attr[moTimeIndex].length() == 14){  //格式(yyyyMMddHHmmss)
			
			  String Date_1 = attr[moTimeIndex].substring(0, 4);        //年
			  String Date_2 = attr[moTimeIndex].substring(4, 6);        //月
			  String Date_3 = attr[moTimeIndex].substring(6, 8);        //日
			  String Date_4 = attr[moTimeIndex].substring(8, 10);       //时
			  String Date_5 = attr[moTimeIndex].substring(10, 12);      //分
			  String Date_6 = attr[moTimeIndex].substring(12, 14);     //秒
			  
			  attr[moTime_endIndex] = Date_1+"-"+Date_2+"-"+Date_3+" "+Date_4+":"+Date_5+":"+Date_6;  //yyyy-MM-dd HH:mm:ss
			 
		}
		
		// The same object that was passed in is returned.
		return t;
	}

    /**
     * Prints the converted form of a fixed timestamp without using pretreat or any record.
     */
    public static void main(String[] arg){

    	    String  as = "20170819210000";
    	    if(as.length() == 14){
   			  String Date_1 = as.substring(0, 4);
   			  String Date_2 = as.substring(4, 6);
   			  String Date_3 = as.substring(6, 8);
   			  String Date_4 = as.substring(8, 10);
   			  String Date_5 = as.substring(10, 12);
   			  String Date_6 = as.substring(12, 14);
   			   
   			  String bs = Date_1+"-"+Date_2+"-"+Date_3+" "+Date_4+":"+Date_5+":"+Date_6;
   			  System.out.println(bs);

    	    }
    	    

	}
	

}
