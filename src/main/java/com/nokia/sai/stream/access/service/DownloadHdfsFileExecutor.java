/*
 * Runs a polling thread that downloads HDFS files queued in a shared sorted map, hands each
 * downloaded file to a grouping, and records its progress in ZooKeeper. Other threads add files
 * through the put methods and steer the loop with setMsgType. On each pass run takes up to 100
 * files in ascending order, calls downloadTask for each, and then sleeps a second. downloadTask
 * caches one HDFS operator and one ZooKeeper service per HDFS service name, and keeps the newest
 * recorded modify time for each ZooKeeper node key. On a stop message, recordRetryFile4ZK compares
 * those times with the files left in the map and writes the older ones under retry znodes.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.AccessFileEntity;
import com.nokia.sai.stream.access.entity.AccessHdfsFileEntity;
import com.nokia.sai.stream.access.util.HdfsFileSortedMap;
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
import com.nokia.sai.stream.core.support.hdfs.HdfsOperator;
import com.nokia.sai.stream.core.support.zookeeper.ZkCollector;
import com.nokia.sai.stream.core.support.zookeeper.ZookeeperService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.zookeeper.data.Stat;

public class DownloadHdfsFileExecutor extends Thread {
	private static final AppLogger logger = AppLoggerFactory.getLogger(DownloadHdfsFileExecutor.class);

	private IGrouping grouping = null;
	/**
	 * Written by setMsgType from another thread and read by the run loop, hence volatile; 0 keeps
	 * polling, 2 stops after recording retry files, and any other nonzero value ends the loop at
	 * the next file of a batch.
	 */
	protected volatile int msgType = 0;
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;
	private static String SORT_TYPE = "asc";
	/**
	 * Largest number of files taken from sortedMap in one pass of the loop.
	 */
	private int BATCH_NUM = 100;
	private ZkCollector zkCollector = null;
	/**
	 * Result of the latest downloadTask call; the run loop records statistics only when it is
	 * true.
	 */
	boolean taskFlag;
	private boolean isFileExists = true;
	// 每个数据源对应一个HdfsOperator
	private Map<String, HdfsOperator> hdfsOperators = new HashMap<String, HdfsOperator>();
	/**
	 * Cleared and rebuilt for each ZooKeeper value written in downloadTask.
	 */
	private StringBuilder zkBuffer = new StringBuilder();
	// 每个数据源对应一个zookeeperService
	private Map<String, ZookeeperService> zkServices = new HashMap<String, ZookeeperService>();
	private HdfsFileSortedMap sortedMap = new HdfsFileSortedMap();
	/**
	 * Maps each ZooKeeper node key to the largest file modify time that downloadTask has recorded
	 * under it; recordRetryFile4ZK treats it as that key's commit point.
	 */
	private Map<String, Long> zkInfo = new HashMap<String, Long>();
	private String serviceName;

	
	/**
	 * The statistics collector is fetched only when statistics logging is on; a failure to get
	 * either collector is logged and rethrown as a RuntimeException, so no executor is built half
	 * set up.
	 */
	public DownloadHdfsFileExecutor(String serviceName, IGrouping grouping,boolean statistics_info_log){
		this.serviceName = serviceName;
		this.grouping = grouping;
		this.statistics_info_log = statistics_info_log;
		try {
			if(statistics_info_log){
				statCollector = StatCollector.get();
			}
			zkCollector = ZkCollector.get();
		}catch(Exception e){
			logger.error("DownloadHdfsFileExecutor {} init error,error:{}",serviceName,e.getMessage());
			throw new RuntimeException("DownloadHdfsFileExecutor "+serviceName+" init error.",e);
		}
	}

	public void putHdfsFileByName(AccessHdfsFileEntity affe) {
		sortedMap.putFileByName(affe);
	}

	public void putHdfsFileByTime(AccessHdfsFileEntity affe) {
		sortedMap.putFileByTime(affe);
	}

	public void putHdfsFileBySortKey(String key, AccessHdfsFileEntity affe) {
		sortedMap.putFileBySortKey(key, affe);
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	/**
	 * Takes the largest commit time over all keys and asks sortedMap for the files before it, then
	 * for each key records only that key's files older than its own commit time. Example: zkInfo
	 * {k1=500, k2=900} fetches files before 900, a k1 file at 600 is skipped, and a k2 file at 600
	 * is recorded. With no committed key it does nothing.
	 */
	public void recordRetryFile4ZK() {
		// 获取lastCommitTime list
		List<Long> valueList = new ArrayList<Long>(zkInfo.values());
		if (valueList.isEmpty()) {
			return;
		}
		Collections.sort(valueList);
		List<AccessHdfsFileEntity> retryFile = sortedMap.getFileBeforeTime(valueList.get(valueList.size() - 1));
		for (Map.Entry<String, Long> entry : zkInfo.entrySet()) {
			for (AccessHdfsFileEntity fileEntity : retryFile) {
				if (fileEntity.getZkNodeKey().equals(entry.getKey())
						&& fileEntity.getFileModifyTime() < entry.getValue()) {
					recordByZK(fileEntity);
				}
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			// Only this branch runs recordRetryFile4ZK before ending the thread.
			if (msgType == 2) {
				logger.info("Get MQ control message 'stop', now stoping DownloadHdfsFileExecutor...");
				recordRetryFile4ZK();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return;
			}
			List<AccessHdfsFileEntity> affes = null;

			try {
				// takeBatchFile returns up to BATCH_NUM (100) entries in ascending order. If it
				// throws, affes stays null and this pass only sleeps.
				if (sortedMap != null && sortedMap.size() > 0) {
					affes = sortedMap.takeBatchFile(SORT_TYPE, BATCH_NUM);
				}
			} catch (Exception e) {
				logger.error("Get hdfsFile from sortMap fail!", e);
			}

			try {
				if (affes != null && affes.size() > 0) {
					logger.info("## Get ftpFile from sortMap success. fileSize:{}", affes.size());
					for (AccessHdfsFileEntity accessFileEntity : affes) {
						// A nonzero msgType seen mid-batch returns without running
						// recordRetryFile4ZK. Entries not yet handled were already taken out of
						// sortedMap and are not downloaded.
						if (msgType != 0) {
							try {
								Thread.sleep(1000);
								return;
							} catch (Exception e) {
								return;
							}
						}
						// The measured cost covers the download, the grouping send and the
						// ZooKeeper record, since downloadTask does all three.
						long nowTime = System.currentTimeMillis();
						taskFlag = downloadTask(accessFileEntity);
						if (taskFlag && isFileExists && statistics_info_log) {
							if (statCollector == null) {
								statCollector = StatCollector.get();
							}
							long costTime = System.currentTimeMillis() - nowTime;
							try {
								LogStatsEntity logStats = new LogStatsEntity();

								logStats.setModule(ModuleEnum.canal.name());
								logStats.setService(accessFileEntity.getHdfsServiceName());
								logStats.setAction(ActionEnum.download.name());
								logStats.setMedia(MediaEnum.ftp.name());
								logStats.putDimVal(IndexEnum.files.name(), 1);
								logStats.putDimVal(IndexEnum.costs.name(), costTime);
								statCollector.collect(logStats);
							} catch (Exception e) {
								logger.error("statistics_info_log log hdfs:" + serviceName + " error:", e);// 统计日志采集失败
							}
						}
					}

				}
			} catch (Exception e) {
				logger.error("DownloadHdfsFileExecutor exception! ", e);
			} finally {
				// Runs after every pass, whether or not the batch threw.
				sortedMap.clearNullKey();
			}
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates one ZookeeperService and one HdfsOperator per HDFS service name on first use and
	 * caches them. Later entries of the same service reuse the first entry's config and session
	 * timeout. Returns true when download and rename succeed, even if the ZooKeeper record then
	 * fails.
	 */
	private boolean downloadTask(AccessHdfsFileEntity accessFileEntity) {
		ZookeeperService zkService = null;
		boolean downloadFlag = false;
		try {

			zkService = zkServices.get(accessFileEntity.getHdfsServiceName());
			if (zkService == null) {
				zkService = new ZookeeperService(accessFileEntity.getZkConfig(), accessFileEntity.getSessionTimeout());
				zkServices.put(accessFileEntity.getHdfsServiceName(), zkService);
			}
			if (!hdfsOperators.containsKey(accessFileEntity.getHdfsServiceName())) {
				hdfsOperators.put(accessFileEntity.getHdfsServiceName(), new HdfsOperator(accessFileEntity.getConfig()));
			}
			HdfsOperator operator = hdfsOperators.get(accessFileEntity.getHdfsServiceName());
			long downTime = System.currentTimeMillis();
			// The source path is hdfsDir joined to fileName with the local file separator, e.g.
			// /in and a.csv give /in/a.csv on Unix-like hosts.
			downloadFlag = operator.downloadAndRename(
					accessFileEntity.getHdfsDir() + File.separator + accessFileEntity.getFileName(),
					accessFileEntity.getLocalDir(), accessFileEntity.getFileName());
			if (downloadFlag) {
				// delete retrysortmap
				sortedMap.removeFileByTime(accessFileEntity);
				printDownloadLog("success", accessFileEntity.getConfig().getFs(), accessFileEntity.getHdfsDir(),
						accessFileEntity.getFileName(), accessFileEntity.getLocalDir(), accessFileEntity.getFileSize(),
						System.currentTimeMillis() - downTime, "complete", accessFileEntity.getFileModifyTime());
				// send to fileGroup
				AccessFileEntity afFileEntity = new AccessFileEntity();

				afFileEntity.setDataFileName(accessFileEntity.getFileName());
				afFileEntity.setCity(accessFileEntity.getCity());
				afFileEntity.setDataFileNameAllPath(
						accessFileEntity.getLocalDir() + File.separator + accessFileEntity.getFileName());
				afFileEntity.setServiceName(accessFileEntity.getHdfsServiceName());
				afFileEntity.setDataFile(new File(accessFileEntity.getLocalDir(), accessFileEntity.getFileName()));

				// Sent before the ZooKeeper record, so a record failure below still leaves the
				// file delivered and the method returning true; an exception thrown here instead
				// skips the record and makes the method return false.
				grouping.send(afFileEntity);

				// record to zookeeper
				String key = accessFileEntity.getZkNodeKey();
				// The value has the form service,dir,name,modifyTime, e.g. svc,/in,a.csv,1000.
				zkBuffer.setLength(0);
				zkBuffer.append(accessFileEntity.getHdfsServiceName()).append(",")
						.append(accessFileEntity.getHdfsDir()).append(",").append(accessFileEntity.getFileName())
						.append(",").append(accessFileEntity.getFileModifyTime());
				try {
					zkCollector.collect(zkService, key, zkBuffer.toString());
					// Keeps the maximum per key: a stored 500 stays when a file at 300 arrives and
					// becomes 800 for a file at 800. zkInfo changes only after collect succeeds.
					if (zkInfo.containsKey(key)) {
						if (accessFileEntity.getFileModifyTime() > zkInfo.get(key))
							zkInfo.put(key, accessFileEntity.getFileModifyTime());
					} else {
						zkInfo.put(key, accessFileEntity.getFileModifyTime());
					}
				} catch (Exception e2) {
					logger.error("Record zk info error,key:{} value:{},error:{}", key, zkBuffer.toString(),
							e2.getMessage());
				}
			} else {
				printDownloadLog("fail", accessFileEntity.getConfig().getFs(), accessFileEntity.getHdfsDir(),
						accessFileEntity.getFileName(), accessFileEntity.getLocalDir(), accessFileEntity.getFileSize(),
						0L, "hdfs file download return false.", accessFileEntity.getFileModifyTime());
			}
			return downloadFlag;
		} catch (Exception e) {
			// Any exception, including one thrown after the download itself succeeded, is logged
			// as a failed download with zero cost.
			printDownloadLog("fail", accessFileEntity.getConfig().getFs(), accessFileEntity.getHdfsDir(),
					accessFileEntity.getFileName(), accessFileEntity.getLocalDir(), accessFileEntity.getFileSize(), 0L,
					e.getMessage(), accessFileEntity.getFileModifyTime());
			logger.error("DownloadHdfsFileExecutor->execute exception! ", e);
			return false;
		}
	}

	private void printDownloadLog(String result, String hdfs, String hdfsDir, String fileName, String localDir,
			long fileSize, long costTime, String message, long fileTime) {
		logger.info("Download hdfs file {}. hdfs:{}, hdfsDir:{}, fileName:{}, localDir:{}, "
				+ "fileSize:{}, costTime:{}, message:{}, fileModifyTime:{}", result, hdfs, hdfsDir, fileName, localDir,
				fileSize, costTime, message, fileTime);
	}

	/**
	 * Uses the ZooKeeper service that an earlier downloadTask call cached for the entry's HDFS
	 * service. It makes sure the service znode exists, then appends the file name under the
	 * entry's id node.
	 */
	private void recordByZK(AccessHdfsFileEntity affe) {
		ZookeeperService zkService = zkServices.get(affe.getHdfsServiceName());

		// 创建ip节点
		String serviceNode = affe.getZkNodeKey().substring(0, affe.getZkNodeKey().indexOf("/", 1)) + "/"
				+ affe.getHdfsServiceName();
		if (zkService.isExist(serviceNode) == null) {
			try {
				// A failed create is only logged; the id node write below still runs.
				zkService.createZnode(serviceNode, "".getBytes());
			} catch (AppException e) {
				logger.error("Zookeeper service createZnode fail!", e);
			}
		}

		// 创建id节点
		String idNode = serviceNode + "/" + affe.getId();
		String value = affe.getFileName();

		recordByZK(zkService, value, idNode, 0);

	}

	/**
	 * Appends value to the znode named idNode plus idSuffix, starting at suffix 0, and moves on to
	 * the next suffix while the current node holds more than 921600 characters. Example: id node
	 * /root/svc/7 writes to /root/svc/70, and to /root/svc/71 once 70 is full.
	 */
	private void recordByZK(ZookeeperService zkService, String value, String idNode, int idSuffix) {
		idNode = idNode + String.valueOf(idSuffix);
		if (zkService.isExist(idNode) == null) {
			try {
				zkService.createZnode(idNode, value.getBytes());
			} catch (AppException e) {
				logger.error("Zookeeper service createZnode fail!", e);
			}
		} else {
			String dataString = zkService.getData(idNode);
			// znode已存在但是值为空
			if ("".equals(dataString)) {
				zkService.putData(idNode, value.getBytes(), -1);
			} else {
				// 单个znode值限制1M大小
				if (dataString.length() <= 921600) {
					// A null Stat counts as a failed write; the same append is retried exactly
					// once and then only logged.
					Stat stat = zkService.putData(idNode, (dataString + "," + value).getBytes(), -1);
					if (stat == null) {
						Stat restat = zkService.putData(idNode, (dataString + "," + value).getBytes(), -1);
						if (restat == null) {
							logger.error(
									"## zookeeper put data for retry fail,znode:" + idNode + ",data:" + dataString + "," + value);
						} else {
							logger.info("## zookeeper put data for retry sucess for 2 times,znode:{},data:{}", idNode, value);
						}
					} else {
						logger.info("## zookeeper put data for retry sucess,znode:{},data:{}", idNode, value);
					}
				} else {
					// znode长度过长，拆分为多个znode
					recordByZK(zkService, value, idNode.substring(0, idNode.length() - String.valueOf(idSuffix).length()), idSuffix + 1);
				}

			}
		}
	}
}
