/*
 * A worker thread that drains queued remote file entries in ascending batches of up to 100,
 * downloads each one over FTP or SFTP, and hands every downloaded file to the grouping as an
 * AccessFileEntity. Connections are cached per server "ip:port" and ZooKeeper clients per service
 * name. After each download, the file's ip, dir, name and modify time go to the ZooKeeper
 * collector, and the highest recorded modify time per node key is kept in zkInfo. Setting msgType
 * to 2 stops the loop; before the connections are closed, older files still queued for a recorded
 * key are written under a per-server znode for retry.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.AccessFileEntity;
import com.nokia.sai.stream.access.entity.AccessFtpFileEntity;
import com.nokia.sai.stream.access.util.FtpFileSortedMap;
import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.support.ftp.FtpService;
import com.nokia.sai.stream.core.support.ftp.SftpService;
import com.nokia.sai.stream.core.support.ftp.TpService;
import com.nokia.sai.stream.core.support.zookeeper.ZkCollector;
import com.nokia.sai.stream.core.support.zookeeper.ZookeeperService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.zookeeper.data.Stat;

/**
 * 文件下载线程
 */
public class DownloadFtpFileExecutor extends Thread {

    private static final AppLogger logger = AppLoggerFactory.getLogger(DownloadFtpFileExecutor.class);

    /**
     * Receives one AccessFileEntity for each successful download.
     */
    private IGrouping grouping = null;

    /**
     * Volatile because setMsgType is called from outside this thread while run polls it: 0 keeps
     * working, 2 stops with retry recording, and any other non-zero value stops only when checked
     * inside a batch.
     */
    protected volatile int msgType = 0;

    /**
     * 是否需要记录统计信息
     */
    private boolean statistics_info_log = false;

    /**
     * Fetched in the constructor only when statistics are on; run also fetches it lazily if it is
     * still null.
     */
    private StatCollector statCollector = null;

    /**
     * Passed to takeBatchFile as the order in which batches are taken.
     */
    private static String SORT_TYPE = "asc";

    /**
     * 每次读取批次数
     */
    private int BATCH_NUM = 100;

    /**
     * Receives the progress record built in zkBuffer after each successful download.
     */
    private ZkCollector zkCollector = null;

    /**
     * Result of the latest downloadTask call, which run reads for the statistics check.
     */
    boolean taskFlag;

    /**
     * Reset to true at the start of each downloadTask and set false only when the remote file is
     * reported missing, so statistics skip such files.
     */
    private boolean isFileExists = true;

    /**
     * One transfer service per "ip:port" of the file's server, created on first use as FtpService
     * or SftpService according to the FtpGroup.
     */
    private Map<String, TpService> tpServices = new HashMap<String, TpService>();

    /**
     * Reused buffer for the ZooKeeper value, cleared before each use.
     */
    private StringBuilder zkBuffer = new StringBuilder();

    /**
     * ZooKeeper clients keyed by FTP service name; recordByZK looks the client up here, so a key
     * needs a successful downloadTask for that service first.
     */
    private Map<String, ZookeeperService> zkServices = new HashMap<String, ZookeeperService>();
    //下载文件管理容器
    private FtpFileSortedMap sortedMap = new FtpFileSortedMap();

    /**
     * For each ZooKeeper node key, the largest file modify time that downloadTask has handed to
     * the collector without an exception.
     */
    private Map<String,Long> zkInfo = new HashMap<String, Long>();

    /**
     * The service used by the latest download; run disconnects only this one after a batch.
     */
    private TpService tpSercice = null;

    /**
     * Used only in log messages; downloadTask declares its own local of the same name.
     */
    private String ipAndPort;


    /**
     * Any failure to obtain the collectors is logged and rethrown as a RuntimeException, so no
     * executor is built without them.
     */
    public DownloadFtpFileExecutor(String ipAndPort, IGrouping grouping, boolean statistics_info_log) {

        this.ipAndPort = ipAndPort;
        this.grouping = grouping;
        this.statistics_info_log = statistics_info_log;
        try {
            //判断是否需要记录统计信息
            if (statistics_info_log) {
                statCollector = StatCollector.get();
            }
            zkCollector = ZkCollector.get();
        } catch (Exception e) {
            logger.error("DownloadFtpFileExecutor {} init error,error:{}",ipAndPort,e.getMessage());
            throw new RuntimeException("DownloadFtpFileExecutor " + ipAndPort + " init error.",e);
        }

    }

