/*
 * Fills fields of a split record with values looked up from the batch's topic or path. doPrepare
 * must run first to capture the per-service HandleEntity configs. doExecute then picks the config
 * by the batch's service name and passes the split array and that config's transforms to
 * attrFunc4Nometa. attrFunc4Nometa writes the mapped values into the array that getDataSplit
 * returned, and doExecute returns the same QueueEntity.
 */
package com.nokia.sai.stream.access.abs.service;

import com.nokia.sai.stream.access.abs.AbsStep;
import com.nokia.sai.stream.access.context.BatchParameters;
import com.nokia.sai.stream.access.context.StepContext;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.config.biz.access.HandleEntity;
import com.nokia.sai.stream.core.config.biz.access.TransformEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.HashMap;
import java.util.List;

public class DataDerivedNometa extends AbsStep{
	private static final long serialVersionUID = 3094082821239625484L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(DataDerivedNometa.class);
	/**
	 * Maps a service name to its handling config, taken from the StepContext in doPrepare. It
	 * stays null until then, so a doExecute call before doPrepare ends in an AppException.
	 */
	private HashMap<String, HandleEntity> handleConfigs;
	@Override
	public void init() throws AppException {}


	/**
	 * 前处理，主要是初始化成员变量
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void doPrepare(StepContext stepContext) throws AppException {
		this.handleConfigs = stepContext.getHandleConfigs();
	}

	@SuppressWarnings("unchecked")
	@Override
	public QueueEntity doExecute(BatchParameters info, QueueEntity queueEntity) throws AppException {

		String serviceName = info.getServiceName();
		try {
			HandleEntity handleConfig = handleConfigs.get(serviceName);
			if(handleConfig==null){
				throw new Exception("serviceName:"+serviceName+" get handleConfig error!");
			}
			String path = info.getPath();
			String topic = info.getTopic();
			List<TransformEntity> transforms = handleConfig.getTransforms();
			// With no transforms configured, the record passes through unchanged.
			if(transforms==null||transforms.size()==0){
				return queueEntity;
			}
			attrFunc4Nometa(path, topic, queueEntity.getDataSplit(),transforms);

		} catch (Exception e) {
			// Any failure in the try, including a missing config or a transform index outside the
			// split array, leaves here as an AppException that carries only the service name.
			throw new AppException("DataDerivedNometa error,service:"+serviceName);
		}
		return queueEntity;
	}

	public void attrFunc4Nometa(String path,String topic,String[] attrDatas,List<TransformEntity> transforms) throws Exception{
		if(transforms==null){
			return;
		}

		// Example: a transform of type topic with index 3 and map {t1=A}, given topic t1, sets
		// attrDatas[3] to A. A type other than topic or path ends the loop, so later transforms
		// are skipped.
		for(TransformEntity transformE:transforms){
			String key = "";
			int index = transformE.getIndex();
			String type = transformE.getType();
			HashMap<String, String> map = transformE.getMap();
			if("topic".equalsIgnoreCase(type)){
				key=topic;
			}else if("path".equalsIgnoreCase(type)){
				key=path;
			}else{
				return;
			}			
			// stop at the first transform whose key has no mapping
			if(key==null||!map.containsKey(key)){
				return;
			}
			String value = map.get(key);
			attrDatas[index] = value;
		}

	}

}
