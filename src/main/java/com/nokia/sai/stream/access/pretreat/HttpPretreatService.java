/*
 * Rewrites the CITY column of a record from "0416" to "021" in place, using the column index from
 * the parent class's map; every other value is left unchanged.
 */
package com.nokia.sai.stream.access.pretreat;

import com.nokia.sai.stream.access.abs.PretreatServiceAbs;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.exception.AppException;

import java.util.HashMap;

public class HttpPretreatService extends PretreatServiceAbs {

	private static final long serialVersionUID = 4745912437115447607L;
	

	@Override
	public  <T> T pretreat(T t) throws AppException {
		QueueEntity queueE = (QueueEntity) t;
		String[] attr = queueE.getDataSplit();
		HashMap<String,Integer> indexMap = super.getMap();
		
		// A missing CITY entry makes this unboxing throw NullPointerException.
		int index = indexMap.get("CITY");
		
		if ("0416".equals(attr[index])){
			attr[index] ="021";
		}
		
		return t;
		
	}
	
}
