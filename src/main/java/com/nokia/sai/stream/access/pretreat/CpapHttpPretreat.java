/*
 * Fills derived columns of a split record in place. The domain column gets the URL column reduced
 * to a domain, the es_id column is set from getEsId, and both app type columns get defaults when
 * both are empty. Column positions come from the parent class's index map, keyed by field name.
 */
package com.nokia.sai.stream.access.pretreat;

import com.nokia.sai.stream.access.abs.PretreatServiceAbs;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.HashMap;

public class CpapHttpPretreat extends PretreatServiceAbs {

	private static final long serialVersionUID = 7501623333240909665L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(PretreatServiceAbs.class);
	 

	@Override
	public  <T> T pretreat(T t) throws AppException {
		QueueEntity queueE = (QueueEntity) t;
		String[] attr = queueE.getDataSplit();
		HashMap indexMap = super.getMap();
		
		// A field name missing from the index map makes the unboxing throw NullPointerException.
		int index       = (Integer)indexMap.get("url");
		int dest        = (Integer)indexMap.get("url_domain");
		int apptype  	= (Integer)indexMap.get("app_type");
		int appsubtype	= (Integer)indexMap.get("app_subtype");
		
		int esid  		= (Integer)indexMap.get("es_id");
		
		attr[dest] = getDomain(attr[index]);
		attr[esid] = getEsId();
		
		// Defaults apply only when both type fields are null or empty; if either has a value, both
		// stay as they are.
		if((null==attr[apptype]||attr[apptype].equals("")) && (null==attr[appsubtype]||attr[appsubtype].equals("")) ){
			attr[apptype] = "1";
			attr[appsubtype] = "2";
		}
		
		
		return t;
		
	}
	
	private String getEsId(){
		
		
		
		return null;
		
	}
	
	/**
	 * KPI域名处理,取url
	 * @param url
	 * @return
	 */
	private String getDomain(String url){
		//3312http://www.bai.cn/
		String domain = url.replace("http://", "");
		if(domain.indexOf("?")>=0 ){
			domain = domain.substring(0,domain.indexOf("?"));
		}
		return domain;

	}
	
	public static void main(String[] arg){
		String url= "3312http://www.bai.cn/";
		System.out.println(new CpapHttpPretreat().getDomain(url));
	}
}
