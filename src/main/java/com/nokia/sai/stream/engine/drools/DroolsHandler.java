/*
 * Compiles an engine's rule texts into a Drools RuleBase and runs XdrEntity facts through a
 * stateless session. The constructor calls init, which builds the RuleBase under a lock shared by
 * all instances. getStatelessSession creates one session from that RuleBase on first use and
 * caches it. execute and executeList both go through that cached session.
 */
package com.nokia.sai.stream.engine.drools;

import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.entity.MetaRuleEntity;
import com.nokia.sai.stream.engine.entity.EngineInfoEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.drools.RuleBase;
import org.drools.RuleBaseConfiguration;
import org.drools.RuleBaseFactory;
import org.drools.StatelessSession;
import org.drools.compiler.PackageBuilder;

/**
 *@description: 初始化规则引擎对象，加载规则文件到规则引擎中
 */
public class DroolsHandler {
    
    private static final AppLogger      logger = AppLoggerFactory.getLogger(DroolsHandler.class);
    
    private RuleBase ruleBase;
    private StatelessSession session;

    private EngineInfoEntity engineInfo;
    
    /**
     * Static, so rule bases of all handlers are built one at a time.
     */
    private static final Lock lock = new ReentrantLock();

    public DroolsHandler(EngineInfoEntity engineInfo) throws Exception {
        this.engineInfo = engineInfo;
        init();
    }

    public void init() throws Exception {
        try {
            lock.lock();
            // A later init replaces ruleBase, but a session already cached keeps the earlier rule
            // base, because getStatelessSession only builds one when session is null.
            ruleBase = getRuleBase(engineInfo.getRuleList());
        } catch (Exception e) {
            logger.error("DroolsHandler init error, sourceCode = " + engineInfo.getEngineConfig().getSourceCode(), e);
            throw e;
        } finally {
            lock.unlock();
        }
        logger.info("DroolsHandler init successed ! sourceCode = " + engineInfo.getEngineConfig().getSourceCode());
    }

    private RuleBase getRuleBase(List<MetaRuleEntity> ruleList) throws Exception {
        // Makes the Drools compiler on this thread load classes through this class's loader; the
        // setting stays on the thread after return.
        Thread.currentThread().setContextClassLoader(DroolsHandler.class.getClassLoader());
        
        RuleBaseConfiguration ruleBaseConfig = new RuleBaseConfiguration();
        ruleBaseConfig.setMaintainTms(false);
        // In Drools sequential mode, rules are matched once against the inserted facts, so changes
        // a rule makes are not re-matched by other rules.
        ruleBaseConfig.setSequential(true);
        
        RuleBase ruleBase = RuleBaseFactory.newRuleBase(ruleBaseConfig);
        addPackageFromBroadCast(ruleList, ruleBase);
        return ruleBase;
    }
    
    /**
     * Each rule text is compiled in its own PackageBuilder using the platform default charset. An
     * exception stops the loop, names the failing rule, and leaves later rules unloaded.
     */
    private void addPackageFromBroadCast(List<MetaRuleEntity> ruleList, RuleBase ruleBase) throws Exception {
        for (MetaRuleEntity rule : ruleList) {
            try {
                PackageBuilder builder = new PackageBuilder();
                builder.addPackageFromDrl(new InputStreamReader(new ByteArrayInputStream(rule.getRuleDrl().getBytes())));
                // Compile errors are only logged; the package is still added below.
                if (builder.hasErrors()) {
                    logger.error(builder.getErrors().toString());
                }
                ruleBase.addPackage(builder.getPackage());
            } catch (Exception e) {
                throw new Exception("DroolsHandler load rule file error : " + rule.getRuleName(), e);
            }
        }
        logger.info("DroolsHandler load rule list success . ");
    }
    
    public StatelessSession getStatelessSession() throws Exception {
        if (session == null) {
            try {
                session = ruleBase.newStatelessSession();
            } catch (Exception e) {
                throw new Exception("DroolsHandler getStatelessSession error : " + engineInfo.getEngineConfig().getSourceCode(), e);
            }
        }
        return session;
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void execute(XdrEntity xdr) throws Exception {
        // The single xdr is the only fact for this run, so rules see nothing from earlier calls.
        getStatelessSession().execute(xdr);
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void executeList(Collection<XdrEntity> xdrs) throws Exception {
        // The whole collection is run in one execution of the cached session.
        getStatelessSession().execute(xdrs);
    }
}
