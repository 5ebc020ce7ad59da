/*
 * Runs a Storm bolt that hosts a locally built set of resources and components and feeds each
 * incoming tuple into them. The constructor stores the global configuration in the init context.
 * On the worker, prepare then sets the app path, logging and static global config, may sleep for a
 * random delay, starts the message service, assembles a BoltContext, and builds and starts
 * resources before components. buildStart wraps the queues of every start component in a random
 * grouping. execute hands the first value of each tuple to all of those groupings unless receiving
 * has been switched off.
 */
package com.nokia.sai.stream.core.framework.bolt;

import backtype.storm.task.OutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichBolt;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;

import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.framework.Log4jInitializer;
import com.nokia.sai.stream.core.framework.component.Componentbuilder;
import com.nokia.sai.stream.core.framework.config.ComponentConfig;
import com.nokia.sai.stream.core.framework.config.StaticGlobalConfig;
import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.context.ComponentContext;
import com.nokia.sai.stream.core.framework.context.StreamInitContext;
import com.nokia.sai.stream.core.framework.grouping.RandomGrouping;
import com.nokia.sai.stream.core.framework.grouping.abs.BlockingQueueGrouping;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.message.MessageService;
import com.nokia.sai.stream.core.framework.resource.Resourcebuilder;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * Terrce工作组件，由Storm调用
 * Bolt组件
 */
public class StreamFrameworkBolt extends BaseRichBolt {
    private static final AppLogger logger = AppLoggerFactory.getLogger(StreamFrameworkBolt.class);
    private static final long serialVersionUID = 2590249210356603227L;

    /**
     * Carries the configuration from construction to prepare; its global configs are set in the
     * constructor.
     */
    private StreamInitContext streamInitContext;
    /**
     * Shared by both builders and by buildStart, which reads the start components' queue lists
     * from its ComponentContext.
     */
    private BoltContext boltContext;
    //工作组件
    private Resourcebuilder resourcebuilder;
    private Componentbuilder componentbuilder;
    //起始组件的Grouping
    private List<IGrouping> groupings;
    /**
     * Starts true and becomes false only when transfer.isReceiveData equals false, ignoring case;
     * a missing or any other value keeps tuples flowing.
     */
    private boolean isReceiveData = true;

    public StreamFrameworkBolt(StreamInitContext streamInitContext) {
        try {
            this.streamInitContext = streamInitContext;
            // Global config is read once here, so prepare uses the values held in
            // streamInitContext rather than reading them again; any failure is rethrown unchecked.
            this.streamInitContext.setGlobalConfigs(GlobalConfig.getConfigs());
        } catch (Exception e) {
            logger.error("StreamFrameworkBolt construct Exception", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void prepare(Map config, TopologyContext topologyContext, OutputCollector collector) {
        try {
            logger.info("terrace->StreamFrameworkBolt.open()");
            // App path, logging and static global config come first because the following steps
            // read StaticGlobalConfig.
            Constants.initAppPath(streamInitContext.getGlobalConfigs().get("conf.rootPath"));
            Log4jInitializer.setWorkerConfig(streamInitContext.getLog4jConfig());
            StaticGlobalConfig.setGlobalConfigs(streamInitContext.getGlobalConfigs());

            //时间随机
            String topoWaitTime = StaticGlobalConfig.getGlobalConfigs().get("topology.start.wait.time");
            if (topoWaitTime != null) {
                // Math.random() is below 1, so the delay is always under the configured seconds: a
                // value of 10 and a random 0.73 give 7.3, cast to 7, and the bolt sleeps 7000 ms;
                // a non-numeric value throws and fails prepare.
                int waitTime = (int) (Integer.parseInt(topoWaitTime) * Math.random());
                logger.info("Terrace -> StreamFrameworkBolt start wait time {} s", waitTime);
                Thread.sleep(waitTime * 1000);
            }

            MessageService.init(streamInitContext.getJmsConfig());
            //构造BaseRichBolt需要的Context
            boltContext = new BoltContext();
            boltContext.setCollector(collector);
            boltContext.setTopologyContext(topologyContext);
            boltContext.setComponentConfigs(streamInitContext.getComponentConfigs());
            boltContext.setComponentContext(new ComponentContext());
            boltContext.setInputerConfigs(streamInitContext.getInputerConfigs());
            boltContext.setResourceConfigs(streamInitContext.getResourceConfigs());
            //创建工作组件
            resourcebuilder = new Resourcebuilder(boltContext);
            resourcebuilder.build();
            resourcebuilder.start();

            componentbuilder = new Componentbuilder(boltContext);
            componentbuilder.build();
            componentbuilder.start();


            //初始化Grouping
            buildStart();

            // The flag is checked only after setup, so the components are still built when
            // receiving is off.
            if ("false".equalsIgnoreCase(StaticGlobalConfig.getGlobalConfig("transfer.isReceiveData"))) {
                this.isReceiveData = false;
            }

        } catch (Exception e) {
            // Any setup failure is logged and rethrown unchecked, so prepare fails instead of
            // returning.
            logger.error("StreamFrameworkBolt prepare Exception", e);
            throw new RuntimeException(e);
        }

    }

    /**
     * 初始化Grouping
     */
    public void buildStart() {
        // Each call rebuilds the list with one RandomGrouping per start component, over that
        // component's queue list; with no start component the list stays empty and execute
        // delivers nothing.
        this.groupings = new ArrayList<IGrouping>();
        for (ComponentConfig componentConfig : this.streamInitContext.getComponentConfigs()) {
            if (componentConfig.isStart()) {
                List<BlockingQueue<Object>> queueList =
                        this.boltContext.getComponentContext().getQueueList(componentConfig.getComponentName());
                //随机发送到起始组件的队列
                BlockingQueueGrouping grouping = new RandomGrouping();
                grouping.setQueueList(queueList);
                groupings.add(grouping);
            }
        }
    }

    @Override
    public void execute(Tuple tuple) {
        // Every grouping receives the same object, the tuple's first value; which of its queues
        // gets it is up to the grouping.
        if (this.isReceiveData) {
            for (IGrouping grouping : groupings) {
                grouping.send(tuple.getValue(0));
            }
        }
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        // Declares a single output field named data.
        declarer.declare(new Fields("data"));
    }

}
