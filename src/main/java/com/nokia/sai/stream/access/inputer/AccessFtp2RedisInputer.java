/*
 * Sets up an inputer that moves files from FTP or SFTP hosts into Redis. init resolves the
 * ftpInputer named by the serviceName parameter, the Redis config it points to, and the FTP groups
 * of its ftpService. For each group it builds an FtpEntity that carries a client, a file suffix
 * and a directory set. open passes this whole instance to one ScanFtp2RedisThread, whose only view
 * of the resolved state is these getters, and registers that thread as a message handler.
 * FTP_DIRS_MAP is the main result: an entity equal to one already stored is merged into it instead
 * of added.
 */
package com.nokia.sai.stream.access.inputer;

import com.nokia.sai.stream.access.inputer.entity.FtpEntity;
import com.nokia.sai.stream.core.config.ftp.DirCell;
import com.nokia.sai.stream.core.config.ftp.FtpConfigParser;
import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.config.ftp.FtpInputer;
import com.nokia.sai.stream.core.config.ftp.FtpInputerParser;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.redis.RedisConfig;
import com.nokia.sai.stream.core.config.redis.RedisConfigParser;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.inputer.IInputer;
import com.nokia.sai.stream.core.framework.message.MessageService;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.ftp.FtpService;
import com.nokia.sai.stream.core.support.ftp.SftpService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @Title: AccessFtp2RedisInputer
 * @Description: ftp directly put file to redis
 * Pulls files straight from the FTP/SFTP hosts of one ftpInputer into the Redis service that
 * ftpInputer names. Hosts are merged into FTP_DIRS_MAP so each host is scanned once.
 */
public class AccessFtp2RedisInputer implements IInputer {
    private static final AppLogger logger = AppLoggerFactory.getLogger(AccessFtp2RedisInputer.class);
    private List<ParamDefConfig> params;
    private List<IGrouping> groupings;
    private String ftpInputerName;
    private FtpInputer ftpInputer;
    private RedisConfig redisConfig;

    private boolean isStatistics = false;

    private Map<String, List<FtpGroup>> ftpMap;
    /**
     * Each entity maps to itself, so an equal entity built later can find the stored instance and
     * merge into it. Equality is whatever FtpEntity defines; its constructor takes host and port.
     */
    private Map<FtpEntity, FtpEntity> FTP_DIRS_MAP = new HashMap<FtpEntity, FtpEntity>();

