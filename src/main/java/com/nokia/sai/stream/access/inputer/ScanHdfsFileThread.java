/*
 * Polls the configured HDFS directories for new data files and hands each accepted file, wrapped
 * in an AccessHdfsFileEntity, to every configured grouping. run() first connects to ZooKeeper and
 * builds the HdfsOperator in init, then loadZkInfo reads per-directory offsets (last file name and
 * modification time) and a list of retry file names from ZooKeeper. excute then scans once,
 * repeatedly within a start/end window, or until stopped, depending on the access mode. Each
 * directory pass lists files, sorts them by modification time, filters them by suffix, name
 * pattern, age, offset, check file and an in-memory seen-set per directory, and sends the
 * survivors. doMessage can pause or stop the loops from another thread through msgType.
 */
package com.nokia.sai.stream.access.inputer;

import com.nokia.sai.stream.access.entity.AccessHdfsFileEntity;
import com.nokia.sai.stream.core.config.hdfs.HDFSDirCell;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsInputer;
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
import com.nokia.sai.stream.core.support.hdfs.HdfsOperator;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FileStatus;

public class ScanHdfsFileThread implements Runnable,MessageHandler{

	private static final AppLogger logger = AppLoggerFactory.getLogger(ScanHdfsFileThread.class);
	
	private HdfsInputer hdfsInputer;
	
	private ZookeeperService zkService;
	
	private String hdfsService;
	
	/**
	 * Separator inside per-directory offset znode names; loadZkInfo only reads children whose
	 * names contain it, and scanHdfsFile builds keys as service#service#id.
	 */
	private static String _STR = "#";
	
	/**<znodeName,info>**/
	private Map<String,String[]> zkInfoMap;
	
	private List<IGrouping> groupings;
	
	/**
	 * Volatile because doMessage writes it from the message thread while the scan loops read it.
	 * Pause is polled once per second, and stop is also checked between directories of a pass.
	 */
	protected volatile int msgType = 0; //0-normal,1-pause,2-stop

	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;
	
	/**
	 * Assigned in init; it parses the period-mode start and end times and a date-valued
	 * zkOffsetReset.
	 */
	private SimpleDateFormat df = null;
	
	/**
	 * Set only when a stop is seen between directories, and it ends the persistent-mode loop.
	 */
	private boolean completeFlag = false;
	
	private Pattern catalogPattern;
	
	/**
	 * 0 sends any non-empty filtered batch. A positive value sends a directory's batch only when
	 * exactly that many files pass the filter. A negative config value leaves it at 0.
	 */
	private int fileCountCheckNum=0;
	
	private HdfsConfig hdfsConfig;
	
	private Pattern fileNamePattern;
	
	private HdfsOperator hdfsOperator;
	
	private String zkOffsetReset;
	
	/**
	 * File names read from the retry znodes; a listed name bypasses the offset and seen-set checks
	 * once and is then removed.
	 */
	private Set<String> retryFiles;
	
	private boolean isBatchSendComplete = false;
	
	/**
	 * store every dir's file hash code
	 */
	private Map<String ,HashSet<Integer>> path2fileHash = new HashMap<String, HashSet<Integer>>();
	/**
	 * Holds the time a file was last added to each directory's seen-set, which is used to expire that set.
	 */
	private Map<String ,Long> key2Time = new HashMap<String, Long>();
	
	/**
	 * Only stores collaborators; the ZooKeeper connection, maps and HdfsOperator are created later
	 * in init on the thread that runs this object.
	 */
	public ScanHdfsFileThread(HdfsConfig hdfsConfig,String hdfsService,
			HdfsInputer hdfsInputer,ZookeeperService zkService,List<IGrouping> groupings,boolean statistics_info_log){
		this.hdfsConfig	= hdfsConfig;
		this.hdfsService = hdfsService;
		this.hdfsInputer = hdfsInputer;
		this.zkService = zkService;
		this.groupings = groupings;
		this.statistics_info_log = statistics_info_log;
	}
	
	@Override
	public void doMessage(MessageEntity message) throws AppException				
	{				
		// Messages on other topics, and unknown texts on this topic, leave msgType unchanged; both
		// topic and text match case-insensitively.
		if("stream.inputer.scan".equalsIgnoreCase(message.getTopicName())){
			if("start".equalsIgnoreCase(message.getMessage())){
				this.msgType = 0;
			}else if("pause".equalsIgnoreCase(message.getMessage())){
				this.msgType = 1;
			}else if("stop".equalsIgnoreCase(message.getMessage())){
				this.msgType = 2;
			}
		}
	}
	
