/*
 * Turns a bolt context's serialized inputer configs into live inputers. build deserializes each
 * config, attaches groupings made from its grouping definitions, and registers the inputer with
 * MessageService or injects the context when it implements those interfaces. start then opens
 * every inputer in build order. reset matches built inputers back to configs by class name,
 * rebuilds their groupings and resets them. The inputers list links these steps, so build must run
 * first.
 */
package com.nokia.sai.stream.core.framework.inputer;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.GroupingDefConfig;
import com.nokia.sai.stream.core.framework.config.InputerConfig;
import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.context.BoltContextHandle;
import com.nokia.sai.stream.core.framework.grouping.FieldGrouping;
import com.nokia.sai.stream.core.framework.grouping.RandomGrouping;
import com.nokia.sai.stream.core.framework.grouping.RehashFieldGrouping;
import com.nokia.sai.stream.core.framework.grouping.StormAdapterGrouping;
import com.nokia.sai.stream.core.framework.grouping.abs.BlockingQueueGrouping;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.message.MessageService;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.SerializeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Inputerbuilder
 */
public class Inputerbuilder {

    private static final AppLogger logger = AppLoggerFactory.getLogger(Inputerbuilder.class);

    private BoltContext boltContext = null;
    private List<IInputer> inputers = new ArrayList<IInputer>();

    /**
     * 
     * 构造函数
     *
     */
    public Inputerbuilder(BoltContext boltContext) {
        this.boltContext = boltContext;
    }

    public void build() throws AppException {
        for (InputerConfig inputerConfig : this.boltContext.getInputerConfigs()) {
            build(inputerConfig);
        }
    }

    /**
     * A deserialization failure is wrapped in AppException and aborts the outer build loop;
     * inputers built before it stay in the list.
     */
    private void build(InputerConfig inputerConfig) throws AppException {
        IInputer inputer = null;

        try {
            inputer = (IInputer) SerializeUtil.bytes2Obj(inputerConfig.getSerializeObject());
        } catch (Exception e) {
            throw new AppException("SerializeUtil.bytes2Obj Exception", e);
        }

        List<IGrouping> groupings = getGroupings(inputerConfig);
        inputer.setGroupings(groupings);

        // Each optional interface is checked separately, so an inputer implementing both
        // MessageHandler and BoltContextHandle gets both kinds of wiring.
        if (inputer instanceof MessageHandler) {
            MessageService.getInstance().addMessageHandler((MessageHandler) inputer);
        }

        if (inputer instanceof BoltContextHandle) {
            ((BoltContextHandle) inputer).setBoltContext(boltContext);
        }

        inputers.add(inputer);
    }

    /**
     * Returns a new list in definition order. A "stormGrouping" type, in any letter case, becomes
     * a StormAdapterGrouping bound to the topology context and collector; any other type goes to
     * setBlockingQueueGrouping, which may add nothing.
     */
    private List<IGrouping> getGroupings(InputerConfig inputerConfig) {
        List<IGrouping> groupings = new ArrayList<IGrouping>();

        for (GroupingDefConfig groupingDefConfig : inputerConfig.getGroupings()) {
            if (groupingDefConfig.getGroupingType().equalsIgnoreCase("stormGrouping")) {
                StormAdapterGrouping stormAdapterGrouping = new StormAdapterGrouping();
                stormAdapterGrouping.init(boltContext.getTopologyContext(), boltContext.getCollector());
                groupings.add(stormAdapterGrouping);
            } else {
                setBlockingQueueGrouping(groupingDefConfig, groupings);
            }

        }
        return groupings;
    }

    /**
     * Compares the type case-insensitively against field, random and rehash-field grouping. For
     * any other type grouping stays null and nothing is added, so the inputer ends up with one
     * output fewer.
     */
    private void setBlockingQueueGrouping(GroupingDefConfig groupingDefConfig, List<IGrouping> groupings) {
        List<BlockingQueue<Object>> queueList = boltContext.getComponentContext().getQueueList(groupingDefConfig.getGroupingTarget());
        BlockingQueueGrouping grouping = null;

        if (groupingDefConfig.getGroupingType().equalsIgnoreCase("FieldGrouping")) {
            grouping = new FieldGrouping();
        } else if (groupingDefConfig.getGroupingType().equalsIgnoreCase("RandomGrouping")) {
            grouping = new RandomGrouping();
        } else if (groupingDefConfig.getGroupingType().equalsIgnoreCase("RehashFieldGrouping")) {
            grouping = new RehashFieldGrouping();
        }

        // A size of 0 skips setCacheSize, so the grouping keeps the size it was constructed with.
        if (grouping != null && groupingDefConfig.getGroupingCacheSize() != 0) {
            grouping.setCacheSize(groupingDefConfig.getGroupingCacheSize());
        }

        if (grouping != null) {
            grouping.setQueueList(queueList);
            groupings.add(grouping);
        }
    }

    /**
     * A Throwable from any open is logged and the loop goes on, so one failing inputer does not
     * stop the others from starting.
     */
    public void start() throws AppException {
        for (IInputer inputer : inputers) {
            try {
                inputer.open();
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        }

    }
    
    /**
     * Each config whose inputerClass equals an inputer's runtime class name gives that inputer a
     * new grouping list and a reset. If two configs name the same class, the inputer is reset
     * twice and keeps the later config's groupings.
     */
    public void reset() throws AppException {
        for (IInputer inputer : inputers) {
            for (InputerConfig inputerConfig : this.boltContext.getInputerConfigs()) {
                if(inputer.getClass().getName().equals(inputerConfig.getInputerClass())){
                    List<IGrouping> groupings = getGroupings(inputerConfig);
                    inputer.setGroupings(groupings);
                    
                    inputer.reset();
                    logger.info("Inputer reset [inputerClass=" + inputer.getClass().getName()+
                                " groupingsCount="+groupings.size()+"]");
                }
            }
        }
    }

}