    @Override
    public void init() throws AppException {
        // Every failure below, including the AppExceptions thrown for missing config, is logged
        // and rethrown as an AppException, so init does not return normally.
        try {
            if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
                // The statistics flag is read first, so it is set even when a later step of init
                // fails.
                isStatistics = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
            }
            if (params != null) {
                for (ParamDefConfig param : params) {
                    if (param.getParamName().trim().equals("serviceName")) {
                        this.ftpInputerName = param.getParamValue();
                        // The break keeps the first matching param. If none matches,
                        // ftpInputerName stays null and is looked up as null below.
                        break;
                    }
                }
                Map<String, FtpInputer> map = FtpInputerParser.getConfig();
                if (!map.containsKey(ftpInputerName)) {
                    throw new AppException("Param serviceName in ftpInputer.xml is not found, please check !!! serviceName=" + ftpInputerName);
                }
                ftpInputer = map.get(ftpInputerName);
                logger.info("load ftpinputer config, ftpInputerName={}, ftpInputer={}", ftpInputerName, ftpInputer);

                //redis redisConfig
                Map<String, RedisConfig> redisMap = RedisConfigParser.getConfig();
                redisConfig = redisMap.get(ftpInputer.getRedisService());
                if (redisConfig == null) {
                    throw new AppException("no found redis service, pls chk [redisService] in ftpInputer.xml !!! redisService=" + ftpInputer.getRedisService());
                }
                ftpMap = FtpConfigParser.getFtpGroupListMap();
                List<FtpGroup> ftpGroups = ftpMap.get(ftpInputer.getFtpService());
                if (ftpGroups == null) {
                    throw new AppException("ftpService in ftpInputer.xml is not found, please check !!! ftpService=" + ftpInputer.getFtpService());
                }
                for (FtpGroup group : ftpGroups) {
                    FtpEntity ftpEntity = new FtpEntity(group.getHost(), group.getPort());
                    ftpEntity.setFtpGroup(group);
                    // isFtp picks the client: FtpService when true, SftpService otherwise. Each
                    // entity gets its own client instance.
                    if (group.isFtp()) {
                        ftpEntity.setTpService(new FtpService(group));
                    } else {
                        ftpEntity.setTpService(new SftpService(group));
                    }
                    // With check files enabled, the entity carries the check-file suffix instead
                    // of the data-file suffix.
                    if (ftpInputer.isUseCheckFile()) {
                        ftpEntity.setFileExtName(ftpInputer.getCheckFileSuffix());
                    } else {
                        ftpEntity.setFileExtName(ftpInputer.getDataFileSuffix());
                    }
                    // Each entity gets its own HashSet copy of the configured dirs, so duplicates
                    // in the list collapse and entities never share a set.
                    Set<DirCell> set = new HashSet<DirCell>();
                    set.addAll(ftpInputer.getDirs());
                    ftpEntity.setDirs(set);
                    // Example: two groups with the same host and port build equal entities. The
                    // second one's dirs are combined into the first, and the second entity with
                    // its client is not kept.
                    FtpEntity tmpFtp = FTP_DIRS_MAP.get(ftpEntity);
                    if (tmpFtp == null) {
                        FTP_DIRS_MAP.put(ftpEntity, ftpEntity);
                    } else {
                        tmpFtp.combineDirs(ftpEntity);
                    }
                }
                logger.info("init success...");
            } else {
                // A null params list means there is no serviceName at all, and init fails here.
                throw new AppException("No found param serviceName in inputer.xml, please check !!! ");
            }
        } catch (Exception e) {
            logger.error("init error; ", e);
            // An AppException is rethrown as is. Any other exception is wrapped using its toString
            // text only, without passing it as the cause.
            if (e instanceof AppException) {
                throw (AppException) e;
            }
            throw new AppException("init error; " + e);
        }
    }

    @Override
    public void open() throws AppException {
        // open starts the thread without checking any flag, so it relies on init having completed.
        ScanFtp2RedisThread scanFtp2RedisThread = new ScanFtp2RedisThread(this);
        Thread thread = new Thread(scanFtp2RedisThread);
        thread.setName("ScanFtp2RedisThread-" + ftpInputerName);
        thread.start();
        logger.info("open success... scan thread[{}] has started !", thread.getName());
        // The handler is registered only after the thread has started.
        MessageService.getInstance().addMessageHandler(scanFtp2RedisThread);
    }

    @Override
    public void close() throws AppException {

    }

    @Override
    public void setGroupings(List<IGrouping> groupings) {
        this.groupings = groupings;
    }

    @Override
    public void setParams(List<ParamDefConfig> params) {
        this.params = params;
    }

    @Override
    public void reset() throws AppException {

    }

    public List<IGrouping> getGroupings() {
        return groupings;
    }

    public String getFtpInputerName() {
        return ftpInputerName;
    }

    public FtpInputer getFtpInputer() {
        return ftpInputer;
    }

    public RedisConfig getRedisConfig() {
        return redisConfig;
    }

    public boolean isStatistics() {
        return isStatistics;
    }

    public Map<String, List<FtpGroup>> getFtpMap() {
        return ftpMap;
    }

    /**
     * This returns the live map, not a copy, so callers see and can change the merged entities.
     */
    public Map<FtpEntity, FtpEntity> getFTP_DIRS_MAP() {
        return FTP_DIRS_MAP;
    }
}
