/*
 * Derives voice-record columns from the calling number, called number and begin time, and writes
 * them in place into the split record. Province and operator come from prefix lookups in the
 * shared StaticGlobalControl.odmMap tables under keys "13" and "3". The other columns are string
 * reshaping of the same three inputs. The helpers return "" instead of throwing on bad input,
 * logging any exception they catch.
 */
package com.nokia.sai.stream.access.pretreat;

import com.nokia.sai.stream.access.abs.PretreatServiceAbs;
import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DoMesVoicePretreat extends PretreatServiceAbs {

	private static final long serialVersionUID = -6733744625356574069L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(DoMesVoicePretreat.class);
	 

	@Override
	public  <T> T pretreat(T t) throws AppException {
		QueueEntity queueE = (QueueEntity) t;
		String[] attr = queueE.getDataSplit();
		Map indexMap = super.getMap();
		
		// Each column index is read from the parent class's map by field name; a missing name
		// fails when it is unboxed.
		int callingIdx       = (Integer)indexMap.get("calling_number");
		int callingProvIdx        = (Integer)indexMap.get("calling_belong_prov");
		int calledIdx       = (Integer)indexMap.get("called_number");
		int calledProvIdx        = (Integer)indexMap.get("called_belong_prov");
		int beginTimeIdx = (Integer)indexMap.get("begin_time");
		int endTimeDataIdx = (Integer)indexMap.get("end_time_data");
		int callingFinalIdx = (Integer)indexMap.get("calling_number_final");
		int calledFinalIdx = (Integer)indexMap.get("called_number_final");
		int calledNumSubIdx = (Integer)indexMap.get("called_num_sub");
		int numLengthFiveIdx = (Integer)indexMap.get("is_num_lengthfive");
		int callingOperatorIdx = (Integer)indexMap.get("calling_belong_operator");
		int calledOperatorIdx = (Integer)indexMap.get("called_belong_operator");
		int esIdIdx = (Integer)indexMap.get("es_id");
		// Each output is derived from source columns, except is_num_lengthfive, which reads the
		// normalized numbers at callingFinalIdx and calledFinalIdx. Those two must be written before it.
		attr[callingProvIdx] = numProMethod(attr[callingIdx]);
		attr[calledProvIdx] = numProMethod(attr[calledIdx]);
		attr[endTimeDataIdx] = timeFormat(attr[beginTimeIdx]);
		attr[callingFinalIdx] = numberFormat(attr[callingIdx]);
		attr[calledFinalIdx] = numberFormat(attr[calledIdx]);
		attr[calledNumSubIdx] = numberSub(attr[calledIdx]);
		attr[numLengthFiveIdx] = isNumberAndLengFive(attr[callingFinalIdx],attr[calledFinalIdx]);
		attr[callingOperatorIdx] = numProOperator(attr[callingIdx]);
		attr[calledOperatorIdx] = numProOperator(attr[calledIdx]);
		// es_id joins calling number, called number and begin time with no separator between them.
		attr[esIdIdx] = getEsId(attr[callingIdx], attr[calledIdx],attr[beginTimeIdx]);
		
		return t;
		
	}
	
	public String getEsId(String callingNum,String calledNum,String begin_time){
		
		String destStr ="";
		destStr = callingNum+calledNum+begin_time;
		return destStr;
		
	}
	
	/**
	 * Looks up the operator for a number in the table under key "3". A 13-character number first
	 * loses its first two characters, then prefixes of length 3 up to 7 are tried, shortest first.
	 * The first hit returns the text before the first comma of the table value. For
	 * "8613912345678" it tries "139", then "1391", and so on. No hit, a missing table, or an
	 * exception from a short or null number gives "".
	 */
	public String numProOperator(String srcStr){
		Object2ObjectMap odmMaps = StaticGlobalControl.odmMap;
		String destStr = "";
		try{
			Object2ObjectMap odmMap=  (Object2ObjectMap)odmMaps.get("3");
			if(null != odmMap ){
				String srcStrFinal="";
				if(srcStr!="" && !"".equals(srcStr) && srcStr.length()==13) {
					srcStrFinal = srcStr.substring(2);
				} else if(srcStr!="" && !"".equals(srcStr)){
					srcStrFinal = srcStr;
				}
				// The do-while always tries the 3-character prefix once, even if the loop
				// condition would already fail. It then stops at prefix length 7 or at the input's
				// length.
				int n = 3;
				do{
					String index = srcStrFinal.substring(0, n);
					if(odmMap.containsKey(index)){
						String temp = (String)odmMap.get(index);
						String[] subsub = StringUtils.splitByWholeSeparatorPreserveAllTokens(temp, ",");
						return subsub[0];
					}
					n++;
				}while(n<srcStr.length() && n<8);
 
			}
		}catch(Exception e){
			logger.error("DoMesVoicePretreat error,", e);
		}
		
		return destStr;
	}
	
	/**
	 * Gives "2" when both numbers are an optional sign plus digits and each has at least five
	 * characters. Gives "1" when both are numeric but either is shorter, and "0" when either is
	 * non-numeric or empty. For "13912345678" and "10086" it gives "2"; with "110" as the second
	 * number it gives "1".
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
			return "0";
		}
		
		return destStr;
	}
	
	/**
	 * Same prefix lookup as numProOperator, but against the table under key "13"; its result fills
	 * the province columns.
	 */
	public String numProMethod(String srcStr){
		Object2ObjectMap odmMaps = StaticGlobalControl.odmMap;
		String destStr = "";
		try{
			Object2ObjectMap odmMap=  (Object2ObjectMap)odmMaps.get("13");
			if(null != odmMap ){
				String srcStrFinal="";
				if(srcStr!="" && !"".equals(srcStr) && srcStr.length()==13) {
					srcStrFinal = srcStr.substring(2);
				} else if(srcStr!="" && !"".equals(srcStr)){
					srcStrFinal = srcStr;
				}
				int n = 3;
				do{
					String index = srcStrFinal.substring(0, n);
					if(odmMap.containsKey(index)){
						String temp = (String)odmMap.get(index);
						String[] subsub = StringUtils.splitByWholeSeparatorPreserveAllTokens(temp, ",");
						return subsub[0];
					}
					n++;
				}while(n<srcStr.length() && n<8);

			}
		}catch(Exception e){
			logger.error("DoMesVoicePretreat error,", e);
		}
		
		return destStr;
	}
	
	/**
	 * Reformats a 14-character yyyyMMddHHmmss string to "yyyy-MM-dd HH:mm:ss" by fixed positions,
	 * without checking for digits. Any other length, or null, gives "".
	 */
	public String timeFormat(String srcStr){
		String destStr = "";
		try{
			if(srcStr.length() == 14){
				String year = srcStr.substring(0, 4);
				String month = srcStr.substring(4, 6);
				String day = srcStr.substring(6, 8);
				String hour = srcStr.substring(8, 10);
				String minute = srcStr.substring(10, 12);
				String second = srcStr.substring(12, 14);
				destStr = year+"-"+month+"-"+day+" "+hour+":"+minute+":"+second;
			}
		}catch(Exception e){
			logger.error("DoMesVoicePretreat error,", e);
		}
		
		return destStr;
	}
	
	/**
	 * A 13-character number drops its first two characters, so "8613912345678" becomes
	 * "13912345678". Other non-empty numbers pass unchanged, and null gives "" after a logged
	 * exception.
	 */
	public String numberFormat(String srcStr){
		String destStr = "";
		try{
			if(srcStr!="" && !"".equals(srcStr) && srcStr.length()==13) {
				destStr = srcStr.substring(2);
			} else if(srcStr!="" && !"".equals(srcStr)){
				destStr = srcStr;
			}
		}catch(Exception e){
			logger.error("DoMesVoicePretreat error,", e);
		}
		
		return destStr;
	}
	
	/**
	 * Takes seven digits: characters 2 to 8 of a 13-character number, or 0 to 6 of an 11-character
	 * one. So "8613912345678" and "13912345678" both give "1391234"; any other length gives "".
	 */
	public String numberSub(String srcStr){
		String destStr = "";
		try{
			if(srcStr!="" && !"".equals(srcStr) && srcStr.length() == 13){
				destStr = srcStr.substring(2,9);
			}else if(srcStr!="" && !"".equals(srcStr)){
				if(srcStr.length()==11){
					destStr = srcStr.substring(0,7);
				}
			}
		}catch(Exception e){
			logger.error("DoMesVoicePretreat error,", e);
		}
		
		return destStr;
	}
}
