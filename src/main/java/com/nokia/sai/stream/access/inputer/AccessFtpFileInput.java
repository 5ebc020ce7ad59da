/*
 * Starts one scanning thread per FTP or SFTP host of a named ftpInputer, coordinated through
 * ZooKeeper. init resolves the ftpInputer from the serviceName parameter and builds a
 * ZookeeperService from the ftpInputer's zkService config. It also builds one FtpService or
 * SftpService per FtpGroup of the ftpInputer's ftpService. startFlag ends true only when the
 * clients were built and the ZooKeeper service exists. open makes sure the ftpInputer's znode
 * exists, then starts a ScanSftpFileThread or ScanFtpFileThread per client, registering each as a
 * message handler. All these threads receive the same zkService, ftpInputer and groupings.
 */
package com.nokia.sai.stream.access.inputer;

import com.nokia.sai.stream.core.config.ftp.FtpConfigParser;
import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.config.ftp.FtpInputer;
import com.nokia.sai.stream.core.config.ftp.FtpInputerParser;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfig;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfigParser;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.inputer.IInputer;
import com.nokia.sai.stream.core.framework.message.MessageService;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.ftp.FtpService;
import com.nokia.sai.stream.core.support.ftp.SftpService;
import com.nokia.sai.stream.core.support.ftp.TpService;
import com.nokia.sai.stream.core.support.zookeeper.ZookeeperService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccessFtpFileInput implements IInputer {
    private static final AppLogger logger = AppLoggerFactory.getLogger(AccessFtpFileInput.class);
    private static final long serialVersionUID = 1025031726385317098L;
    private List<IGrouping> groupings;
    private List<ParamDefConfig> params;
    private String ftpInputerName;
    private boolean startFlag = false;
    private FtpInputer ftpInputer;// ftp配置对象
    private ZookeeperService zkService;// zk的配置对象
    private boolean statistics_info_log = false;
    /**
     * Holds one client per FtpGroup, in the order of the group list; open walks it to start one
     * thread per client.
     */
    private List<TpService> ftpOperators;

    public AccessFtpFileInput() {
    }

    public void init() throws AppException {
        logger.info("AccessFtpFileInput init!");
        /*
         * 取参数serviceName作为ftpInputer名称
         */
        if (params != null) {
            for (ParamDefConfig param : params) {
                if (param.getParamName().trim().equals("serviceName")) {
                    this.ftpInputerName = param.getParamValue();
                    break;
                }
            }
        }

// 取ftp对象的配置信息 以及zk的对象配置信息
        if (ftpInputerName != null && !"".equals(ftpInputerName)) {// 就判断ftpInputerName是否为空
            Map<String, FtpInputer> map = FtpInputerParser.getConfig();
            // An unknown name leaves startFlag false without any error, and open then starts
            // nothing.
            if (map.containsKey(ftpInputerName)) {
                ftpInputer = map.get(ftpInputerName);
                if (ftpInputer != null) {
                    Map<String, ZkConfig> zkConfigs = ZkConfigParser.getInstance().getConfig();
                    if (zkConfigs.containsKey(ftpInputer.getZkService())) {
                        ZkConfig zkconf = zkConfigs.get(ftpInputer.getZkService());
                        // The default of 180000 applies when the configured session timeout is
                        // null or empty. The initial value and the first branch give the same
                        // default.
                        int sessionTime = 180000;
                        if (zkconf.getSessionTimeoutMs() == null || "".equals(zkconf.getSessionTimeoutMs())) {
                            sessionTime = 180000;
                        } else {
                            sessionTime = Integer.valueOf(zkconf.getSessionTimeoutMs());
                        }
                        zkService = new ZookeeperService(zkconf, sessionTime);
                    }
                    Map<String, List<FtpGroup>> ftpMap = FtpConfigParser.getFtpGroupListMap();
                    List<FtpGroup> ftpGroups = ftpMap.get(ftpInputer.getFtpService());
                    // When the ftpService has no groups, init returns at once. This also skips the
                    // statistics.info.log read below, so that flag stays false.
                    if (ftpGroups == null) {
                        startFlag = false;
                        return;
                    }
                    ftpOperators = new ArrayList<TpService>();
                    for (FtpGroup ftpGroup : ftpGroups) {
                        if (ftpGroup.isFtp()) {
                            ftpOperators.add(new FtpService(ftpGroup));
                        } else {
                            ftpOperators.add(new SftpService(ftpGroup));
                        }
                    }
                    // A missing zk service config leaves zkService null, so startFlag is false
                    // even though the clients were built.
                    startFlag = zkService != null;
                }
            }

        }
        try {
            if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
                statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
            }
        } catch (Exception e) {
            throw new AppException("AccessFtpFileInput get statistics.info.log error!", e);
        }
    }

    public void open() throws AppException {
        logger.info("AccessFtpFileInput open!");
        if (startFlag) {
            try {
                // The connection is opened only to create the znode with empty data if it is
                // absent. finally releases it whether or not that step succeeds, before the
                // threads receive the same zkService.
                zkService.connectZookeeper();
                zkService.checkExistAndCreateZnode(ftpInputer.getZnode(), "".getBytes());
            } catch (Exception e) {
                logger.error("AccessFtpFileInput open error!create znode fail! serviceName:{},znode:{}, error:{}", ftpInputerName, ftpInputer.getZnode(), e);
                throw new AppException("AccessFtpFileInput init error!", e);
            } finally {
                zkService.releaseConnection();
            }
            // ftpId counts started threads but appears only in SFTP thread names; FTP threads are
            // named by host and port instead.
            int ftpId = 0;
            for (TpService tpService : ftpOperators) {
                if (!tpService.getFtpGroup().isFtp()) {
                    // The cast matches init, which built an SftpService exactly when isFtp was
                    // false for that group.
                    SftpService sftpService = (SftpService) tpService;
                    ScanSftpFileThread scanSftpFileThread = new ScanSftpFileThread(sftpService, ftpInputerName, ftpInputer, zkService, groupings, statistics_info_log);
                    Thread t1 = new Thread(scanSftpFileThread, "ScanSftpFileThread-" + ftpInputerName + ftpId + "-RUN");
                    t1.start();
                    logger.info("Create ScanSftpFileThread for ftpIp:{},port:{}", tpService.getFtpGroup().getHost(), tpService.getFtpGroup().getPort());
                    MessageService.getInstance().addMessageHandler(scanSftpFileThread);
                    ftpId++;
                } else {
                    FtpService ftpService = (FtpService) tpService;
                    ScanFtpFileThread scanFtpFileThread = new ScanFtpFileThread(ftpService, ftpInputerName, ftpInputer, zkService, groupings, statistics_info_log);
                    Thread t1 = new Thread(scanFtpFileThread, "ScanFtpFileThread_" + ftpInputerName + "_" + tpService.getFtpGroup().getHost() + ":" + tpService.getFtpGroup().getPort());
                    t1.start();
                    logger.info("Create ScanFtpFileThread for ftpIp:{},port:{}", tpService.getFtpGroup().getHost(), tpService.getFtpGroup().getPort());
                    MessageService.getInstance().addMessageHandler(scanFtpFileThread);
                    ftpId++;
                }
            }

        }
    }

    public void close() throws AppException {
    }

    public void setGroupings(List<IGrouping> iGroupings) {
        this.groupings = iGroupings;
    }

    public void reset() throws AppException {
    }

    public void setParams(List<ParamDefConfig> params) {
        this.params = params;
    }
}
