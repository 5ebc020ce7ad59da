/*
 * Runs a Storm spout whose nextTuple does nothing; data comes instead from inputers that open
 * starts. open repeats the bolt-side setup: app path, logging, static global config, an optional
 * random start delay, the message service, and a BoltContext that holds the spout collector. It
 * then builds and starts resources, components and finally inputers, all on that one context. Any
 * setup failure is logged and rethrown unchecked.
 */
package com.nokia.sai.stream.core.framework.bolt;

import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseRichSpout;
import backtype.storm.tuple.Fields;

import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.framework.Log4jInitializer;
import com.nokia.sai.stream.core.framework.component.Componentbuilder;
import com.nokia.sai.stream.core.framework.config.StaticGlobalConfig;
import com.nokia.sai.stream.core.framework.context.BoltContext;
import com.nokia.sai.stream.core.framework.context.ComponentContext;
import com.nokia.sai.stream.core.framework.context.StreamInitContext;
import com.nokia.sai.stream.core.framework.inputer.Inputerbuilder;
import com.nokia.sai.stream.core.framework.message.MessageService;
import com.nokia.sai.stream.core.framework.resource.Resourcebuilder;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.Map;

/**
 * Terrace的spout组件，由Storm调用
 */
public class StreamFrameworkSpout extends BaseRichSpout {
    private static final AppLogger logger = AppLoggerFactory.getLogger(StreamFrameworkSpout.class);
    private static final long serialVersionUID = 2590249210356603227L;

    private StreamInitContext streamInitContext;
    private BoltContext boltContext;

    //工作组件
    private Inputerbuilder inputerbuilder;
    /**
     * Each builder works on the shared boltContext and is started right after it is built.
     */
    private Resourcebuilder resourcebuilder;
    private Componentbuilder componentbuilder;


    public StreamFrameworkSpout(StreamInitContext streamInitContext) {
        try {
            this.streamInitContext = streamInitContext;
            // Global config is captured once at construction and travels in streamInitContext to
            // open.
            this.streamInitContext.setGlobalConfigs(GlobalConfig.getConfigs());
        } catch (Exception e) {
            logger.error("StreamFrameworkSpout construct Exception", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void open(Map config, TopologyContext topologyContext, SpoutOutputCollector collector) {
        try {
            logger.info("terrace->StreamFrameworkSpout.open()");
            Constants.initAppPath(streamInitContext.getGlobalConfigs().get("conf.rootPath"));
            Log4jInitializer.setWorkerConfig(streamInitContext.getLog4jConfig());
            logger.info("terrace->Log4j init success!");

            // Must come before the wait-time lookup, which reads StaticGlobalConfig and not
            // streamInitContext.
            StaticGlobalConfig.setGlobalConfigs(streamInitContext.getGlobalConfigs());
            logger.info("terrace->setGlobalConfigs success!");

            //时间随机
            String topoWaitTime = StaticGlobalConfig.getGlobalConfigs().get("topology.start.wait.time");
            if (topoWaitTime != null) {
                // With a value of 30 and Math.random() returning 0.5, waitTime is 15 and the spout
                // sleeps 15000 ms; the delay is always below the configured seconds, and a
                // non-numeric value throws.
                int waitTime = (int) (Integer.parseInt(topoWaitTime) * Math.random());
                logger.info("Terrace -> StreamFrameworkSpout start wait time {} s", waitTime);
                Thread.sleep(waitTime * 1000);
            }

            MessageService.init(streamInitContext.getJmsConfig());
            logger.info("terrace->MessageService(mq) init success!");

            //构造BaseRichBolt需要的Context
            boltContext = new BoltContext();
            // The spout collector goes into the same BoltContext type the bolt uses, so the same
            // builders serve both sides.
            boltContext.setCollector(collector);
            boltContext.setTopologyContext(topologyContext);
            boltContext.setComponentConfigs(streamInitContext.getComponentConfigs());
            boltContext.setComponentContext(new ComponentContext());
            boltContext.setInputerConfigs(streamInitContext.getInputerConfigs());
            boltContext.setResourceConfigs(streamInitContext.getResourceConfigs());
            logger.info("terrace->BoltContext init success!");

            //创建工作组件
            resourcebuilder = new Resourcebuilder(boltContext);
            resourcebuilder.build();
            resourcebuilder.start();
            logger.info("terrace->Resource init success!");


            componentbuilder = new Componentbuilder(boltContext);
            componentbuilder.build();
            componentbuilder.start();
            logger.info("terrace->Component init success!");


            // Inputers are built and started last, once resources and components have been started
            // on this context.
            inputerbuilder = new Inputerbuilder(boltContext);
            inputerbuilder.build();
            inputerbuilder.start();
            logger.info("terrace->Inputer init success!");

        } catch (Exception e) {
            logger.error("StreamFrameworkSpout open Exception", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void nextTuple() {
        //Do nothing.Inputer组件会自动发送数据
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer) {
        // Declares the single output field data, the same as the bolt.
        declarer.declare(new Fields("data"));
    }


}
