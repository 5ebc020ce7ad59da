/*
 * Retries reading remote files whose earlier processing was postponed, running as its own thread
 * on a one-minute cycle over a shared set of pending tasks. Each cycle groups the tasks by server
 * IP, reuses one FTP or SFTP connection object per IP, asks for a connection permit, then runs
 * each task through executeTask. That method checks the server and file, picks an XML resolver,
 * reads the file with a plain or decompressing reader, then moves, deletes or records the file in
 * ZooKeeper. Tasks that succeed are dropped. Once stop is requested, the tasks still pending are
 * written to ZooKeeper nodes by recordByZK.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.AccessFtpFileEntity;
import com.nokia.sai.stream.access.util.FTPServiceUtil;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.config.ftp.FtpInputer;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.IXmlResolver;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.support.ftp.FtpService;
import com.nokia.sai.stream.core.support.ftp.SftpService;
import com.nokia.sai.stream.core.support.ftp.TpService;
import com.nokia.sai.stream.core.support.zookeeper.ZkCollector;
import com.nokia.sai.stream.core.support.zookeeper.ZookeeperService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.zookeeper.data.Stat;

public class RetryReadFtpFileExecutor extends Thread{
	private static final AppLogger logger = AppLoggerFactory.getLogger(RetryReadFtpFileExecutor.class);
	
	/**
	 * Both config maps are looked up by the task's ftp service name.
	 */
	private HashMap<String, InputEntity> inputConfigs;
	private Map<String, FtpInputer> ftpInputConfigs;
	private IGrouping grouping = null;
	/**
	 * 控制消息类型，2 stop
	 */
	protected volatile int msgType = 0;
	/**
	 * file read service
	 */
	private FTPFileReadService fileReader;
	/**
	 * compressed file read service
	 */
	private FTPCompressFileReadService compressFileReadService;
	/**
	 * statistics info log switch
	 */
	private boolean statistics_info_log = false;
	/**
	 * statistic collector
	 */
	private StatCollector statCollector = null;
	/**
	 * zookeeper collector
	 */
	private ZkCollector zkCollector = null;
	/**
	 * default XMLResolver
	 */
	private static final String resolverClass = "com.nokia.sai.stream.access.interfaces.service.DefaultXmlResolver";
	/**
	 * customize xml resolvers
	 */
	private Map<String, IXmlResolver> xmlResolvers = new HashMap<String, IXmlResolver>();
	/**
	 * xml resolver
	 */
	private IXmlResolver resolver = null;
	/**
	 * Set to false whenever a retried file is no longer found on the server; it is never set back
	 * to true here.
	 */
	private boolean isFileExists = true;
	// key:inputserviceName
	private Map<String, ZookeeperService> zkServices = new HashMap<String, ZookeeperService>();
	
	/**
	 * Reused for every ZooKeeper record and emptied with setLength(0) before each use.
	 */
	private StringBuilder zkBuffer = new StringBuilder();
	
	/**
	 * Pending tasks, retried every cycle until one succeeds or a stop writes them to ZooKeeper.
	 */
	private Set<AccessFtpFileEntity> postponeTask = new HashSet<AccessFtpFileEntity>();
	/**
	 * Collects tasks that succeeded during a cycle, so that they can be removed from postponeTask
	 * after the loop over it ends; removing them inside the for-each would throw
	 * ConcurrentModificationException.
	 */
	private List<AccessFtpFileEntity> removeAffe = new ArrayList<AccessFtpFileEntity>();
	
	/**
	 * Created from the FtpGroup of the first task seen for an IP and kept across cycles, so later
	 * tasks for that IP share its connection object.
	 */
	private Map<String, TpService> tpServices = new HashMap<String, TpService>(); // key:ftpIP
	/**
	 * Rebuilt from scratch at the start of every cycle that has pending tasks.
	 */
	private Map<String, List<AccessFtpFileEntity>> ftpMap = new HashMap<String, List<AccessFtpFileEntity>>();
	
	/**
	 * 已操作ZK缓存
	 */
	private HashMap<String, String> zkCacheMap = new HashMap<String, String>();
	private HashMap<String, String> zkInfoMap = new HashMap<String, String>();
	
	
	
	/**
	 * default construct method
	 */
	public RetryReadFtpFileExecutor(HashMap<String, InputEntity> inputConfigs,
			Map<String, FtpInputer> ftpInputConfigs) {
		// Both maps are stored as given, so changes made by the caller are seen here.
		this.inputConfigs = inputConfigs;
		this.ftpInputConfigs = ftpInputConfigs;
	}
	
	@Override
	public void run() {
		boolean taskFlag = false;
		while(true){
			// Stop is checked only at the top of a cycle, so after the 60 s sleep it can take up
			// to a minute to act on.
			if(msgType == 2){
				logger.info("Get MQ control message 'stop', now stoping retry and start recordZK...");
				if (postponeTask.size()>0) {
					// 退出前将任务记录zk
					Set<AccessFtpFileEntity> recordTask = new HashSet<AccessFtpFileEntity>();
					// Tasks are copied and the shared set cleared before recording, so each task
					// is written to ZooKeeper once.
					recordTask.addAll(postponeTask);
					postponeTask.clear();
					for (AccessFtpFileEntity accessFtpFileEntity : recordTask) {
						recordByZK(accessFtpFileEntity);
					}
				}
				return;
			}
			
			if (postponeTask.size()>0) {
				// 按ipFtp分组读取
				ftpMap.clear();
				for (AccessFtpFileEntity ftpEntity : postponeTask) {
					String ip = ftpEntity.getFtpIp();
					if (!tpServices.containsKey(ip)) {
						FtpGroup fg = ftpEntity.getFtpGroup();
						TpService tl = null;
						if(fg.isFtp()){
							tl = new FtpService(fg);
				    	}else{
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

				for (Map.Entry<String, List<AccessFtpFileEntity>> entry : ftpMap.entrySet()) {
					TpService tpSercice = tpServices.get(entry.getKey());
					// Tasks for an IP are tried only when this permit is granted; otherwise they
					// wait for the next cycle.
					if (FTPServiceUtil.checkFtpLimitConn4retryNum(entry.getKey(), 10)) { // 获取连接许可
						for (AccessFtpFileEntity affe : entry.getValue()) {
							// A false result leaves the task in postponeTask, so it is tried again
							// a minute later.
							taskFlag = executeTask(affe, tpSercice);
							if (taskFlag) {
								removeAffe.add(affe);
							} else {
								logger.info("File:{} in ftpServer:{} retry process fail,wait for processing later...", affe.getFtpFileName(), affe.getFtpIp());
								continue;
							}
						}
					}
					// The connection is closed and the permit released after each IP group, so no
					// session is held during the sleep.
					tpSercice.disconnect();
					FTPServiceUtil.releaseConnect(entry.getKey());
				}
			}
			
			// 清除处理成功的任务
			if (removeAffe.size() > 0) {
				for (AccessFtpFileEntity entity : removeAffe) {
					postponeTask.remove(entity);
				}
				removeAffe.clear();
			}
			
			try {
				Thread.sleep(1 * 60 * 1000); // 60s
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 处理补发文件
	 * @param accessFileEntity
	 * @param tpSercice
	 */
	private boolean executeTask(AccessFtpFileEntity accessFileEntity, TpService tpSercice) {
		ZookeeperService zkService = null;
		// 重试 如果正常处理直接返回；如果出现异常，加入重试队列
		try {
			// If the service name has no input config, the dereference below throws and the catch
			// returns false.
			InputEntity inputConfig = this.inputConfigs.get(accessFileEntity.getFtpServiceName());
			FtpInputer ftpInput = this.ftpInputConfigs.get(accessFileEntity.getFtpServiceName());

			// An empty line separator is treated as a config error and the file is not read.
			if (inputConfig.getLineSplitE().isEmpty()) {
				logger.error("loading config error , please check  linesplit !");
				return false;
			}
			
			boolean isFtp=tpSercice.getFtpGroup().isFtp();
			
			// zk信息
			zkService = zkServices.get(accessFileEntity.getFtpServiceName());
			if (zkService == null) {
				zkService = new ZookeeperService(accessFileEntity.getZkConfig(), accessFileEntity.getSessionTimeout());
				zkServices.put(accessFileEntity.getFtpServiceName(), zkService);
			}
			
			if(isFtp){
				FtpService ftpService = (FtpService)tpSercice;
		    	// Connection limits are checked only when the FTP client is missing or
		    	// disconnected, so a client that is still connected skips both checks.
		    	if (ftpService.getFtpClient() == null || !ftpService.getFtpClient().isConnected()) {
		    		// 进行连接数限制操作
	    			if(!FTPServiceUtil.checkFtp4retryNum(zkService, ftpInput.getZnode(), accessFileEntity.getFtpIp(), 5)){
	    				logger.warn("### Can't get ftpServer by connections limit for ftpIp:{}", accessFileEntity.getFtpIp());
		    			logger.info("File:{} in ftpServer:{} add postponeTask list for processing later...", accessFileEntity.getFtpFileName(), accessFileEntity.getFtpIp());
						return false;
	    			}
	    			if(!ftpService.checkFtp4retryNum(1)){
	    				logger.info("Check ftpServer:{} fail。", ftpService.getFtpGroup().getHost());
		    			return false;
		    		}
		    	}
	
				// The file is checked again because it may have been removed or moved since the
				// task was queued; a missing file returns false and the task stays queued.
				if (!ftpService.isExistsFile(accessFileEntity.getFtpDir(), accessFileEntity.getFtpFileName())) { // 再次检查文件是否存在
					this.isFileExists = false;
					logger.info("FTPFile not exists.fileName:{}", accessFileEntity.getFtpFileName());
					return false;
				}
			}else{
				SftpService sftpService = (SftpService)tpSercice;
				// Unlike FTP, the SFTP server check runs on every task, whatever the connection
				// state.
				if(!sftpService.checkFtp4retryNum(1)){
	    			logger.info("Check sftpServer:{} fail。",sftpService.getFtpGroup().getHost());
	    			return false;
	    		}
				
	    		if (!sftpService.existFile(accessFileEntity.getFtpDir(), accessFileEntity.getFtpFileName())) { // 再次检查文件是否存在
	    			this.isFileExists = false;
	    			logger.info("SFTPFile not exists.fileName:{}", accessFileEntity.getFtpFileName());
	    			return false;
	    		}
			}

			// xml 解析器
			if (inputConfig.getResolver() == null || "".equals(inputConfig.getResolver())) {
				if(!this.xmlResolvers.containsKey(resolverClass))
					this.xmlResolvers.put(resolverClass, (IXmlResolver) Class.forName(resolverClass).newInstance());
				resolver = this.xmlResolvers.get(resolverClass);
			} else {
				if(!this.xmlResolvers.containsKey(inputConfig.getResolver()))
					this.xmlResolvers.put(inputConfig.getResolver(), (IXmlResolver) Class.forName(inputConfig.getResolver()).newInstance());
				resolver = this.xmlResolvers.get(inputConfig.getResolver());
			}

			// Both readers get the same resolver because the choice of reader below depends on the
			// file suffix.
			compressFileReadService.setResolver(resolver);
			fileReader.setResolver(resolver);
			
			int blockSize = ftpInput.getReadBlockSize();
			// A block size of zero or below keeps the reader's current setting, and the size is
			// applied only to the compressed-file reader.
			if (blockSize > 0) {
				this.compressFileReadService.setMaxReadBits(blockSize);
			}

			/**
			 * 根据文件类型调用不同的解压算法
			 */
			if (ftpInput.getDataFileSuffix().equals(".zip")) {
				compressFileReadService.zipFileRead(
						accessFileEntity.getFtpServiceName(), "",
						accessFileEntity.getCity(), tpSercice,
						accessFileEntity.getFtpDir(),
						accessFileEntity.getFtpFileName(),
						inputConfig.getLineSplitE(), inputConfig.getCode(),
						accessFileEntity.getFileSize(),
						accessFileEntity.getFileModifyTime());
			} else if (ftpInput.getDataFileSuffix().equals(".gz")) {
				compressFileReadService.gzipGzFileRead(
						accessFileEntity.getFtpServiceName(), "",
						accessFileEntity.getCity(), tpSercice,
						accessFileEntity.getFtpDir(),
						accessFileEntity.getFtpFileName(),
						inputConfig.getLineSplitE(), inputConfig.getCode(),
						accessFileEntity.getFileSize(),
						accessFileEntity.getFileModifyTime());
			} else if (ftpInput.getDataFileSuffix().equals(".tar.gz")) {
				compressFileReadService.gzipTarGzFileRead(
						accessFileEntity.getFtpServiceName(), "",
						accessFileEntity.getCity(), tpSercice,
						accessFileEntity.getFtpDir(),
						accessFileEntity.getFtpFileName(),
						inputConfig.getLineSplitE(), inputConfig.getCode(),
						accessFileEntity.getFileSize(),
						accessFileEntity.getFileModifyTime());
			} else if (ftpInput.getDataFileSuffix().equals(".tar")) {
				compressFileReadService.gzipTarFileRead(
						accessFileEntity.getFtpServiceName(), "",
						accessFileEntity.getCity(), tpSercice,
						accessFileEntity.getFtpDir(),
						accessFileEntity.getFtpFileName(),
						inputConfig.getLineSplitE(), inputConfig.getCode(),
						accessFileEntity.getFileSize(),
						accessFileEntity.getFileModifyTime());
			} else {
				fileReader.fileRead(accessFileEntity.getFtpServiceName(), "",
						accessFileEntity.getCity(), tpSercice,
						accessFileEntity.getFtpDir(),
						accessFileEntity.getFtpFileName(),
						inputConfig.getLineSplitE(), inputConfig.getCode(),
						accessFileEntity.getFileSize(),
						accessFileEntity.getFileModifyTime());
			}
			
			// After a read, the file is moved into removePath, or else deleted, or else only
			// recorded. For example, name a.csv with removePath /bak gives the target /bak/a.csv.
			if (ftpInput.isAllowRemove() && ftpInput.getRemovePath() != null && !"".equals(ftpInput.getRemovePath())) {
				String removePath = ftpInput.getRemovePath() + "/" + accessFileEntity.getFtpFileName();
				if(isFtp){
					FtpService ftpService = (FtpService)tpSercice;
					ftpService.rename(accessFileEntity.getFtpFileName(), removePath,accessFileEntity.getFtpDir()); // 重命名FTP文件到备份目录
		    	}else{
		    		SftpService sftpService = (SftpService)tpSercice;
		    		// For SFTP the rename or delete is done only if changing into the file's
		    		// directory succeeds; a failed change is silent and still returns true.
		    		if(sftpService.changeDir(accessFileEntity.getFtpDir())){
		    			sftpService.renameFile(accessFileEntity.getFtpFileName(), removePath); // sftp
		    		}
		    	}
			} else if (ftpInput.isAllowDelete()) {
				if(isFtp){
					FtpService ftpService = (FtpService)tpSercice;
					ftpService.deleteRemoteFile(accessFileEntity.getFtpDir(), accessFileEntity.getFtpFileName());
		    	}else{
		    		SftpService sftpService = (SftpService)tpSercice;
		    		if(sftpService.changeDir(accessFileEntity.getFtpDir())){
		    			sftpService.delFile(accessFileEntity.getFtpFileName());
		    		}
		    	}
			} else {
				String key = accessFileEntity.getZkNodeKey();
				zkBuffer.setLength(0);
				zkBuffer.append(accessFileEntity.getFtpIp()).append(",")
						.append(accessFileEntity.getFtpDir()).append(",")
						.append(accessFileEntity.getFtpFileName())
						.append(",").append(accessFileEntity.getFileModifyTime());
				zkCollector.collect(zkService, key, zkBuffer.toString());
			}
			
			return true;
			
		} catch (Exception e) {
			// Any failure from reflection, reading or the remote calls ends up here, so the task
			// stays queued.
			logger.error("FileReadUnit->execute exception! ", e);
			return false;
		}
	}
	
	/**
	 * 将异常发生任务记录ZK，用于重试
	 */
	private void recordByZK(AccessFtpFileEntity affe){
		ZookeeperService zkService = zkServices.get(affe.getFtpServiceName());
		if (zkService == null) {
			zkService = new ZookeeperService(affe.getZkConfig(), affe.getSessionTimeout());
			zkServices.put(affe.getFtpServiceName(), zkService);
		}
		String ipNode = ftpInputConfigs.get(affe.getFtpServiceName()).getZnode() + "/" + affe.getFtpIp() + ":" + affe.getPort();
		if (zkService.isExist(ipNode) == null) {
			// zk 不存在这个节点，需要创建节点
			try {
				// A failed create is only logged, and the child write below is still tried.
				zkService.createZnode(ipNode, "".getBytes());
			} catch (AppException e) {
				logger.error("Zookeeper service createZnode fail!", e);
			}
		}

		// 创建 id 节点存储具体文件信息
		String idNode = ipNode + "/" + affe.getId();
		String value = affe.getFtpFileName();
		// Starts with suffix 0, so the first child node of task id 7 is .../7 followed by 0, that
		// is .../70.
		recordByZK(zkService, value, idNode, 0);
	}
	
	private void recordByZK(ZookeeperService zkService, String value, String idNode, int idSuffix){
		// The suffix is added as text to the path given, and a recursive call passes the path
		// without the suffix.
		idNode = idNode + String.valueOf(idSuffix);
		if (zkService.isExist(idNode) == null){
			try {
				zkService.createZnode(idNode, value.getBytes());
			} catch (AppException e) {
				logger.error("Zookeeper service createZnode fail!", e);
			}
		} else {
			String dataString = zkService.getData(idNode);
			// An existing node with empty data is overwritten rather than given a leading comma.
			if ("".equals(dataString)) {
				zkService.putData(idNode, value.getBytes(), -1);
			} else if (dataString.length() <= 921600) {
				// File names build up as a comma-separated list; a null Stat means the write
				// failed, and it is tried once more before an error is logged.
				Stat stat = zkService.putData(idNode,
						(dataString + "," + value).getBytes(), -1);
				if (stat == null) {
					Stat restat = zkService.putData(idNode, (dataString
							+ "," + value).getBytes(), -1);
					if (restat == null)
						logger.error("#### zookeeper put data fail,znode:"
								+ idNode + ",data:" + dataString + ","
								+ value);
				}
			} else { // 节点数据超出上限,新建
				// The current suffix is taken off before recursing. For example, .../70 is full,
				// so .../7 is passed with suffix 1 and the record goes to .../71.
				recordByZK(zkService, value, idNode.substring(0, idNode.length() - String.valueOf(idSuffix).length()), idSuffix + 1);
			}
		}
	}
	
	
}
