/*
 * Polls configured SFTP directories and hands each newly appeared data file, as an
 * AccessFtpFileEntity, to every grouping. run() first connects to ZooKeeper and makes sure the
 * root znode exists, then copies every child node's comma-separated record into zkInfoMap, then
 * calls excute(), which runs one pass, a pass loop inside a time window, or an endless pass loop.
 * Each pass walks the DirCells and, for each, lists entries, filters them by suffix, name regex,
 * age and the stored (mtime, name) watermark, optionally pairs data files with check files, sorts
 * them and sends them while advancing the in-memory watermark. doMessage may run on another thread
 * and pauses or stops the loops through the volatile msgType.
 */
package com.nokia.sai.stream.access.inputer;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.nokia.sai.stream.access.entity.AccessFtpFileEntity;
import com.nokia.sai.stream.core.config.ftp.DirCell;
import com.nokia.sai.stream.core.config.ftp.FtpInputer;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.support.ftp.SftpService;
import com.nokia.sai.stream.core.support.zookeeper.ZookeeperService;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.File;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Scans the configured SFTP directories and sends each new file to every grouping. Progress is
 * kept in zkInfoMap per key as {ip, dir, lastFileName, mtime in milliseconds}. Only files after that
 * (mtime, name) pair pass the filter.
 */
public class ScanSftpFileThread implements Runnable,MessageHandler{
	private final static AppLogger logger = AppLoggerFactory.getLogger(ScanSftpFileThread.class);
	
	private SftpService sftpService;
	private FtpInputer ftpInputer;
	private ZookeeperService zkService;
	private String ftpInputerName;
	/**
	 * Separator that joins the inputer name, SFTP host and directory id into the zkInfoMap key.
	 */
	private static String _STR = "#";
	private Map<String,String[]> zkInfoMap;
	private List<IGrouping> groupings;
	/**
	 * 0 = run, 1 = pause, 2 = stop; volatile so the scanning thread sees values written by
	 * doMessage.
	 */
	protected volatile int msgType = 0;
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;
	private SimpleDateFormat df = null;
	private boolean completeFlag = false;
	private Pattern catalogPattern;
	/**
	 * 0 disables the count check; a positive value sends a directory's files only when the
	 * filtered count equals it exactly.
	 */
	private int fileCountCheckNum = 0;
	/**
	 * Compiled on the first filter call and reused for every directory and pass after that.
	 */
	private Pattern pattern;
	/**
	 * Consulted only for a key with no saved record: "earliest", "latest" or a timestamp in the
	 * day14 format.
	 */
	private String zkOffsetReset;
	
	/**
	 * Builds a separate ZookeeperService from the given one's config and session timeout, so this
	 * thread holds its own connection; sftpService and groupings are kept as passed.
	 */
	public ScanSftpFileThread(SftpService sftpService, String ftpInputerName, FtpInputer ftpInputer, ZookeeperService zkService, List<IGrouping> groupings,boolean statistics_info_log ){
		this.sftpService = sftpService;
		this.ftpInputerName = ftpInputerName;
		this.ftpInputer = ftpInputer;
		this.zkService = new ZookeeperService(zkService.getZkConfig(),zkService.getSessionTimeout());
		this.groupings = groupings;
		this.statistics_info_log = statistics_info_log;
	}
	@Override
    public void doMessage(MessageEntity message) throws AppException {
		if("stream.inputer.scan".equalsIgnoreCase(message.getTopicName())){
			//匹配消息类型
			if("start".equalsIgnoreCase(message.getMessage())){
				msgType = 0;//任务开始
			}else if("pause".equalsIgnoreCase(message.getMessage())){
				msgType = 1;//任务暂停
			}else if("stop".equalsIgnoreCase(message.getMessage())){
				msgType = 2;//任务停止
			}
		}
    }
	
	@Override
	public void run() {
		init();//初始化连接zookeeper
		loadZkInfo();//load zk info
		excute();//处理业务
	}
	
