/*
 * Merges each batch of InOutEntity records into one record per bizCode: the first record seen for
 * a bizCode is kept, and every later record with that code is folded into it through combine. The
 * map is emptied after each call, so merging never spans batches, and the merged records come back
 * in HashMap order, not input order.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按bizCode合并批量数据的Unit
 */
public class ExCounterDistributeUnit extends BatchUnit {
	private static final AppLogger logger = AppLoggerFactory.getLogger(ExCounterDistributeUnit.class);
	private static final long serialVersionUID = 4049054141982002537L;
	
	/**
	 * Working map for a single execute call, empty between calls.
	 */
	private Map<String, InOutEntity> inOutDataEntityMap;
	
	public ExCounterDistributeUnit(){
		inOutDataEntityMap = new HashMap<String,InOutEntity>();
	}

	@Override
	public void init() throws AppException {		
	}

	@Override
	public void prepare() throws AppException {
	}

	@Override
	public Collection<?> execute(Collection<?> datas) {
		// The kept record per bizCode is the input object itself, so combine changes records from
		// the incoming batch.
		List<InOutEntity> singleDatas = (List<InOutEntity>) datas;
		List<InOutEntity> multiDatas = new ArrayList<InOutEntity>();
		for(InOutEntity inOutDataEntity : singleDatas){
			InOutEntity rawInOutEntity = inOutDataEntityMap.get(inOutDataEntity.getBizCode());
			if(rawInOutEntity == null){
				//该biz在本批次的第一条数据
				inOutDataEntityMap.put(inOutDataEntity.getBizCode(), inOutDataEntity);
			}else{
				//同一biz下的数据合并到第一条数据中
				rawInOutEntity.combine(inOutDataEntity);
			}
		}
		multiDatas.addAll(inOutDataEntityMap.values());
		inOutDataEntityMap.clear();
		return multiDatas;
	}

}
