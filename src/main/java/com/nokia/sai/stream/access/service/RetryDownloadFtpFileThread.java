/*
 * Retries postponed FTP/SFTP downloads on one singleton background thread. Other threads queue
 * files with addFile into a shared set. Every 60 seconds run groups them by FTP IP and downloads
 * each through one cached FtpService or SftpService per IP. It hands successes to the IGrouping,
 * records them through ZkCollector, then drops them from the set; files reported missing on the
 * server are dropped too, while other failures wait for the next pass. After setMsgType(2), the
 * loop writes every still-pending file name into ZooKeeper nodes and run returns. Nothing is
 * downloaded until setGrouping has supplied a grouping.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.AccessFileEntity;
import com.nokia.sai.stream.access.entity.AccessFtpFileEntity;
import com.nokia.sai.stream.access.util.DataCacheUtil;
import com.nokia.sai.stream.access.util.FTPServiceUtil;
import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.ftp.FtpService;
import com.nokia.sai.stream.core.support.ftp.SftpService;
import com.nokia.sai.stream.core.support.ftp.TpService;
import com.nokia.sai.stream.core.support.zookeeper.ZkCollector;
import com.nokia.sai.stream.core.support.zookeeper.ZookeeperService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.zookeeper.data.Stat;
import org.eclipse.jetty.util.ConcurrentHashSet;

public class RetryDownloadFtpFileThread extends Thread {

	private final static AppLogger logger = AppLoggerFactory.getLogger(RetryDownloadFtpFileThread.class);

	/**
	 * Singleton, created and started lazily by getInstance.
	 */
	private static RetryDownloadFtpFileThread thread;

	/**
	 * Guards creation in getInstance so concurrent first calls start only one thread.
	 */
	private static final Lock lock = new ReentrantLock();

	private IGrouping grouping = null;

	/**
	 * Read at the top of each loop pass, where 2 means stop. Because the loop sleeps 60 seconds
	 * between passes, a stop can take up to a minute to act.
	 */
	protected volatile int msgType = 0; // 2:stop

	/**
	 * Reused for each ZK record and touched only by the run thread.
	 */
	private StringBuilder zkBuffer = new StringBuilder();

	/**
	 * Keyed by FTP service name; each entry is created on first use and kept for the thread's
	 * life.
	 */
	private Map<String, ZookeeperService> zkServices = new HashMap<String, ZookeeperService>();

	/**
	 * Keyed by IP alone, so the FtpGroup of the first file seen for an IP fixes FTP versus SFTP,
	 * and the settings, for every later file from that IP.
	 */
	private Map<String, TpService> tpServices = new HashMap<String, TpService>();

	/**
	 * Rebuilt from postponeTask at the start of each download pass.
	 */
	private Map<String, List<AccessFtpFileEntity>> ftpMap = new HashMap<String, List<AccessFtpFileEntity>>();

	/**
	 * Static and concurrent because addFile is called from other threads while run reads and
	 * removes entries.
	 */
	private static Set<AccessFtpFileEntity> postponeTask = new ConcurrentHashSet<AccessFtpFileEntity>();

	/**
	 * Holds successes during a pass; they leave postponeTask only after every IP in that pass is
	 * processed.
	 */
	private List<AccessFtpFileEntity> removeAffe = new ArrayList<AccessFtpFileEntity>();
	private ZkCollector zkCollector = null;
	
	/**
	 * If init or start throws, the stack trace is printed, the field is reset to null and null is
	 * returned, so a later call tries again.
	 */
	public static RetryDownloadFtpFileThread getInstance() {
		if (thread == null) {
			try {
				lock.lock();
				if (thread == null) {
					thread = new RetryDownloadFtpFileThread();
					thread.setName("RetryFtpFileThread");
					thread.init();
					thread.start();
				}
			} catch (Exception e) {
				thread = null;
				e.printStackTrace();
			} finally {
				lock.unlock();
			}
		}
		return thread;
	}
  
	/**
	 * A failure here becomes a RuntimeException, which getInstance catches.
	 */
	private void init(){
		try {
			zkCollector = ZkCollector.get();
		} catch (Exception e) {
			logger.error("RetryFtpFileThread init error.",e); 
			throw new RuntimeException("RetryFtpFileThread init error.",e);
		}
	}
	
	/**
	 * Set semantics: a file already queued, by AccessFtpFileEntity's equals and hashCode, is not
	 * added twice.
	 */
	public void addFile(AccessFtpFileEntity file){
		postponeTask.add(file);
	}
	
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public void setGrouping(IGrouping grouping) {
		this.grouping = grouping;
	}

	@Override
	public void run() {
		AccessFtpFileEntity affe;
		boolean taskFlag = false;
		do {
			// Pending files are copied out and the set cleared before each is written to
			// ZooKeeper; the break then ends run.
			if (msgType == 2) {
				logger.info("Get MQ control message 'stop', now stoping retry and start recordZK...");
				if (postponeTask.size() > 0) {
					Set<AccessFtpFileEntity> recordTask = new HashSet<AccessFtpFileEntity>();
					recordTask.addAll(postponeTask);
					postponeTask.clear();
					for (AccessFtpFileEntity accessFtpFileEntity : recordTask) {
						recordByZK(accessFtpFileEntity);
					}
				}
				break;
			}
			if (postponeTask.size() > 0) {
				// With no grouping set, files stay queued and nothing is downloaded.
				if (grouping != null) {
					ftpMap.clear();
					for (Iterator iterator = postponeTask.iterator(); iterator.hasNext();) {
						AccessFtpFileEntity ftpEntity = (AccessFtpFileEntity) iterator.next();
						String ip = ftpEntity.getFtpIp();
						if (!tpServices.containsKey(ip)) {
							FtpGroup fg = ftpEntity.getFtpGroup();
							TpService tl = null;
							if (fg.isFtp()) {
								tl = new FtpService(fg);
							} else {
								tl = new SftpService(fg);
							}
							tpServices.put(ip, tl);
						}
						List<AccessFtpFileEntity> fileList = ftpMap.get(ip);
						if (fileList == null) {
							fileList = new ArrayList<AccessFtpFileEntity>();
							ftpMap.put(ip, fileList);
						}
						fileList.add(ftpEntity);
					}
					for (Entry<String, List<AccessFtpFileEntity>> entry : ftpMap.entrySet()) {
						TpService tpSercice = tpServices.get(entry.getKey());
						for (Iterator iterator = entry.getValue().iterator(); iterator.hasNext();) {
							affe = (AccessFtpFileEntity) iterator.next();
							// true means done, either downloaded or missing on the server, and
							// queues the file for removal; false keeps it for the next pass.
							taskFlag = downloadTask(affe, tpSercice);
							if (taskFlag) {
								removeAffe.add(affe);
							} else {
								logger.info("File:{} in ftpServer:{} retry process fail,wait for processing later...",
										affe.getFtpFileName(), affe.getFtpIp());
							}
						}
						// Each IP's connection is closed and released in FTPServiceUtil after its
						// whole batch, not after each file.
						tpSercice.disconnect();
						FTPServiceUtil.releaseConnect(entry.getKey());
					}
				}
			}
			if (removeAffe.size() > 0) {
				Iterator<AccessFtpFileEntity> iter = removeAffe.iterator();
				while (iter.hasNext()) {
					postponeTask.remove(iter.next());
				}
				removeAffe.clear();
			}
			try {
				// 6000*10 = 60,000 ms between passes.
				Thread.sleep(6000*10);
			} catch (InterruptedException e) {
				// An interrupt is only printed; the loop continues and msgType still decides when
				// to stop.
				e.printStackTrace();
			}
		} while (true);

	}

	/**
	 * Downloads one file and, on success, publishes it and records it in ZooKeeper. Returns true
	 * also when the server reports the file missing, and false on any other failure or exception.
	 */
	private boolean downloadTask(AccessFtpFileEntity accessFileEntity,TpService tpSercice) {
		ZookeeperService zkService = null;
		boolean downloadFlag = false;

		try {
			boolean isFtp = tpSercice.getFtpGroup().isFtp();

			zkService = this.zkServices.get(accessFileEntity.getFtpServiceName());
			if (zkService == null) {
				zkService = new ZookeeperService(accessFileEntity.getZkConfig(),accessFileEntity.getSessionTimeout());
				this.zkServices.put(accessFileEntity.getFtpServiceName(), zkService);
			}
			long downTime = System.currentTimeMillis();
			if (isFtp) {
				FtpService ftpService = (FtpService) tpSercice;
				downTime = System.currentTimeMillis();
				downloadFlag = ftpService.downloadAndRename(accessFileEntity.getFtpDir() + File.separator+ accessFileEntity.getFtpFileName(),
						accessFileEntity.getLocalDir(),accessFileEntity.getFtpFileName());
				if(!downloadFlag){
					// FTP reply 550 after a failed download is treated as file or directory gone,
					// so retrying stops.
					if(550 == ftpService.getFtpClient().getReplyCode()){
						logger.info("Ftp dir or file not exists.fileName:{},ftpDir:{}",accessFileEntity.getFtpFileName(),accessFileEntity.getFtpDir());
						return true;
					}
				}
			} else {
				SftpService sftpService = (SftpService) tpSercice;
				// The SFTP connection is checked once before downloading; a failed check keeps the
				// file queued.
				boolean retryFlag = sftpService.checkFtp4retryNum(1);
				if (!retryFlag) {
					logger.info("Check sftpServer:{} fail。", sftpService.getFtpGroup().getHost());
					return false;
				}
				downTime = System.currentTimeMillis();
				try {
					downloadFlag = sftpService.downloadAndRename(accessFileEntity.getFtpDir() + File.separator + accessFileEntity.getFtpFileName(), accessFileEntity.getLocalDir(),
							accessFileEntity.getFtpFileName());
				} catch (Exception e) {
					if(e.getMessage().toLowerCase().equals("no such file")){
						logger.info("Sftp dir or file not exists.fileName:{},ftpDir:{}",accessFileEntity.getFtpFileName(),accessFileEntity.getFtpDir());
						return true;
					}
				}
			}
			if (downloadFlag) {
				logger.info("Download ftp file sucess. ftpIp:{}, ftpDir:{}, fileName:{}, localDir:{},fileSize:{},costTime:{}",
								accessFileEntity.getFtpIp() + ":" + accessFileEntity.getPort(),
								accessFileEntity.getFtpDir(),
								accessFileEntity.getFtpFileName(),
								accessFileEntity.getLocalDir(),
								accessFileEntity.getFileSize(),
								System.currentTimeMillis() - downTime);
				// Built from the retry entity; fromPath is "ip:port|dir".
				AccessFileEntity afFileEntity = new AccessFileEntity();
				afFileEntity.setDataFileName(accessFileEntity.getFtpFileName());
				afFileEntity.setCity(accessFileEntity.getCity());
				afFileEntity.setDataFileNameAllPath(accessFileEntity.getLocalDir() + File.separator
						+ accessFileEntity.getFtpFileName());
				afFileEntity.setServiceName(accessFileEntity.getFtpServiceName());
				afFileEntity.setDataFile(new File(accessFileEntity.getLocalDir(), accessFileEntity.getFtpFileName()));
				afFileEntity.setFileSize(accessFileEntity.getFileSize());
				afFileEntity.setFromPath(accessFileEntity.getFtpIp() + ":"
						+ accessFileEntity.getPort() + "|" + accessFileEntity.getFtpDir());
				
				// The file is handed on before its ZK record; if send throws, the outer catch
				// returns false and the file is retried.
				grouping.send(afFileEntity);

				// put task info in ZK
				String key = accessFileEntity.getZkNodeKey();
				/**
				 * cache downloaded file info
				 * key: ftpIp:port + isFtp, value: (fileName + lastModifyTime).hashCode()
				 */

				zkBuffer.setLength(0);
				// The ZK record value is "ip,dir,name,modifyTime".
				zkBuffer.append(accessFileEntity.getFtpIp()).append(",")
						.append(accessFileEntity.getFtpDir()).append(",")
						.append(accessFileEntity.getFtpFileName()).append(",")
						.append(accessFileEntity.getFileModifyTime());
				// The cache key is ip:port followed by true or false, for example host:21true; the
				// value is the hash of the name concatenated with the modify time.
				DataCacheUtil.cacheFileInfo(accessFileEntity.getFtpIp() + ":" + accessFileEntity.getPort() + isFtp,
						(accessFileEntity.getFtpFileName() + accessFileEntity.getFileModifyTime()).hashCode());
				zkCollector.collect(zkService, key, zkBuffer.toString());
			}
		} catch (Exception e) {
			logger.error("RetryFtpFileThread->downloadTask exception! ", e);
			return false;
		}
		return downloadFlag;
	}

	/**
	 * Called only on stop: records a pending file's name in ZooKeeper under a node for its server.
	 */
	private void recordByZK(AccessFtpFileEntity affe) {
		ZookeeperService zkService = this.zkServices.get(affe.getFtpServiceName());
		if (zkService == null) {
			try {
				zkService = new ZookeeperService(affe.getZkConfig(), affe.getSessionTimeout());
			} catch (Exception e) {
				logger.error("Zookeeper service create fail!", e);
				return;
			}
			this.zkServices.put(affe.getFtpServiceName(), zkService);
		}
		// Takes zkNodeKey up to its second slash and appends ip:port. For /a/b/c on port 21 this
		// gives /a/host:21.
		String ipNode = affe.getZkNodeKey().substring(0,affe.getZkNodeKey().indexOf("/", 1))
				+ "/"+ affe.getFtpIp() + ":"+ affe.getFtpGroup().getPort();
		if (zkService.isExist(ipNode) == null) {
			try {
				// Creation failure is only logged; writing the id node is still attempted.
				zkService.createZnode(ipNode, "".getBytes());
			} catch (AppException e) {
				logger.error("Zookeeper service createZnode fail!", e);
			}
		}
		String idNode = ipNode +"/"+ affe.getId();
		String value = affe.getFtpFileName();

		// Suffix 0 is appended by the overload, so id 7 first goes to .../70.
		recordByZK(zkService, value, idNode, 0);
	}

	/**
	 * Appends value to a comma-separated list in idNode plus idSuffix, moving on to the next
	 * suffix once the stored data exceeds 921600 characters (900 × 1024).
	 */
	private void recordByZK(ZookeeperService zkService, String value,
			String idNode, int idSuffix) {
		idNode = idNode + String.valueOf(idSuffix);
		if (zkService.isExist(idNode) == null) {
			try {
				zkService.createZnode(idNode, value.getBytes());
			} catch (AppException e) {
				logger.error("Zookeeper service createZnode fail!", e);
			}
		} else {
			String dataString = zkService.getData(idNode);
			// Empty node data takes the value without a leading comma.
			if ("".equals(dataString)) {
				zkService.putData(idNode, value.getBytes(), -1);
			} else if (dataString.length() <= 921600) {
				// A null Stat means the write failed; it is retried once and then only logged.
				Stat stat = zkService.putData(idNode,(dataString + "," + value).getBytes(), -1);
				if (stat == null) {
					Stat restat = zkService.putData(idNode,
							(dataString + "," + value).getBytes(), -1);
					if (restat == null) {
						logger.error("#### zookeeper put data fail,znode:"+ idNode + ",data:" + dataString+","+value);
					}
				}
			} else {
				// Strips the current suffix to recover the base, then tries the next suffix. For
				// base .../7 with suffix 9 the node is .../79; removing one character and adding
				// 10 gives .../710.
				recordByZK(zkService, value, idNode.substring(0, idNode.length() - String.valueOf(idSuffix).length()), idSuffix + 1);
			}
		}

	}

}