	/**
	 * Any failure is rethrown as a RuntimeException, so run() ends before loading state or
	 * scanning.
	 */
	private void init(){
		logger.info("ScanSftpFileThread init...");
		try{
			//初始化统计类
			if(statistics_info_log){
				statCollector = StatCollector.get();
			}
			// The same format parses the scan window bounds and a timestamp-style zkOffsetReset.
			df = DateTimeUtil.day14_format.get();
			String znode = ftpInputer.getZnode();
			zkOffsetReset = ftpInputer.getZkOffsetReset();
			zkService.connectZookeeper();//连接zookeeper
			if(zkService.isExist(znode) == null){//zk上没有节点，则创建节点
				zkService.createZnode(znode,znode.getBytes());
			}
			//初始化
			zkInfoMap = new HashMap<String,String[]>();
		}catch(Exception e){
			throw new RuntimeException("ScanSftpFileThread init error,{}",e);
		}
		
	}
	
	/**
	 * Each child with non-empty data becomes a zkInfoMap entry under znode + "/" + child. That
	 * matches the key scanSFTPFile builds when the child is named name#host#id. Children with
	 * empty data are skipped, so their directories fall back to zkOffsetReset.
	 */
	private void loadZkInfo(){
		logger.info("ScanSftpFileThread loadZkInfo...");
		String znode = ftpInputer.getZnode();
		if(zkService.isExist(znode) == null){
			return;
		}
		List<String> childNodes = zkService.getChildNodes(znode);
		if(childNodes == null){
			return;
		}
		for(String child:childNodes){
			String key = znode+"/"+child;
			String dataString = zkService.getData(key);
			if(!"".equals(dataString)){
				//本地维护一份zk上的最新信息
				String[] datas = StringUtil.split(dataString, ",");
				zkInfoMap.put(key, datas);
				logger.info("znode:{},data:{}",key,dataString);
			}
		}
		zkService.releaseConnection();
	}
	
