/*
 * Switches the active database when a command comes on the "stream.config.reload" topic or appears
 * in a command file under the configured root path. trigger checks for that file once per period
 * and only while StaticGlobalControl.DB_STATUS is zero or more; doMessage applies a "reload:db"
 * message at once. Both routes end in the same mapping: START commands make DB_STATUS negative,
 * and END commands make it positive and call DataSourceResource.dbConverter for the chosen side. A
 * static lock, shared by every instance, is held while the file is read and applied.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.durid.DataSourceResource;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DbReloadUnit extends ItemUnit implements MessageHandler, Trigger {
	
	private static final long serialVersionUID = 1L;
	
	private static final AppLogger logger = AppLoggerFactory
			.getLogger(DbReloadUnit.class);
	
	/**
	 * Defaults to ten minutes; init replaces it with the config value times 10 seconds, so a value
	 * of 60 gives 600000 ms.
	 */
	private Long accessReloadDbMq = 10 * 60 * 1000L; //10min
	private String rootPath = null;
	private long dbMqStartTime = TimerUtil.currentTimeMillis;
	private boolean dbReloadFlag = false;
	
	//加锁
	private static final Lock lock = new ReentrantLock();
	

	@Override
	public void init() throws AppException {
		logger.info("DbReloadUnit.init()");
		try{
			if(GlobalConfig.getConfigByKey("conf.rootPath")!=null)				rootPath = GlobalConfig.getConfigByKey("conf.rootPath");
			// rootPath stays null if not configured, and the file check then looks for
			// "null/mq.txt".
			if(GlobalConfig.getConfigByKey("access.reload.db.mq")!=null) accessReloadDbMq = Long.parseLong(GlobalConfig.getConfigByKey("access.reload.db.mq"))*10*1000L;
					
		}catch(Exception e){
			logger.error("DbReloadUnit.init() get GlobalConfig->access.dimension.reloadPeriodHours or access.key.reloadPeriodHours err", e);
		}
	}

	@Override
	public void prepare() throws AppException {
		logger.info("DbReloadUnit.prepare()!");
	}
	

	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		// File checks wait while DB_STATUS is negative, so an END command in the file is not read
		// during a START state; doMessage can still end it.
		if((TimerUtil.currentTimeMillis - dbMqStartTime) >= accessReloadDbMq
				&& StaticGlobalControl.DB_STATUS >= 0) {
			dbReloadFlag = true;
			dbMqStartTime = TimerUtil.currentTimeMillis;
		}
		
		if(dbReloadFlag) {
			// Cleared before the call, so a failed check waits for the next period.
			dbReloadFlag = false;
			reloadDbMq();
		}
		
	}
	
	private void reloadDbMq() {
		lock.lock();
		String path = rootPath + "/mq.txt";
		File file = new File(path);
		if (!file.exists()) {
			lock.unlock();
			return;
		}
		
		BufferedReader br = null;
		FileInputStream fis = null;
		InputStreamReader isr = null;
		try {
			fis = new FileInputStream(file);
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);
			// Only the first line is read. An empty file gives null, and the switch throws on it,
			// which the catch logs.
			String text = br.readLine();
			logger.info("reloadDb ={}", text);
			reloadDbMq(text);
		} catch (Exception e) {
			logger.error("DbReloadUnit.reloadDbMq is error,", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ioe) {
					logger.error("DbReloadUnit.reloadDbMq close error,", ioe);
				}
			}
			lock.unlock();
		}
		
		// The file is removed after the lock is released, whether or not applying it worked, so a
		// command is acted on at most once.
		file.delete();
	}
	

	@Override
	public void doMessage(MessageEntity message) throws AppException {
		
		if("stream.config.reload".equalsIgnoreCase(message.getTopicName()) 
				&& message.getMessage().startsWith("reload:db")){
			String msg = message.getMessage();
			logger.info("reload msg="+msg);
			
			try {
				// Unlike the file check, this path ignores DB_STATUS and does not take the lock.
				reloadDbMq(msg);
			} catch (Exception e) {
				logger.error("", e);
			}
		}
	}
	
	private void reloadDbMq(String msg) {
		// Unknown commands are only logged and leave DB_STATUS as it was.
		switch(msg){
		case "reload:db:A-B:START":
			StaticGlobalControl.DB_STATUS = -1;
			break;
		case "reload:db:A-B:END":
			StaticGlobalControl.DB_STATUS = 1;
			DataSourceResource.dbConverter("1");
			break;
		case "reload:db:B-A:START":
			StaticGlobalControl.DB_STATUS = -2;
			break;
		case "reload:db:B-A:END":
			StaticGlobalControl.DB_STATUS = 2;
			DataSourceResource.dbConverter("2");
			break;
		default:
			logger.error("error msg code="+msg);
		}
	}

	@Override
	public Object execute(Object data) {
		return null;
	}

}