	@Override
	public void run() {
		// Order matters: init connects ZooKeeper and creates zkInfoMap and retryFiles, which
		// loadZkInfo fills, and excute needs df and hdfsOperator from init.
		init();
		loadZkInfo();
		excute();
	}
	
	private void init(){
		logger.info("ScanHdfsFileThread init...");
		try{
			if(this.statistics_info_log){
				statCollector = StatCollector.get();
			}
			df = DateTimeUtil.day14_format.get();
			String znode = hdfsInputer.getZnode();
			zkService.connectZookeeper();
			// Ensures the root znode exists, storing its own path as its data.
			zkService.checkExistAndCreateZnode(znode, znode.getBytes());
			zkInfoMap = new HashMap<String,String[]>();
			retryFiles = new HashSet<String>();
			hdfsOperator = new HdfsOperator(hdfsConfig);
		}catch(Exception e){
			// Wrapping in an unchecked exception ends run() before any ZooKeeper data is loaded.
			throw new RuntimeException("ScanHdfsFileThread init error.",e);
		}
	}
	
	/**
	 * 加载扫描时需要的扫描节点和汇报点的最后修改时间
	 */
	private void loadZkInfo(){
		logger.info("ScanHdfsFileThread loadZkInfo...");
		String znode = hdfsInputer.getZnode();
		// Read before the existence checks so the reset policy is set even when no stored offsets
		// exist.
		zkOffsetReset = hdfsInputer.getZkOffsetReset();
		if(zkService.isExist(znode)==null)
			return ;
		List<String> childNodes = zkService.getChildNodes(znode);
		if(childNodes==null)
			return ;
		for(String child : childNodes){
			// Children without the separator are not offset nodes and are skipped here.
			if(!child.contains(_STR))
				continue;
			String childKey = znode+"/"+child;
			List<String> subSCildNodes = zkService.getChildNodes(childKey);
			logger.info("subSCildNodes:"+subSCildNodes);
			// A child with no children holds its offset directly; otherwise each grandchild holds
			// one. The comma-separated data is read later as index 2 = last file name and index 3
			// = modification time in ms, the same layout written at the reset branches.
			if(subSCildNodes.isEmpty()){
				String dataString = zkService.getData(childKey);
				// Empty data loads no offset, so that key falls back to the zkOffsetReset policy.
				if("".equals(dataString))
					continue;
				String[] datas = StringUtil.split(dataString,",");
				zkInfoMap.put(childKey, datas);
				logger.info("loadZkInfo znode:{},data:{}",childKey,dataString);
			}else{
				for(String subChild:subSCildNodes){
					String subKey = childKey + "/" + subChild;
					String subDataString = zkService.getData(subKey);
					if("".equals(subDataString))
						continue;
					String[] subDatas = StringUtil.split(subDataString,",");
					zkInfoMap.put(subKey, subDatas);
					logger.info("loadZkInfo sub znode:{},data:{}",subKey,subDataString);
				}
			}
		}
		// Retry node: each child holds a comma-separated list of file names to send again.
		String hdfsZnode = znode+"/"+hdfsInputer.getHdfsService();
		if(zkService.isExist(hdfsZnode)==null)
			return;
		List<String> fileChildNodes = zkService.getChildNodes(hdfsZnode);
		if(fileChildNodes==null)
			return;
		for(String child : fileChildNodes){
			String key = hdfsZnode + "/" + child;
			String dataString = zkService.getData(key);
			if(dataString==null||"".equals(dataString))
				continue;
			String[] datas = StringUtil.split(dataString,",");
			for(String file:datas){
				retryFiles.add(file);
			}
			// The list is emptied after being read so the same retry names are not loaded again on
			// a later start.
			zkService.putData(key, "".getBytes(), -1);
		}
		zkService.releaseConnection();
	}
	
