/*
 * Writes batches of access records into HBase tables and diverts records that cannot be written
 * into local error files. init keeps the "hbase" dispatch entries and the HBase service settings.
 * prepare builds a Hadoop Configuration and an HBaseAdmin per dispatch and starts a timer thread.
 * execute writes each record through a cached HbaseOutputService, or a
 * FileOutputServiceCloseBySize for error records, then calls finallydone. finallydone flushes
 * HBase buffers, closes tables and error files that are due, and renames closed error files. The
 * same sweep also runs from trigger once the timer has raised isFixTimeLog, and a close message
 * forces everything shut on the next sweep.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.hbase.HbaseConfig;
import com.nokia.sai.stream.core.config.hbase.HbaseConfigParser;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfig;
import com.nokia.sai.stream.core.config.zookeeper.ZkConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessHbaseInOutEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.FixTimedUpdateService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.KeywordEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.statistics.enums.StatusEnum;
import com.nokia.sai.stream.core.support.hbase.HbaseOutputService;
import com.nokia.sai.stream.core.support.hbase.HbaseUtil;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.FixTimedUtil;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.service.FileOutputServiceCloseBySize;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HBaseAdmin;

public class Hbase4AccessOutputUnit extends BatchUnit implements MessageHandler,Trigger,FixTimedUpdateService{
	private static final long serialVersionUID = 6763967779922211527L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(Hbase4AccessOutputUnit.class);
	/**
	 * Keyed by HBase service name; init fills in each entry's ZooKeeper connect string, and write
	 * passes the entry to new HbaseOutputService instances.
	 */
	private Map<String,HbaseConfig> hbaseConfigs;
	/**
	 * Keyed by service name and dispatch name joined with no separator, holding only "hbase"
	 * dispatches. So service "ab" with dispatch "c" and service "a" with dispatch "bc" both give
	 * "abc", and the later entry wins.
	 */
	private HashMap<String, DispatchEntity> dispatchConfigs=new HashMap<String, DispatchEntity>();
	/**
	 * Keyed by bizCode + dispatcher name + table name. The map is transient, so prepare creates it
	 * rather than init.
	 */
	private transient Map<String,HbaseOutputService> output2HbaseServices;
	/**
	 * Keyed by the hashCode of the error path, service, slice and extension, so records bound for
	 * the same file name share the service opened for the first of them.
	 */
	private transient Map<Integer,FileOutputServiceCloseBySize> output2localServices;
	/**
	 * Built in prepare under the same dispatch key as dispatchConfigs, as is hbaseAdmins below.
	 */
	private HashMap<String,Configuration> configurations;
	private HashMap<String,HBaseAdmin> hbaseAdmins;
	/**
	 * Id of the thread that ran prepare; it becomes part of every error file name.
	 */
	private long threadNumber;
	/**
	 * Replaced in prepare by the host's address, which also goes into error file names.
	 */
	private String IP_STR = "127.0.0.1";
	/**
	 * Set by doMessage and reset at the end of finallydone, so one close request applies to
	 * exactly one sweep.
	 */
	private transient boolean isCloseFile = false;
	/**
	 * Volatile because updateFlag sets it from the timer thread while trigger reads and clears it.
	 */
	private transient volatile boolean isFixTimeLog = false;
	/**
	 * Period handed to the FixTimedUtil thread; it is 60 unless the global key
	 * access.hbase.outLogPeriodSeconds overrides it.
	 */
	private long outLogPeriodSeconds = 60;
	private boolean hbaseBufferSyncSumbit = false;
	/**
	 * When false, statCollector is never fetched and doLogStats is never called.
	 */
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;
	/**
	 * Appended after every record written to an error file.
	 */
	private static final String LINE_SEPARATOR ="\r\n";
    private boolean simpleFlag=false; //true表示执行配置文件减负之后的逻辑

	@Override
	public void setParams(List<ParamDefConfig> params) {
		// Only simpleFlag is read. Boolean.valueOf yields true only for "true" in any case, so any
		// other value turns it off; a null list keeps the defaults.
		try {
			if(params==null){
				return;
	       }
			 for(ParamDefConfig param:params){
				   if("simpleFlag".equalsIgnoreCase(param.getParamName())){
					   simpleFlag=Boolean.valueOf(param.getParamValue());
				   }
				 }
		} catch (Exception e) {
			logger.error("Hbase4AccessOutputUnit setParams error,",e);
		}

	}
	
	@Override
	public void init() throws AppException {
		logger.info("HbaseOutputUnit.init()");
		List<OutputEntity> outputConfigs=null;
		// simpleFlag picks which parser list supplies the output entries.
		if(simpleFlag){
			outputConfigs = AccessConfigParser.getInstance().getOutputConfigListSimple();
		}else{			
			outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
		}
		for(int i = 0;i < outputConfigs.size();i++){
			OutputEntity outputEntity = outputConfigs.get(i);
			for(int j = 0;j < outputEntity.getDispatchs().size();j++){
				if(outputEntity.getDispatchs().get(j).getDispatchType().equals("hbase")){
					DispatchEntity dispatchEntity = outputEntity.getDispatchs().get(j);
					dispatchConfigs.put(outputEntity.getServiceName() + dispatchEntity.getDispatchName(),dispatchEntity);
				}				
			}
		}
		Map<String, ZkConfig> zkMap = ZkConfigParser.getInstance().getConfig();	
		hbaseConfigs = HbaseConfigParser.getConfig();
		for (HbaseConfig config : hbaseConfigs.values()) {
			try {
				// A HBase service whose ZooKeeper service is absent from zkMap makes get return
				// null; the resulting exception is rethrown, so init fails.
				config.setZookeeperConnect(zkMap.get(config.getZookeeperService()).getConnectStr());
			} catch (Exception e) {
				throw new AppException("Hbase4AccessOutputUnit init hbase commonconfig exception:",e);
			}
		}
		// Empty config only warns; prepare then sets up nothing, and every record later goes to
		// the error path.
		if(dispatchConfigs.size() <= 0 || hbaseConfigs.size() <= 0){
			logger.warn("Hbase4AccessOutputUnit init hbase dispatch config or hbase commonconfig size equal zero");
		}
		try {
			if(GlobalConfig.getConfigByKey("access.hbase.outLogPeriodSeconds") != null){
				// A value that is not a whole number makes parseLong throw, and init fails instead
				// of keeping the default.
				outLogPeriodSeconds = Long.parseLong(GlobalConfig.getConfigByKey("access.hbase.outLogPeriodSeconds"));
			}
		} catch (Exception e) {
			throw new AppException("Hbase4AccessOutputUnit get global access.hbase.outLogPeriodSeconds config exception:",e);
		}
		try {
			if(GlobalConfig.getConfigByKey("statistics.info.log") != null){
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}
		} catch (Exception e) {
			throw new AppException("Hbase4AccessOutputUnit get global statistics.info.log config exception:",e);
		}
		try {
			if(GlobalConfig.getConfigByKey("access.hbase.buffer.syncSumbit") != null){
				hbaseBufferSyncSumbit = Boolean.valueOf(GlobalConfig.getConfigByKey("access.hbase.buffer.syncSumbit"));
			}
		} catch (Exception e) {
			throw new AppException("Hbase4AccessOutputUnit get global access.hbase.buffer.syncSumbit config exception:",e);
		}
	}

	@Override
	public void prepare() throws AppException {
		try {
			logger.info("HbaseOutputUnit.prepare()!");
			// These maps are rebuilt here, so any service cached before a second prepare is
			// dropped without being closed.
			output2HbaseServices = new HashMap<String,HbaseOutputService>();
			output2localServices = new HashMap<Integer,FileOutputServiceCloseBySize>();
			configurations = new HashMap<String,Configuration>();
			hbaseAdmins = new HashMap<String,HBaseAdmin>();
			threadNumber = Thread.currentThread().getId();
			IP_STR = InetAddress.getLocalHost().getHostAddress().toString();
			HbaseUtil hbaseUtil = new HbaseUtil();
			Iterator<String> iterator = dispatchConfigs.keySet().iterator();
			while(iterator.hasNext()){
				String key = iterator.next();
				DispatchEntity dispatchEntity = dispatchConfigs.get(key);
				if("hbase".equals(dispatchEntity.getDispatchType())){
					HbaseConfig config = hbaseConfigs.get(dispatchEntity.getHbaseService());
					// A dispatch naming an HBase service with no config aborts the whole prepare.
					if(config != null){
						Configuration configuration = hbaseUtil.getConfig(config);
						configurations.put(key,configuration);
						HBaseAdmin admin = hbaseUtil.getAdmin(configuration);
						hbaseAdmins.put(key,admin);
					}else{
						throw new AppException("service:" + key +" get hbase config null,please check output.xml and hbaseConfig.xml! ");
					}
				}
			}
			// The unit is passed in as the FixTimedUpdateService, whose updateFlag only raises
			// isFixTimeLog; the actual flush work stays with trigger.
			new Thread(new FixTimedUtil(this,outLogPeriodSeconds),"FixTimedUtil-Thread").start();
			// 获取统计实例
			if(statistics_info_log){
				statCollector = StatCollector.get();
			}
			logger.info("HbaseOutputUnit prepare success!");
		} catch (Exception e) {
			throw new AppException("Hbase4AccessOutputUnit prepare exception:",e);
		}
	}

	@Override
	public Collection<?> execute(Collection<?> datas) {
		try {
			if (datas != null) {
				for (Object obj:datas) {
					// An element of any other type throws ClassCastException. It is caught below,
					// so the rest of the batch and the finallydone call are skipped.
					AccessHbaseInOutEntity hbaseOutEntity = (AccessHbaseInOutEntity)obj;
					write(hbaseOutEntity);
				}	
			}
			// Runs after every batch, including a null one, so buffered puts are flushed and due
			// files are closed even when no data arrives.
			finallydone();	
		} catch (Exception e) {
			logger.error("Hbase4AccessOutputUnit excute exception:",e);
		}
		// Always returns null; nothing is passed downstream.
		return null;
	}

	private void write(AccessHbaseInOutEntity hbaseOutEntity) throws AppException {
		String hbaseTable = hbaseOutEntity.getTableName();
		try {
			// A blank table name cannot be routed, so the record goes straight to the error file.
			if(hbaseTable == null || hbaseTable.trim().isEmpty()){
				writeErrFile(hbaseOutEntity);
				return;
			}
			if(hbaseOutEntity.getRowKeyStr().isEmpty()){			
				// Thrown only to reach the catch below, which writes the record to the error file.
				throw new AppException("hbase rowkey is empty str,service=" + hbaseOutEntity.getBizCode() + ",dispatchName=" + hbaseOutEntity.getDispatherName() + ",table=" + hbaseTable);
			}
			String key = hbaseOutEntity.getBizCode() + hbaseOutEntity.getDispatherName();
			String hbaseKey = key + hbaseTable;
			DispatchEntity dispatchEntity = dispatchConfigs.get(key);
			// The service is created lazily, once per dispatch and table. When the table is
			// missing nothing is cached, so the next record for that table checks again.
			if(!output2HbaseServices.containsKey(hbaseKey)){
				if(dispatchConfigs.containsKey(key)){
					HbaseOutputService hbaseOutputService = new HbaseOutputService(hbaseOutEntity.getBizCode() + "|" + hbaseOutEntity.getDispatherName(),
							hbaseAdmins.get(key),hbaseConfigs.get(dispatchEntity.getHbaseService()),configurations.get(key),hbaseTable,hbaseOutEntity.getSliceTimeStr(),dispatchEntity.getTimeout(),hbaseBufferSyncSumbit);
					if(hbaseOutputService.tableExists()){
						hbaseOutputService.openHtable();
						output2HbaseServices.put(hbaseKey, hbaseOutputService);
					}else{
						logger.error("Hbase table not exists, please create table! hbaseTable={},serviceName={},dispatherName={}",hbaseTable,hbaseOutEntity.getBizCode(),hbaseOutEntity.getDispatherName());
						writeErrFile(hbaseOutEntity);
						return;
					}
				}else{
					throw new AppException("Hbase4AccessOutputUnit write get dispatchEntity by key:" + key + " is not found!");
				}				
			}
			HbaseOutputService hbaseOutputService = output2HbaseServices.get(hbaseKey);
			// A cached service that no longer reports its table as existing sends the record to
			// the error file instead.
			if(hbaseOutputService.isExists()){
				hbaseOutputService.putData(hbaseOutEntity);
				// 根据已有的serviceName、dispatchName统计信息
				if(statistics_info_log){
					// Each stored record counts as one row, with its data length in characters as
					// the size.
					doLogStats(hbaseOutEntity.getBizCode(), hbaseOutEntity.getDispatherName(), dispatchEntity.getHbaseService(), hbaseOutEntity.getTableName(), StatusEnum.success.name(),hbaseOutEntity.getSliceTimeStr(),1, hbaseOutEntity.getData().length(), hbaseOutEntity.getDataType());	
				}	
			}else{
				logger.error("Hbase table not exists, please create table! hbaseTable={},serviceName={},dispatherName={}",hbaseTable,hbaseOutEntity.getBizCode(),hbaseOutEntity.getDispatherName());
				writeErrFile(hbaseOutEntity);
				return;
			}

		} catch (AppException e) {
			writeErrFile(hbaseOutEntity);
			logger.error("Hbase4AccessOutputUnit write to hbase error, hbaseTable=" + hbaseTable + ",serviceName=" + hbaseOutEntity.getBizCode() + ",dispatherName=" + hbaseOutEntity.getDispatherName(), e);
		}
	}

	private Writer getWriter(String fileName,DispatchEntity fileOutputerConfig) throws AppException {
		BufferedWriter bw = null;
		File dir = new File(fileOutputerConfig.getErrorDealPath());
		// The error directory is created on first use.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			logger.info("write errorDealFile " + fileOutputerConfig.getErrorDealPath() + "/" + fileName + " start...");
			// FileOutputStream here is not in append mode, so an existing file with the same name
			// is truncated.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(fileOutputerConfig.getErrorDealPath() + "/" + fileName))));
			return bw;
		} catch (Exception e) {
			throw new AppException(fileName, e);
		}
	}

	private String getOutputFileName(String fileExtName, String serviceName, String sliceTime) {
		StringBuilder sb = Constants.getLocalStringBuilder();
		// For service "S", slice "1200", extension ".txt" and thread 42, this gives
		// "S_1200_<14-digit time>_<ip>_42.txt.tmp". closeErrFile later strips the trailing ".tmp".
		sb.append(serviceName).append("_").append(sliceTime).append("_")
			.append(DateTimeUtil.day14_format.get().format(new Date())).append("_")
			.append(IP_STR).append("_").append(threadNumber).append(fileExtName)
			.append(".tmp");
		return sb.toString();
	}
	// 错误数据写入本地错误文件
	private void writeErrFile(AccessHbaseInOutEntity hbaseOutEntity) throws AppException {
		String filename = "";
		try {
			String key = hbaseOutEntity.getBizCode() + hbaseOutEntity.getDispatherName();
			DispatchEntity outputerConfig = dispatchConfigs.get(key);
			// With no dispatch config or no error path configured the record is dropped, with no
			// file and no fail statistic.
			if(outputerConfig == null || outputerConfig.getErrorDealPath() == null || "".equals(outputerConfig.getErrorDealPath())){
				return;
			}
			// 按错误文件名(除时间外)的hashCode缓存错误文件输出服务
			Integer hashCode = (outputerConfig.getErrorDealPath() + "|" + hbaseOutEntity.getBizCode() + "|" + hbaseOutEntity.getSliceTimeStr() + "|" + outputerConfig.getDataFileExtName()).hashCode();
			if(!output2localServices.containsKey(hashCode)){
				filename = getOutputFileName(outputerConfig.getDataFileExtName(),hbaseOutEntity.getBizCode(),hbaseOutEntity.getSliceTimeStr());
				Writer writer = getWriter(filename, outputerConfig);
				// The service's bizCode is "bizCode|dispatcher", which closeErrFile splits to find
				// the dispatch config again. The slice time must parse as a long.
				FileOutputServiceCloseBySize errOutputService = new FileOutputServiceCloseBySize(hbaseOutEntity.getBizCode() + "|" + hbaseOutEntity.getDispatherName(),Long.valueOf(hbaseOutEntity.getSliceTimeStr()), filename, writer, outputerConfig.getFileMaxDatasize(), outputerConfig.getTimeout());
				output2localServices.put(hashCode, errOutputService);
			}
			FileOutputServiceCloseBySize errOutputService = output2localServices.get(hashCode);
			// Write failures arrive as AppException and are only logged, so the record is lost
			// without a fail statistic.
			errOutputService.write(hbaseOutEntity.getData()+LINE_SEPARATOR);
			// 根据已有的serviceName、dispatchName统计信息
			if(statistics_info_log){
				// Records diverted here are counted with status fail against the same dimensions
				// as successes.
				doLogStats(hbaseOutEntity.getBizCode(), hbaseOutEntity.getDispatherName(), outputerConfig.getHbaseService(), hbaseOutEntity.getTableName(), StatusEnum.fail.name(),hbaseOutEntity.getSliceTimeStr(),1, hbaseOutEntity.getData().length(), hbaseOutEntity.getDataType());	
			}	
		} catch (AppException e1) {
			logger.error(hbaseOutEntity.getBizCode() + "write errorDealFile error, file:" + filename, e1);
		}
	}
	// 关闭错误文件并去掉.tmp后缀
	private void closeErrFile(FileOutputServiceCloseBySize outputService) throws AppException {
		try {
			// A failed close is only logged, and the rename below is still attempted.
			outputService.close4Access();
		} catch (Exception e1) {
			logger.error("Hbase4AccessOutputUnit closeErrFile error,",e1);
		}	
		try {
			// The two parts rebuild the dispatchConfigs key that writeErrFile used.
			String[] sdp = StringUtil.split(outputService.getBizCode(), "|");
			DispatchEntity dispatchConfig = dispatchConfigs.get(sdp[0] + sdp[1]);
			// Cuts the name at its last dot, so "S_1200_<time>_<ip>_42.txt.tmp" becomes
			// "S_1200_<time>_<ip>_42.txt".
			String fileName = dispatchConfig.getErrorDealPath() + "/" + outputService.getFileName().substring(0, outputService.getFileName().lastIndexOf("."));
			new File(dispatchConfig.getErrorDealPath() + "/" + outputService.getFileName()).renameTo(new File(fileName));
			logger.info("Hbase4AccessOutputUnit write errorDealFile "+fileName+" success...");
		} catch (Exception e) {
			throw new AppException("Hbase4AccessOutputUnit closeErrFile error,",e);
		}
	}

	private void finallydone() throws Exception {
		Iterator<Map.Entry<String, HbaseOutputService>> output2HbaseIter = output2HbaseServices.entrySet().iterator();
		while(output2HbaseIter.hasNext()){
			Map.Entry<String, HbaseOutputService> entry = output2HbaseIter.next();
			HbaseOutputService hbaseOutputService = entry.getValue();
			try {
				// Services whose table no longer exists are neither flushed nor closed here.
				if(hbaseOutputService.isExists()){
					// Clears the service's buffer only when flushCommit reports true.
					if(hbaseOutputService.flushCommit()){
						hbaseOutputService.clear();
					};
					// A closed service is removed, so the next record for that table opens a fresh
					// one in write.
					if(hbaseOutputService.isCloseHTable() || isCloseFile){
						hbaseOutputService.clear();
						hbaseOutputService.closeHtable();
						output2HbaseIter.remove();
					}
				}
			} catch (Exception e) {
				// On any failure the table is closed and the service is dropped, so the next
				// record retries with a new service.
				hbaseOutputService.closeHtable();
				output2HbaseIter.remove();
				logger.error("Hbase4AccessOutputUnit flushCommit htable error,",e);
			}
		}
		Iterator<Map.Entry<Integer, FileOutputServiceCloseBySize>> output2LocalIter = output2localServices.entrySet().iterator();
		while(output2LocalIter.hasNext()){
			Map.Entry<Integer, FileOutputServiceCloseBySize> entry = output2LocalIter.next();
			FileOutputServiceCloseBySize fileOutputService = entry.getValue();
			// The close time is checked in seconds, since the millisecond clock is divided by
			// 1000.
			if(fileOutputService.isCloseTime(TimerUtil.currentTimeMillis/1000) || isCloseFile){
				try {
					closeErrFile(fileOutputService);
				} catch (Exception e) {
					logger.error("Hbase4AccessOutputUnit close errorDealFile error,",e);
				}finally{
					// Removed even if closing or renaming failed, so a broken file is not retried
					// on every sweep.
					output2LocalIter.remove();
				}
			}
		}
		isCloseFile = false;
	}

	@Override
	public void doMessage(MessageEntity message) throws AppException {
		// Both the topic and the message are compared ignoring case. Only the flag is set here;
		// files close on the next finallydone.
		if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName()) && "close".equalsIgnoreCase(message.getMessage())) {
			isCloseFile = true;
		}
	}

	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		// Runs a sweep only once the timer has raised the flag.
		if(isFixTimeLog){
			try {
				finallydone();
			} catch (Exception e) {
				throw new AppException("Hbase4AccessOutputUnit finallydone error,",e);
			}finally{
				// Cleared even when the sweep fails, so the next sweep waits for the next timer
				// tick.
				isFixTimeLog = false;
			}
		}
	}

	@Override
	public void updateFlag() throws Exception {
		isFixTimeLog = true;
	}

	private void doLogStats(String serviceName, String dispatchName,String hbaseService,String table,String status,String slicetime,Object lines, Object size, int keywd) {
		try {
			StringBuilder sb = Constants.getLocalStringBuilder();
		    // The dimension key holds seven fields separated by "`^": service, dispatch, HBase
		    // service, table, status, slice time and keyword.
		    sb.append(serviceName).append("`^").append(dispatchName).append("`^").append(hbaseService).append("`^").append(table).append("`^").append(status).append("`^").append(slicetime).append("`^");
			// keywd 1 marks the data as redo; any other value marks it as org.
			if (keywd==1){
			   sb.append(KeywordEnum.redo.name());
			}
			else{
				sb.append(KeywordEnum.org.name());
			}
			String dimKey = sb.toString();
			// When the rows call returns a map, the sizebytes call's result is ignored; otherwise
			// the sizebytes call's result is the one used.
			Map<String, Map<String, Object>> map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.rows.name(),lines);
			if (map == null) {
				map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(),size);
			} else {
				statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(),size);
			}
			if (map != null && !map.isEmpty()) {
				for (String dim : map.keySet()) {
					String[] dims = StringUtil.split(dim, "`^");
					// Only keys that split into exactly seven parts become log entries. The
					// dispatch field becomes the subservice and the HBase service becomes the
					// zone.
					if (dims.length == 7) {
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.canal.name());
						logStats.setService(dims[0]);
						logStats.setSubservice(dims[1]);
						logStats.setZone(dims[2]);
						logStats.setMedia(MediaEnum.hbase.name());
						logStats.setAction(ActionEnum.output.name());
			 			logStats.setTarget(dims[3]);
			 			logStats.setStatus(dims[4]);
			 			logStats.setSlicetime(dims[5]);
			 			logStats.setKeyword(dims[6]);
						logStats.putDimVal(IndexEnum.rows.name(), rows);
						logStats.putDimVal(IndexEnum.sizebytes.name(),sizebytes);
						logStats.putDimVal(IndexEnum.sizeMB.name(),sizebytes); 
						statCollector.collect(logStats);
					}else{
						logger.error("Hbase4AccessOutputUnit doLogStats error,dimVal="+dim+",the dimVals is not match service,dispatch,hbaseService,table,status,slicetime!");
					}
				}
				// The collected "out" entries are cleared after they are emitted.
				statCollector.clearByKey(StatsIDEnum.out.name());
			}
		} catch (Exception e) {
			// Statistics errors are only logged, so they never affect the record that was written.
			logger.error("Hbase4AccessOutputUnit doLogStats error,serviceName="+serviceName+",dispatchName="+dispatchName+",hbaseService="+hbaseService+",table="+table+",status="+status+"slicetime="+slicetime, e);
		}		
	}

}
