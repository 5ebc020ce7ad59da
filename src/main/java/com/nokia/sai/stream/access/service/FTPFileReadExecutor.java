/*
 * Runs as a worker thread that reads files from an FTP or SFTP server. Files are queued in a
 * sorted map through the put methods, and each loop pass takes up to BATCH_NUM of them.
 * executeTask reads each file with a reader chosen by the configured suffix. After a successful
 * read it moves the file, deletes it, or records it in ZooKeeper. The shared TpService connection
 * is disconnected and released after every non-empty batch, and setMsgType is how another thread
 * tells the loop to stop.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.AccessFtpFileEntity;
import com.nokia.sai.stream.access.util.FTPServiceUtil;
import com.nokia.sai.stream.access.util.FtpFileSortedMap;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.config.ftp.FtpInputer;
import com.nokia.sai.stream.core.constants.Constants;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FTP文件读取实现类
 *
 */
public class FTPFileReadExecutor extends Thread{

	private static final AppLogger logger = AppLoggerFactory.getLogger(FTPFileReadExecutor.class);
	/**
	 * Volatile, so that a value set through setMsgType is seen by the running loop. A value of 0
	 * keeps it running, 2 ends it at the top of the loop, and any other non-zero value ends it
	 * between files of a batch.
	 */
	protected volatile int msgType = 0;
	private StatCollector statCollector = null;
	private static String SORT_TYPE = "asc"; 
	/**
	 * Default batch size. The constructor replaces it with the configured batch count when that
	 * count is positive.
	 */
	private int BATCH_NUM = 50;
	private ZkCollector zkCollector = null;
	boolean taskFlag;
	/**
	 * Reused for every ZooKeeper record, so it is cleared to length 0 before each record is built.
	 */
	private StringBuilder zkBuffer = new StringBuilder();
	/**
	 * One ZookeeperService per FTP service name, created the first time that name is seen and kept
	 * for the life of the executor.
	 */
	private Map<String,ZookeeperService> zkServices = new HashMap<String,ZookeeperService>();
	private FTPCompressFileReadService compressFileReadService;
	private FTPFileReadService fileReader;
	private static final String resolverClass = "com.nokia.sai.stream.access.interfaces.service.DefaultXmlResolver";
	/**
	 * Resolver instances cached by class name, so that each configured class is created by
	 * reflection only once.
	 */
	private Map<String,IXmlResolver> xmlResolvers = new HashMap<String,IXmlResolver>();
	private IXmlResolver resolver = null;
	/**
	 * Holds the files queued by the put methods until run takes them in batches.
	 */
	private  FtpFileSortedMap sortedMap = new FtpFileSortedMap();
	private FtpInputer ftpInput;
	private InputEntity inputConfig;
	private TpService tpSercice;
	private String ipAndPort;
	
	/**
	 * Any failure here, such as a resolver class that cannot be loaded, is logged and rethrown as
	 * a RuntimeException, so no executor is returned half built. statCollector stays null when
	 * statistics_info_log is false and is passed on to both read services.
	 */
	public FTPFileReadExecutor(String serviceName,FtpInputer ftpInput,
			InputEntity inputConfig,String ipAndPort,TpService tpSercice,
			IGrouping grouping,boolean statistics_info_log) {
		this.ftpInput = ftpInput;
		this.inputConfig = inputConfig;
		this.ipAndPort = ipAndPort;
		this.tpSercice = tpSercice;
		try {
			if(statistics_info_log){
				this.statCollector = StatCollector.get();
			}
			if(!"".equals(ftpInput.getBatchFileCount()) && ftpInput.getBatchFileCount()>0){
				this.BATCH_NUM = ftpInput.getBatchFileCount();
			}
			this.zkCollector = ZkCollector.get();
			this.fileReader = new FTPFileReadService(grouping,statistics_info_log,statCollector);
			this.compressFileReadService = new FTPCompressFileReadService(grouping,statistics_info_log,statCollector);			
			// Registers the default resolver under its class name, so that the fallback lookup in
			// executeTask finds it.
			xmlResolvers.put(resolverClass, (IXmlResolver)Class.forName(resolverClass).newInstance());
		} catch (Exception e) {
			logger.error("FTPFileReadExecutor {} init error,error:{}",serviceName, e.getMessage());
			throw new RuntimeException("FTPFileReadExecutor "+serviceName+" init error.",e);
		} 
	}
	
	
	/** 
	 * @Title: putFtpFileByName 
	 * @Description: 按文件名排序将文件存入排序MAP中 
	 * @param  affe
	 */
	public void putFtpFileByName(AccessFtpFileEntity affe){
		sortedMap.putFileByName(affe);
	}
	
	
	/** 
	* @Title: putFtpFileByTime 
	* @Description: 按时间排序文件名存入排序MAP中
	* @param affe
	*/
	public void putFtpFileByTime(AccessFtpFileEntity affe){
		sortedMap.putFileByTime(affe);
	}
	

