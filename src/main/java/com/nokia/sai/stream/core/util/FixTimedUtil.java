/*
 * Thread body that sleeps fixtime seconds and then calls the service's updateFlag, repeating until
 * interrupted. Other exceptions are logged and the loop continues.
 */
package com.nokia.sai.stream.core.util;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.FixTimedUpdateService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

/**
 * define some actions that synchronize operation run periodically.
 */
public class FixTimedUtil implements Runnable {

	private final AppLogger logger = AppLoggerFactory.getLogger(FixTimedUtil.class);

	/**
	 * Period time, value is second.
	 */
	public static volatile long fixtime = 0;

	/**
	 * Service class action.
	 */
	public FixTimedUpdateService obj;

	public FixTimedUtil(FixTimedUpdateService obj, long fixtime) {
		// fixtime is static, so a new instance changes the period of every running loop from its
		// next sleep on.
		FixTimedUtil.fixtime = fixtime;
		this.obj = obj;
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(fixtime * 1000);
				obj.updateFlag();
			} catch (InterruptedException e) {
				// Restores the interrupt status and ends the loop.
				Thread.currentThread().interrupt();
				return;
			} catch (Exception e) {
				logger.error("TimerUtil InterruptedException", e);
			}
		}

	}
}
