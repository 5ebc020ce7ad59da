/*
 * Generates an endless synthetic stream. Each pass wraps one fixed record in a new InOutEntity and
 * sends it through every grouping, sleeping briefly to throttle and periodically logging progress.
 */
package com.nokia.sai.stream.core.framework.inputer;

import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.List;

/**
 * 
 * SimpleInputThread
 *
 */

class SimpleInputThread implements Runnable {

    private List<IGrouping> groupings;

    public SimpleInputThread(List<IGrouping> groupings) {
        this.groupings = groupings;
    }

    private static final AppLogger logger = AppLoggerFactory.getLogger(SimpleInputThread.class);

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        int i = 0;
        long currentTime = 0;
        long lastTime = 0;

        // Fixed comma-separated record, used unchanged as the single data line of every entity.
        String msg =
                "reportTime,673,10301,11,000000000000000023d40a475638605d,6,460020000000001,350000000000001,13800000000,1,ffffffffffffffffffffffff6441f8a3,ffffffffffffffffffffffff6440264a,2152,2152,106630149,2445316957,9500,174312194,cmnet.mnc002.mcc460.gprs,103,1446588261683,1446588261683,1,1005,1953,,0,171603560,,61025,0,3084919160,,80,562,3305,6,4,0,0,0,0,0,0,0,0,0,0,131840,0,0,0,1,1,2,36,100,0,0,0,0,0,,1309,1953,1309,0,,19249,61,0,0,0,3,6,200,36,36,90,img.momocdn.com,/album/BB/CC/BBCC4C0A-9C3A-A59B-1B91-72A1A3107D3B_S.webp,,MomoChat/6.4.7 CFNetwork/711.1.16 Darwin/14.0.0,image/webp,,,2184,1,,,,,1,0,0,0,,,,,,,0,,,0,0,0,0,0,0,1,3253,0,0,0,0,0,0,0";

        while (true) {
            // Sleeps 1 ms once every 30 entities. Thread.sleep throws when the interrupt flag is
            // set, so an interrupt from SimpleInputer.close ends the thread within 30 passes
            // through the rethrown RuntimeException.
            if (i % 30 == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Every 100000 entities, logs the count and the milliseconds since the last log. The
            // first log, at i = 0, prints the raw epoch time because lastTime starts at 0.
            if (i % 100000 == 0) {
                currentTime = System.currentTimeMillis();
                logger.info(Thread.currentThread().getName() + "->" + i + ":" + (currentTime - lastTime));
                lastTime = currentTime;
            }

            InOutEntity inputEntity = new InOutEntity();
            inputEntity.setBizCode("MLTE_S1U_HTTP");
            inputEntity.getDatas().add(msg);
            inputEntity.setLineCount(1);

            // The same entity object goes to every grouping, in list order.
            for (IGrouping grouping : groupings) {
                grouping.send(inputEntity);
            }

            i++;
        }
    }

}
