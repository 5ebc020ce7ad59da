/*
 * Warns when a record's report time lies far from the current time, either more than three hours
 * behind or more than one hour ahead. Both times are in milliseconds, and whole minutes come from
 * integer division.
 */
package com.nokia.sai.stream.engine.service;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

public class DiffTimePrintService {
    private static final AppLogger logger = AppLoggerFactory.getLogger(DiffTimePrintService.class);

    public void logIfDelayed(long currentTimeMillis, long reportTime, String sourceCode, String line) {
        long delayMinutes = (currentTimeMillis - reportTime) / 1000 / 60;
        // E.g. a gap of 10,859,999 ms is 180 whole minutes and does not warn; a gap of 181 minutes
        // or more does.
        if (delayMinutes > 3 * 60) {
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append("-->> Delay data info , delay ").append(delayMinutes).append(" min ; [").append(sourceCode).append("] = ").append(line);
            logger.warn(sb.toString());
        }
    }

    public void logIfFuture(long currentTimeMillis, long reportTime, String sourceCode, String line) {
        long futureMinutes = (reportTime - currentTimeMillis) / 1000 / 60;
        // The threshold is strictly over 60 whole minutes, so a report time up to 60 minutes 59
        // seconds ahead stays silent.
        if (futureMinutes > 60) {
            StringBuilder sb = Constants.getLocalStringBuilder();
            logger.warn("reportTimeDate:" + reportTime);
            logger.warn("currentTimeMillis:" + currentTimeMillis);
            sb.append("-->> Future data info , future ").append(futureMinutes).append(" min ; [").append(sourceCode).append("] = ").append(line);
            logger.warn(sb.toString());
        }
    }
}
