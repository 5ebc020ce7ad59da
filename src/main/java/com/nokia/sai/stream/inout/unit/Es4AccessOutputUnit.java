/*
 * Buffers access records per target and bulk-writes them to Elasticsearch, spilling rows that fail
 * to local error files. init builds the dispatch and timeout maps, keyed serviceName|dispatchName,
 * from the access config. prepare opens one EsUtil client per es service, and both must run before
 * execute. execute places each incoming AccessEsInOutEntity into an EsOutputService chosen by the
 * entity's hashCode and then calls doTrigger, which trigger also calls on a timer. doTrigger sends
 * closed buffers, retries or files their failures through dealErrorDatas, and closes expired error
 * files; a close message received by doMessage forces every buffer and file to flush on the next
 * pass.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.elasticsearch.EsConfig;
import com.nokia.sai.stream.core.config.elasticsearch.EsConfigParse;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessEsInOutEntity;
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
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatusEnum;
import com.nokia.sai.stream.core.support.elasticsearch.EsDataEntity;
import com.nokia.sai.stream.core.support.elasticsearch.EsUtil;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.service.EsOutputService;
import com.nokia.sai.stream.inout.service.FileOutputServiceCloseBySize;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Es4AccessOutputUnit extends BatchUnit implements MessageHandler,Trigger{
	private static final long serialVersionUID = -5916917316533105976L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(Es4AccessOutputUnit.class);
	/**
	 * Elasticsearch service configs by service name, loaded in init; they give the connection
	 * settings in prepare and the bulk row limit per buffer in putEsData.
	 */
	private Map<String, EsConfig> esConfigs;
	/**
	 * One opened client per es service named by an es-type dispatch, shared by every buffer that
	 * targets that service.
	 */
	private Map<String, EsUtil> esUtilMap;
	/**
	 * Dispatch configs keyed serviceName|dispatchName; putEsData and dealErrorDatas rebuild the
	 * same key form to look them up.
	 */
	private Map<String, DispatchEntity> dispatchConfigs;
	
	private StatCollector statCollector = null;
	private boolean statistics_info_log = false;
	
	/**
	 * Flush timeout per serviceName|dispatchName, taken from the dispatch config when it is
	 * positive and 10 otherwise; error files get ten times this value.
	 */
	private Map<String, Integer> overtimeMap;
	/**
	 * Set by a close message and reset at the end of each doTrigger pass, so one message forces
	 * one flush of all buffers and files; transient, so it is not serialized with the unit.
	 */
	private transient boolean isCloseFile=false;//是否不接情况下close文件
	//serviceNamr|dispaterName作为文件输出唯一key
	private static String _KEY_SPILTE="|";
	//ID与data分隔符
	private static String _HEAD_SPLITE="#";
	//每行分隔符
	private static String _LINE_SPILTE="\r\n";
	//平台错误文件输出服务
	private Map<Integer, FileOutputServiceCloseBySize> output2localServices;

	//每条message map
	private Map<Integer,EsOutputService> esOutputServiceMap;
	/**
	 * Passed unchanged to every sendEs call; 0 unless canal.output.es.model is configured.
	 */
	private int model = 0;//canal.output.es.model

	/**
	 * Time of the last timer-driven doTrigger, in whole seconds, compared in trigger.
	 */
	private Long trigerTime = TimerUtil.currentTimeMillis/1000;//秒
	/**
	 * Keys to drop, collected while a map is iterated and removed afterwards; it is shared by the
	 * buffer pass and the error-file pass and cleared after each.
	 */
	private List<Integer> rmList = new ArrayList<Integer>();
	public Es4AccessOutputUnit(){
	}

	@Override
	public void init() throws AppException {
		logger.info("Es4AccessOutputUnit.init()");
		try {
			overtimeMap = new HashMap<String, Integer>();
			dispatchConfigs=new HashMap<String, DispatchEntity>();
			List<OutputEntity> outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
			
			// Boolean.valueOf gives false for any text other than true, ignoring case.
			if(GlobalConfig.getConfigByKey("statistics.info.log")!=null){
			   this.statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}
			// Non-numeric text makes Integer.valueOf throw, which surfaces as the AppException
			// below.
			if(GlobalConfig.getConfigByKey("canal.output.es.model")!=null){
				model = Integer.valueOf(GlobalConfig.getConfigByKey("canal.output.es.model"));
			}
			esConfigs=EsConfigParse.getConfig();//底层也是单例
			for (OutputEntity outConfig : outputConfigs) {
				String serviceName=outConfig.getServiceName();
				for (DispatchEntity dispatchConfig : outConfig.getDispatchs()) {
					String dispatchName=dispatchConfig.getDispatchName();
					// Example: service acc and dispatch d1 give the key acc|d1.
					String key = serviceName+_KEY_SPILTE+dispatchName;
					dispatchConfigs.put(key, dispatchConfig);
					// A timeout of 0 or less, for example -1, is stored as 10.
					if(dispatchConfig.getTimeout()>0){
						overtimeMap.put(key, dispatchConfig.getTimeout());
					}else{
						overtimeMap.put(key, 10);
					}
				}
			}
		} catch(Exception e){
			throw new AppException("Es4AccessOutputUnit init error!", e);
		}
	}

	@Override
	public void prepare() throws AppException {
		logger.info("Es4AccessOutputUnit.prepare()");
		try {
			if(this.statistics_info_log){
				this.statCollector = com.nokia.sai.stream.core.statistics.StatCollector.get();
			}
			esUtilMap = new HashMap<String, EsUtil>();
			for (DispatchEntity dispatchConfig : dispatchConfigs.values()) {
				// Only es-type dispatches get a client, and an es service missing from esConfigs
				// aborts prepare.
				if("es".equals(dispatchConfig.getDispatchType())){
					String esService = dispatchConfig.getEsService();
					if(esConfigs.containsKey(esService)){
						EsConfig esConfig = esConfigs.get(esService);
						EsUtil esUtil = new EsUtil(esConfig.getClusterName(),
								esConfig.getIps(),esConfig.getPort());
						esUtil.openClient();
						esUtilMap.put(esService, esUtil);
					}else{
						throw new AppException("Es4AccessOutputUnit prepare get esService error,serviceName="+ esService +" is not found in esConfig.xml,please check!");
					}
				}
			}
			//平台本身错误日志
			output2localServices = new HashMap<Integer, FileOutputServiceCloseBySize>();
			// Both maps start empty and fill on demand: buffers in putEsData, error files in
			// dealErrorDatas.
			esOutputServiceMap = new HashMap<Integer, EsOutputService>();
		} catch (Exception e) {
			throw new AppException("Es4AccessOutputUnit prepare error,", e);
		}
	}

	@Override
	public Collection<?> execute(Collection<?> datas) {
		try {
			List<AccessEsInOutEntity> esInoutList = (List<AccessEsInOutEntity>)datas;
			for (AccessEsInOutEntity esInout : esInoutList) {
				// Each entity is handled on its own, so one bad record is logged and skipped
				// without stopping the rest of the batch.
				try {
					putEsData(esInout);
				} catch (Exception e) {
					logger.error("Es4AccessOutputUnit putEsData error,index=" + esInout.getIndex() +
							",type=" + esInout.getType() + ",data=" + esInout.getData(), e);
				}
			}
			// Flushing after each batch sends buffers that closed during this batch without
			// waiting for the timer.
			doTrigger();
		} catch (Exception e) {
			logger.error("Es4AccessOutputUnit execute error,", e);
		}
		// Returns null, so this unit passes no data downstream.
		return null;
	}
	private void putEsData(AccessEsInOutEntity esInout) throws Exception{
		// Buffers are keyed by the entity's hashCode, so entities with equal hash codes share one
		// EsOutputService, whose index, type and slice time come from the first such entity.
		Integer dataKey = esInout.hashCode();
		EsOutputService esOutputService = null;
		try {
			if(!esOutputServiceMap.containsKey(dataKey)){
				String serviceName = esInout.getBizCode();
				String dispatchName = esInout.getDispatherName();
				String key = serviceName +_KEY_SPILTE+ dispatchName;
				DispatchEntity dispatchE = dispatchConfigs.get(key);
				String esService = dispatchE.getEsService();
				EsUtil esUtil = esUtilMap.get(esService);
				// The es service's bulkrows caps the rows per buffer, and the dispatch timeout
				// sets the buffer's flush timeout.
				int maxLines = esConfigs.get(esService).getBulkrows();

				esOutputService = new EsOutputService(serviceName,dispatchName,esService,
						esInout.getIndex(),esInout.getType(),
						esInout.getSliceTimeStr(),esUtil,maxLines, overtimeMap.get(key));
				esOutputServiceMap.put(dataKey, esOutputService);
			}else{
				esOutputService = esOutputServiceMap.get(dataKey);
			}
			// A buffer keeps collecting rows until doTrigger removes it after a send.
			esOutputService.add(esInout.getId(),esInout.getData());
		} catch (Exception e) {
			logger.error("Es4AccessOutputUnit putEsData error,service=" + esInout.getBizCode()
			+ ",dispatchName=" + esInout.getDispatherName(), e);
		}
	}

	/**
	 * es入库报错的话写本地平台错误日志
	 */
	public void dealErrorDatas(Integer hashKey,String serviceName, String dispatchName,
							   String sliceTime,EsDataEntity esDatas) throws AppException{
		FileOutputServiceCloseBySize output2localService = null;
		// An error file is opened once per buffer key and reused by later failures with the same
		// key until doTrigger closes it.
		if(output2localServices.containsKey(hashKey)){
			output2localService = output2localServices.get(hashKey);
		}else{
			String key=serviceName +_KEY_SPILTE+ dispatchName;
			DispatchEntity dispatchE=dispatchConfigs.get(key);
			// A size limit of zero in the config falls back to 104857600.
			long maxSize = dispatchE.getFileMaxDatasize()==0?104857600L:dispatchE.getFileMaxDatasize();
			String fileName=getOutputFileName("_"+hashKey+dispatchE.getDataFileExtName(),serviceName,sliceTime);
			// Without an error path, the failed rows are only warned about and dropped, and no
			// file service is registered, so the check runs again on each call.
			if(dispatchE.getErrorDealPath() == null || dispatchE.getErrorDealPath().isEmpty()) {
				logger.warn("Es4AccessOutputUnit getErrorDealPath is null.");
				return ;
			}
			File dir = new File(dispatchE.getErrorDealPath());
			if(!dir.exists()) {
				dir.mkdirs();
			}
			String fullName=dispatchE.getErrorDealPath()+"/"+fileName;
			Writer writer=getWriter(fullName);
			output2localService = new FileOutputServiceCloseBySize(serviceName,Long.valueOf(sliceTime),
					fullName,writer,maxSize,overtimeMap.get(key)*10);//错误日志写超时时间*10
			output2localServices.put(hashKey, output2localService);
		}

		List<String> ids = esDatas.getIds();
		List<String> datas = esDatas.getDatas();
		// ids and datas are parallel lists, and each row is written as id#data followed by CRLF.
		for(int i=0;i<ids.size();i++){
			output2localService.write(ids.get(i) + _HEAD_SPLITE + datas.get(i) + _LINE_SPILTE);
		}
	}
	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		//每一秒执行一次doTrigger
		if(TimerUtil.currentTimeMillis/1000 - trigerTime > 1){
			doTrigger();
			trigerTime = TimerUtil.currentTimeMillis/1000;
		}
	}

	// 按流量或时间批量输出,该任务可在trigger触发下
	public void doTrigger() {
		try {
			//写入es
			for (Integer hashKey : esOutputServiceMap.keySet()) {
				EsOutputService esOutputService = esOutputServiceMap.get(hashKey);
				// Open buffers are left alone unless a close message has arrived.
				if(esOutputService.isClose() || isCloseFile){//接收关闭消息
					EsDataEntity failDatas = null;
					try {
						failDatas = esOutputService.sendEs(model);
						if(statistics_info_log){
							this.doLogStats(esOutputService.getBizCode(), esOutputService.getDispatchName(),
									esOutputService.getEsService(), esOutputService.getIndex(), 
									StatusEnum.success.name(), esOutputService.getSliceTime(), 
									esOutputService.getSuccLines(), esOutputService.getSuccSizes());
						}
						//es失败数据：未删除则回收重试，否则写错误文件
						if(failDatas != null) {
							try {
								// Failed rows go back into the buffer for another attempt unless
								// it reports isDelete; in that case they are counted as failed and
								// written to the error file.
								if(!esOutputService.isDelete()) {
									// The recycled buffer stays in the map for its next send.
									esOutputService.recycle(failDatas);
									continue;
								}else {
									//报错，包含list结构数据
									if(statistics_info_log){
										this.doLogStats(esOutputService.getBizCode(), esOutputService.getDispatchName(),
												esOutputService.getEsService(), esOutputService.getIndex(), 
												StatusEnum.fail.name(), esOutputService.getSliceTime(), 
												esOutputService.getFailLines(), esOutputService.getFailSizes());
									}
									dealErrorDatas(hashKey, esOutputService.getBizCode(), esOutputService.getDispatchName(), 
											esOutputService.getSliceTime(), failDatas);
								}
								
							}catch(Exception e) {
								logger.error("Es4AccessOutputUnit doTrigger dealErrorDatas error,", e);
							}
						}
						//其余的缓存无论失败与否，es只处理一次
						rmList.add(hashKey);
					} catch (IOException e) {
						logger.error("Es4AccessOutputUnit send to Es error,", e);
						// On an IOException the whole buffer, not only rejected rows, is counted
						// as failed with the current line and size counters and is spilled to the
						// error file.
						rmList.add(hashKey);
						if(statistics_info_log){
							this.doLogStats(esOutputService.getBizCode(), esOutputService.getDispatchName(),
									esOutputService.getEsService(), esOutputService.getIndex(), 
									StatusEnum.fail.name(), esOutputService.getSliceTime(), 
									esOutputService.getCurrentLines(), esOutputService.getCurrentSize());
						}
						try {
							dealErrorDatas(hashKey, esOutputService.getBizCode(), esOutputService.getDispatchName(), 
									esOutputService.getSliceTime(), esOutputService.getEsDataEntity());
						}catch(Exception ex) {
							logger.error("Es4AccessOutputUnit doTrigger dealErrorDatas error,", ex);
						}
					}
				}
			}

			// Removal waits until after the loop because a HashMap fails when its structure
			// changes during keySet iteration.
			for(Integer hashKey : rmList) {
				esOutputServiceMap.remove(hashKey);
			}
			rmList.clear();
			

			//平台错误文件输出
			for (Integer hashKey : output2localServices.keySet()) {
				FileOutputServiceCloseBySize outputService=output2localServices.get(hashKey);
				// Error files close when their own time window expires or on a close message; a
				// file whose close throws is still dropped.
				if(outputService.isCloseTime(TimerUtil.currentTimeMillis/1000) || isCloseFile){//接收关闭消息
					try {
						outputService.close();
						logger.info("Es4AccessOutputUnit write errorDealFile "+ outputService.getFileName() +" success...");
						rmList.add(hashKey);
					} catch(Exception e) {
						logger.error("Es4AccessOutputUnit doTrigger close file error,file="+outputService.getFileName(),e);
						//报异常直接过期
						rmList.add(hashKey);
					}
				}
			}
			for(Integer hashKey : rmList) {
				output2localServices.remove(hashKey);
			}
			rmList.clear();

			// Reset on both the normal path and the exception path, so a close message never stays
			// active for more than one pass.
			isCloseFile=false;
		} catch (Exception e) {
			logger.error("Es4AccessOutputUnit doTrigger error,", e);
			isCloseFile=false;
		}
	}
	@Override
	public void doMessage(MessageEntity message) throws AppException {
		// Topic and body are both compared ignoring case, and any other message is ignored.
		if("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())
				&& "close".equalsIgnoreCase(message.getMessage())){
			isCloseFile = true;
		}
	}
	/**
	 * es状态统计
	 */
	private void doLogStats(String serviceName,String dispatchName,String esService,
			String index,String status, String slicetime,long rows,long sizes){
		try{
			LogStatsEntity logStats = new LogStatsEntity();
	    	logStats.setModule(ModuleEnum.canal.name());
	    	logStats.setService(serviceName);
	    	logStats.setSubservice(dispatchName);
	    	logStats.setZone(esService);
	    	logStats.setMedia(MediaEnum.es.name());
	    	logStats.setAction(ActionEnum.output.name());
	    	logStats.setTarget(index);
	    	logStats.setStatus(status);
	    	logStats.setSlicetime(slicetime);
			logStats.putDimVal(IndexEnum.rows.name(), rows);
			logStats.putDimVal(IndexEnum.sizebytes.name(), sizes);
			// sizeMB receives the same byte count as sizebytes.
			logStats.putDimVal(IndexEnum.sizeMB.name(), sizes);
			// statCollector is set in prepare only when statistics logging is on, and every caller
			// checks that flag first.
			this.statCollector.collect(logStats);
		}catch(Exception e){
			logger.error("Es4AccessOutputUnit doLogStats error,serviceName=" + serviceName
					+",dispatchName=" + dispatchName + ",esService=" + esService
					+",index=" + index + ",status=" +status +",slicetime="+ slicetime,e);
		}
	}

	/**
	 * 错误文件名：_[serviceName]_[sliceTime]_[当前时间]_[本机IP]_[线程ID][扩展名]
	 */
	private String getOutputFileName(String fileExtName, String serviceName,String sliceTime)throws AppException {
		try {
			StringBuilder sb= Constants.getLocalStringBuilder();
			 // Example: service acc, hash key 42 and extension .txt give _acc_, then the slice
			 // time, the 14-digit current time, the local IP and the thread id, ending in _42.txt.
			 sb.append("_")
		       .append(serviceName)
			   .append("_")
			   .append(sliceTime)
			   .append("_")
			   .append(DateTimeUtil.day14_format.get().format(new Date()))
			   .append("_")
			   .append(InetAddress.getLocalHost().getHostAddress().toString())
			   .append("_")
			   .append(Thread.currentThread().getId())
			   .append(fileExtName);
			return sb.toString();
		} catch (Exception e) {
			throw new AppException("Es4AccessOutputUnit getOutputFileName error,", e);
		}
	}
	private Writer getWriter(String fullName)throws AppException {
		BufferedWriter bw=null;
		try{
			logger.info("Es4AccessOutputUnit write errorDealFile "+ fullName +" start...");
			// FileOutputStream creates or truncates the file, and OutputStreamWriter encodes with
			// the platform default charset.
			bw= new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(fullName))));
			return bw;
		}catch(Exception e){
			throw new AppException("Es4AccessOutputUnit getWriter error,file:"+fullName,e);
		}
	}
}