    /**
     * Config errors are thrown as Exceptions, caught below and logged. The finally block
     * disconnects SFTP on every exit path, including stop messages.
     */
    private void excute(){
		try{
			String dataFileSuffix = null;
			String fileNameReg = null;
			String catalogNameReg = null;
			String checkFileSuffix = null;
			// -1 keeps the age filter off unless a positive overTimeSec is configured.
			int overTime = -1;
			catalogNameReg = ftpInputer.getCatalogPrefixReg();
			if(catalogNameReg!=null){
				catalogPattern = Pattern.compile(catalogNameReg);
			}
			if(ftpInputer.isUseCheckFile()){
				checkFileSuffix = ftpInputer.getCheckFileSuffix();
			}
			dataFileSuffix = ftpInputer.getDataFileSuffix();
			fileNameReg = ftpInputer.getFileNamePrefixReg();
			if(dataFileSuffix==null||fileNameReg==null){
				throw new Exception("Ftpinputer config get checkFileExt or dataFileExt or filenamePrefix null,please check...");
			}
			if(ftpInputer.getOverTimeSec()>0){
				overTime = ftpInputer.getOverTimeSec();
			}
			int scan = ftpInputer.getScanIntervalSec();
			// Non-positive intervals default to 10 seconds, e.g. 0 becomes 10, giving a 10000 ms
			// sleep between passes.
			scan = (scan>0)?scan:10;
			List<DirCell> list = ftpInputer.getDirs();
			if(list==null||list.size()==0){
				throw new Exception("Ftpinputer config get dirs null,please check...");
			}
			// Negative configured values leave the check disabled at 0.
			if(ftpInputer.getFileCountCheckNum()>=0){
				fileCountCheckNum = ftpInputer.getFileCountCheckNum();
			}
			String sftpIp = sftpService.getFtpGroup().getHost();
			// Mode 2 runs a single pass, mode 3 runs passes only inside a start/end window, and
			// any other mode polls continuously.
			if(ftpInputer.getFtpAccessMode()==2){//执行一次
				if(sftpService.checkFtp4retryNum(5)){
					logger.info("ScanSftpFileThread scanFile start by alone mode. FtpIP:{}",sftpIp);
					scanSFTPFile(list,dataFileSuffix,checkFileSuffix,catalogNameReg,fileNameReg,overTime);
				}else{
					logger.error("Check sftp:{} connect fail for 5 times!please check sftp server... ",sftpIp);
				}
			}else if(ftpInputer.getFtpAccessMode()==3){//指定时间段起来
				String start = ftpInputer.getScanStartTime();
				String end = ftpInputer.getScanEndTime();
				// Null or empty bounds end the task before either is parsed.
				if("".equals(start)||start==null||"".equals(end)||end==null){
					logger.error("ScanSftpFileThread get scan time error!please check...startTime:{}, endTime:{}",start,end);
					return;
				}
				Date startTime = df.parse(start);
				Date endTime = df.parse(end);
				long nowTime = System.currentTimeMillis();
				logger.info("ScanSftpFileThread scanFile start by period mode. SftpIP:{}, startTime:{}, endTime:{}",sftpIp,start,end);
				// Before startTime the loop only logs and sleeps. After it, the loop scans every
				// interval until nowTime passes endTime. nowTime is refreshed only after a sleep
				// that completes normally.
				while(nowTime<=endTime.getTime()){
					if(msgType == 2) { //系统停止
					    return;
					}
					if(msgType == 1) { //系统暂停
						try {
							Thread.sleep(1*1000);//1秒钟后再次判断消息类型,防止在暂停状态下，cpu空转
						} catch (InterruptedException e) {
							// An interrupt during a pause becomes a RuntimeException, which the
							// outer catch logs before the SFTP disconnect.
							throw new RuntimeException(e);
						}
						continue;
					}
					if(nowTime>=startTime.getTime()){
						logger.info("start scan sftp file...startTime:{},nowTime:{}",startTime.getTime(),nowTime);
						if(sftpService.checkFtp4retryNum(5)){//开启重试机制，但是只重试一定的次数
							scanSFTPFile(list,dataFileSuffix,checkFileSuffix,catalogNameReg,fileNameReg,overTime);
						}else{
							logger.error("Check sftp:{} connect fail for 5 times!please check sftp server... ",sftpIp);
						}
					}else{
						logger.info("Wait for scan sftp:{} , task start by time:{}, nowTime:{}",sftpIp,start,nowTime);
					}
					try {
						Thread.sleep(scan*1000);
						nowTime = System.currentTimeMillis();
					} catch (Exception e) {
						logger.error("Thread sleep error.{}",e);
					}
				}
			}else{//持续起来
				logger.info("ScanSftpFileThread scanFile start by persistent mode. SftpIP:{}",sftpIp);
				while(!completeFlag){
					if(msgType == 2) { //系统停止
					    return;
					}
					if(msgType == 1) { //系统暂停
						try {
							Thread.sleep(1*1000);//1秒钟后再次判断消息类型,防止在暂停状态下，cpu空转
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
						continue;
					}
					if(sftpService.checkFtp4persistent()){
						scanSFTPFile(list,dataFileSuffix,checkFileSuffix,catalogNameReg,fileNameReg,overTime);
					}else{
						logger.error("Check sftp:{} connect fail for 100 times!please check sftp server... ",sftpIp);
					}
					try {
						Thread.sleep(scan*1000);
					} catch (Exception e) {
						logger.error("Thread sleep error.{}",e);
					}
				}
			}
			logger.info("ScanSftpFileThread scanFile end. SftpIP:{}",sftpIp);
		}catch(Exception e){
			logger.error("ScanSftpFileThread excute error,",e);
		}finally{
			sftpService.disconnect();//关闭ftp连接
		}
	}
	
	/**
	 * An exception escaping one directory's scan skips the remaining DirCells for this pass only.
	 */
	private void scanSFTPFile(List<DirCell> list,String dataFileSuffix,String checkFileSuffix,String catalogNameReg,String fileNameReg,int overTime){
		try{
			for(DirCell cell:list){
				scanSFTPFile(sftpService.getFtpGroup().getHost(),cell.getId(),cell.getFtpDir(),cell.getLocalDir(),dataFileSuffix,checkFileSuffix,catalogNameReg,fileNameReg,overTime,cell.getCity());
			}
		}catch(Exception e){
			logger.error("ScanSftpFileThread scanFile error,{}",e);
		}
	}
	
	/**
	 * Scans one directory and recurses into matching subdirectories under the same key, so a
	 * DirCell and its subtree share one watermark.
	 */
	private void scanSFTPFile(String sftpIp,String sftpId, String sftpDir, String localDir,
			String dataFileSuffix, String checkFileSuffix, String catalogNameReg, String fileNameReg, int overTime, String city){
		logger.info("ScanSftpFileThread scanSFTPFile. sftpIp:{}, sftpId:{}, sftpDir:{}, dataFileSuffix:{}, checkFileSuffix:{}, catalogNameReg:{}, fileNameReg:{}, overTime:{}",
				sftpIp,sftpId,sftpDir,dataFileSuffix,checkFileSuffix,catalogNameReg,fileNameReg,overTime);
		StringBuilder zkBuffer = Constants.getLocalStringBuilder();
		String lastFileName = "";
		long modifyTime = 0 ;
		zkBuffer.append(ftpInputer.getZnode()).append("/").append(ftpInputerName)
			.append(_STR).append(sftpIp).append(_STR).append(sftpId);
		// For example, znode "/root", inputer "svcA", host "h1" and id "d1" give the key
		// "/root/svcA#h1#d1".
		String key = zkBuffer.toString();
		// A saved record takes precedence over zkOffsetReset. With neither, lastFileName is "" and
		// modifyTime is 0, so every file with a positive mtime passes the time checks.
		if(zkInfoMap.containsKey(key)){//本机维护一份zookeeper所有节点信息
			lastFileName = zkInfoMap.get(key)[2];//下标为2的里面存放着目录下最后处理的文件名，下标为3的存放其修改时间
			modifyTime = Long.valueOf(zkInfoMap.get(key)[3]);
		}else if(zkOffsetReset != null && !"".equals(zkOffsetReset)){
			//如果zk配置里设置了offset的值，则需要把对应的offset的时间值set进去
			logger.info("Set zkOffsetReset '{}' for service {}.",zkOffsetReset,ftpInputerName);
			// Leaves modifyTime at 0 and stores no record; the record is created when the first
			// file is sent.
			if("earliest".equals(zkOffsetReset.toLowerCase())){
				//按0的时间戳处理，文件修改时间总是大于0的，所以所有文件都会被取到
			}else if("latest".equals(zkOffsetReset.toLowerCase())){
				//则按当前的系统时间戳处理（毫秒，与文件修改时间一致）
				modifyTime = System.currentTimeMillis();
				// Stores the record at once so later passes keep this starting point instead of
				// taking a new current time.
				zkInfoMap.put(key, new String[]{sftpIp,sftpDir,"",modifyTime+""});
			}else{//则按某个时间戳处理
				//看看是否是特定的时间，如果是则parse一下，并且转换为时间戳（毫秒）
				try {
					// On a parse failure nothing is stored, so the next pass parses again and
					// meanwhile modifyTime stays 0.
					Date offsetTime = df.parse(zkOffsetReset);
					lastFileName = "";
					modifyTime = offsetTime.getTime();
					zkInfoMap.put(key, new String[]{sftpIp,sftpDir,"",modifyTime+""});
				} catch (ParseException e) {
					logger.error("Parse date error fot zkOffsetReset! please check...");
				}
			}	
			
		}
		
		boolean flag = false;
		try{
			// A failed connection check, a failed directory change or an exception skips this
			// directory for the pass without logging.
			if(sftpService.checkSftp()){//如果ftp连接正常
				flag = sftpService.changeDir(sftpDir);//改变ftp目录到对应路径成功
			}
		}catch(Exception e1){
			return;
		}
		
		if(!flag){
			return;
		}
		
		try{
			List<ChannelSftp.LsEntry> files = new ArrayList<ChannelSftp.LsEntry>();//返回过滤后的文件
			Vector<LsEntry> dataFiles = sftpService.list(sftpDir);
			// In check-file mode a data file is sent only if a check file with the same base name
			// is present.
			if(checkFileSuffix!=null&&!"".equals(checkFileSuffix)){//需要校验文件
				logger.info("Start check file filter...");
				Vector<LsEntry> checkfiles = new Vector<LsEntry>();
				for(LsEntry lsEntry:dataFiles){//获取checkFile
					if(lsEntry.getFilename().endsWith(checkFileSuffix)){
						checkfiles.add(lsEntry);
					}
				}
				
				if(checkfiles.size()<=0){//找不到Check文件，一定不传
					logger.warn("Can't get check files for fileter,please check... sftpDir:{} sftpIP:{} checkFileSuffix:{}",sftpDir,sftpIp,checkFileSuffix);
					return;
				}
				List<ChannelSftp.LsEntry> temp = new ArrayList<ChannelSftp.LsEntry>();
				// Removes check files from the listing before filtering, so they are never sent;
				// the count logged later excludes them.
				dataFiles.removeAll(checkfiles);
				temp = sftpFileFilter(dataFiles,dataFileSuffix,fileNameReg,lastFileName,modifyTime,overTime);//过滤文件
				//首先根据dataFileSuffix进行过滤，过滤出来的再和checkFile合并过滤出一份checkFile后缀名对应的文件
				for(LsEntry dataFile:temp){
					// Entries with no dot, including most directory names, are dropped here. For
					// example, "a.dat" pairs with "a.chk".
					int dot = dataFile.getFilename().lastIndexOf(".");
					if(dot<0){
						continue;
					}
					String dName = dataFile.getFilename().substring(0,dot);//去除后缀名
					for(LsEntry checkFile:checkfiles){
						String cName = checkFile.getFilename().substring(0,checkFile.getFilename().lastIndexOf("."));
						if(dName.equals(cName)){
							files.add(dataFile);
							break;//一个checkFile对应一个dataFile
						}
					}
				}
			}else{//不校验文件,直接进行文件过滤
				files = sftpFileFilter(dataFiles,dataFileSuffix,fileNameReg,lastFileName,modifyTime,overTime);
			}
			logger.info("Get sftp file count {} , after filter size:{}",dataFiles.size(),files.size());
			// For example, with fileCountCheckNum 5 and four filtered files, nothing is sent and
			// the watermark stays put, so the same files are checked again next pass.
			if(files!=null&&files.size()>0&&(fileCountCheckNum==0||(fileCountCheckNum>0&&files.size()==fileCountCheckNum))){//未设置文件数校验，或者过滤后的文件数与配置的数量一致
				//按照修改时间、文件名升序排列
				LsEntry[] sortedFiles = files.toArray(new LsEntry[files.size()]);
				// Ascending (mtime, name) order makes the watermark advance monotonically and lets
				// the batch limit take the oldest files first.
				sortFiles(sortedFiles);
				files = Arrays.asList(sortedFiles);
				
				AccessFtpFileEntity sftpFile = null;
				int fileNum = 0;
				
				for(LsEntry file:files){
					// Subdirectories reach here because the filter passes every directory except
					// "." and "..".
					if(file.getAttrs().isDir()){//目录
						//遇到二级目录时，递归处理
						//匹配目录名,catalogNameReg
						if(catalogNameReg!=null&&!"".equals(catalogNameReg)&&!catalogPattern.matcher(file.getFilename()).matches()){
							logger.info("Pass processing sub-directory {} by catalogNameReg {} ",file.getFilename(),catalogNameReg);
							continue;
						}
						scanSFTPFile(sftpIp,sftpId, sftpDir+File.separator+file.getFilename(), localDir,dataFileSuffix,checkFileSuffix,catalogNameReg,fileNameReg,overTime,city);
					}else{//文件
						sftpFile = new AccessFtpFileEntity();
						sftpFile.setFtpServiceName(ftpInputerName);
						sftpFile.setFtpGroup(sftpService.getFtpGroup());
						sftpFile.setFtpIp(sftpIp);
						sftpFile.setPort(sftpService.getFtpGroup().getPort());
						sftpFile.setCity(city==null||"".equals(city)?"-1":city);
						sftpFile.setSubPath("");
						sftpFile.setId(sftpId);
						sftpFile.setFtpDir(sftpDir);
						sftpFile.setLocalDir(localDir);
						sftpFile.setFtpFileName(file.getFilename());
						// SFTP mtime is in seconds; multiplying by 1000 matches the millisecond
						// watermark and the filter.
						sftpFile.setFileModifyTime(file.getAttrs().getMTime()*1000L);
						sftpFile.setZkNodeKey(key);
						sftpFile.setZkConfig(zkService.getZkConfig());
						sftpFile.setSessionTimeout(zkService.getSessionTimeout());
						sftpFile.setFileSize(file.getAttrs().getSize());
						//组装sftpFile然后发送
						for(IGrouping grouping : groupings) {
							grouping.send(sftpFile);
						}
						fileNum ++;
						//发送后，更新内存保存的zk最新信息
						String[] zkinfo = zkInfoMap.get(key);//zk中对应的文件信息
						// Advances only on a strictly later (mtime, name). For example, stored
						// (1000, "b") with file (1000, "c") updates, but file (1000, "a") does
						// not.
						if(zkinfo != null && (sftpFile.getFileModifyTime()>Long.valueOf(zkinfo[3])
								||(sftpFile.getFileModifyTime()==Long.valueOf(zkinfo[3])&&sftpFile.getFtpFileName().compareTo(zkinfo[2])>0))){
							zkinfo[2] = sftpFile.getFtpFileName();
							zkinfo[3] = sftpFile.getFileModifyTime()+"";
						}else if(zkinfo == null){
							zkInfoMap.put(key, new String[]{sftpIp,sftpDir,sftpFile.getFtpFileName(),sftpFile.getFileModifyTime()+""});
						}
						//记录日志
						if(statistics_info_log){
							try{
								LogStatsEntity logStats = new LogStatsEntity();    
					            logStats.setModule(ModuleEnum.canal.name());
					            logStats.setService(ftpInputerName);
					            logStats.setAction(ActionEnum.scan.name());
					            logStats.setMedia(MediaEnum.ftp.name());
					            logStats.putDimVal(IndexEnum.files.name(),1);
					            logStats.putDimVal(IndexEnum.sizebytes.name(),file.getAttrs().getSize());
					            // Both size dimensions are filled from the same getSize() value.
					            logStats.putDimVal(IndexEnum.sizeMB.name(),file.getAttrs().getSize());
					            statCollector.collect(logStats);
							}catch(Exception e){
								logger.error("statistics_info_log log sftpFile:{} error,{}",file.getFilename(),e);
							}
						}
					}
					// fileNum counts sent files only. For example, with batchFileCount 100 the
					// rest wait for the next pass, which accepts them because the watermark now
					// points at the hundredth file.
					if(ftpInputer.getBatchFileCount()>0&&fileNum>=ftpInputer.getBatchFileCount()){
						break;
					}
				}
				// The summary log and batch statistic are written only when at least one file was
				// sent.
				if(statistics_info_log&&fileNum>0){
					logger.info("service:{},action:{},sftpIp:{},sftpDir:{},cacheKey:{},sendFiles:{},allFiles:{} hostIp:{}",ftpInputerName,"send_batch",sftpIp,sftpDir,key,fileNum,files.size(), InetAddress.getLocalHost().getHostAddress().toString());
					doLogStats(ftpInputerName,ActionEnum.scan.name(),fileNum,sftpIp,sftpDir);
				}
			}
		}catch(Exception e){
			logger.error("sftp:{},path:{},list files error,{}",sftpIp,sftpDir,e);
		}
		
		
	}
	
	/**
	 * Records one statistic with the action suffixed "_batch"; the file count, host and directory
	 * dimensions are added only for the scan action.
	 */
	private void doLogStats(String serviceName,String action,Object size,String ftpIp,String ftpDir){
		try{
			LogStatsEntity logStats = new LogStatsEntity();    
            logStats.setModule(ModuleEnum.canal.name());
            logStats.setService(serviceName);
            logStats.setAction(action+"_batch");
            logStats.setMedia(MediaEnum.ftp.name());
            if(ActionEnum.scan.name().equals(action)){
            	logStats.putDimVal(IndexEnum.files.name(), size);
            	logStats.putDimVal("ftpIp", ftpIp);
            	logStats.putDimVal("ftpDir", ftpDir);
            }
            statCollector.collect(logStats);
		}catch(Exception e){
			logger.error("ScanFtpFileThread doLogStats error,serviceName="+serviceName+",action="+action,e);
		}
		
	}
	
	
	/**
	 * Keeps the entries accepted by checkSftpFileFilter, in listing order.
	 */
	private Vector<LsEntry> sftpFileFilter(Vector<LsEntry> dataFiles, String fileSuffix, String fileNameReg, String lastFileName, long modifyTime, int overTimeSec){
		Vector<LsEntry> tmpEntry = new Vector<LsEntry>();
		if(fileNameReg!=null&&pattern==null){
			pattern = Pattern.compile(fileNameReg);	//文件名正则只编译一次
		}
		for(LsEntry file:dataFiles){
			if(checkSftpFileFilter(file,fileSuffix, fileNameReg, lastFileName, modifyTime, overTimeSec )){
				tmpEntry.add(file);
			}
		}
		return tmpEntry;
	}
	
	private boolean checkSftpFileFilter(LsEntry file, String fileSuffix, String fileNameReg, String lastFileName, long modifyTime, int overTimeSec) {
		// Directories other than "." and ".." pass without suffix, name or time checks; "." and
		// ".." fall through to the file rules.
		if(file.getAttrs().isDir()&&!".".equals(file.getFilename().trim())&&!"..".equals(file.getFilename().trim())){//目录不过滤
			return true;
		}
		String name = file.getFilename();
		long time = file.getAttrs().getMTime()*1000L;//当前文件修改时间（毫秒）

		if (!name.endsWith(fileSuffix)) {//过滤文件后缀名不等配置
			return false;
		} else if (fileNameReg != null && !"".equals(fileNameReg)&& pattern.matcher(name).matches()) {//再根据自定义的文件名正则表达式进行匹配
			// For example, with overTimeSec 3600, a file modified two hours ago gives 7200 > 3600
			// and is rejected.
			if (overTimeSec > 0 && (TimerUtil.currentTimeMillis
					- time) / 1000 > overTimeSec) {//如果当前文件修改的时间和当前时间之差（秒数）大于设置的秒数，则过滤
				return false;
			}
			if (time < modifyTime) {//文件的修改时间比zk上存储的上次成功上传的文件修改时间还小，则过滤
				return false;
			}
			// With an equal mtime the name must sort strictly after the stored name, so the last
			// sent file is not sent again.
			if (time == modifyTime && name.compareTo(lastFileName) <= 0) {//如果两个文件修改时间相同，则比对文件名，如果文件名字典排序在zk存储的文件名之前，则也过滤
				return false;
			}
		} else {
			// A name that does not match the regex is rejected, and so is every file when
			// fileNameReg is empty.
			return false;
		}
		return true;
	}
	
	private void sortFiles(LsEntry[] files){
		Arrays.sort(files,MODIFY_TIME_ORDER);
	}
	
	/**
	 * Orders by mtime in seconds and then by name. Ties use the same name rule as the watermark
	 * check, so the sort order and the filter agree.
	 */
	final Comparator<LsEntry> MODIFY_TIME_ORDER = new Comparator<LsEntry>() {
		@Override
		public int compare(LsEntry o1,  LsEntry o2) {
			long t1 = o1.getAttrs().getMTime();
			long t2 = o2.getAttrs().getMTime();
			if( t1 == t2 ) {
				return o1.getFilename().compareTo(o2.getFilename());
			}
			return t1 > t2 ? 1 : -1;
		}
	};
}