	/** 
	 * @Title: putFtpFileBySortKey 
	 * @Description: 按指定的key值将文件名存入排序MAP中 
	 * @param  key
	 * @param  affe
	 */
	public void putFtpFileBySortKey(String key,AccessFtpFileEntity affe){
		sortedMap.putFileBySortKey(key, affe);
	}
	
	
	
	/**
	 * Called from outside the running thread to stop it; see msgType for what each value does.
	 */
	public void setMsgType(int msgType){
		this.msgType = msgType;
	}
	
	@Override
	public void run() {
		// Each pass checks for a stop, takes at most one batch, reads its files one by one, and
		// then sleeps one second.
		while(true){
			// With msgType 2 the thread waits 10 seconds and ends without taking another batch.
			if(msgType==2){
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return;
			}
			List<AccessFtpFileEntity> affes = null;
			try {
				if(sortedMap.size() >0){
					// For example, with 120 files queued and BATCH_NUM 50, three passes take 50,
					// 50 and 20 files, one second apart.
					affes = sortedMap.takeBatchFile(SORT_TYPE, BATCH_NUM);
				}
				
				if(affes != null && affes.size() > 0){
					logger.info("## Get ftpFile from sortMap success. fileSize:{}",affes.size());
					for(AccessFtpFileEntity accessFileEntity : affes){
						// Any non-zero msgType stops the thread before the next file; the rest of
						// the batch, already taken out of sortedMap, is not read. The connection is
						// given back first.
						if(msgType!=0){
							tpSercice.disconnect();
							FTPServiceUtil.releaseConnect(ipAndPort);
							try {
								Thread.sleep(1000);return;
							} catch (Exception e) {
								return;
							}
						}
						long readTime = System.currentTimeMillis();
						// taskFlag is a field and keeps only the result of the most recent file.
						taskFlag = executeTask(accessFileEntity,tpSercice);
						// takeBatchFile already took the file out of sortedMap, and a failed read
						// does not put it back.
						if(taskFlag){
							sortedMap.removeFileByTime(accessFileEntity);
							logger.info("Read ftp file sucess.service:{}, ftpDir:{}, fileName:{},fileSize:{},fileTime:{},costTime:{}",
						    accessFileEntity.getFtpServiceName(), accessFileEntity.getFtpDir(), 
						    accessFileEntity.getFtpFileName(),accessFileEntity.getFileSize(),
						    accessFileEntity.getFileModifyTime(),(System.currentTimeMillis()-readTime));
						}else{
							logger.info("Read ftp file fail,service:{},ftpDir:{},fileName:{},fileSize:{},fileTime:{}, processing later...", 
						    accessFileEntity.getFtpServiceName(), accessFileEntity.getFtpDir(), 
						    accessFileEntity.getFtpFileName(),accessFileEntity.getFileSize(),
						    accessFileEntity.getFileModifyTime());
						}
						
					}
					// The connection is given back once per batch, not after each file, and only
					// when the batch held at least one file.
					tpSercice.disconnect();
					FTPServiceUtil.releaseConnect(ipAndPort);
				}
				
			} catch (Exception e) {
				// An error while taking the batch or releasing the connection is logged. The loop
				// then goes on after its usual pause.
				logger.error("FTPFileReadExecutor exception! ",e);
			}finally{
				//每次执行完清理空key值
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
	 * Returns true only after the file has been read and then moved, deleted or recorded. It
	 * returns false when the line separator is empty, the connection check fails, the file is
	 * gone, or any exception is thrown.
	 */
	private boolean executeTask(AccessFtpFileEntity accessFileEntity,TpService tpSercice){
		
		ZookeeperService zkService = null;
		
		try {
			// An empty line separator is a configuration error, and every file is refused until it
			// is set.
			if(this.inputConfig.getLineSplitE().isEmpty()){
				logger.error("loading config error , please check  linesplit !");
				return false;
			}
			// The flag decides whether tpSercice is cast to FtpService or SftpService, both here
			// and in the move and delete step, so the object must be of the matching type.
			boolean isFtp = tpSercice.getFtpGroup().isFtp();
			
			zkService = zkServices.get(accessFileEntity.getFtpServiceName());
			if(zkService==null){
				zkService = new ZookeeperService(accessFileEntity.getZkConfig(),accessFileEntity.getSessionTimeout());
				zkServices.put(accessFileEntity.getFtpServiceName(), zkService);
			}
			
			if(isFtp){
				FtpService ftpService = (FtpService) tpSercice;
				// For FTP, the ZooKeeper-based connection limit for the file's host is checked
				// only when there is no connected client.
				if(ftpService.getFtpClient() == null || !ftpService.getFtpClient().isConnected()){
					if(!FTPServiceUtil.checkFtp4retryNum(zkService, this.ftpInput.getZnode(), accessFileEntity.getFtpIp(), 5)){
						logger.warn("### Can't get ftpServer by connections limit for ftpIp:{}",accessFileEntity.getFtpIp());
						logger.info("File:{} in ftpServer:{} add postponeTask list for processing later...",
								accessFileEntity.getFtpFileName(), accessFileEntity.getFtpIp());
							return false;
					}
					if(!ftpService.checkFtp4retryNum(1)){
						logger.info("Check ftpServer:{} fail。",ftpService.getFtpGroup().getHost());
						return false;
					}
				}
				// A file that no longer exists on the server is dropped from sortedMap, so it is
				// not queued for another try.
				if(!ftpService.isExistsFile(accessFileEntity.getFtpDir(),accessFileEntity.getFtpFileName())){
					sortedMap.removeFileByTime(accessFileEntity);
					logger.info("FTPFile not exists.fileName:{}",accessFileEntity.getFtpFileName());
					return false;
				}
			}else{
				SftpService sftpService = (SftpService) tpSercice;
				// For SFTP, the connection check runs for every file, whether or not a session is
				// already open.
				if(!sftpService.checkFtp4retryNum(1)){
					logger.info("Check sftpServer:{} fail。",sftpService.getFtpGroup().getHost());
					return false;
				}
				if(!sftpService.existFile(accessFileEntity.getFtpDir(),accessFileEntity.getFtpFileName())){
					sortedMap.removeFileByTime(accessFileEntity);
					logger.info("SFTPFile not exists.fileName:{}",accessFileEntity.getFtpFileName());
					return false;
				}
			}

			// A non-empty resolver class in the input config is used and cached under its name.
			// Otherwise the default resolver is used. Both readers get the same resolver.
			if(this.inputConfig.getResolver()!=null&&!"".equals(this.inputConfig.getResolver())){
				if(!xmlResolvers.containsKey(this.inputConfig.getResolver())){
					xmlResolvers.put(this.inputConfig.getResolver(), (IXmlResolver)Class.forName(this.inputConfig.getResolver()).newInstance());
				}
				resolver = xmlResolvers.get(this.inputConfig.getResolver());
			}else{
				resolver = xmlResolvers.get(resolverClass);
			}
			compressFileReadService.setResolver(resolver);
			fileReader.setResolver(resolver);
			
			// The block size only applies to the compressed reader, and only when it is positive.
			int blockSize = this.ftpInput.getReadBlockSize();
			if(blockSize>0){
				compressFileReadService.setMaxReadBits(blockSize);
			}
			
			// Suffixes are matched exactly, so ".tar.gz" and ".gz" do not clash. Any other suffix
			// goes to the plain text reader.
			if(ftpInput.getDataFileSuffix().equals(".zip")){
				this.compressFileReadService.zipFileRead(accessFileEntity.getFtpServiceName(),
						"",
						accessFileEntity.getCity(), 
						tpSercice, 
						accessFileEntity.getFtpDir(), 
						accessFileEntity.getFtpFileName(), 
						this.inputConfig.getLineSplitE(), 
						this.inputConfig.getCode(),
						accessFileEntity.getFileSize(),
						accessFileEntity.getFileModifyTime());
			}else if(ftpInput.getDataFileSuffix().equals(".gz")){
				this.compressFileReadService.gzipGzFileRead(accessFileEntity.getFtpServiceName(),
						"",
						accessFileEntity.getCity(), 
						tpSercice, 
						accessFileEntity.getFtpDir(), 
						accessFileEntity.getFtpFileName(), 
						this.inputConfig.getLineSplitE(), 
						this.inputConfig.getCode(),
						accessFileEntity.getFileSize(),
						accessFileEntity.getFileModifyTime());
			}else if(ftpInput.getDataFileSuffix().equals(".tar.gz")){
				this.compressFileReadService.gzipTarGzFileRead(accessFileEntity.getFtpServiceName(),
						"",
						accessFileEntity.getCity(), 
						tpSercice, 
						accessFileEntity.getFtpDir(), 
						accessFileEntity.getFtpFileName(), 
						this.inputConfig.getLineSplitE(), 
						this.inputConfig.getCode(),
						accessFileEntity.getFileSize(),
						accessFileEntity.getFileModifyTime());
			}else if(ftpInput.getDataFileSuffix().equals(".tar")){
				this.compressFileReadService.gzipTarFileRead(accessFileEntity.getFtpServiceName(),
						"",
						accessFileEntity.getCity(), 
						tpSercice, 
						accessFileEntity.getFtpDir(), 
						accessFileEntity.getFtpFileName(), 
						this.inputConfig.getLineSplitE(), 
						this.inputConfig.getCode(),
						accessFileEntity.getFileSize(),
						accessFileEntity.getFileModifyTime());
			}else{
				this.fileReader.fileRead(accessFileEntity.getFtpServiceName(),
						"",
						accessFileEntity.getCity(), 
						tpSercice, 
						accessFileEntity.getFtpDir(), 
						accessFileEntity.getFtpFileName(), 
						this.inputConfig.getLineSplitE(), 
						this.inputConfig.getCode(),
						accessFileEntity.getFileSize(),
						accessFileEntity.getFileModifyTime());
			}
			
			// Exactly one follow-up step runs. A move is chosen when removal is allowed and a path
			// is set, a delete when only deletion is allowed, and otherwise the file is recorded
			// in ZooKeeper.
			if (this.ftpInput.isAllowRemove()
					&& this.ftpInput.getRemovePath() != null
					&& !"".equals(this.ftpInput.getRemovePath())) {
				
				// For example, a removePath of "/bak" and a file "a.csv" give "/bak/a.csv".
				String removePath = this.ftpInput.getRemovePath() + "/"+ accessFileEntity.getFtpFileName();
				if(isFtp){
					FtpService ftpService = (FtpService) tpSercice;
					ftpService.rename(accessFileEntity.getFtpFileName(), removePath, accessFileEntity.getFtpDir());
				}else{
					SftpService sftpService = (SftpService) tpSercice;
					// On SFTP the rename runs only if changing into the file's directory succeeds.
					// If it does not, nothing is moved but the method still returns true.
					if(sftpService.changeDir(accessFileEntity.getFtpDir())){
						sftpService.renameFile(accessFileEntity.getFtpFileName(), removePath);
					}
				}
				
			}else if (this.ftpInput.isAllowDelete()) {
				if(isFtp){
					FtpService ftpService = (FtpService) tpSercice;
					ftpService.deleteRemoteFile(accessFileEntity.getFtpDir(), accessFileEntity.getFtpFileName());
				}else{
					SftpService sftpService = (SftpService) tpSercice;
					// The SFTP delete also depends on first changing into the file's directory.
					if(sftpService.changeDir(accessFileEntity.getFtpDir())){
						sftpService.delFile(accessFileEntity.getFtpFileName());
					}
				}
			} else {
				String key = accessFileEntity.getZkNodeKey();
				zkBuffer.setLength(0);
				// The record is the host, directory, file name and modify time joined by commas,
				// for example "host,/data,a.csv,123". It is stored under the file's node key.
				zkBuffer.append(accessFileEntity.getFtpIp()).append(",")
				.append(accessFileEntity.getFtpDir()).append(",")
				.append(accessFileEntity.getFtpFileName()).append(",")
				.append(accessFileEntity.getFileModifyTime());
				zkCollector.collect(zkService, key, zkBuffer.toString());
			}
			
			return true;
		} catch (Exception e) {
			// A failed file is logged with a line count of 0 and empty local and HDFS paths.
			printProcessLog("fail",ipAndPort,accessFileEntity.getFtpDir(),accessFileEntity.getFtpFileName(),0,accessFileEntity.getFileSize(),"","",e.getMessage(),accessFileEntity.getFileModifyTime());
			logger.error("FTPFileReadExecutor->execute exception! ",e);
			return false;
		}
	}
	
	
	/**
	 * Writes one summary line for a file. In this class it is only called from the catch block in
	 * executeTask.
	 */
	private void printProcessLog(String result,String ftp,String ftpDir,String fileName,long lineNum,long fileSize,String localPath,String hdfsDir,String message,long fileTime){
		logger.info("Processing file end {}, fileName:{}, lineCount:{}, fileSize:{}, ftp:{}, ftpDir:{}, localDir:{}, hdfsDir:{}, message:{}, fileModifyTime:{}",
				result,fileName,0,fileSize,ftp,ftpDir,localPath,"",message,fileTime);
		
	}
	
	
}
