/*
 * Base class for groupings that buffer data in a list of blocking queues, with subclasses
 * supplying trigger. The first instance created in a JVM starts a single shared GroupingTrigger
 * thread under a static lock. Every instance, including the first, is then registered with that
 * trigger. The size and time fields are protected defaults for subclasses to use.
 */
package com.nokia.sai.stream.core.framework.grouping.abs;

import com.nokia.sai.stream.core.framework.grouping.GroupingTrigger;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 有限队列的扩展类
 * 所有实例共享一个GroupingTrigger线程，由其调用trigger方法
 */
public abstract class BlockingQueueGrouping implements IGrouping {

    private static final AppLogger logger = AppLoggerFactory.getLogger(BlockingQueueGrouping.class);
    protected int cacheSize = 30;

    /**
     * A tenth of cacheSize by integer division, so 30 gives 3. setCacheSize keeps the two in step
     * (25 gives 2), but assigning cacheSize directly does not.
     */
    protected int overSize = cacheSize / 10;

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
        this.overSize  = cacheSize/10;
    }

    protected long cacheTimeMs = 3000;
    protected long tryLockTimeMs = 100;
    protected List<BlockingQueue<Object>> queueList = null;


    // groupingTrigger 每个jvm只产生1个
    private static GroupingTrigger groupingTrigger = null;

    /**
     * Shared by all instances so that concurrent constructors cannot create and start two trigger
     * threads.
     */
    private static final Lock lock = new ReentrantLock();

    //启动共享的触发线程并注册当前grouping
    public BlockingQueueGrouping() {
        try {
            lock.lock();
            if (groupingTrigger == null) {
                groupingTrigger = new GroupingTrigger();
                Thread groupingTriggerThread = new Thread(groupingTrigger);
                groupingTriggerThread.setName("GroupingTrigger-Thread");
                groupingTriggerThread.start();
                logger.info("BlockingQueueGrouping init groupingTrigger thread success !");
            }
            groupingTrigger.addGrouping(this);
        } catch (Exception e) {
            logger.error("BlockingQueueGrouping init groupingTrigger error ! " + e);
        } finally {
            lock.unlock();
        }

    }

    public abstract void trigger();

    public void setQueueList(List<BlockingQueue<Object>> queueList) {
        this.queueList = queueList;
    }

    public List<BlockingQueue<Object>> getQueueList() {
        return queueList;
    }

}
