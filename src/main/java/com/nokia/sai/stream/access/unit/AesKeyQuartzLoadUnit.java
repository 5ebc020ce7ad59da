/*
 * Schedules a key-loading Quartz job and reloads data-source keys on request. init looks up the
 * Quartz config named by the global property access.quartz.job.name.key. prepare, which must come
 * after init, registers KeyLoadJob with that config's name, group and cron time. doMessage sets
 * keyFlag when a reload:key message arrives on the stream.config.reload topic and DB_STATUS is not
 * negative. trigger then calls reloadKey, which clears the flag and runs loadMetaDataSourceKey.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.service.KeyLoadJob;
import com.nokia.sai.stream.access.service.LoadDataSourceKeyService;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.quartz.QuartzConfig;
import com.nokia.sai.stream.core.config.quartz.QuartzConfigParser;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.quartz.QuartzScheduler;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.quartz.SchedulerException;

public class AesKeyQuartzLoadUnit extends ItemUnit implements MessageHandler, Trigger{
	private static final long serialVersionUID = 1L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(AesKeyQuartzLoadUnit.class);
    /**
     * Pending-reload flag: set by doMessage and cleared by reloadKey before the load runs, so a
     * failed load is not retried until another reload message arrives.
     */
    private boolean keyFlag = false;
    private QuartzConfig config = null;
    /**
     * Static, so reloads from all instances in the same JVM run one at a time.
     */
    private static final Lock lock = new ReentrantLock();

    public void init() throws AppException {
        logger.info("AesKeyQuartzLoadUnit.init()");
        String keyQuartzJobName = null;
        try {
            if (GlobalConfig.getConfigByKey("access.quartz.job.name.key") != null){
                keyQuartzJobName = GlobalConfig.getConfigByKey("access.quartz.job.name.key");
            }
            // An unset or empty property leaves config null, which leads to the AppException
            // below.
            if (keyQuartzJobName != null && !"".equals(keyQuartzJobName)){
                Map<String, QuartzConfig> configMap = QuartzConfigParser.getConfig();
                this.config = configMap.get(keyQuartzJobName);
            }
            // no usable quartz config for the key job
            if (config == null){
                throw new AppException("AesKeyQuartzLoadUnit get aes key quartz config error,please check global.properties's param [access.quartz.job.name.key] .");
            }
            logger.info("AesKeyQuartzLoadUnit init aes key quartz config={}", this.config.toString());
        } catch (AppException e) {
            logger.error("AesKeyQuartzLoadUnit init err",e);
            throw e;
        } catch (Exception e) {
            logger.error("AesKeyQuartzLoadUnit init err",e);
        }
    }

    public void prepare() throws AppException {
        logger.info("AesKeyQuartzLoadUnit.prepare()!");
        try {
            QuartzScheduler.addSchedulerJob(this.config.getName(), this.config.getGroup(), "Tigger-key", "TiggerGroup-key", KeyLoadJob.class, this.config.getCronTime());
        } catch (SchedulerException e) {
            throw new AppException("AesKeyQuartzLoadUnit prepare error,", e);
        }
    }

    public void reloadKey() throws AppException {
        lock.lock();
        try {
            // Rechecked under the lock so that two triggers that both saw the flag set run the
            // load only once.
            if (this.keyFlag) {
                this.keyFlag = false;
                LoadDataSourceKeyService loadDataSourceKeyService = new LoadDataSourceKeyService();
                loadDataSourceKeyService.loadMetaDataSourceKey();
            }
        }
        catch (Exception e) {
            throw new AppException("",e);
        }
        finally {
            lock.unlock();
        }
    }

    public void doMessage(MessageEntity message) throws AppException {
        if ("stream.config.reload".equalsIgnoreCase(message.getTopicName())) {
            // The topic match ignores case, but the message text must equal reload:key exactly.
            if (message.getMessage().equals("reload:key") && StaticGlobalControl.DB_STATUS >= 0) {
                this.keyFlag = true;
            }
        }
    }

    public Object execute(Object data) {
        // Always returns null; this unit's work is done in doMessage, trigger and the scheduled
        // job.
        return null;
    }

    public void trigger(UnitNode unitNode) throws AppException {
        if (this.keyFlag) {
            reloadKey();
        }
    }
}
