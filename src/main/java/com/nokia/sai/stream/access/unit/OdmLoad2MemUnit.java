/*
 * Loads a list of local ODM files into memory through DimloadHandle and then marks the ODM load as
 * done. doMessage arms a flag on an HDFS reload notice. trigger then warns once a minute until
 * execute runs, and execute clears the flag.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.service.DimloadHandle;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.File;
import java.util.List;

public class OdmLoad2MemUnit  extends ItemUnit implements MessageHandler, Trigger {
	private static final long serialVersionUID = -3245725250957541560L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(OdmLoad2MemUnit.class); 
	private boolean loadFlag = false;
	/**
	 * Held in milliseconds here, matching the 60*1000 threshold in trigger.
	 */
	private long startTime = TimerUtil.currentTimeMillis;

	public void init() throws AppException {
		logger.info("OdmLoad2MemUnit init()!");
	}

	@Override
	public void prepare() throws AppException {
		logger.info("OdmLoad2MemUnit prepare()!");
	}

	public void trigger(UnitNode unitNode) throws AppException {
		if(loadFlag && (TimerUtil.currentTimeMillis - startTime)>60*1000){
			startTime = TimerUtil.currentTimeMillis;
			logger.warn("OdmLoad2MemUnit waiting for odm file load to memory...");
		}
	}
	
	public void doMessage(MessageEntity message) throws AppException {
		if ("stream.config.reload".equalsIgnoreCase(message.getTopicName())
				&& message.getMessage().startsWith("odm.reload:hdfs") 
				&& StaticGlobalControl.DB_STATUS >= 0) {
			loadFlag=true;
		}
	}

	@Override
	public Object execute(Object data) {
		loadFlag=false;
		// data must be a List of File, which is the type OdmLoad2LocalUnit.execute returns.
		@SuppressWarnings("unchecked")
		List<File> list = (List<File>) data;
		// An empty list skips loading but still sets the load status below.
		if(list.size()>0){
			try{
			DimloadHandle dimloadHandle = new DimloadHandle();
			dimloadHandle.dimLoadFile2Mem(list);
			}catch (Exception e) {
				logger.error("OdmLoad2MemUnit execute error,",e);
				// The original exception is only logged; the rethrown RuntimeException carries no
				// cause or message.
				throw new RuntimeException();
			}
		}
		StaticGlobalControl.odmLoadStatus = true;
		return null;
	}
}