	private void excute(){
		try{
			String dataFileSuffix = null;
			String fileNameReg = null;
			String catalogNameReg = null;
			String checkFileSuffix = null;
			int overTime = -1;//默认文件生成否不可超过的时间,秒
			catalogNameReg = hdfsInputer.getCatalogPrefixReg();
			if(catalogNameReg!=null && !"".equals(catalogNameReg)){
				catalogPattern = Pattern.compile(catalogNameReg);
			}
			if(this.hdfsInputer.isUseCheckFile()){
				checkFileSuffix = this.hdfsInputer.getCheckFileSuffix();
			}
			dataFileSuffix = this.hdfsInputer.getDataFileSuffix();
			fileNameReg = this.hdfsInputer.getFileNamePrefixReg();
			if(fileNameReg!=null&&!"".equals(fileNameReg)){
				fileNamePattern = Pattern.compile(fileNameReg);
			}
			// A non-positive setting leaves -1, which disables the age check in
			// checkHdfsFileFilter.
			if(hdfsInputer.getOverTimeSec()>0){
				overTime = hdfsInputer.getOverTimeSec();
			}
			int scan = hdfsInputer.getScanIntervalSec();
			// Interval in seconds, defaulting to 10; each sleep below is scan * 1000 ms.
			if(scan<=0){
				scan=10;
			}
			List<HDFSDirCell> list = hdfsInputer.getDirs();
			if(list==null||list.size()==0){
				// Caught by the outer handler, which logs it; the finally block still closes the
				// operator.
				throw new Exception("Hdfsinputer config get dirs null,please check!");
			}
			//是否控制批次完整性
			if(hdfsInputer.getFileCountCheckNum()>=0){
				this.fileCountCheckNum = hdfsInputer.getFileCountCheckNum();
			}
			
			//扫描方式的判断: 2-alone, 3-period, 其他-persistent
			if(hdfsInputer.getHdfsAccessMode()==2){
				logger.info("ScanHdfsFileThread scanFile start by alone mode. hdfsService:{}",hdfsService);
				// Alone mode makes a single pass over all directories and then ends.
				scanHdfsFile(list,dataFileSuffix,checkFileSuffix,catalogNameReg,fileNameReg,overTime);
			}else if(hdfsInputer.getHdfsAccessMode()==3){
				String start = this.hdfsInputer.getScanStartTime();
				String end = this.hdfsInputer.getScanEndTime();
				if("".equals(start)||start==null||"".equals(end)||end==null){
					logger.error("ScanHdfsFileThread get scan time error!please check...startTime:{}, endTime:{}",start,end);
					return;
				}
				// A value that does not match df throws ParseException, which the outer handler
				// logs, ending the scan.
				Date startTime = df.parse(start);
				Date endTime = df.parse(end);
				long nowTime = System.currentTimeMillis();
				logger.info("ScanHdfsFileThread scanFile start by period mode. hdfsService:{}, startTime:{}, endTime:{}",hdfsService,start,end);
				// Before startTime the loop only logs and sleeps; from startTime on it scans each
				// interval, and it exits once the refreshed time passes endTime.
				while (nowTime <= endTime.getTime()) {
					if (this.msgType == 2) {
						return;
					}
					if (this.msgType == 1) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// An interrupt while paused becomes a RuntimeException, which the
							// outer catch logs, ending scanning.
							throw new RuntimeException(e);
						}
						continue;
					}
					if(nowTime >= startTime.getTime()){
						logger.info("start scanFile...startTime:{}, nowTime:{}",startTime.getTime(),nowTime);
						scanHdfsFile(list,dataFileSuffix,checkFileSuffix,catalogNameReg,fileNameReg,overTime);
					}else{
						logger.info("Wait for scan hdfsService {}, task start by time:{}, nowTime:{}",hdfsService,start,nowTime);
					}
					try{
						Thread.sleep(scan * 1000);
						nowTime = System.currentTimeMillis();
					}catch (Exception e) {
						// An interrupted interval sleep is only logged, so the loop goes on
						// scanning.
						logger.error("Thread sleep error.{}",e);
					}
				}
			}else{
				logger.info("ScanHdfsFileThread scanFile start by persistent mode. hdfsService:{}",hdfsService);
				// Exits either on a stop seen here or when a pass sets completeFlag after seeing a
				// stop between directories.
				while(!this.completeFlag){
					if(this.msgType == 2){					
						return;						
					}else if(this.msgType == 1){
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
						continue;
					}
					scanHdfsFile(list,dataFileSuffix,checkFileSuffix,catalogNameReg,fileNameReg,overTime);
					try{
						Thread.sleep(scan * 1000);
					}catch (Exception e) {
						logger.error("Thread sleep error.{}",e);
					}
				}
			}
			logger.info("ScanHdfsFileThread scanFile end. hdfsService:{}",hdfsService);
		}catch(Exception e){
			logger.error("ScanHdfsFileThread excute error,{}",e);
		}finally{
			// Runs for every mode and on failure, so the HDFS connection is released whenever
			// excute returns.
			hdfsOperator.close();
		}
	}

	/**
	 * 扫描整理列表中配置的所有文件夹
	 * @param list
	 * @param dataFileSuffix
	 * @param checkFileSuffix
	 * @param catalogNameReg
	 * @param fileNameReg
	 * @param overTime
	 */
	private void scanHdfsFile(List<HDFSDirCell> list,String dataFileSuffix,String checkFileSuffix,
			String catalogNameReg,String fileNameReg,int overTime){
		try{
			for(HDFSDirCell cell:list){
				// Stop is honoured between directories; completeFlag makes the persistent loop
				// exit after this pass.
				if (this.msgType == 2) {
					this.completeFlag = true;
					break;
				}
				isBatchSendComplete = false;
				scanHdfsFile(cell.getId(),cell.getHdfsDir(),cell.getLocalDir(),dataFileSuffix,checkFileSuffix,
					catalogNameReg,fileNameReg,overTime,cell.getCity());
			}
			//清理多余过期过滤缓存信息
			if(key2Time.size()>0){
				// An overTime of 0 or less means a two-day cache lifetime here: 2*24*60*60 = 172800
				// seconds.
				if(overTime<=0) overTime = 2 * 24 * 60 *60;
				// Removal goes through the iterator so the key set can shrink while it is being
				// walked.
				Iterator<String> it = key2Time.keySet().iterator();
				while(it.hasNext()){
					String pathKey = it.next();
					// Age is measured from when a file was last recorded for the directory. A
					// seen-set is dropped once nothing was added to it for longer than overTime.
					if((System.currentTimeMillis()-key2Time.get(pathKey))/1000>overTime){
						// Both maps are cleared together so a directory never has a seen-set
						// without a timestamp.
						path2fileHash.remove(pathKey);
						it.remove();
					}
				}
			}
		}catch(Exception e){
			// A failed pass is only logged so the calling loop keeps scanning.
			logger.error("ScanHdfsFileThread scanFile error。",e);
		}
	}
	
	/**
	 * 扫描单个文件夹并发送数据
	 * @param id
	 * @param hdfsDir
	 * @param localDir
	 * @param dataFileSuffix
	 * @param checkFileSuffix
	 * @param catalogNameReg
	 * @param fileNameReg
	 * @param overTime	文件在固定时间秒内未更新则不采集
	 * @param city
	 * @throws AppException
	 */
	private void scanHdfsFile(String id,String hdfsDir,String localDir,String dataFileSuffix,String checkFileSuffix,
			String catalogNameReg,String fileNameReg,int overTime,String city)throws AppException{
		StringBuilder zkBuffer = Constants.getLocalStringBuilder();
		String lastFileName = "";
		long modifyTime = 0;
		// Example: znode "/scan", service "svc" and id "1" give "/scan/svc#svc#1", the same form
		// loadZkInfo stores for a child without subnodes.
		zkBuffer.append(hdfsInputer.getZnode()).append("/").append(hdfsService).append(_STR).append(hdfsService).append(_STR).append(id);
		String key = zkBuffer.toString();
		// A stored offset wins. Otherwise an empty reset or "earliest" keeps modifyTime 0 and
		// accepts any age. "latest" uses now, and any other value is parsed as a date. Storing the
		// chosen offset in zkInfoMap makes later passes reuse it instead of moving "latest"
		// forward on each pass.
		if(zkInfoMap.containsKey(key)){
			lastFileName = zkInfoMap.get(key)[2];
			modifyTime = Long.valueOf(zkInfoMap.get(key)[3]);
		}else if(zkOffsetReset==null||"".equals(zkOffsetReset)){
			//none
		}else{
			logger.info("Set zkOffsetReset '{}' for service {}.",zkOffsetReset,hdfsService);
			if("earliest".equals(zkOffsetReset.toLowerCase())){
				//none
			}else if("latest".equals(zkOffsetReset.toLowerCase())){
				modifyTime = System.currentTimeMillis();
				zkInfoMap.put(key, new String[]{hdfsService,hdfsDir,"",modifyTime+""});
			}else{
				try {
					Date offsetTime = df.parse(zkOffsetReset);
					modifyTime = offsetTime.getTime();
					zkInfoMap.put(key, new String[]{hdfsService,hdfsDir,"",modifyTime+""});
				} catch (ParseException e) {
					// On a bad date modifyTime stays 0 and nothing is stored, so parsing is
					// retried on each pass.
					logger.error("Parse date error fot zkOffsetReset! please check...");
				}
			}
		}
		try {
			int totalNum = 0;
			List<FileStatus> files = new ArrayList<FileStatus>();
			long listTime = 0;
			FileStatus[] dataFiles;
			try{
				listTime = System.currentTimeMillis();
				// A listing failure ends only this directory's scan; the caller moves on to the
				// next directory.
				dataFiles = hdfsOperator.listFileStatus(hdfsDir);
			} catch (Exception e) {
				logger.info("ScanHdfsFileThread{} {} scanFile. hdfsId:{}, hdfsDir:{}, dataFileSuffix:{}, checkFileSuffix:{}, catalogNameReg:{}, fileNameReg:{}, overTime:{},endWithReason:{}",
						Thread.currentThread().getId(),
						hdfsService,
						id,
						hdfsDir,
						dataFileSuffix,
						checkFileSuffix,
						catalogNameReg,
						fileNameReg,
						overTime,
						"list files error,"+e.getMessage());
				return;
			}
			//记录列举超长的文件列表
			long costTime = System.currentTimeMillis()-listTime;
			// Listings taking over 10000 ms are logged with their size.
			if(costTime>10000){
				logger.info("ScanHdfsFileThread{} {} list files slowly, hdfsDir:{}, fileSize:{}. costTime:{}",
						Thread.currentThread().getId(),
						hdfsService,
						hdfsDir,
						dataFiles.length,
						costTime);
			}
			// An empty listing ends this directory's pass; a null listing goes on to the else
			// branch.
			if(dataFiles!=null && dataFiles.length==0){
				logger.info("ScanHdfsFileThread{} {} scanFile. hdfsId:{}, hdfsDir:{}, dataFileSuffix:{}, checkFileSuffix:{}, catalogNameReg:{}, fileNameReg:{}, overTime:{},endWithReason:{}",
						Thread.currentThread().getId(),
						hdfsService,
						id,
						hdfsDir,
						dataFileSuffix,
						checkFileSuffix,
						catalogNameReg,
						fileNameReg,
						overTime,
						"list files size 0.");
				return;
			}else{
				try{
					// The offset znode must exist before files carrying this key are sent; if it
					// cannot be created the directory is skipped this pass.
					zkService.checkExistAndCreateZnode(key, "".getBytes());
				}catch(AppException e){
					logger.info("ScanHdfsFileThread{} {} scanFile. hdfsId:{}, hdfsDir:{}, dataFileSuffix:{}, checkFileSuffix:{}, catalogNameReg:{}, fileNameReg:{}, overTime:{},endWithReason:{}",
							Thread.currentThread().getId(),
							hdfsService,
							id,
							hdfsDir,
							dataFileSuffix,
							checkFileSuffix,
							catalogNameReg,
							fileNameReg,
							overTime,
							"checkExistAndCreateZnode for zkNode:"+key+" failMsg:"+e.getMessage());
					return;
				}
				
				// Counts the raw listing, including check files and directories, and is only used
				// in the batch log.
				totalNum = dataFiles.length;
				//排序
				sortFiles(dataFiles);
				
				//是否根据校验文件进行过滤
				if(checkFileSuffix!=null&&!"".equals(checkFileSuffix)){
					logger.info("Start check file filter...");
					List<FileStatus> checkfiles = new ArrayList<FileStatus>();
					for(FileStatus datafile : dataFiles){
						if(datafile.getPath().getName().endsWith(checkFileSuffix)){
							checkfiles.add(datafile);
						}
					}
					if(checkfiles.size()<=0){
						logger.warn("Can't get check files for fileter,please check... hdfsService:{} hdfsDir:{} checkFileSuffix:{}",hdfsService,hdfsDir,checkFileSuffix);
						return;
					}
					List<FileStatus> temp = new ArrayList<FileStatus>();
					List<FileStatus> dataList = new ArrayList<FileStatus>();;
					Collections.addAll(dataList, dataFiles);
					// Check files are removed first so only data names go through hdfsFileFilter.
					dataList.removeAll(checkfiles);
					temp = hdfsFileFilter(dataList.toArray(new FileStatus[0]), hdfsDir, catalogNameReg, dataFileSuffix, fileNameReg, lastFileName, modifyTime, overTime);
					for(FileStatus dataFile : temp){
						// Data and check files are paired by the name up to the last dot; for
						// example, "a.csv" and "a.ok" both give "a". A data name without a dot
						// has no check file.
						int dot = dataFile.getPath().getName().lastIndexOf(".");
						if(dot<0){
							continue;
						}
						String dName = dataFile.getPath().getName().substring(0,dot);
						for(FileStatus checkFile : checkfiles){
							String cName = checkFile.getPath().getName().substring(0,checkFile.getPath().getName().lastIndexOf("."));
							if(dName.equals(cName)){
								files.add(dataFile);
								break;
							}
						}
					}
				}else{
					files = hdfsFileFilter(dataFiles, hdfsDir, catalogNameReg, dataFileSuffix, fileNameReg, lastFileName, modifyTime, overTime);
				}
				
				if(files!=null && files.size()>0){
					
					// With fileCountCheckNum 3, a directory yielding 2 filtered files sends
					// nothing and logs the empty reason instead.
					if(fileCountCheckNum==0 || (fileCountCheckNum>0 && files.size()==fileCountCheckNum)){
						
						AccessHdfsFileEntity hdfsFile = null;
						int fileNum = 0;
						int tmpNum = 0;
						int emptyNum = 0;
						for(FileStatus file:files){
							if(file.isDirectory()){
								// An accepted subdirectory is scanned recursively with the same
								// id, so it shares this offset key and modifyTime but gets its own
								// seen-set keyed by its path.
								scanHdfsFile(id,hdfsDir + File.separator + file.getPath().getName(),localDir,dataFileSuffix,checkFileSuffix,
										catalogNameReg,fileNameReg,overTime,city);
								continue;
							}
							//记录路径带时间的文件hash
							Integer fileHash = (file.getPath().getName()+"_"+file.getModificationTime()).hashCode();
							if(!path2fileHash.containsKey(hdfsDir)){
								path2fileHash.put(hdfsDir, new HashSet<Integer>());
							}
							// Refreshed on every recorded file, which delays expiry of this
							// directory's seen-set.
							key2Time.put(hdfsDir, System.currentTimeMillis());
							path2fileHash.get(hdfsDir).add(fileHash);
							
							// Zero-length files are skipped after being marked seen, so they are
							// not reported again.
							if(file.getLen()==0){
								logger.info("ScanHdfsFileThread{} Send HdfsFileInfo ignore by 0 size,"
										+"serviceName:{}, fileName:{}, hdfsDir:{},fileSize:{},fileModifyTime:{},cacheKey:{},lastModifyTime:{}",
										Thread.currentThread().getId(),
										hdfsService,
										file.getPath().getName(),
										hdfsDir,
										file.getLen(),
										file.getModificationTime(),
										key,
										modifyTime);
								emptyNum++;
								continue;
							}
							//send to dispatcher
							hdfsFile = new AccessHdfsFileEntity();
							hdfsFile.setHdfsServiceName(hdfsService);
							hdfsFile.setId(id);
							hdfsFile.setHdfsDir(hdfsDir);
							hdfsFile.setLocalDir(localDir);
							hdfsFile.setFileName(file.getPath().getName());
							// A missing city is sent as "-1".
							hdfsFile.setCity(city==null||"".equals(city)?"-1":city);
							hdfsFile.setFileSize(file.getLen());
							hdfsFile.setFileModifyTime(file.getModificationTime());
							hdfsFile.setZkNodeKey(key);
							hdfsFile.setZkConfig(zkService.getZkConfig());
							hdfsFile.setSessionTimeout(zkService.getSessionTimeout());
							hdfsFile.setPath(file.getPath().toString());
							hdfsFile.setConfig(hdfsConfig);
							
							// Every grouping receives the same entity instance.
							for(IGrouping grouping:groupings){
								grouping.send(hdfsFile);
							}
							fileNum++;
							
							// Per-file statistics failures are logged and do not stop the sending
							// of later files.
							if(this.statistics_info_log){
								try{
									LogStatsEntity logStats = new LogStatsEntity();
									logStats.setModule(ModuleEnum.canal.name());
									logStats.setService(hdfsService);
									logStats.setAction(ActionEnum.scan.name());
									logStats.setMedia(MediaEnum.hdfs.name());
									logStats.putDimVal(IndexEnum.files.name(), 1);
									logStats.putDimVal(IndexEnum.sizebytes.name(), file.getLen());
									logStats.putDimVal(IndexEnum.sizeMB.name(), file.getLen());
									statCollector.collect(logStats);
								}catch(Exception e){
									logger.error("statistics_info_log log hdfsFile:{} error,{}",file.getPath(),e);
								}
							}
						}
						
						// The batch summary is logged only when statistics are on and at least one
						// file was sent; doLogStats uses the collector created in init under the
						// same flag.
						if(this.statistics_info_log && fileNum>0){
							logger.info("service:{},action:{},hdfsDir:{},cacheKey:{},"
									+"totalFiles:{},allFiles:{},waitSendFiles:{},tmpFiles:{},emptyFiles:{},hostIp:{}",
									hdfsService,
									"send_batch",
									hdfsDir,
									key,
									totalNum,
									files.size(),
									fileNum,
									tmpNum,
									emptyNum,
									InetAddress.getLocalHost().getHostAddress().toString());
							
							doLogStats(hdfsService,ActionEnum.scan.name(),fileNum,hdfsDir);
						}
						
						logger.info("ScanHdfsFileThread{} {} scanFile. hdfsId:{}, hdfsDir:{}, dataFileSuffix:{}, checkFileSuffix:{}, catalogNameReg:{}, fileNameReg:{}, overTime:{},endWithReason:{}",
								Thread.currentThread().getId(),
								hdfsService,
								id,
								hdfsDir,
								dataFileSuffix,
								checkFileSuffix,
								catalogNameReg,
								fileNameReg,
								overTime,
								"scan ftp file complete.");
						
					}else{
						logger.info("ScanHdfsFileThread{} {} scanFile. hdfsId:{}, hdfsDir:{}, dataFileSuffix:{}, checkFileSuffix:{}, catalogNameReg:{}, fileNameReg:{}, overTime:{},endWithReason:{}",
								Thread.currentThread().getId(),
								hdfsService,
								id,
								hdfsDir,
								dataFileSuffix,
								checkFileSuffix,
								catalogNameReg,
								fileNameReg,
								overTime,
								"after ftpFileFilter list files size 0.");
					}
				}else{
					logger.info("ScanHdfsFileThread{} {} scanFile. hdfsId:{}, hdfsDir:{}, dataFileSuffix:{}, checkFileSuffix:{}, catalogNameReg:{}, fileNameReg:{}, overTime:{},endWithReason:{}",
							Thread.currentThread().getId(),
							hdfsService,
							id,
							hdfsDir,
							dataFileSuffix,
							checkFileSuffix,
							catalogNameReg,
							fileNameReg,
							overTime,
							"after ftpFileFilter list files size 0.");
				}
			}
		} catch (Exception e) {
			// Any other failure ends this directory's scan with a log, and the caller goes on with
			// the next directory.
			logger.info("ScanHdfsFileThread{} {} scanFile. hdfsId:{}, hdfsDir:{}, dataFileSuffix:{}, checkFileSuffix:{}, catalogNameReg:{}, fileNameReg:{}, overTime:{},endWithReason:{}",
					Thread.currentThread().getId(),
					hdfsService,
					id,
					hdfsDir,
					dataFileSuffix,
					checkFileSuffix,
					catalogNameReg,
					fileNameReg,
					overTime,
					e.getMessage());
			logger.error("hdfsService:{},path:{},list files error,{}",hdfsService,hdfsDir,e);
		}
	}
	
	/**
	 * 用于记录体统扫描汇总上报
	 * @param serviceName
	 * @param action
	 * @param size
	 * @param dir
	 */
	private void doLogStats(String serviceName,String action,Object size,String dir){
		// The action is reported with a "_batch" suffix, and file count and directory are added
		// only for the scan action; errors are only logged.
		try{
			LogStatsEntity logStats = new LogStatsEntity();
			logStats.setModule(ModuleEnum.canal.name());
			logStats.setService(serviceName);
			logStats.setAction(action+"_batch");
			logStats.setMedia(MediaEnum.hdfs.name());
			if(ActionEnum.scan.name().equals(action)){
				logStats.putDimVal(IndexEnum.files.name(), size);
				logStats.putDimVal("hdfsDir", dir);
			}
			statCollector.collect(logStats);
		}catch(Exception e){
			logger.error("ScanFtpFileThread doLogStats error,serviceName="+serviceName+",action="+action,e);
		}
	}
	
	/**
	 * 扫描采集过滤,过滤条件为 名称是否合法,上一次扫描记录后的最后一次处理后修改的新文件且文件名称未重
	 * 对超过时效未生成结束的文件放弃采集
	 * @param dataFiles
	 * @param hdfsDir
	 * @param catalogNameReg
	 * @param fileSuffix
	 * @param fileNameReg
	 * @param lastFileName
	 * @param modifyTime
	 * @param overTimeSec
	 * @return
	 */
	private List<FileStatus> hdfsFileFilter(FileStatus[] dataFiles,String hdfsDir,String catalogNameReg,
			String fileSuffix,String fileNameReg,String lastFileName,long modifyTime,int overTimeSec){
		// Keeps the input order, so the modification-time sort survives filtering.
		List<FileStatus> tmpEntry = new ArrayList<FileStatus>();
		for(FileStatus file:dataFiles){
			if(checkHdfsFileFilter(file, hdfsDir, catalogNameReg, fileSuffix, fileNameReg, lastFileName, modifyTime, overTimeSec))
				tmpEntry.add(file);
		}
		return tmpEntry;
	}
	
	/**
	 * 扫描采集过滤规则
	 * @param file
	 * @param hdfsDir
	 * @param catalogNameReg
	 * @param fileSuffix
	 * @param fileNameReg
	 * @param lastFileName
	 * @param modifyTime
	 * @param overTimeSec
	 * @return
	 */
	private boolean checkHdfsFileFilter(FileStatus file,String hdfsDir,String catalogNameReg,
			String fileSuffix,String fileNameReg,String lastFileName,long modifyTime,int overTimeSec){
		// Directories pass when no catalog pattern is set or their name matches it; their files
		// are filtered when the directory is scanned recursively.
		if(file.isDirectory()){
			//目录为多级
			if(catalogNameReg == null || "".equals(catalogNameReg)){
				return true;
			}else{
				// A subdirectory is accepted by matching the catalog pattern against the
				// subdirectory's own name.
				return catalogPattern.matcher(file.getPath().getName()).matches();
			}
		}else{
			//文件为多级
			String name = file.getPath().getName();
			long time = file.getModificationTime();
			
			boolean fileSuffixCheck = false;
			// No suffix configured means every name passes the suffix step.
			if(fileSuffix==null||"".equals(fileSuffix)){
				fileSuffixCheck = true;
			}
			if(fileSuffix!=null&&!"".equals(fileSuffix)){
				if(name.endsWith(fileSuffix)){
					fileSuffixCheck = true;
				}
			}
			
			if(fileSuffixCheck){
				if(fileNameReg==null || "".equals(fileNameReg)){
					// Without a file name pattern no file is ever accepted; only directories can
					// pass.
					return false;
				}else{
					if(fileNamePattern.matcher(name).matches()){
						// Age is checked before the retry list, so too-old retry names are
						// rejected too. Example: overTimeSec 3600 and a file modified 7200 s ago
						// gives 7200 > 3600, rejected.
						if(overTimeSec>0 && (TimerUtil.currentTimeMillis-time)/1000>overTimeSec)
							return false;
						//大于zk最后修改时间或者是之前失败的文件
						if(retryFiles!=null && retryFiles.size()>0 && retryFiles.contains(name)){
							retryFiles.remove(name);
							return true;
						}
						// Files older than the offset are rejected; an equal time passes on.
						// Example: modifyTime 1000 rejects a file at 999 and checks one at 1000
						// against the seen-set.
						if(time<modifyTime)
							return false;
						//过滤掉多次扫描的相同文件,排除多次扫描文件
						Integer fileHash = (name+"_"+time).hashCode();
						if(path2fileHash.containsKey(hdfsDir)){
							if(path2fileHash.get(hdfsDir).contains(fileHash)){
								return false;
							}
							return true;
						}
						return true;
					}
					return false;
				}
			}
			return false;
		}
	}
	
	private void sortFiles(FileStatus[] files){
		// Reorders the caller's array in place.
		Arrays.sort(files,MODIFY_TIME_ORDER);
	}
	
	/**
	 * Oldest first, ties broken by name; the times are compared rather than subtracted so a large
	 * gap cannot overflow an int result. Example: times 5 and 9 give -1, and equal times compare
	 * "a" before "b".
	 */
	final Comparator<FileStatus> MODIFY_TIME_ORDER = 
		new Comparator<FileStatus>() {
    	public int compare(FileStatus o1, FileStatus o2) {
    		//先按最后修改时间排序,在按名称字母排序
    		long t1 = o1.getModificationTime();
    		long t2 = o2.getModificationTime();
    		if(t1==t2)
    			return o1.getPath().getName().compareTo(o2.getPath().getName());
    		if(t1>t2)
    			return 1;
    		return -1;
    	  }
	    };
}
