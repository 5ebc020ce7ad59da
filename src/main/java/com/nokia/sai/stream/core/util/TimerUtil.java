/*
 * Keeps clock fields that a daemon thread refreshes about once a second, so callers read the time
 * in millis, seconds, minutes and two formatted forms from static fields instead of computing it.
 */
package com.nokia.sai.stream.core.util;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimerUtil implements Runnable {
        private final AppLogger logger = AppLoggerFactory.getLogger(TimerUtil.class);
    
    public static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat format2 = new SimpleDateFormat("yyyyMMddHHmmss");
    
    public static volatile long    currentTimeMillis;
    public static volatile long    currentTimeSeconds;
    public static volatile long    currentTimeMinutes;
    
    
    public static volatile String  currentTimeFormat;
    public static volatile long    currentTimeFormatLong;
    public static volatile long    currentTimeFormatLong2min;

    static {
        // The timer thread's first write to these static fields waits for class initialization to
        // finish, so the values seeded below are the first ones any reader sees.
        Thread timerThread = new Thread(new TimerUtil(), "TimerUtil-Thread");
        timerThread.setDaemon(true);
        timerThread.start();
        currentTimeMillis        = System.currentTimeMillis();
        currentTimeSeconds       = currentTimeMillis/1000;
        currentTimeMinutes       = currentTimeSeconds/60;
        
        currentTimeFormat        = format.format(new Date(currentTimeMillis));
        currentTimeFormatLong    = Long.parseLong(format2.format(new Date(currentTimeMillis)));
        // format2 gives the digits yyyyMMddHHmmss as one long; dividing by 100 drops the two
        // seconds digits, leaving yyyyMMddHHmm.
        currentTimeFormatLong2min= currentTimeFormatLong/100;
    }

    @Override
    public void run() {
        while (true) {
            currentTimeMillis    = System.currentTimeMillis();
            // Integer division truncates: 125000 ms gives 125 s and then 2 min.
            currentTimeSeconds   = currentTimeMillis/1000;
            currentTimeMinutes   = currentTimeSeconds/60;
            
            Date currentDate     = new Date(currentTimeMillis);
            currentTimeFormat    = format.format(currentDate);
            currentTimeFormatLong= Long.parseLong(format2.format(currentDate));
            currentTimeFormatLong2min= currentTimeFormatLong/100;

            try {
                Thread.sleep(1000l);
            } catch (InterruptedException e) {
                logger.error("TimerUtil InterruptedException", e);
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
    public static void main(String[] args) throws Exception {
        System.out.println(currentTimeFormat);
        System.out.println(currentTimeFormatLong/10000);
        // Subtracting the remainder mod 5 rounds the minute down to a multiple of five, e.g. a
        // value ending in 47 becomes one ending in 45.
        System.out.println(currentTimeFormatLong2min - currentTimeFormatLong2min%5);
    }
}
