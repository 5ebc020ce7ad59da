/*
 * Background task that, about once a second, calls trigger on every registered
 * BlockingQueueGrouping so that partly filled batches are flushed by age.
 */
package com.nokia.sai.stream.core.framework.grouping;

import com.nokia.sai.stream.core.framework.grouping.abs.BlockingQueueGrouping;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class GroupingTrigger implements Runnable{
	private final static AppLogger logger = AppLoggerFactory.getLogger(GroupingTrigger.class);
	private List<BlockingQueueGrouping> groupingList = new ArrayList<BlockingQueueGrouping>();

	@Override
	public void run() {
		// Loops forever: exceptions, including an interrupt during sleep, are logged and the loop
		// continues.
		while(true){
			try {
				Thread.sleep(1000);
				triggerAll();
			} catch (Exception e) {
				logger.error("GroupingTrigger execute trigger error ! ", e);
			}
		}
	}
	
	/**
	 * triggerAll and addGrouping both lock this object, so a grouping added while the list is
	 * being walked cannot disturb the iteration.
	 */
	public synchronized void triggerAll() {
		for(BlockingQueueGrouping grouping : groupingList){
			grouping.trigger();
		}
	}
	
	public synchronized void addGrouping(BlockingQueueGrouping grouping){
		groupingList.add(grouping);
	}

}