    /**
     * The three put methods only queue an entry in the sorted map, each with a different ordering
     * key; run later takes entries from it.
     */
    public void putFtpFileByName(AccessFtpFileEntity affe){
        sortedMap.putFileByName(affe);
    }

    public void putFtpFileByTime(AccessFtpFileEntity affe){
        sortedMap.putFileByTime(affe);
    }

    public void putFtpFileBySortKey(String key, AccessFtpFileEntity affe){
        sortedMap.putFileBySortKey(key,affe);
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    /**
     * Collects files still queued that are older than what was already recorded for their node
     * key, so they can be retried after a restart.
     */
    public void recordRetryFile4ZK() {
        if (zkInfo.isEmpty()) {
            return;
        }
        // Sorting the recorded times puts the largest last; e.g. {"/a/x":500, "/a/y":800} gives
        // 800 as the bound handed to getFileBeforeTime.
        List<Long> valueList = new ArrayList<Long>(zkInfo.values());
        Collections.sort(valueList);
        List<AccessFtpFileEntity> retryFile = sortedMap.getFileBeforeTime(valueList.get(valueList.size() - 1));

        // With the times above, a queued file with key "/a/x" and time 400 is recorded, but one
        // with time 600 is not, since each file is compared to its own key's time.
        for (Map.Entry<String, Long> entry : zkInfo.entrySet()) {
            for (AccessFtpFileEntity fileEntity : retryFile) {
                if (fileEntity.getZkNodeKey().equals(entry.getKey())
                        && fileEntity.getFileModifyTime() < entry.getValue().longValue()) {//文件修改时间小于zk已记录的时间
                    recordByZK(fileEntity);
                }
            }

        }

    }

    /**
     * Polls the queue once per second until a stop message arrives; exceptions from one batch are
     * logged and do not end the loop.
     */
    @Override
    public void run() {
        while (true) {

            // This check runs once per pass before a batch is taken, so an idle thread still stops
            // on message 2.
            if (msgType == 2) {
                logger.info("Get MQ control message 'stop', now stoping DownFtpFileExecutor...");
                //停止线程时,记录最小需要重试的文件至zk
                recordRetryFile4ZK();
                disconnectAll();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }

            List<AccessFtpFileEntity> affes = null;

            try {
                // An exception while taking the batch leaves affes null, and the pass only sleeps.
                if (sortedMap != null && sortedMap.size() > 0) {
                    affes = sortedMap.takeBatchFile(SORT_TYPE, BATCH_NUM);
                }
            } catch (Exception e) {
                logger.error("Get ftpFile from sortMap fail!", e);
            }

            try {
                if (affes != null && affes.size() > 0) {
                    logger.info("## Get ftpFile from sortMap success. fileSize:{}", affes.size());
                    for (AccessFtpFileEntity accessFileEntity : affes) {

                        // Any non-zero msgType ends the thread mid-batch, after a 1 s pause; only
                        // msgType 2 first calls recordRetryFile4ZK.
                        if (msgType != 0) {
                            if (msgType == 2) {
                                recordRetryFile4ZK();
                            }
                            disconnectAll();
                            try {
                                Thread.sleep(1000);
                                return;
                            } catch (Exception e) {
                                return;
                            }
                        }
                        // The measured cost spans the whole downloadTask, including the grouping
                        // send and the ZooKeeper collect.
                        long nowTime = System.currentTimeMillis();
                        taskFlag = downloadTask(accessFileEntity);
                        // Statistics are written only for downloads that succeeded, with one file
                        // and its cost in milliseconds as the dimensions.
                        if (taskFlag && isFileExists && statistics_info_log) {
                            if (statCollector == null) {
                                statCollector = StatCollector.get();
                            }
                            long costTime = System.currentTimeMillis() - nowTime;
                            try {
                                LogStatsEntity logStats = new LogStatsEntity();
                                //模块定义，固定为canal
                                logStats.setModule(ModuleEnum.canal.name());
                                //服务名称
                                logStats.setService(accessFileEntity.getFtpServiceName());
                                //处理动作，如：download
                                logStats.setAction(ActionEnum.download.name());
                                //处理文件，如：ftp、file
                                logStats.setMedia(MediaEnum.ftp.name());

                                logStats.putDimVal(IndexEnum.files.name(), 1);
                                logStats.putDimVal(IndexEnum.costs.name(), costTime);
                                statCollector.collect(logStats);
                            } catch (Exception e) {
                                logger.error("statistics_info_log log ftp:" + ipAndPort
                                        + " error:", e);
                            }
                        }
                    }
                    // Only the connection of the last file in the batch is closed here; others
                    // stay in tpServices until disconnectAll.
                    if (tpSercice != null) {
                        tpSercice.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error("DownloadFtpFileExecutor exception! ", e);
            } finally {
                // Runs after every pass, including failed ones, so the map can drop keys left
                // without files.
                sortedMap.clearNullKey();
            }

            try {
                // Fixed one-second pause between polls, whether or not a batch was found.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the file was downloaded. A missing remote file is also passed to
     * removeFileByTime.
     */
    private boolean downloadTask(AccessFtpFileEntity accessFileEntity) {
        ZookeeperService zkService = null;
        boolean downloadFlag = false;
        isFileExists = true;
        String localDir = "";

        try {
            // A local that shadows the field and keys the connection cache for this file's server.
            String ipAndPort = accessFileEntity.getFtpIp() + ":" + accessFileEntity.getPort();
            if (!tpServices.containsKey(ipAndPort)) {
                FtpGroup fg = accessFileEntity.getFtpGroup();
                TpService tpService = null;
                if (fg.isFtp()) {
                    tpService = new FtpService(fg);
                } else {
                    tpService = new SftpService(fg);
                }
                tpServices.put(ipAndPort, tpService);
            }
            tpSercice = tpServices.get(ipAndPort);

            // The ZooKeeper client is created on the first file of a service and reused for all
            // later files of that service.
            zkService = zkServices.get(accessFileEntity.getFtpServiceName());
            if (zkService == null) {
                zkService = new ZookeeperService(accessFileEntity.getZkConfig(), accessFileEntity.getSessionTimeout());
                zkServices.put(accessFileEntity.getFtpServiceName(), zkService);
            }

            boolean isFtp = tpSercice.getFtpGroup().isFtp();
            // downTime is set again just before each download call, so the logged cost covers the
            // transfer.
            long downTime = System.currentTimeMillis();

            localDir = accessFileEntity.getLocalDir();
            // A non-empty sub path is joined under the local dir, and the same dir is then used
            // for the download, the logged path and the downstream entity.
            if(!("".equals(accessFileEntity.getSubPath()))){
                localDir = localDir + File.separator + accessFileEntity.getSubPath();
            }

            if (isFtp) {
                FtpService ftpService = (FtpService) tpSercice;
                downTime = System.currentTimeMillis();
                downloadFlag = ftpService.downloadAndRename(accessFileEntity.getFtpDir() + File.separator + accessFileEntity.getFtpFileName(),
                        localDir,
                        accessFileEntity.getFtpFileName());
                // FTP reply 550 after a failed download is taken as a missing remote file: the
                // entry is removed from the map and false is returned without the generic failure
                // log.
                if (!downloadFlag) {
                    //550 Failed to get file length for /XXX_356_1.txt
                    if (550 == ftpService.getFtpClient().getReplyCode()) {
                        isFileExists = false;
                        printDownloadLog("fail",accessFileEntity.getFtpIp() + ":" + accessFileEntity.getPort(),
                                accessFileEntity.getFtpDir(),accessFileEntity.getFtpFileName(),localDir,accessFileEntity.getFileSize(),0L,"Ftp dir or file not exists."
                                ,accessFileEntity.getFileModifyTime());
                        sortedMap.removeFileByTime(accessFileEntity);
                        return false;
                    }
                }
            } else {
                SftpService sftpService = (SftpService) tpSercice;
                downTime = System.currentTimeMillis();
                try {
                    downloadFlag = sftpService.downloadAndRename(accessFileEntity.getFtpDir() + File.separator + accessFileEntity.getFtpFileName(),
                            localDir,
                            accessFileEntity.getFtpFileName());
                } catch (Exception e) {
                    // An SFTP exception whose message, ignoring case, is exactly "no such file"
                    // counts as a missing file; any other exception leaves downloadFlag false and
                    // falls through to the failure log.
                    logger.error("Sftp download exception! ", e);
                    //2 No such file
                    if (e.getMessage().toLowerCase().equals("no such file")) {
                        isFileExists = false;
                        sortedMap.removeFileByTime(accessFileEntity);
                        printDownloadLog("fail",accessFileEntity.getFtpIp() + ":" + accessFileEntity.getPort(),
                                accessFileEntity.getFtpDir(),accessFileEntity.getFtpFileName(),localDir,accessFileEntity.getFileSize(),0L,"Sftp dir or file not exists."
                                ,accessFileEntity.getFileModifyTime());
                        return false;
                    }
                }
            }

            // Entries removed on success cannot be taken again; a failed download that is not a
            // missing file stays queued.
            if (downloadFlag) {

                //下载成功,移除map中相同批下相同时间的文件
                sortedMap.removeFileByTime(accessFileEntity);
                printDownloadLog("success",accessFileEntity.getFtpIp() + ":" + accessFileEntity.getPort(),
                        accessFileEntity.getFtpDir(),accessFileEntity.getFtpFileName(),localDir,accessFileEntity.getFileSize(),(System.currentTimeMillis() - downTime),"complete"
                        ,accessFileEntity.getFileModifyTime());

                AccessFileEntity afFileEntity = new AccessFileEntity();
                afFileEntity.setDataFileName(accessFileEntity.getFtpFileName());
                afFileEntity.setCity(accessFileEntity.getCity());
                // Local path and File both point at the downloaded file, named as on the server.
                afFileEntity.setDataFileNameAllPath(localDir + File.separator + accessFileEntity.getFtpFileName());
                afFileEntity.setServiceName(accessFileEntity.getFtpServiceName());
                afFileEntity.setDataFile(new File(localDir, accessFileEntity.getFtpFileName()));
                afFileEntity.setFileSize(accessFileEntity.getFileSize());

                //fromPath格式：ip:port|xxxxxxx
                afFileEntity.setFromPath(accessFileEntity.getFtpIp() + ":" + accessFileEntity.getPort() + "|" + accessFileEntity.getFtpDir());
                // The remote modify time becomes the file time that downstream consumers receive.
                afFileEntity.setFileTime(accessFileEntity.getFileModifyTime());
                afFileEntity.setSubPath(accessFileEntity.getSubPath());

                // Sent before the ZooKeeper record, so a failure in the record step does not undo
                // delivery.
                grouping.send(afFileEntity);

                //写zk记录
                String key = accessFileEntity.getZkNodeKey();

                // The value has the form "ip,dir,name,modifyTime".
                zkBuffer.setLength(0);
                zkBuffer.append(accessFileEntity.getFtpIp())
                        .append(",")
                        .append(accessFileEntity.getFtpDir())
                        .append(",")
                        .append(accessFileEntity.getFtpFileName())
                        .append(",")
                        .append(accessFileEntity.getFileModifyTime());

                try {

                    zkCollector.collect(zkService, key, zkBuffer.toString());

                    // Keeps only the maximum per key: stored 1000 and a new file at 900 leaves
                    // 1000, while 1200 replaces it.
                    if(zkInfo.containsKey(key)){

                        if(accessFileEntity.getFileModifyTime() > zkInfo.get(key)) {
                            zkInfo.put(key, accessFileEntity.getFileModifyTime());
                        }

                    }else{

                        zkInfo.put(key,accessFileEntity.getFileModifyTime());

                    }

                } catch (Exception zkException) {
                    // A failed ZooKeeper record is only logged; the method still returns true for
                    // this download.
                    logger.error("Record zk info error,key:{} value:{},error:{}", key, zkBuffer.toString(), zkException.getMessage());
                }

            } else {
                // Reached when the transfer service returned false without a missing-file signal.
                printDownloadLog("fail",accessFileEntity.getFtpIp() + ":" + accessFileEntity.getPort(),
                        accessFileEntity.getFtpDir(),accessFileEntity.getFtpFileName(),localDir,accessFileEntity.getFileSize(),0L,"ftp file download return false."
                        ,accessFileEntity.getFileModifyTime());
            }

            return downloadFlag;
        } catch (Exception e) {
            // Any unexpected exception is logged with its message and the file is reported as not
            // downloaded.
            printDownloadLog("fail",accessFileEntity.getFtpIp() + ":" + accessFileEntity.getPort(),
                    accessFileEntity.getFtpDir(),accessFileEntity.getFtpFileName(),localDir,accessFileEntity.getFileSize(),0L,e.getMessage()
                    ,accessFileEntity.getFileModifyTime());
            logger.error("DownloadFtpFileExecutor->downloadTask exception! ",e);
        }

        return false;
    }


    /**
     * Each disconnect has its own try, so one failure does not stop the others; the cached
     * services stay in the map.
     */
    private void disconnectAll() {
        for (TpService tpService : tpServices.values()) {
            try {
                tpService.disconnect();
            } catch (Exception e) {
                logger.error("Disconnect ftp service fail!", e);
            }
        }
    }

    /**
     * Writes one line per download attempt, with the result, source, target, size, cost and modify
     * time.
     */
    private void printDownloadLog(String result,String ftp , String ftpDir ,String fileName ,String localDir , long fileSize , long costTime ,String message ,long fileTime){

        logger.info("Download ftp file {}. ftpIp:{}, ftpDir:{}, fileName:{}, localDir:{}, fileSize:{}, costTime:{}, message:{}, fileModifyTime:{}",
                result,ftp,ftpDir,fileName,localDir,fileSize,costTime,message,fileTime);

    }

    //私有方法，记录节点
    private void recordByZK(AccessFtpFileEntity affe) {
        ZookeeperService zkService = zkServices.get(affe.getFtpServiceName());
        String ipNode = affe.getZkNodeKey().substring(0, affe.getZkNodeKey().indexOf("/", 1))
                + "/" + affe.getFtpIp() + ":" + affe.getPort();

        // The per-server parent node is created with empty data if missing; a failed create is
        // only logged and recording continues.
        if (zkService.isExist(ipNode) == null) {
            try {
                zkService.createZnode(ipNode, "".getBytes());
            } catch (AppException e) {
                logger.error("Zookeeper service createZnode fail!", e);
            }
        }

        // The file's id is joined under the server node, and the suffix is appended to this path
        // in the recursive call.
        String idNode = ipNode + "/" + affe.getId();
        String value = affe.getFtpFileName();

        recordByZK(zkService, value, idNode, 0);
    }

    //递归方法，当数据超过900K时，对节点进行分片
    private void recordByZK(ZookeeperService zkService, String value, String idNode, int idSuffix) {
        // The suffix is appended directly: for id 7, suffix 0 gives ".../70" and suffix 1 gives
        // ".../71".
        idNode = idNode + String.valueOf(idSuffix);
        // A missing node is created holding this file name alone.
        if (zkService.isExist(idNode) == null) {
            try {
                zkService.createZnode(idNode, value.getBytes());
            } catch (AppException e) {
                logger.error("Zookeeper service createZnode fail!", e);
            }
        } else {
            // An empty node takes the name as its only value; otherwise names are joined with
            // commas.
            String dataString = zkService.getData(idNode);
            if ("".equals(dataString)) {
                // Existing data of at most 900 × 1024 = 921600 characters is appended to; only the
                // existing length is checked, so the stored value can grow past that by one name.
                zkService.putData(idNode, value.getBytes(), -1);
            } else if (dataString.length() <= 1024 * 900) {
                //已有数据时进行追加操作，开始
                Stat stat = zkService.putData(idNode, (dataString + "," + value).getBytes(), -1);
                //已有数据时进行追加操作，结束
                if (stat == null) {
                    // putData returning null is retried once with the same data, and a second null
                    // is only logged.
                    Stat restat = zkService.putData(idNode, (dataString + "," + value).getBytes(), -1);
                    if (restat == null) {
                        logger.error("## zookeeper put data for retry fail,znode:"
                                + idNode + ",data:" + dataString + "," + value);
                    } else {
                        logger.info("## zookeeper put data for retry sucess for 2 times,znode:{},data:{}",
                                idNode, value);
                    }
                } else {
                    logger.info("## zookeeper put data for retry sucess,znode:{},data:{}",
                            idNode, value);
                }
            } else {
                // A full node moves to the next shard: the current suffix digits are cut off and
                // the suffix is raised by one, so ".../79" leads to ".../710".
                recordByZK(zkService, value, idNode.substring(0, idNode.length() - String.valueOf(idSuffix).length()), idSuffix + 1);
            }
        }
    }

}
