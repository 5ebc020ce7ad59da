/*
 * Takes the next entry from a shared sorted file map and hands it to every configured grouping, in
 * a worker loop that another thread steers through doMessage. doMessage writes msgType and run
 * reads it on each pass: 0 keeps execute running, 1 idles in one-second sleeps, and 2 ends the
 * loop. While running, execute also logs how many entries the map still holds, at most about once
 * a minute.
 */
package com.nokia.sai.stream.access.inputer;

import com.nokia.sai.stream.access.entity.AccessFileEntity;
import com.nokia.sai.stream.access.util.FileSortedMap;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.util.List;

/**
 * Description: 判断排序列表中是否有值，有值发送各处理线程。
 *
 */
public class SendSortResultThread implements Runnable, MessageHandler {
    private static final AppLogger logger = AppLoggerFactory.getLogger(SendSortResultThread.class);

    private List<IGrouping> groupings;

    private FileSortedMap<String, AccessFileEntity> afSortedMap;

    private InputEntity inputConfig;

    /**
     * Volatile so that a value written by doMessage on another thread is seen by the run loop on
     * its next pass.
     */
    protected volatile int msgType = 0;

    /**
     * Start of the current logging window, compared against TimerUtil.currentTimeMillis in
     * execute.
     */
    private Long lastTime = TimerUtil.currentTimeMillis;

    public SendSortResultThread(InputEntity inputConfig, List<IGrouping> groupings,
                                FileSortedMap<String, AccessFileEntity> afSortedMap) {
        this.inputConfig = inputConfig;
        this.groupings = groupings;
        this.afSortedMap = afSortedMap;
    }

    @Override
    public void run() {
        // Any exception from a pass is logged below and the loop goes on; only msgType 2 leaves
        // it.
        while (true) {
            try {
                // Stop requested: end the thread
                if (msgType == 2) {
                    return;
                } else if (msgType == 1) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt during pause becomes a RuntimeException, which the outer
                        // catch logs before the next pass.
                        throw new RuntimeException(e);
                    }
                } else {
                    execute();
                }
            } catch (Exception e) {
                logger.error("SendSortResultThread", e);
            }
        }
    }

    private void execute() throws Exception {
        // The sort order from the input config decides which entry is taken; a null result means
        // nothing is ready yet.
        AccessFileEntity accessFileEntity = afSortedMap.dealFile(inputConfig.getSortOrder(), "2", "", null);
        if (accessFileEntity != null) {
            // Sharding
            for (IGrouping grouping : groupings) {
                // Every grouping is given the same entity object.
                grouping.send(accessFileEntity);
            }
        } else {
            // Sleeping when no entry is ready keeps the loop from spinning.
            Thread.sleep(1000);
        }

        // Output the total number of files to be processed per minute
        if (TimerUtil.currentTimeMillis - lastTime > 60000) {
            // Example: lastTime 0 and a current time of 60001 give a gap above 60000, so the size
            // is logged and the window restarts. The check runs only inside execute, so nothing is
            // logged while paused.
            logger.info("service:" + inputConfig.getServiceName() + ",dealPath's files=" + afSortedMap.size());
            lastTime = TimerUtil.currentTimeMillis;
        }
    }

    @Override
    public void doMessage(MessageEntity messageEntity) throws AppException {
        // stream.inputer.handle - start | pause | stop
        if ("stream.inputer.handle".equalsIgnoreCase(messageEntity.getTopicName())) {
            // Other topics, and messages other than start, pause or stop, leave msgType unchanged;
            // both topic and message match ignoring case.
            if ("start".equalsIgnoreCase(messageEntity.getMessage())) {
                msgType = 0;
            } else if ("pause".equalsIgnoreCase(messageEntity.getMessage())) {
                msgType = 1;
            } else if ("stop".equalsIgnoreCase(messageEntity.getMessage())) {
                msgType = 2;
            }
        }
    }
}
