/*
 * Writes records into local error-data files, one open file per service|dispatch key, but only for
 * keys whose dispatch has an error-data path. Each finished file is recorded in the database. init
 * builds per-key lookups from the output config, and prepare creates the file map and the database
 * operator. execute opens a file on the first record for a key and appends to it. trigger closes
 * files whose close time has come, or all of them after a close message, and then replays stored
 * SQL. An insert that cannot run is kept as SQL text until trigger runs it while the database
 * status is non-negative.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.access.service.ErrorFileOutputService;
import com.nokia.sai.stream.access.service.RedoTaskDBOperator;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LocalWriteUnit extends BatchUnit implements MessageHandler,Trigger {
	
    private static final long serialVersionUID = -7998044675257438991L;
    private static final AppLogger logger = AppLoggerFactory.getLogger(LocalWriteUnit.class);
    
    /**
     * File names join service, dispatch, slice time and a unique suffix with "#". Map keys join
     * service and dispatch with "|", and closeErrFile splits keys on it to get the two names back.
     */
    private static final String FILENAME_SEPERATOR = "#";
    private static final String KEY_SEPERATOR = "|";
    private static final String FILE_EXT = ".dat";
    /**
     * Set by a close message. trigger reads and clears it, closing every open file once while it
     * is true.
     */
    private transient boolean isCloseFile = false;
    
    private HashMap<String, OutputEntity> outputConfigs;
    /**
     * Per-key timeout in milliseconds, passed to each new ErrorFileOutputService.
     */
    private HashMap<String, Long> threadTimeoutMap;
    private HashMap<String, Long> maxSizeMap;
    private HashMap<String, String> errorDataPathMap;
    private HashMap<String, String> dispatchTypeMap;
    
    
    /**
     * Open error files keyed by service|dispatch. An entry lives from the first record for its key
     * until trigger closes and removes it.
     */
    private transient Map<String, ErrorFileOutputService> output2localErrServices;
    private RedoTaskDBOperator redoTaskDBOperator;
	/**
	 * INSERT statements that did not run, waiting for trigger to replay them.
	 */
	private List<String> sqlList;
	
	private boolean statistics_info_log = false;
	
	private StatCollector statCollector = null;
	/**
	 * Timeout model per key; a key with no entry is treated as model 0 in execute.
	 */
	private Map<String,Integer> timeoutModelMap;
    
	@Override
	public void init() throws AppException {
		logger.info("LocalWriteUnit init()!");
		try{
			outputConfigs = AccessConfigParser.getInstance().getOutputConfigMap();
			errorDataPathMap = new HashMap<String, String>();
			threadTimeoutMap = new HashMap<String, Long>();
			maxSizeMap = new HashMap<String, Long>();
			dispatchTypeMap = new HashMap<String, String>();
			timeoutModelMap = new HashMap<String,Integer>();
			for(String serviceName : outputConfigs.keySet()){
				for(DispatchEntity dispatch : outputConfigs.get(serviceName).getDispatchs()){
					// For example, service svc and dispatch d1 give the key "svc|d1".
					String key = serviceName + KEY_SEPERATOR + dispatch.getDispatchName();
					dispatchTypeMap.put(key, dispatch.getDispatchType());
					// Only dispatches with a non-empty error path get an entry here, and execute
					// skips records for every other key.
					if(dispatch.getErrorDataPath() != null && !"".equals(dispatch.getErrorDataPath()))
						errorDataPathMap.put(key, dispatch.getErrorDataPath());
					// Seconds become milliseconds, and a positive dataflow timeout takes
					// precedence: for example, dataflow 0 and timeout 30 give 30000.
					if(dispatch.getDataflowTimeout() > 0)
						threadTimeoutMap.put(key, dispatch.getDataflowTimeout()*1000L);
					else
						threadTimeoutMap.put(key, dispatch.getTimeout()*1000L);
					maxSizeMap.put(key, dispatch.getFileMaxDatasize());
					timeoutModelMap.put(key, dispatch.getTimeoutModel());
				}
			}
			sqlList = new ArrayList<String>();
			if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
				statistics_info_log = Boolean.valueOf(GlobalConfig
						.getConfigByKey("statistics.info.log"));
			}
		}catch(Exception e){
			throw new AppException("loading LocalWriteUnit init  error!",e);
		}
		
	}

	@Override
	public void prepare() throws AppException {
		logger.info("LocalWriteUnit prepare()!");
		try {
			output2localErrServices = new HashMap<String,ErrorFileOutputService>();
			redoTaskDBOperator = new RedoTaskDBOperator();
			if (statistics_info_log)
				statCollector = StatCollector.get();
		} catch (Exception e) {
			throw new AppException("LocalWriteUnit prepare exception!",e);
		}
	}
	
	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		try{
			Iterator<Map.Entry<String, ErrorFileOutputService>> output2LocalIter = output2localErrServices
					.entrySet().iterator();
			while (output2LocalIter.hasNext()) {
				Map.Entry<String, ErrorFileOutputService> entry = output2LocalIter.next();
				String key = entry.getKey();
				ErrorFileOutputService outputService = entry.getValue();
				// A file is closed when its close time is reached at the cached current time, or
				// when the close flag is set.
				if (outputService.isCloseTime(TimerUtil.currentTimeMillis) || isCloseFile) {
					 try{
						 this.closeErrFile(outputService,key);
					 }catch(AppException e){
						 logger.error("LocalWriteUnit close errorDataFile AppException,file=" + outputService.getFileName(), e);
					 }finally{
						 output2LocalIter.remove();
					 }
				 }
			}
			// Cleared only after the loop, so one close message closes each file that was open at
			// that moment.
			isCloseFile = false;
			// Each statement is removed once it has run. If one throws, it and the later ones
			// stay and are replayed on a later trigger.
			if(StaticGlobalControl.DB_STATUS >= 0 && sqlList.size() > 0){
				Iterator<String> sqlIter = sqlList.iterator();
				while(sqlIter.hasNext()){
					String sql = sqlIter.next();
					redoTaskDBOperator.excuteSql(sql);
					logger.info("sqlListdeal:" + sql);
					sqlIter.remove();
				}
				sqlList.clear();
			}
		}catch(Exception e){
			throw new AppException("LocalWriteUnit trigger error!",e);
		}
	}


	@Override
	public Collection<?> execute(Collection<?> datas) {
		try {
			if (datas != null) {
				for (Object obj : datas) {
					// A record of another type makes this cast throw, and the catch below then
					// abandons the rest of the batch.
					QueueEntity queueEntity = (QueueEntity)obj;
					
					String key = queueEntity.getServiceName() + KEY_SEPERATOR + queueEntity.getDispatherName();
					// A record whose key has no error-data path is skipped. Later records in
					// the same batch are still written.
					if(errorDataPathMap.containsKey(key)){
						if (!output2localErrServices.containsKey(key)) {
							// An example name is svc#d1#1234567890#<now plus a random 0 to
							// 99999>_<thread id>.dat. The random part and the thread id make
							// clashes unlikely when two files for one key open in the same
							// millisecond.
							String outFilePath = errorDataPathMap.get(key) + "/";
							StringBuilder sb = Constants.getLocalStringBuilder();
							sb.append(queueEntity.getServiceName()).append(FILENAME_SEPERATOR)
							.append(queueEntity.getDispatherName()).append(FILENAME_SEPERATOR)
							.append(queueEntity.getSliceTime()).append(FILENAME_SEPERATOR)
							.append(TimerUtil.currentTimeMillis + (long) (Math.random() * 100000)).append("_")
							.append(Thread.currentThread().getId())
							.append(FILE_EXT);
							String fileName = sb.toString();
							// The builder comes from Constants and is emptied after use, so the
							// next user starts with no leftover text.
							sb.setLength(0);
							Writer writer = this.getWriter(outFilePath, fileName);
							ErrorFileOutputService localOutputService = null;
							
							int model = 0;
							if(timeoutModelMap.containsKey(key)){
								model = timeoutModelMap.get(key);
							}
							
							// Models 1 and 3 pass the model to the service; every other model uses
							// the constructor without it. An empty slice time becomes 0.
							if (model == 1 || model == 3) {
								localOutputService = new ErrorFileOutputService(key,
										Long.valueOf("".equals(queueEntity.getSliceTime()) ? "0" : queueEntity.getSliceTime()),
										fileName, writer, 0,
										threadTimeoutMap.get(key), maxSizeMap.get(key),model);
							} else {
								localOutputService = new ErrorFileOutputService(key,
										Long.valueOf("".equals(queueEntity.getSliceTime()) ? "0" : queueEntity.getSliceTime()),
										fileName, writer, 0,
										threadTimeoutMap.get(key), maxSizeMap.get(key));
							}
							
							output2localErrServices.put(key, localOutputService);
						}
						
						ErrorFileOutputService localOutputService = output2localErrServices.get(key);
						// The service's current line and size counts are read back in closeErrFile
						// when the file is recorded.
						localOutputService.write(queueEntity.getData());
					} else {
						continue;
					}
				}
			}
			return null;
		} catch (Exception e) {
			logger.error("LocalWriteUnit excute exception:", e);
			return null;
		}
	}
	

	private Writer getWriter(String outFilePath,String fileName) throws AppException{
		BufferedWriter bw = null;
		OutputStreamWriter osw = null;
		FileOutputStream fos = null;
		File dir = new File(outFilePath);
		if (!dir.exists()){
			dir.mkdirs();
		}
		try{
			
			logger.info("write errorDataFile " + outFilePath + fileName + " start...");
			fos = new FileOutputStream(outFilePath + fileName);
			// Without a charset argument, OutputStreamWriter uses the platform default encoding.
			osw = new OutputStreamWriter(fos);
			bw = new BufferedWriter(osw);
			// The writer is owned by the caller, which hands it to the ErrorFileOutputService for
			// that key.
			return bw;
		} catch (Exception e) {
			logger.error("write errorDataFile error, file : " + outFilePath + fileName);
			// On failure, each stream opened so far is closed, and the error is rethrown with the
			// file name as its message.
			if(fos != null){
				try{
					fos.close();
				} catch (IOException e1) {
					fos = null;
					logger.error("close FileOutputStream error,", e1);
				}
			}
			if(osw != null){
				try{
					osw.close();
				} catch (IOException e1) {
					osw = null;
					logger.error("close OutputStreamWriter error,", e1);
				}
			}
			if(bw != null){
				try{
					bw.close();
				} catch (IOException e1) {
					bw = null;
					logger.error("close BufferedWriter error,", e1);
				}
			}
			throw new AppException(fileName, e);
		}
		
	}
	
	private void closeErrFile(ErrorFileOutputService outputService,String key) throws AppException{
		outputService.close();
		// params[0] and params[1] are used as the service and dispatch names in the insert and in
		// the stats.
		String params[] = StringUtil.split(key, KEY_SEPERATOR);
		String logDate = "";
		try {
			// The log date is the first 8 characters of the slice time: for example, 1234567890
			// gives 12345678. A shorter value is kept whole, so an empty slice time stored as 0
			// gives "0".
			if(String.valueOf(outputService.getSliceTime()).length() > 8)
				logDate = String.valueOf(outputService.getSliceTime()).substring(0, 8);
			else
				logDate = String.valueOf(outputService.getSliceTime());
			String dipatchType = dispatchTypeMap.get(key);
			// With the DB unavailable, or when the insert fails, the insert is kept as SQL for
			// trigger to replay and the stat is still logged.
			boolean inserted = false;
			if(StaticGlobalControl.DB_STATUS >= 0){
				try {
					redoTaskDBOperator.insertErrorLog(params[0], (errorDataPathMap.get(key)+ "/" + outputService.getFileName()), dipatchType, params[1], logDate,
							outputService.getCurrentLines(), outputService.getCurrentSize(), StaticGlobalControl.IP_STR);
					inserted = true;
				} catch (Exception e) {
					logger.error("LocalWriteUnit->RedoTaskDBOperator.insertErrorLog exception!", e);
				}
			}
			if(!inserted){
				String sql = redoTaskDBOperator.getInsertErrorLogSql(params[0], (errorDataPathMap.get(key)+ "/" + outputService.getFileName()), dipatchType, params[1], logDate,
						outputService.getCurrentLines(), outputService.getCurrentSize(), StaticGlobalControl.IP_STR);
				sqlList.add(sql);
				logger.info("sqlListadd:" + sql);
				
				if (statistics_info_log)
					logStat(params[0],params[1],dipatchType,logDate,outputService.getCurrentLines(),
						outputService.getCurrentSize(),StaticGlobalControl.IP_STR);
				// Returning here skips the success log. The file is already closed and stays out
				// of the map.
				return;
			}
			logger.info("write errorDataFile " + (errorDataPathMap.get(key)+ "/" + outputService.getFileName()) + " success...");
			
			// Stats are sent only when the statistics flag is on, which is also the only case in
			// which prepare sets statCollector.
			if (statistics_info_log)
				logStat(params[0],params[1],dipatchType,logDate,outputService.getCurrentLines(),
						outputService.getCurrentSize(),StaticGlobalControl.IP_STR);
			
		} catch (Exception e) {
			logger.error("LocalWriteUnit->RedoTaskDBOperator.insertErrorLog exception!", e);
			throw new AppException("",e);
		}
		
	}

	
	@Override
	public void doMessage(MessageEntity message) throws AppException{
		// Topic and text are both compared without regard to case. The flag takes effect at the
		// next trigger.
		if("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName()) && "close".equalsIgnoreCase(message.getMessage())){
			isCloseFile = true;
		}
	}
	
	private void logStat(String serviceName, String dispatchName, String type,
			String sliceTime, long rows, long sizebytes, String ip) {
		LogStatsEntity logStats = new LogStatsEntity();
		// Each record is tagged with module canal and action overflow, with the dispatch type as
		// its media.
		logStats.setModule(ModuleEnum.canal.name());
		logStats.setService(serviceName);
		logStats.setSubservice(dispatchName);
		logStats.setAction(ActionEnum.overflow.name());
		logStats.setMedia(type);
		logStats.setHostip(ip);
		logStats.setSlicetime(sliceTime);

		logStats.putDimVal(IndexEnum.rows.name(), rows);
		logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
		logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
		
		// statCollector is set only when the statistics flag is on, and both callers check that
		// flag before calling this method.
		statCollector.collect(logStats);
	}

}
