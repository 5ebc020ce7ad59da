/*
 * Derives columns for a voice record from the calling number, called number and begin time, and
 * writes them in place into the split record. The derived columns are event time, masked numbers,
 * number prefixes, an id, a numeric HLR value and a formatted end time. Column positions come from
 * the parent class's map by field name. No shared lookup table is read here.
 */
package com.nokia.sai.stream.access.pretreat;

import com.nokia.sai.stream.access.abs.PretreatServiceAbs;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InterVoiceTimePretreat extends PretreatServiceAbs {

	private static final long serialVersionUID = 2986169260493876557L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(InterVoiceTimePretreat.class);
	 

	@Override
	public  <T> T pretreat(T t) throws AppException {
		QueueEntity queueE = (QueueEntity) t;
		String[] attr = queueE.getDataSplit();
		HashMap indexMap = super.getMap();
		
		int beginTimeIdx       = (Integer)indexMap.get("callbegintime");
		int endTimeDataIdx        = (Integer)indexMap.get("end_time_data");
		
		int callingIdx       = (Integer)indexMap.get("callingnumber");
		int calledIdx       = (Integer)indexMap.get("callednumber");
		// Reads the same field as beginTimeIdx, so both indexes point to one column.
		int callBeginTime = (Integer)indexMap.get("callbegintime");
        int esIdIdx       = (Integer)indexMap.get("es_id");
        
        int numLengthFiveIdx       = (Integer)indexMap.get("is_num_lengthfive");
        int calledNumSubIdx       = (Integer)indexMap.get("called_num_sub");
        
        int calledSubIdx       = (Integer)indexMap.get("called_sub");
        int eventTimeIdx       = (Integer)indexMap.get("event_time");
        int fuzzyCallingIdx       = (Integer)indexMap.get("fuzzy_calling");
        int fuzzyCalledIdx       = (Integer)indexMap.get("fuzzy_called");
        int callingHlrIdx       = (Integer)indexMap.get("callinghlr");
        
        
        // event_time gets a plain copy of the raw begin time, not the formatted value.
        attr[eventTimeIdx] = attr[beginTimeIdx];
        
        attr[numLengthFiveIdx] = isNumberAndLengFive(attr[callingIdx],attr[calledIdx]);
        attr[calledNumSubIdx] = numberSub(attr[calledIdx]);
        attr[esIdIdx]  = getEsId(attr[callingIdx],attr[callBeginTime],attr[calledIdx]);
        attr[calledSubIdx] = calledSub(attr[calledIdx]);
        attr[fuzzyCallingIdx] = Fuzzification(attr[callingIdx]);
        attr[fuzzyCalledIdx] = Fuzzification(attr[calledIdx]);
        // Reads and overwrites the same column, so a second pass over one record parses an already
        // normalized value.
        attr[callingHlrIdx] = getcallinghlr(attr[callingHlrIdx]);
		// A begin time that is not 14 characters long leaves end_time_data unchanged.
		if(attr[beginTimeIdx].length() == 14){
			String year = attr[beginTimeIdx].substring(0, 4);
			String month = attr[beginTimeIdx].substring(4, 6);
			String day = attr[beginTimeIdx].substring(6, 8);
			String hour = attr[beginTimeIdx].substring(8, 10);
			String minute = attr[beginTimeIdx].substring(10, 12);
			String second = attr[beginTimeIdx].substring(12, 14);
			attr[endTimeDataIdx] = year+"-"+month+"-"+day+" "+hour+":"+minute+":"+second;
		}
		
		return t;
		
	}
	
	/**
	 * Parses the trimmed value as an Integer and prints it back, which drops leading zeros and a
	 * plus sign: " 0123 " becomes "123". Blank input gives "". A non-numeric or out-of-range value
	 * throws NumberFormatException out of pretreat, and null throws at trim.
	 */
	public String getcallinghlr(String str){
		String result = "";
		String strtmp = str.trim();
		if(null != strtmp && !strtmp.equals("")){
			Integer tempstr = Integer.valueOf(strtmp);
			result = String.valueOf(tempstr);
		}else{
			return result;
		}
		return result;
	}
	
	/*
	 号码模糊化：将号码后四位替换为****，不足四位则原样返回
	 */
	 public String  Fuzzification(String str){
		 // For "13912345678" this gives "1391234****".
		 String result = "";
		 if (null != str&& !"".equals(str)&& str.length() >= 4)
		 result = str.substring(0, (str.length() - 4)) + "****";
		 else{
			 return str;
		 }
		 return result;
	 }
	
	/**
	 * An 11-character number starting with "1" keeps its first three and last four characters, so
	 * "13912345678" becomes "1395678". Anything else gives "0", and null throws.
	 */
	public String  calledSub(String called){
		String result = called;
		if(result.length() == 11 && result.startsWith("1")){
			result = result.substring(0,3)+result.substring(7,11);
			return result;
		} else {
			return "0";
		}
	}
	
	/**
	 * Joins calling number, begin time and called number, in that order, without a separator.
	 */
	public String getEsId(String callingnumber,String callbegintime,String callednumber){
		String destStr = "";
		destStr = callingnumber+callbegintime+callednumber;
		return destStr;
		
	}

	/**
	 * Only an 11-character number gives its first seven characters. Every other length gives "",
	 * and so does null, after a logged exception.
	 */
	public String numberSub(String srcStr){
		String destStr = "";
		try{
			if(srcStr!="" && !"".equals(srcStr) && srcStr.length()==11) {
				destStr = srcStr.substring(0,7);
			}
		}catch(Exception e){
			logger.error("InterVoiceTimePretreat error,", e);
		}
		
		return destStr;
	}
	
	/**
	 * Returns "2" when both numbers are sign-plus-digits of at least five characters, "1" when
	 * both are numeric but either is shorter, and "0" when either is non-numeric. An empty input
	 * gives "-1" here.
	 */
	public String isNumberAndLengFive(String srcStr1,String srcStr2){
		String destStr = "";
		if(srcStr1!="" && !"".equals(srcStr1) && srcStr2!="" && !("".equals(srcStr2))){
			Pattern pattern =  Pattern.compile("^[-\\+]?[\\d]*$");
			// 取得比较对象的文本 
			Matcher isNum1 = pattern.matcher(srcStr1);
			Matcher isNum2 = pattern.matcher(srcStr2);
			if(isNum1.matches() && isNum2.matches()){  
				if(srcStr1.length() >= 5 && srcStr2.length() >= 5){
					destStr = "2";
				}else{
					destStr = "1";
				}
			}else{
				destStr = "0";
			}
		}else{
			return "-1";
		}
		
		return destStr;
	}
}
