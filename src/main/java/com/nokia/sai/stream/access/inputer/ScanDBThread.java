/*
 * Polls the database for redo tasks every scanDBperiodSec seconds, sends each task to every
 * grouping, then updates its status in the database. Messages on stream.inputer.handle switch the
 * loop between running (0), paused (1, rechecked every second) and stopped (2). When DB_STATUS
 * turns negative during a scan, task oids are queued in oidList, and their status updates are
 * applied at the start of the next scan that finds a non-negative status.
 */
package com.nokia.sai.stream.access.inputer;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.entity.ErrorFileEntity;
import com.nokia.sai.stream.access.service.RedoTaskDBOperator;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ScanDBThread implements Runnable, MessageHandler {
	private static final AppLogger logger = AppLoggerFactory.getLogger(ScanDBThread.class);

	/**
	 * Written by doMessage on the message-service thread and read by the loop thread, hence
	 * volatile.
	 */
	protected volatile int msgType = 0;

	private List<IGrouping> groupings;
	
	private int scanDBperiodSec = 60; // 60s
	
	private List<Long> oidList = new ArrayList<Long>();
	
	private RedoTaskDBOperator dBOperator = new RedoTaskDBOperator();

	public ScanDBThread(List<IGrouping> groupings, int scanDBperiodSec) {
		this.groupings = groupings;
		this.scanDBperiodSec = scanDBperiodSec;
	}

	public void doMessage(MessageEntity message) throws AppException {
		if ("stream.inputer.handle".equalsIgnoreCase(message.getTopicName())) {
			if ("start".equalsIgnoreCase(message.getMessage())) {
				msgType = 0;
			} else if ("pause".equalsIgnoreCase(message.getMessage())) {
				msgType = 1;
			} else if ("stop".equalsIgnoreCase(message.getMessage())) {
				msgType = 2;
			}	
		}
	}

	public void run() {
		// Stop is checked only between iterations, so exiting can take up to one scan period.
		while (msgType != 2) {
			if (msgType == 1) {
				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				continue;
			}	
			try {
				execute();
				// The period is converted to milliseconds, e.g. 60 s becomes 60,000 ms.
				Thread.sleep(scanDBperiodSec * 1000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and ends the thread.
				Thread.currentThread().interrupt();
				return;
			} catch (Exception e) {
				logger.error("ScanDBThread",e);
			}
		}
	}
	

	public void execute() throws Exception	{
		if(StaticGlobalControl.DB_STATUS < 0){
			return;
		}
		// Applies status updates deferred from an earlier scan before fetching new tasks.
		if (oidList.size() > 0) {
			for(Long oid : oidList) {
				dBOperator.updateStatus(oid);
				logger.info("Log status update,oid:{}",oid);
			}		
			oidList.clear();
		}
		List<ErrorFileEntity> errorEntityList = dBOperator.getRedoLog();
		
		for (ErrorFileEntity errorEntity : errorEntityList) {
			// 广播redoTask
			if (errorEntity != null) {
				// Each task is sent to every grouping before its status changes, so an exception
				// from send leaves the status as it was, and run logs the error.
				for (IGrouping grouping : groupings) {
					grouping.send(errorEntity);
				}
			}
			if (errorEntity == null) {
				continue;
			}
			// If the database went down during this scan, the oid is kept for the next scan
			// instead of being updated now.
			if(StaticGlobalControl.DB_STATUS < 0){
				oidList.add(Long.valueOf(errorEntity.getOid()));
				logger.info("oidListadd:" + errorEntity.getOid());
			}else{
				dBOperator.updateStatus(errorEntity.getOid());
			}
		}
		
	}
	
}
