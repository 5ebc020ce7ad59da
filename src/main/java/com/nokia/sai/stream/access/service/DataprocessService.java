/*
 * Splits a queued raw line into fields and fills chosen fields from lookup tables keyed by the
 * line's topic or path.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.config.biz.access.TransformEntity;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class DataprocessService implements Serializable{
	
	private static final long serialVersionUID = 98247208402548341L;
	
	private static final AppLogger logger = AppLoggerFactory.getLogger(DataprocessService.class);
	

	//对数据进行分隔
	public void getDataSplite(String fieldSeparator,QueueEntity queueEntity,String round,int size)throws Exception {
		
		// The shared builder is cleared only at the end, so it must be blank on entry.
		StringBuilder sb = Constants.getLocalStringBuilder();
		sb.append(queueEntity.getData());
		// Pads size empty fields, quoted when round is set, so the split keeps them.
		for(int i=0;i<size;i++){
			if(round!=null&&!"".equals(round)){
				sb.append(fieldSeparator).append(round).append(round);
			}else{
				sb.append(fieldSeparator);
			}
		}

		String[] datas = null;
		if(round==null||"".equals(round)){
			queueEntity.setDataSplit(StringUtil.split(sb.toString(), fieldSeparator));
		}else{
			// Cutting on quote-separator-quote leaves the outer quotes on the first and last
			// pieces, which the next two lines strip: "a"|"b" padded once gives a, b and an empty
			// field.
			datas = StringUtil.split(sb.toString(),round+fieldSeparator+round);
			datas[0]=StringUtil.replace(datas[0], round, "");
			datas[datas.length-1] = StringUtil.replace(datas[datas.length-1], round, "");
			queueEntity.setDataSplit(datas);
		}
		sb.setLength(0);
	}

	//无meta数据，对该单个数据进行标识性的增加
	public void attrFunc4Nometa(String path,String topic,String[] attrDatas,List<TransformEntity> transforms)throws Exception{
		
		if(transforms==null) return;
		for(TransformEntity transformE:transforms){
			 int index = transformE.getIndex();
			 String type = transformE.getType();
			 HashMap<String, String> map = transformE.getMap();
			 String key = null;
			 if("topic".equalsIgnoreCase(type)){
				 key = topic;
			 }else if("path".equalsIgnoreCase(type)){
				 key = path;
			 }else{
				 // An unknown type, or a key absent from the map, ends the whole loop and skips
				 // later transforms.
				 return;
			 }
			 if(key!=null&&map.containsKey(key)){
				 String value = map.get(key);
				 attrDatas[index] = value;
			 }else{
				 return;
			 }
		}
		
	}
	
	
	
	
	
}
