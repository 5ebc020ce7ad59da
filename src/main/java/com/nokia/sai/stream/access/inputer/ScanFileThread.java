/*
 * Polls the configured input directories for new files. Each accepted data file, plus its check
 * file when the location requires one, is moved into that location's deal directory and added to a
 * shared sorted map under a generated ordering key. run first calls scanDealPath once, then loops
 * over execute, which chains scanFile, filterFile, moveFile and getSortKey for each location.
 * doMessage sets the volatile msgType, and the loop reads it on every pass to decide whether to
 * scan, idle or exit. When statistics logging is on, each file added to the map also updates
 * file-count and byte counters through doLogStats.
 */
package com.nokia.sai.stream.access.inputer;

import com.nokia.sai.stream.access.entity.AccessFileEntity;
import com.nokia.sai.stream.access.util.FileFilter;
import com.nokia.sai.stream.access.util.FileSortedMap;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.config.biz.access.LocationEntity;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanFileThread implements Runnable,MessageHandler {
	private static final AppLogger logger = AppLoggerFactory.getLogger(ScanFileThread.class);
	private InputEntity inputConfig;
	private FileSortedMap<String, AccessFileEntity> afSortedMap;
	
	/**
	 * Shared between doMessage and the run loop: 0 scans, 1 pauses in one-second sleeps, 2 ends
	 * the loop. It is volatile so a value written by doMessage from another thread is seen by the
	 * loop.
	 */
	protected volatile int msgType=0;
	
	private boolean statistics_info_log=false;
    /**
     * Set in run only when statistics_info_log is true; doLogStats is only called under the same
     * flag.
     */
    private StatCollector statCollector=null;
    
	public ScanFileThread(InputEntity inputConfig,
		      FileSortedMap<String, AccessFileEntity> afSortedMap,boolean statistics_info_log){
	    this.inputConfig = inputConfig;
	    this.afSortedMap = afSortedMap;
	    this.statistics_info_log = statistics_info_log;
	}
	
    public void doMessage(MessageEntity message) throws AppException {
    	// Only the scan topic is handled, and the text is compared case-insensitively; any other
    	// text leaves msgType unchanged.
    	if("stream.inputer.scan".equalsIgnoreCase(message.getTopicName())){
    		if("start".equalsIgnoreCase(message.getMessage())) {
    			msgType=0;
    		}else if("pause".equalsIgnoreCase(message.getMessage())) {
    			msgType=1;
    		}else if("stop".equalsIgnoreCase(message.getMessage())) {
    			msgType=2;
    			logger.info("Get MQ control message 'stop', now stoping local file scan...");
    		}
    	}
    }
    
	public void run(){
		try {
			if(statistics_info_log){
				statCollector = StatCollector.get();
			}
			// Runs once before the loop, so files left in deal directories are back in the input
			// paths for the first scan; if it fails, the error is logged and the loop still
			// starts.
			scanDealPath();
		} catch (Exception e ) {
			logger.error("ScanFileThread scanDealPath error!");
		}

		while(true){
    		// On stop, waits one second, then leaves the loop, which ends run.
    		if(msgType==2){
                try {
                	Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
    			break;
    		}
    		if(msgType==1){
                try {
                	Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt while paused ends the thread with a runtime exception, while an
                    // interrupt in the sleep after a scan is only printed.
                    throw new RuntimeException(e);
                }
    			continue;
    		}
			
			try {
				execute();
			} catch (Exception e1 ) {
				logger.error("ScanFileThread execute error,",e1);
			}
			try {
				//如果没有设置时间间隔，则默认为一秒
				if(!"".equals(inputConfig.getScan())){
					Thread.sleep(new Long(inputConfig.getScan()) *1000);
				}else{
					Thread.sleep(1000);
				}
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public void execute() throws Exception{
		List<LocationEntity> pathList = inputConfig.getLocationList();
		int mm = pathList.size();
		String key = "";
		for(int ii= 0;ii < mm;ii++){
			LocationEntity localtionE = pathList.get(ii);
			//扫描
			File[] files = scanFile(localtionE);
			if(files != null){
				for(int i=0;i<files.length;i++){
					AccessFileEntity gfFileEntity = filterFile(files[i],localtionE);
					File file = files[i];
					// Read before the move, because this timestamp becomes the key when sorting by
					// time.
					long lastModified = file.lastModified();
					if(gfFileEntity != null){
						gfFileEntity.setCity(pathList.get(ii).getCity());
						//移动文件
						if(moveFile(gfFileEntity,file,pathList.get(ii))){
							//生成key
							key = getSortKey(lastModified, pathList.get(ii).getCity(),inputConfig.getSortType(), inputConfig.getSortReg(), gfFileEntity.getCheckFileName());
							try {
	                            // A null result from the map counts as a failure and is logged;
	                            // statistics and the success line are only written when an entity
	                            // comes back.
	                            if(afSortedMap.dealFile(inputConfig.getSortOrder(), "1", key, gfFileEntity) != null){
	                            	if(statistics_info_log){
	                            		doLogStats(inputConfig.getServiceName(), gfFileEntity.getDataFile().length());
	                            	}
	                            	StringBuilder sb=Constants.getLocalStringBuilder();
	                            	sb.append("SCAN ")
	                            	  .append(inputConfig.getServiceName()).append(" ")
	                            	  .append(gfFileEntity.getDataFileName()).append(" ")
	                            	  .append(gfFileEntity.getDataFile().length())
	                            	  .append(" ，move to deal path OK");
	                            	logger.info(sb.toString());
	                            }else{
	                            	logger.error("ScanFileThread put map error ! file = " + gfFileEntity.getDataFileName());
	                            }
	                        }catch(Exception ex){
	                        	logger.error("ScanFileThread excute error,file:"+gfFileEntity.getDataFileNameAllPath(),ex);
	                        }
						}
					}
				}
			}
		}
	}
	
	/**
	 * Renames every plain file in each deal directory back into that location's input path,
	 * deleting any same-named file there first; subdirectories are skipped, and a missing deal
	 * directory gives null from listFiles and is passed over.
	 */
	public void scanDealPath() throws Exception{
		List<LocationEntity> pathList = inputConfig.getLocationList();
		int m = pathList.size();
		for(int j = 0;j<m;j++){
			LocationEntity locationEntity = pathList.get(j);
			String path = locationEntity.getPath();
			String dealpath = locationEntity.getDealPath();
			File[] files = new File(dealpath).listFiles();
			if(files != null){
				int n = files.length;
				for(int i=0;i<n;i++){
					if(files[i].isFile()){
						String toName = path+"/"+ files[i].getName();

						File fileTo= new File(toName);
						if(fileTo.exists()){
							if(fileTo.delete())
							logger.info("scanDealPath [" + fileTo.getAbsolutePath() + "] be deleted ");
						}

						files[i].renameTo(fileTo);
						logger.info("scanDealPath [" + files[i].getAbsolutePath() + "] be rename to name[" + fileTo.getAbsolutePath() + "]");
					}
				}
			}
		}
	}
	
	/**
	 * The filter gets an extension, the filename prefix and the data extension. When check files
	 * are used, it matches on the check-file extension, otherwise on the data-file extension. An
	 * exception returns null, which execute treats like an empty listing.
	 */
	public File[] scanFile(LocationEntity locationEntity){
		try{
			File root = new File(locationEntity.getPath());
			File[] files = null;
			if(locationEntity.getNeedCheckFile()){
				files = root.listFiles(new FileFilter(new String[]{locationEntity.getCheckFileExt(),locationEntity.getFilenamePrefix(),locationEntity.getDataFileExt()},inputConfig.getRegDelete()));
			}else{
				files = root.listFiles(new FileFilter(new String[]{locationEntity.getDataFileExt(),locationEntity.getFilenamePrefix(),locationEntity.getDataFileExt()},inputConfig.getRegDelete()));
			}
			return files;
		}
		catch(Exception e){
			logger.error("scan "+ inputConfig.getServiceName() +" path exception: ", e);
			return null;
		}
	}
	
	public AccessFileEntity filterFile(File file,LocationEntity localtionE){
		AccessFileEntity afFileEntity = new AccessFileEntity();
		String checkfilename = "";
		String dataFileName = ""; 
		try{
			if(localtionE.getNeedCheckFile()){
				checkfilename = file.getAbsolutePath();
				// Cuts the check path at the last occurrence of the check extension and appends
				// the data extension, so with ".ok" and ".csv", /in/a.ok becomes /in/a.csv.
				dataFileName=checkfilename.substring(0, checkfilename.lastIndexOf(localtionE.getCheckFileExt())) + localtionE.getDataFileExt();
			}else{
				dataFileName = file.getAbsolutePath();
			}
			if(inputConfig.getKeepTime() != null && ! "".equals(inputConfig.getKeepTime())){
				//超过保存时间（秒）的文件不处理，配置了删除时将其删除
				if(TimerUtil.currentTimeMillis - file.lastModified() >= Long.parseLong(inputConfig.getKeepTime())*1000){
					if("yes".equals(inputConfig.getRegDelete())){
						file.delete();
						new File(dataFileName).delete();
						logger.error(dataFileName + " over dealing time ");
					}
					return null;
				}
			}
			// A check file whose data file has not yet arrived is skipped now and looked at again
			// on the next scan.
			if(!new File(dataFileName).exists()){
				return null;
			}
			afFileEntity.setDataFileNameAllPath(dataFileName);
			afFileEntity.setCheckFileName(file.getName());
			afFileEntity.setServiceName(inputConfig.getServiceName());
			afFileEntity.setFileType(localtionE.getFileType());
			afFileEntity.setCode(localtionE.getCode());
			// This is the size of the scanned file, which is the check file when check files are
			// in use.
			afFileEntity.setFileSize(file.length());
			return afFileEntity;
		}
		catch(Exception e){
			logger.error("filter "+ dataFileName + "  exception: ", e);
			
		}
		return null;
	}
	
	public boolean moveFile(AccessFileEntity afFileEntity,File file,LocationEntity locationEntity){
		try{
			// Creates the deal directory on demand so the renames below have a target.
			File dir = new File(locationEntity.getDealPath());
			if(!dir.exists())
				dir.mkdirs();
			
			// If the entity already holds an existing data file, both files are renamed into the
			// input path and true is returned without going to the deal path.
			if(afFileEntity.getDataFile() != null && afFileEntity.getDataFile().isFile()){
				File toDoDataFile = new File(locationEntity.getPath()+"/"+ afFileEntity.getDataFileName());
				File toDoCheckFile = new File(locationEntity.getPath()+"/"+ afFileEntity.getCheckFileName());
				afFileEntity.getDataFile().renameTo(toDoDataFile);
				afFileEntity.getCheckFile().renameTo(toDoCheckFile);
				return true;
			}
			File dfile = new File(afFileEntity.getDataFileNameAllPath());
			afFileEntity.setDataFileName(dfile.getName());
			
			//deal目录
			File toDoDataFile = new File(locationEntity.getDealPath()+"/"+ afFileEntity.getDataFileName());
	        File toDoCheckFile = new File(locationEntity.getDealPath()+"/"+ afFileEntity.getCheckFileName());
			// The data file is moved first, and the check file is moved only after that succeeds.
			// Then both entity paths point into the deal directory.
			boolean renameflag = dfile.renameTo(toDoDataFile);
			if(renameflag){
				afFileEntity.setDataFile(toDoDataFile);
				renameflag = file.renameTo(toDoCheckFile);
				afFileEntity.setCheckFile(toDoCheckFile);
				return true;
			}else{
				logger.error("move "+dfile + " to dealPath:" + toDoDataFile + " fail...[maybe file not exist!]");
				return renameflag;
			}
		}
		catch(Exception e){
			logger.error("move "+ afFileEntity.getDataFileNameAllPath() + " to dealPath fail,", e);
		}
		return false;
	}
	
	/**
	 * Builds the map key as a sort prefix, the city and a random int. With sortType "1",
	 * lastModified 1000, city "X" and random -42, the key is "1000X-42". With "2", the first regex
	 * match in the check-file name is the prefix, or the whole name when the regex is empty, finds
	 * nothing or fails to compile. Any other type sorts by time.
	 */
	public String getSortKey(long lastModified, String city, String sortType, String sortReg, String fileName) throws Exception{
		String key = "";
		//生成随机数，防止key重复
		int ranDomNumber = UUID.randomUUID().hashCode();
		//时间排序
		if("1".equals(sortType)){
			key = lastModified + city + ranDomNumber;
		}//文件名排序
		else if("2".equals(sortType)){
			if("".equals(sortReg)){
				key = fileName + city + ranDomNumber;
			}else{
				try{
					Pattern p = Pattern.compile(sortReg);
					Matcher m = p.matcher(fileName);
					String m1 = null;
					if(m.find()){
						m1 = m.group();
						key = m1 + city + ranDomNumber;
					} else {
						key = fileName + city + ranDomNumber;
					}
				}
				catch(Exception e){
					key = fileName + city + ranDomNumber;
					logger.error(e.getMessage(), e);
				}
			}
		}else{
			key = lastModified + city + ranDomNumber;//默认时间排序
		}
		return key;
	}
	
	/**
	 * Runs the sortType "2" regex path by hand on a sample name and prints the key it builds.
	 */
	public static void main(String args[]){
		String key = "";
		//生成随机数，防止key重复
		int ranDomNumber = UUID.randomUUID().hashCode();
		Pattern p = Pattern.compile("[0-9]+\\.");
		Matcher m = p.matcher("TD-LTE_IMM-MM-MDT_866764_HUAWEI_188015023149_20191122144500.csv.ack");
		String m1 = null;
		if(m.find()){
			m1 = m.group();
			key = m1 + "HW" + ranDomNumber;
			System.out.println(key);
		}
		
	}
	
    /**
     * Adds one file and the given size under the dimension key serviceName + "`^" + "scan". If the
     * file-count call returns null, the map from the size call is used instead.
     */
    private void doLogStats(String serviceName,Object size){
    	try{
    		StringBuilder sb=Constants.getLocalStringBuilder();
    		sb.append(serviceName).append("`^").append(ActionEnum.scan.name());
    		String dimKey=sb.toString();
    		Map<String,Map<String,Object>> map=statCollector.doCollect(StatsIDEnum.in.name(), dimKey, IndexEnum.files.name(),1L);
    		if(map==null){
    			map=statCollector.doCollect(StatsIDEnum.in.name(), dimKey, IndexEnum.sizebytes.name(), size);
    		}else{
    			statCollector.doCollect(StatsIDEnum.in.name(), dimKey, IndexEnum.sizebytes.name(), size);
    		}
    		if(map!=null && !map.isEmpty()){
    			for(String dim:map.keySet()){
    				String[] dims=StringUtil.split(dim, "`^");
    				// A dimension must split into exactly service and action; any other shape is
    				// logged and not reported.
    				if(dims.length==2){
    					Object rows=map.get(dim).get(IndexEnum.files.name());
    					Object sizebytes=map.get(dim).get(IndexEnum.sizebytes.name());
    					LogStatsEntity logStats=new LogStatsEntity();
    		    		logStats.setModule(ModuleEnum.canal.name());
    		    		logStats.setService(dims[0]);//serviceName
    		    		logStats.setAction(dims[1]);//scan
    		    		logStats.setMedia(MediaEnum.local.name());
    		    		logStats.putDimVal(IndexEnum.files.name(), rows);
    		    		logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
    		    		// sizeMB receives the same byte value as sizebytes.
    		    		logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
    		    		statCollector.collect(logStats);
    				}else{
    					logger.error("ScanFileThread doLogStats error,dimVal="+dim+",the dimVals is not match service,action!");
    				}
    			}
    			// Clears the "in" counters after they are reported, so the next report starts from
    			// zero.
    			statCollector.clearByKey(StatsIDEnum.in.name());
    		}
        }catch(Exception e){
        	// Errors are logged and not rethrown, so a statistics failure never stops the file
        	// from being handled.
        	logger.error("ScanFileThread doLogStats error,serviceName="+serviceName,e);
        }
    }
	
}
