/*
 * Starts the database scan that drives redo work. init reads the scan period from
 * access.redoScanDB.periodSeconds, defaulting to 60 seconds. prepare wraps the grouping from
 * setGrouping in a list and starts a thread named ScanDBThread-RUN that runs a ScanDBThread with
 * that list and period, so setGrouping must run before prepare. execute does no work and returns
 * null, and doMessage only records start, pause or stop in msgType.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.inputer.ScanDBThread;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.GroupingHandle;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 重发读取类
 *
 */
public class RedoInputUnit extends ItemUnit implements GroupingHandle, MessageHandler{
    private static final long serialVersionUID = 1L;
    private final static AppLogger logger = AppLoggerFactory.getLogger(RedoInputUnit.class);
    private IGrouping grouping;
    private List<IGrouping> groupings;
    protected volatile int msgType = 0;
    private boolean startRedoFlag = false;
    /**
     * Static, so thread start-up in prepare is serialized across all instances in the JVM.
     */
    private static final Lock lock = new ReentrantLock();
	private int scanDBperiodSec = 60;
    
	@Override
	public void init() throws AppException {
		logger.info("RedoInputUnit init!");
		
		try {
			// Set before the period is parsed, so it is true whenever init returns normally. A
			// non-numeric period makes Integer.valueOf throw, and init fails with AppException.
			startRedoFlag = true;
			if(GlobalConfig.getConfigByKey("access.redoScanDB.periodSeconds") != null){
				scanDBperiodSec = Integer.valueOf(GlobalConfig.getConfigByKey("access.redoScanDB.periodSeconds"));
			}
		} catch (Exception e) {
			throw new AppException("RedoInputUnit get AccessServiceConfigParser  err!",e);
		}
		
	}

	@Override
	public void prepare() throws AppException {
		logger.info("RedoInputUnit prepare");
		if (startRedoFlag) {
			try{
				lock.lock();
				// A fresh list holds the single grouping; a null grouping is passed on as a null
				// element.
				groupings = new ArrayList<IGrouping>();
				groupings.add(grouping);
			    ScanDBThread scanDBThread = new ScanDBThread(groupings,scanDBperiodSec);
			    Thread t = new Thread(scanDBThread, "ScanDBThread-RUN");
			    t.start();
			}finally{
				lock.unlock();
			}			
		}

		
	}

	@Override
	public void doMessage(MessageEntity message) throws AppException {
		if ("stream.inputer.handle".equalsIgnoreCase(message.getTopicName())) {
			if ("start".equalsIgnoreCase(message.getMessage())) {
				msgType = 0;// 开始
			} else if ("pause".equalsIgnoreCase(message.getMessage())) {
				msgType = 1;// 暂停
			} else if ("stop".equalsIgnoreCase(message.getMessage())) {
				msgType = 2;// 停止
			}
		}
	}

	@Override
	public void setGrouping(IGrouping grouping) {
		this.grouping = grouping;
	}
	

	@Override
	public Object execute(Object data) {
		return null;
	}

}
