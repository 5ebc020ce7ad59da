/*
 * Counts every input line per source code and, every 60 seconds, logs at info level how many lines
 * and how many MB each source sent, then resets. One shared instance from getInstance is fed
 * through exeLine, while a thread started at class loading calls print, and both take the same
 * lock.
 */
package com.nokia.sai.stream.engine.service;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InputerStatisticsService {
    private static final AppLogger                        logger = AppLoggerFactory.getLogger(InputerStatisticsService.class);

    private static InputerStatisticsService single = new InputerStatisticsService();

    private void print() {
        try {
            lock.lock();
            for (String sourceCode : bussStatisticsInfoMap.keySet()) {
                BussStatisticsInfo bussStatisticsInfo = bussStatisticsInfoMap.get(sourceCode);
                logger.info("input data statistics groupBySourceCode: " + "sourceCode = " + sourceCode + "; lines = "
                        + bussStatisticsInfo.getCount() + " ; " + "size = " + String.format("%.2f", bussStatisticsInfo.getSize() / 1024.0 / 1024.0)
                        + " MB; " + "cost = 60s");
            }
            // A new map starts the next 60-second window, and sources silent in that window
            // produce no log line.
            bussStatisticsInfoMap = new HashMap<String, BussStatisticsInfo>();
        } finally {
            lock.unlock();
        }
    }

    private Map<String, BussStatisticsInfo> bussStatisticsInfoMap = new HashMap<String, BussStatisticsInfo>();

    static {
        // Each pass sleeps one minute and then reports; an interrupt only ends that sleep early.
        Thread printThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(60000L);
                    } catch (InterruptedException e) {
                    }
                    single.print();
                }
            }
        }, "statistics_groupBySourceCode_Debug");

        printThread.start();

    }

    public static InputerStatisticsService getInstance() {
        return single;
    }

    public InputerStatisticsService() {
    }

    final Lock lock = new ReentrantLock();

    public void exeLine(String sourceCode, String line) {
        try {
            lock.lock();
            // The lock is held across check and add, so a concurrent print cannot replace the map
            // in between and drop the line.
            if (!bussStatisticsInfoMap.containsKey(sourceCode)) {
                bussStatisticsInfoMap.put(sourceCode, new BussStatisticsInfo());
            }
            bussStatisticsInfoMap.get(sourceCode).add(line);
        } finally {
            lock.unlock();
        }
    }
}
