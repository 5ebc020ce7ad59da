/*
 * Collects rejected input lines per source code and, every 60 seconds, logs each source's line
 * count, size in MB and up to ten sample lines at error level, then starts a fresh window. One
 * shared instance comes from getInstance, and a thread started when the class loads drives the
 * periodic report. exeLine and print take the same lock, so lines added during a report go into
 * the next window.
 */
package com.nokia.sai.stream.engine.service;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ErrorStatisticsService {
    private static final AppLogger                        logger = AppLoggerFactory.getLogger(ErrorStatisticsService.class);

    /**
     * Created before the static block runs, so the print thread always sees a non-null instance.
     */
    private static ErrorStatisticsService single = new ErrorStatisticsService();

    private void print() {
        try {
            lock.lock();
            for (String sourceCode : bussStatisticsInfoMap.keySet()) {
                ErrorBussStatisticsInfo bussStatisticsInfo = bussStatisticsInfoMap.get(sourceCode);
                // Size is the character total divided by 1024 twice, e.g. 1,572,864 characters
                // prints as "1.50".
                String baseError = "input error data statistics groupBySourceCode: " + "sourceCode = " + sourceCode + "; lines = "
                        + bussStatisticsInfo.getCount() + " ; " + "size = " + String.format("%.2f", bussStatisticsInfo.getSize() / 1024.0 / 1024.0)
                        + " MB; " + "cost = 60s\n";
                StringBuilder sb = Constants.getLocalStringBuilder(baseError);
                for (String line : bussStatisticsInfo.getErrorLines()) {
                    sb.append(line).append("\n");
                }
                logger.error(sb.toString());
            }
            // Replacing the map resets every counter, and sources with no lines in the next window
            // are not logged then.
            bussStatisticsInfoMap = new HashMap<String, ErrorBussStatisticsInfo>();
        } finally {
            lock.unlock();
        }
    }

    private Map<String, ErrorBussStatisticsInfo> bussStatisticsInfoMap = new HashMap<String, ErrorBussStatisticsInfo>();

    static {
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
        }, "error_statistics_groupBySourceCode_Debug");

        printThread.start();

    }

    public static ErrorStatisticsService getInstance() {
        return single;
    }

    public ErrorStatisticsService() {
    }

    final Lock lock = new ReentrantLock();

    public void exeLine(String sourceCode, String line) {
        try {
            lock.lock();
            // A source's first line creates its tally; holding the lock keeps print from swapping
            // the map between this check and the add.
            if (!bussStatisticsInfoMap.containsKey(sourceCode)) {
                bussStatisticsInfoMap.put(sourceCode, new ErrorBussStatisticsInfo());
            }
            bussStatisticsInfoMap.get(sourceCode).add(line);
        } finally {
            lock.unlock();
        }
    }
}
