/*
 * Rule engine stage that turns batches of XDR records into processed records, one handler per
 * source code. init reads configuration and loads either Drools rule lists or Java formula scripts
 * for each source, from the meta service or a local cache. prepare then builds a handle service
 * per source plus a dimension client, so init must run first. execute pushes each batch through
 * dimension enrichment, optional pre-treatment, the handler, and optional post-treatment, and
 * merges all outputs into one list. doMessage forwards dimension reload messages so dimension data
 * can be refreshed at runtime.
 */
package com.nokia.sai.stream.engine;

import com.nokia.sai.dimension.client.DimensionClientAPI;
import com.nokia.sai.dimension.client.DimensionClientBuilder;
import com.nokia.sai.dimension.client.DimensionModelServiceBuilder;
import com.nokia.sai.dimension.client.ReloadDimensionJmsConsumerServiceImpl;
import com.nokia.sai.dimension.commons.entity.DimensionHandlerEntity;
import com.nokia.sai.stream.core.config.biz.engine.EngineConfig;
import com.nokia.sai.stream.core.config.biz.engine.EngineConfigParser;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.BatchXdrEntity;
import com.nokia.sai.stream.core.entity.ICounterFormula;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.interfaces.service.PretreatService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.MetaJavaEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaRuleEntity;
import com.nokia.sai.stream.core.util.JavassistUtil;
import com.nokia.sai.stream.engine.drools.DroolsHandler;
import com.nokia.sai.stream.engine.entity.EngineInfoEntity;
import com.nokia.sai.stream.engine.service.AbsHandleService;
import com.nokia.sai.stream.engine.service.CounterFormulaMaker;
import com.nokia.sai.stream.engine.service.DroolsService;
import com.nokia.sai.stream.engine.service.JavaService;
import com.nokia.sai.stream.engine.util.RuleUtil;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EngineUnit extends BatchUnit implements MessageHandler {
    private static final AppLogger logger = AppLoggerFactory.getLogger(EngineUnit.class);
    private static final long serialVersionUID = 4049054141982002537L;

    /**
     * Filled by init, one entry per engine config; prepare reads it to build the handlers.
     */
    private List<EngineInfoEntity> engineInfoList = new ArrayList<EngineInfoEntity>();
    /**
     * Keyed by source code; execute looks up each batch's handler here, so it is only populated
     * after prepare.
     */
    private Map<String, AbsHandleService> handleServiceMap = new HashMap<String, AbsHandleService>();

    private DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity;
    private DimensionClientAPI dimensionClientAPI;

    /**
     * 1 selects Drools rules; any other value selects compiled Java formulas. Defaults to 1 unless
     * "engine.processor.impl" is configured.
     */
    private int engineImpl = 1;

    /**
     * Batches are handled independently: an exception in one is logged and that batch's remaining
     * records are skipped, while later batches still run.
     */
    @Override
    public Collection<?> execute(Collection<?> datas) {
        ObjectArrayList list = new ObjectArrayList();
        for (Object data : datas) {
            BatchXdrEntity batchXdr = (BatchXdrEntity) data;
            String sourceCode = batchXdr.getSourceCode();
            try {
                List<XdrEntity> dimensionexecList = null;
                List<XdrEntity> xdrList = batchXdr.getXdrList();
                // The dimension client exists only after prepare; without it the raw record list
                // is used as is.
                if (dimensionClientAPI != null) {
                    dimensionexecList = new ArrayList<XdrEntity>();

                    for (XdrEntity xdr : xdrList) {
                        // Each stage below follows the same result rule: null drops the record, an
                        // XdrEntity keeps one record, and anything else is treated as a collection
                        // and expanded, so one record can become zero, one or many.
                        Object obj = dimensionClientAPI.dimensionHandle(xdr);
                        if(obj == null){
                            continue;
                        }
                        if(obj instanceof XdrEntity){
                            dimensionexecList.add((XdrEntity) obj);
                        }else{
                            dimensionexecList.addAll((Collection<? extends XdrEntity>) obj);
                        }
                    }
                } else {
                    dimensionexecList = xdrList;
                }

                // No handler registered for this source code makes the calls below throw, which
                // the catch turns into a logged, skipped batch.
                AbsHandleService handleService = handleServiceMap.get(sourceCode);
                List<XdrEntity> pretreatList = null;
                PretreatService pretreatService = handleService.getPretreatService();
                if (pretreatService != null) {
                    pretreatList = new ArrayList<XdrEntity>();
                    for (XdrEntity xdr : dimensionexecList) {
                        Object obj = pretreatService.pretreat(xdr);
                        if(obj == null){
                            continue;
                        }
                        if(obj instanceof XdrEntity){
                            pretreatList.add((XdrEntity) obj);
                        }else{
                            pretreatList.addAll((Collection<? extends XdrEntity>) obj);
                        }
                    }
                } else {
                    pretreatList = dimensionexecList;
                }
                // The handler works on the pre-treated list itself, so post-treatment sees
                // whatever changes it made to those records.
                handleService.executeList(pretreatList);

                PretreatService posttreatService = handleService.getPosttreatService();
                if (posttreatService != null) {
                    for (XdrEntity xdr : pretreatList) {
                        // Post-treatment services share the PretreatService interface and are
                        // called through pretreat.
                        Object obj = posttreatService.pretreat(xdr);
                        if(obj == null){
                            continue;
                        }
                        // The cast lets the untyped fastutil list accept a single record.
                        if(obj instanceof XdrEntity){
                            ((Collection<XdrEntity>)list).add((XdrEntity) obj);
                        }else{
                            list.addAll((Collection<? extends XdrEntity>) obj);
                        }
                    }
                }else{
                    // With no post-treatment the handled records are appended as they are.
                    list.addAll(pretreatList);
                }
            } catch (Exception e) {
                // Records already appended to the output list before the failure stay in it.
                logger.error("EngineUnit execute error ! sourceCode={}", sourceCode, e);
            }
        }
        // Outputs of all batches, in batch order.
        return list;
    }

    @Override
    public void init() throws AppException {
        try {
            // The value must parse as an int; a bad value throws and init fails.
            if(GlobalConfig.getConfigByKey("engine.processor.impl") != null){
                engineImpl = Integer.parseInt(GlobalConfig.getConfigByKey("engine.processor.impl"));
            }
            dimensionConfigEntity = DimensionClientAPI.parseConfig();
            Set<String> destCodes = new HashSet<String>();
            FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
            List<FileOutputerConfig> fileOutputerConfigList = fileOutputerConfigParser.getConfigList();
            for (FileOutputerConfig fileOutputerConfig : fileOutputerConfigList) {
                // Only file outputs with type 5 or higher contribute destination codes; these
                // limit which rules or scripts are fetched below.
                if (fileOutputerConfig.getOutPutType() >= 5) {
                    destCodes.add(fileOutputerConfig.getDestCode());
                }
            }

            EngineConfigParser engineConfigParser = new EngineConfigParser();
            List<EngineConfig> engineConfigList = engineConfigParser.getConfigList(Constants.ENGINE_CONFIG_PATH);
            MetaService metaService = MetaDataResource.getMetaService();
            for (EngineConfig engineConfig : engineConfigList) {
                EngineInfoEntity engineInfo = new EngineInfoEntity();
                engineInfo.setEngineConfig(engineConfig);
                String sourceCode = engineConfig.getSourceCode();
                // The same engineImpl test in prepare must match, because each branch fills a
                // different field (rule list or Java entity).
                if (this.engineImpl == 1) {
                    List<MetaRuleEntity> ruleList = null;
                    // Online update clears the cached rules for this source, fetches fresh ones
                    // and saves each, so the cache mirrors the latest fetch; otherwise only the
                    // cache under "ruleCache//" plus the source code is read.
                    if (engineConfig.isUpdateRuleOnline()) {
                        RuleUtil.clearRules(sourceCode);
                        ruleList = metaService.getRuleList(sourceCode, destCodes);
                        for (MetaRuleEntity rule : ruleList) {
                            RuleUtil.saveRule(sourceCode, rule);
                        }
                    } else {
                        ruleList = RuleUtil.loadRule("ruleCache//" + sourceCode);
                    }
                    engineInfo.setRuleList(ruleList);
                }else{
                    MetaJavaEntity javaEntity = null;
                    if(engineConfig.isUpdateRuleOnline()){
                        RuleUtil.clearRules(sourceCode);
                        javaEntity = metaService.getJavaScript(sourceCode, destCodes);

                        // One Java script entity per source code, saved as a whole, unlike the
                        // rule list saved one rule at a time.
                        RuleUtil.saveJava(sourceCode, javaEntity);
                    }else{
                        javaEntity = RuleUtil.loadJava("ruleCache//" + sourceCode, sourceCode);
                    }
                    engineInfo.setJavaEntity(javaEntity);
                }

                // Added only after loading succeeds; any exception aborts init entirely.
                this.engineInfoList.add(engineInfo);

                logger.info("EngineUnit handle init success , sourceCode={}", engineConfig.getSourceCode());
            }

        } catch (Exception e) {
            logger.error("EngineUnit init error; ", e);
            // Wrapped so the framework sees init failure as AppException.
            throw new AppException("EngineUnit init error; ", e);
        }

    }

    @Override
    public void prepare() throws AppException {
        // Drools mode builds a DroolsHandler over each engine's rule list; Java mode compiles each
        // engine's script into a counter formula.
        if(this.engineImpl == 1){
            try {
                for (EngineInfoEntity engineInfo : engineInfoList) {
                    EngineConfig config = engineInfo.getEngineConfig();
                    DroolsHandler handler = new DroolsHandler(engineInfo);
                    DroolsService droolsService = new DroolsService(config, handler);
                    String sourceCode = config.getSourceCode();
                    // A later config with the same source code replaces an earlier handler.
                    handleServiceMap.put(sourceCode, droolsService);
                    logger.info("EngineUnit init droolsService success : [{}]", sourceCode);
                }
            } catch (Exception e) {
                logger.error("EngineUnit init droolsService error; ", e);
                throw new AppException("EngineUnit init droolsService error; ", e);
            }
        }else{
            try {
                for (EngineInfoEntity engineInfo : engineInfoList) {
                    EngineConfig config = engineInfo.getEngineConfig();
                    ICounterFormula counterFormula = CounterFormulaMaker.makeCounterFormula(engineInfo.getJavaEntity());
                    JavaService javaService = new JavaService(config, counterFormula);
                    String sourceCode = config.getSourceCode();
                    handleServiceMap.put(sourceCode, javaService);
                    logger.info("EngineUnit init javaService success : [{}]", sourceCode);
                }
            } catch (Exception e) {
                logger.error("EngineUnit init javaService error; ", e);
                throw new AppException("EngineUnit init javaService error; ", e);
            }
        }
        // Built after the handlers; the dimension client is created even when no config names a
        // dimension class, with an empty handler list.
        try {
            List<DimensionHandlerEntity> dimensionHandlerEntityList = new ArrayList<DimensionHandlerEntity>();
            for(EngineInfoEntity engineInfo : engineInfoList) {
                EngineConfig config = engineInfo.getEngineConfig();
                String dimensionClassName = config.getDimensionClassName();
                // Only configs naming a dimension class get a handler, mapped from that source's
                // generated XDR class name.
                if(dimensionClassName != null){
                    DimensionHandlerEntity dimensionHandlerEntity = new DimensionHandlerEntity();
                    dimensionHandlerEntity.setDataClassName(JavassistUtil.getXdrClassName(config.getSourceCode()));
                    dimensionHandlerEntity.setDimensionClassName(dimensionClassName);
                    dimensionHandlerEntityList.add(dimensionHandlerEntity);
                }
            }
            dimensionClientAPI = DimensionClientBuilder.getInstance(dimensionConfigEntity, dimensionHandlerEntityList);
        } catch (Exception e) {
            logger.error("EngineUnit init dimension client error; ", e);
            throw new AppException("EngineUnit init dimension client error; ", e);
        }
    }

    @Override
    public void doMessage(MessageEntity message) throws AppException {
        String topicName = message.getTopicName();
        String messageStr = message.getMessage();
        // Topic comparison ignores case; any other topic is silently ignored.
        if ("stream.dimension.reload".equalsIgnoreCase(topicName)) {
            try {
                logger.info("stream dimension reload msg = [{}]", messageStr);
                // The consumer is passed an empty string as its first argument together with the
                // message body.
                ReloadDimensionJmsConsumerServiceImpl.getJmsService().dealMessage("", messageStr);
            } catch (Exception e) {
                throw new AppException("EngineUnit doMessage error; ", e);
            }
        }
    }

    /**
     * Standalone entry that parses the dimension config and builds the dimension model service
     * from its dimension, HDFS, ZooKeeper and global sections.
     */
    public static void main(String[] args) throws com.nokia.sai.dimension.commons.exception.AppException {
        DimensionClientAPI.DimensionConfigEntity dimensionConfigEntity = DimensionClientAPI.parseConfig();

        DimensionModelServiceBuilder.build(dimensionConfigEntity.getDimensionConfig(), dimensionConfigEntity
            .getHdfsConfig(), dimensionConfigEntity.getZookeeperConfig(), dimensionConfigEntity
            .getGlobalConfig());

    }

}
