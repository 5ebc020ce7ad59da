/*
 * Raises a shared flag after each sleep of timePeriod milliseconds, forever. Pollers read it with
 * isFlag, and it stays true until a caller clears it with setFlag(false).
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

public class TimerThread implements Runnable{
	private static final AppLogger logger = AppLoggerFactory.getLogger(TimerThread.class);
	private Long timePeriod = 60*60*1000l;
	private volatile boolean flag = false;
	
	public TimerThread(Long timePeriod){
		this.timePeriod = timePeriod;
	}
	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(timePeriod);
			} catch (InterruptedException e) {
				logger.error("TimerThread error!"+e);
				e.printStackTrace();
			}
			// Runs even when the sleep is interrupted, so an interrupt raises the flag early.
			this.setFlag(true);
		}
	}
	public boolean isFlag() {
		return flag;
	}
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
}
