/*
 * Writes batches of access records into local files, then closes finished files, uploads them to
 * HDFS and announces each upload with JMS or Kafka messages. init loads configuration once.
 * prepare builds the per-thread resources: HDFS operators, senders, codecs and file maps. execute
 * and trigger then run write, collect and sendMessage in that order. Files are written with a .tmp
 * suffix and renamed when closed, and collect turns each closed file into a message map that
 * localFileUpload2Hdfs uses to find and upload it. Failed uploads go into the shared
 * uploadFailMsgs set, which a background thread started in prepare retries every minute, reloads
 * from disk once at start and saves to disk when a close control message arrives.
 */
package com.nokia.sai.stream.inout.unit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfigParser;
import com.nokia.sai.stream.core.config.jms.JmsConfig;
import com.nokia.sai.stream.core.config.jms.JmsConfigParser;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfig;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessHdfsInOutEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.JmsSenderService;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.MetaSourceEntity;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.statistics.enums.StatusEnum;
import com.nokia.sai.stream.core.support.hdfs.HdfsOperator;
import com.nokia.sai.stream.core.support.jms.JmsSenderServiceImpl;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;
import com.nokia.sai.stream.core.support.kafka.KafkaProducer;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.service.FileOutputServiceCloseBySize;
import com.nokia.sai.stream.inout.service.MessageAccembleService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Acts as a batch unit for data, a message handler for control messages and a trigger that can
 * close and upload files between batches.
 */
public class Local2Hdfs4AccessUnit extends BatchUnit implements MessageHandler,Trigger{
	private final static long serialVersionUID = 8947567798231809795L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(Local2Hdfs4AccessUnit.class);
	
	/**
	 * Dispatch settings keyed by service name joined directly to dispatch name with no separator,
	 * e.g. "svcA" and "hdfs1" give "svcAhdfs1"; every lookup in this class rebuilds the key the
	 * same way.
	 */
	private HashMap<String, DispatchEntity> dispatchConfigs = new HashMap<String, DispatchEntity>();
	/**
	 * Open local data files keyed by the hashCode of the entity that opened them; entities with
	 * equal hashCode append to the same file until collect closes it.
	 */
	private transient  Map<Integer, FileOutputServiceCloseBySize> output2localServices;
	/**
	 * Error-path files, opened when writing the normal file fails and the dispatch has an error
	 * path; keyed like output2localServices.
	 */
	private transient  Map<Integer, FileOutputServiceCloseBySize> output2localErrServices;
	/**
	 * Second at which each data file was opened, keyed by bizCode|dispatcher|addPath|sliceTime, so
	 * closeLocalFile can log how long the file stayed open.
	 */
	private transient  Map<String, Long> costTimes;
	/**
	 * Set by a close control message; makes the next collect close every open file whatever its
	 * close time, after which collect resets it.
	 */
	private transient  boolean isCloseFile = false;
	private long threadNumber;
	/**
	 * Replaced in prepare by this host's address; it goes into every file name and into the ip
	 * field of messages.
	 */
	private String IP_STR = "127.0.0.1";
	private Map<String, MetaSourceEntity> metaSourceEntitys;
	/**
	 * Scratch list that collect reuses to hold map keys for removal after iteration; cleared after
	 * each use.
	 */
	private List<Integer> keyList;
	private Map<String,KafkaSenderConfig> kafkaSenderConfigs;
	private JmsConfig jmsConfig;
	private transient Map<String,JmsSenderService> jmsSenderMap;
	private transient Map<String,KafkaProducer> kafkaProducers;
	private MessageAccembleService messageAssembleService;
	/**
	 * Compression codec per dispatch key, present only for hdfs dispatches set to snappy or gzip;
	 * no entry means plain text output.
	 */
	private HashMap<String, CompressionCodec> codecs;
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;
	/**
	 * Buffer sizes in bytes: defaults from Constants, overridden in init by the matching kb
	 * settings times 1024, and used only when a dispatch sets no size of its own.
	 */
	private int fileBufferSize = Constants.ACCESS_OUT_BUFFER_FILE;
	private int snappyBufferSize = Constants.ACCESS_OUT_BUFFER_SNAPPY; 
	private int gzipBufferSize = Constants.ACCESS_OUT_BUFFER_GZIP;
    private Map<String, HdfsConfig> hdfsConfigs;
    private Map<String,HdfsOperator> hdfsOperators;
    /**
     * Written by doMessage and read by the retry thread's loop, hence volatile; the value 2 tells
     * the retry thread to save pending messages and stop.
     */
    protected volatile int msgType = 0;
    /**
     * The retry thread writes pending messages to files whose names start with this prefix and
     * reads them back on its first pass.
     */
    protected static String UPLOAD_FAIL_FILE_PREFIX = "upload_fail_file_message_";
    /**
     * Messages of files whose upload failed, shared by the unit thread and the retry thread; loops
     * over it hold its lock, as a synchronized set requires for iteration.
     */
    private Set<Map<String, String>> uploadFailMsgs = Collections.synchronizedSet(new HashSet<Map<String, String>>());
	/**
	 * Loads configuration only: HDFS, JMS and Kafka sender settings, buffer overrides and every
	 * dispatch of the access output config. Any failure, including a non-numeric buffer setting,
	 * is wrapped in one AppException.
	 */
	@Override
	public void init() throws AppException {
		logger.info("Local2Hdfs4AccessUnit.init()");
		try {
			MetaService metsws = MetaDataResource.getMetaService();
			hdfsConfigs = HdfsConfigParser.getInstance().getConfig();
			JmsConfigParser parser = new JmsConfigParser();
			jmsConfig = parser.getConfig(Constants.CONFIG_PATH+"commons/jmsConfig.xml");
			kafkaSenderConfigs = KafkaSenderConfigParser.getConfig();
			// A missing key keeps the default of false; any value other than "true" (ignoring
			// case) also gives false.
			if(GlobalConfig.getConfigByKey("statistics.info.log") != null){
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}
			// A missing key keeps the default; e.g. a setting of 64 gives 65536 bytes, while a
			// non-numeric value makes Integer.valueOf throw and fails init.
			if (GlobalConfig.getConfigByKey("access.output.file.buffer.size.kb") != null) {
				fileBufferSize = Integer.valueOf(GlobalConfig.getConfigByKey("access.output.file.buffer.size.kb")) * 1024;
			}
			if (GlobalConfig.getConfigByKey("access.output.snappy.buffer.size.kb") != null) {
				snappyBufferSize = Integer.valueOf(GlobalConfig.getConfigByKey("access.output.snappy.buffer.size.kb")) * 1024;
			}
			if (GlobalConfig.getConfigByKey("access.output.gzip.buffer.size.kb") != null) {
				gzipBufferSize = Integer.valueOf(GlobalConfig.getConfigByKey("access.output.gzip.buffer.size.kb")) * 1024;
			}
			List<OutputEntity> outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
			Set<String> set = new HashSet<String>();
			for (OutputEntity outputEntity : outputConfigs) {
				for (DispatchEntity dispatchEntity : outputEntity.getDispatchs()) {
					String key = outputEntity.getServiceName() + dispatchEntity.getDispatchName();
					dispatchConfigs.put(key, dispatchEntity);
					// Distinct non-empty file source codes are gathered so their metadata can be
					// fetched in one call.
					if(dispatchEntity.getFileSourceCode() != null && !"".equals(dispatchEntity.getFileSourceCode())){
						set.add(dispatchEntity.getFileSourceCode());
					}
				}
			}
			// metaSourceEntitys stays null when no dispatch names a file source code.
			if(set.size()>0){
				metaSourceEntitys = metsws.getSourceInfo4Access(set);
			}
		} catch (Exception e) {
			throw new AppException("Local2Hdfs4AccessUnit init error!", e);
		}
	}

	/**
	 * Builds the transient resources for the running thread and must follow init, since it reads
	 * hdfsConfigs, jmsConfig, kafkaSenderConfigs and dispatchConfigs. It ends by starting a new
	 * retry thread, once per successful call.
	 */
	@Override
	public void prepare() throws AppException {
		logger.info("Local2Hdfs4AccessUnit.prepare()");
		try {
			// The thread id becomes part of every output file name and of the open and close log
			// lines.
			threadNumber = Thread.currentThread().getId();
			costTimes = new HashMap<String, Long>();
			codecs = new HashMap<String, CompressionCodec>();
			IP_STR = InetAddress.getLocalHost().getHostAddress().toString();
			keyList = new ArrayList<Integer>();
			output2localServices = new HashMap<Integer, FileOutputServiceCloseBySize>();
			output2localErrServices = new HashMap<Integer, FileOutputServiceCloseBySize>();
			hdfsOperators = new HashMap<String, HdfsOperator>();
			// One HdfsOperator per configured HDFS service name; localFileUpload2Hdfs looks it up
			// by the dispatch's hdfsService.
			Iterator iter = hdfsConfigs.entrySet().iterator();   
	        while (iter.hasNext()) {   
	            Map.Entry entry = (Map.Entry) iter.next();   
	            hdfsOperators.put(entry.getKey().toString(),new HdfsOperator((HdfsConfig)entry.getValue()));
	        }   
			jmsSenderMap = new HashMap<String, JmsSenderService>();
			// JMS senders exist only for configured producers; sendMessage logs an error instead
			// of sending when a dispatch names a missing one.
			if(jmsConfig.getProducerList()!=null && jmsConfig.getProducerList().size()>0){
				for(MqThemeEntity config : jmsConfig.getProducerList()){
					JmsSenderService service = new JmsSenderServiceImpl(config);
					jmsSenderMap.put(config.getServiceName(), service);
				}
			}
			kafkaProducers = new HashMap<String, KafkaProducer>();
			for(String serviceName:kafkaSenderConfigs.keySet()){
				KafkaProducer service = new KafkaProducer(kafkaSenderConfigs.get(serviceName));
				kafkaProducers.put(serviceName, service);
			}
			messageAssembleService = new MessageAccembleService();
			if(statistics_info_log){
				statCollector = StatCollector.get();
			}
			//hdfs压缩配置
			for (String key : dispatchConfigs.keySet()) {
				DispatchEntity dispatchEntity = dispatchConfigs.get(key);
				String type = dispatchEntity.getDispatchType();
				if("hdfs".equals(type)){
					Configuration config = new Configuration();
					if ("snappy".equals(dispatchEntity.getCompressType())) {//设置snappy属性
						dispatchEntity.setDataFileExtName(".snappy");
						Class<?> codecClass = Class
								.forName("org.apache.hadoop.io.compress.SnappyCodec");
						// A dispatch-level size wins over the global one; e.g. 128 kb sets the
						// codec buffer to "131072".
						if (dispatchEntity.getSnappyBufferKb() > 0) {
							config.set("io.compression.codec.snappy.buffersize",
									String.valueOf(dispatchEntity
											.getSnappyBufferKb() * 1024));
						} else {
							config.set("io.compression.codec.snappy.buffersize",
									String.valueOf(snappyBufferSize));
						}
						codecs.put(key, (CompressionCodec) ReflectionUtils
								.newInstance(codecClass, config));
					}  else if ("gzip".equals(dispatchEntity.getCompressType())) {//设置gzip属性
						dispatchEntity.setDataFileExtName(".gz");
						Class<?> codecClass = Class
								.forName("org.apache.hadoop.io.compress.GzipCodec");
						// For gzip the buffer goes into io.file.buffer.size, again preferring the
						// dispatch-level kb over the global byte size.
						if (dispatchEntity.getGzipBufferKb() > 0) {
							config.set("io.file.buffer.size", String.valueOf(dispatchEntity
									.getGzipBufferKb() * 1024));
						} else {
							config.set("io.file.buffer.size", String.valueOf(gzipBufferSize));
						}
						codecs.put(key, (CompressionCodec) ReflectionUtils
								.newInstance(codecClass, config));
					}
				}
			} 	
        } catch (Exception e) {
		    throw new AppException("Local2Hdfs4AccessUnit prepate() err!", e);
        }
		// Placed after the try, so the retry thread starts only when setup did not throw.
		Thread retryExecutor = new Thread(new RetryUploadFileExecutor()," Local2Hdfs4Access_RetryUploadExecutor-RUN"+Thread.currentThread().getId());
		retryExecutor.start();
	}
	
	/**
	 * Every element must be an AccessHdfsInOutEntity. Each record is written to its local file,
	 * then due files are closed, uploaded and announced. Any exception stops the rest of the batch
	 * and is logged without being rethrown; the method always returns null.
	 */
	@Override
	public Collection<?> execute(Collection<?> datas) {
		try {
			for (Object obj : datas) {
				AccessHdfsInOutEntity hdfsOutEntity = (AccessHdfsInOutEntity) obj;
				write(hdfsOutEntity);
			}
			sendMessage(collect());
		} catch (Exception e) {
			logger.error("Local2Hdfs4AccessUnit excute exception:",e);
		}
		return null;
	}
	
	/**
	 * 局部文件上传HDFS
	 */
	public void localFileUpload2Hdfs(Map<String,String> resultMsg,DispatchEntity dispatchConfig) throws AppException {
		try {
			// The message fields come from getMessage: fullName is the relative directory ending
			// in "/" and fileName the closed file's name. E.g. local path /data, fullName a/b/ and
			// fileName x_7.gz give the local file /data/a/b/x_7.gz.
			HdfsOperator hdfsOperator = hdfsOperators.get(dispatchConfig.getHdfsService());
			String tmpPath = resultMsg.get("fullName");
			String fileName = resultMsg.get("fileName");
			String localPath = dispatchConfig.getLocalPath()+"/"+tmpPath;
			String hdfsPath = dispatchConfig.getHdfsPath()+"/"+tmpPath;
			Path path = new Path(hdfsPath);
			// A missing HDFS directory is created only when the dispatch allows it; otherwise the
			// message is queued for retry.
			if(!hdfsOperator.existsDir(path)){
				if(dispatchConfig.isAutoCreatePath()){
					hdfsOperator.mkdirs(hdfsPath);
					// An empty permission string skips chmod, which is applied to existing
					// directories as well as new ones.
					if(!"".equals(dispatchConfig.getPathPermission())){
						hdfsOperator.chmodPath(dispatchConfig.getPathPermission(), hdfsPath);
					}
				}else{
					logger.error("hdfsPath is not exist,hdfsPath:"+hdfsOperator.getRootDir()+hdfsPath+",fileName:"+fileName);
					// The message is queued for retry and sendMessage skips the notifications
					// for this file.
					uploadFailMsgs.add(resultMsg);
					throw new AppException("hdfsPath is not exist,hdfsPath:"+hdfsOperator.getRootDir()+hdfsPath);
				}
			}else{
				if(!"".equals(dispatchConfig.getPathPermission())){
					hdfsOperator.chmodPath(dispatchConfig.getPathPermission(), hdfsPath);
				}
			}
			String localFile = localPath+fileName;
			String hdfsFile = hdfsPath+fileName;
			File local = new File(localFile);
			// A missing local file fails without being queued, so it is never retried.
			if(!local.exists()){
				throw new AppException("local file not exists!");
			}
			logger.info("upload file "+localFile+" to "+hdfsOperator.getRootDir()+hdfsFile+" start...");
			long startTime = TimerUtil.currentTimeMillis;
			try{
				hdfsOperator.uploadAndDeleteLocal(localFile, hdfsFile);
			}catch(AppException e){
				logger.error("hdfs upload file error;localPath="+localFile+",remotePath="+hdfsOperator.getRootDir()+
						hdfsFile,e)	;
				logger.info("localFileUpload2Hdfs fail,add postponeTask list for upload later...");
				uploadFailMsgs.add(resultMsg);
				throw new AppException ("hdfs upload file error;localPath="+localFile+",remotePath="+
				hdfsOperator.getRootDir()+hdfsFile);
			}
			long endTime = TimerUtil.currentTimeMillis;
			logger.info("upload file "+localFile+" to "+hdfsOperator.getRootDir()+hdfsFile
					+" success ! cost = "+(endTime - startTime)+" ms");
			// The check file name drops the data file's last extension and adds the configured
			// one, e.g. x_7.gz with .chk gives x_7.chk; a failed check-file upload is only logged
			// and does not fail the data upload.
			if(dispatchConfig.isSendCheckFile()){
				String tmpCheckFile = fileName.substring(0, fileName.lastIndexOf("."))+dispatchConfig.getCheckFileExtName();
				String localCheckFile = localPath+tmpCheckFile;
				String hdfsCheckFile = hdfsPath+tmpCheckFile;
				logger.info("upload checkfile "+localCheckFile+" to "+hdfsOperator.getRootDir()+hdfsCheckFile+" start...");
				try{
					hdfsOperator.uploadAndDeleteLocal(localCheckFile, hdfsCheckFile);
				}catch(Exception e){
					logger.error("hdfs upload checkfile error;localPath="+localCheckFile+",remotePath="+hdfsOperator.getRootDir()+
							hdfsCheckFile,e);
				}
				long costCheck = TimerUtil.currentTimeMillis - endTime;
				logger.info("upload checkfile "+localCheckFile+" to "+hdfsOperator.getRootDir()+hdfsCheckFile
						+" success ! cost = "+costCheck+" ms");
			}
			// The message is changed only after the upload succeeded, so a queued message keeps
			// the relative fullName a retry needs; from here fullName holds the HDFS root plus the
			// HDFS file path.
			resultMsg.put("fullName", hdfsOperator.getRootDir()+hdfsFile);
			if(dispatchConfig.isSendCheckFile()){
				// With check files on, the notifications carry the check file's name.
				resultMsg.put("fileName", fileName.substring(0, fileName.lastIndexOf("."))+dispatchConfig.getCheckFileExtName());
			}
			// For CARPO the file name field is replaced by the ex-counter code, overriding the
			// check-file name set just above.
			if(dispatchConfig.getSendMessage().equalsIgnoreCase("CARPO")){
				resultMsg.put("fileName", dispatchConfig.getExCounterCode());
			}
		}  catch (Exception e) {
			// Every failure, queued or not, surfaces as a bare AppException, which sendMessage
			// takes as the signal to skip the notifications.
			logger.error("Local2Hdfs4AccessUnit localFileUpload2Hdfs error,",e);
			throw new AppException();
		}
	}
	
	/**
	 * Appends one record to the local file of its entity, opening that file the first time the
	 * entity's hashCode is seen. On AppException the record is written to an error file under
	 * errorDealPath when one is configured; otherwise it is only logged.
	 */
	private void write(AccessHdfsInOutEntity hdfsOutEntity){
		String filename = "";
		DispatchEntity fileOutputerConfig = null;
		int hashCode = hdfsOutEntity.hashCode();
		try {
			fileOutputerConfig = dispatchConfigs.get(hdfsOutEntity.getBizCode()+hdfsOutEntity.getDispatherName());
			if(!output2localServices.containsKey(hashCode)){
				String fileCode = fileOutputerConfig.getExCounterCode();
				// A non-empty data file prefix replaces the ex-counter code as the first part of
				// the file name.
				if(fileOutputerConfig.getDatafilePrefix()!=null && !"".equals(fileOutputerConfig.getDatafilePrefix())){
					fileCode = fileOutputerConfig.getDatafilePrefix();
				}
				filename = getOutputFileName(fileOutputerConfig.getDataFileExtName(),fileCode,hdfsOutEntity.getSliceTimeStr());
				// The slice time string must be numeric; otherwise a NumberFormatException escapes
				// this method's AppException handler and stops the batch in execute.
				Long sliceTime = Long.valueOf(hdfsOutEntity.getSliceTimeStr());
				Writer writer = getLocalWriter(hdfsOutEntity.getBizCode(),hdfsOutEntity.getAddPath(),filename,fileOutputerConfig);
				StringBuilder sb = Constants.getLocalStringBuilder();
	            sb.append(hdfsOutEntity.getBizCode()).append("|")
	              .append(hdfsOutEntity.getDispatherName()).append("|")
	              .append(hdfsOutEntity.getAddPath()).append("|")
	              .append(hdfsOutEntity.getSliceTimeStr());
				String timekey = sb.toString();
				// This key matches the one closeLocalFile builds from the service's bizCode and
				// sliceTime whenever sliceTimeStr is in Long's canonical form.
				costTimes.put(timekey, TimerUtil.currentTimeMillis/1000);
				sb.setLength(0);
	            sb.append("service:").append(hdfsOutEntity.getBizCode())
	              .append(" ").append(fileOutputerConfig.getLocalPath())
	              .append("/").append(hdfsOutEntity.getAddPath())
	              .append("/").append(filename).append(" start")
	              .append(" id:").append(threadNumber)
	              .append(" dispatch:").append(fileOutputerConfig.getDispatchName());
				String info = sb.toString();
				sb.setLength(0);
				logger.info(info);
				FileOutputServiceCloseBySize localOutputService = null;
				int model = fileOutputerConfig.getTimeoutModel();
				sb.append(hdfsOutEntity.getBizCode()).append("|")
				  .append(hdfsOutEntity.getDispatherName()).append("|")
				  .append(hdfsOutEntity.getAddPath());
				// This three-part bizCode is what closeLocalFile and getMessage later split on "|"
				// to recover service, dispatch and relative path.
				String bizCode = sb.toString();
				sb.setLength(0);
				// Timeout models 1 and 2 are passed on to the output service; any other value uses
				// the constructor without a model.
				if(model == 1 || model == 2){
					localOutputService = new FileOutputServiceCloseBySize(
							bizCode,
							sliceTime,filename, writer,
							fileOutputerConfig.getFileMaxDatasize(),
							fileOutputerConfig.getTimeout(),model);
				}else{
					localOutputService = new FileOutputServiceCloseBySize(
							bizCode,
							sliceTime,filename, writer,
							fileOutputerConfig.getFileMaxDatasize(),
							fileOutputerConfig.getTimeout());
				}
				output2localServices.put(hashCode, localOutputService);
			}
			FileOutputServiceCloseBySize localOutputService = output2localServices.get(hashCode);
			// filename is refreshed so an error log and an error file name refer to the file
			// already open for this hashCode.
			filename = localOutputService.getFileName();
			localOutputService.write(hdfsOutEntity.getData().toString());
			if(statistics_info_log){
				doLogStats(hdfsOutEntity.getBizCode(),hdfsOutEntity.getDispatherName(),fileOutputerConfig.getHdfsService(),StatusEnum.success.name(),hdfsOutEntity.getSliceTimeStr(),hdfsOutEntity.getData().length());
			}
		} catch (AppException e) {
			logger.error(hdfsOutEntity.getBizCode()+" write localFile error, file:"+ filename, e);
			try {
				if(fileOutputerConfig.getErrorDealPath() != null && !"".equals(fileOutputerConfig.getErrorDealPath())){
					if(!output2localErrServices.containsKey(hashCode)){
						// The error file takes the same name as the data file, but in
						// errorDealPath and without compression.
						Writer writer = getWriter(filename,hdfsOutEntity.getBizCode(),fileOutputerConfig);
						FileOutputServiceCloseBySize errOutputService = new FileOutputServiceCloseBySize(
								hdfsOutEntity.getBizCode()+"|"+hdfsOutEntity.getDispatherName(),
								hdfsOutEntity.getSliceTime(),filename,writer,
								fileOutputerConfig.getFileMaxDatasize(),
								fileOutputerConfig.getTimeout());
						output2localErrServices.put(hashCode, errOutputService);
					}
					FileOutputServiceCloseBySize errOutputService = output2localErrServices.get(hashCode);
					errOutputService.write(hdfsOutEntity.getData().toString());
					if(statistics_info_log){
						doLogStats(hdfsOutEntity.getBizCode(),hdfsOutEntity.getDispatherName(),fileOutputerConfig.getHdfsService(),StatusEnum.fail.name(),hdfsOutEntity.getSliceTimeStr(),hdfsOutEntity.getData().length());
					}
				}
			} catch (AppException e1) {
				logger.error(hdfsOutEntity.getBizCode()+"write errorDealFile error, file:"+ filename, e1);
			}
		}
	}
	
	/**
	 * Builds serviceName_sliceTime_now_ip_threadId, then the extension and ".tmp", e.g. code,
	 * slice 123, extension .gz and thread 7 give code_123_<now>_<ip>_7.gz.tmp, where now is
	 * formatted by day14_format. closeLocalFile later removes the .tmp suffix.
	 */
	private String getOutputFileName(String fileExtName,String serviceName,String sliceTime){
		StringBuilder sb = Constants.getLocalStringBuilder();
		sb.append(serviceName).append("_")
		.append(sliceTime).append("_")
		.append(DateTimeUtil.day14_format.get().format(new Date())).append("_")
		.append(IP_STR).append("_").append(threadNumber).append(fileExtName).append(".tmp");
		return sb.toString();
	}
	
	/**
	 * Opens localPath/addPath/fileName, wrapped in the dispatch's codec stream when one exists and
	 * encoded in the charset named by the dispatch code, or the platform default when that code is
	 * blank.
	 */
	private Writer getLocalWriter(String serviceName,String addPath,String fileName,DispatchEntity fileOutputerConfig) throws AppException {
		BufferedWriter bw = null;
		File dir = new File(fileOutputerConfig.getLocalPath()+"/"+addPath);
		String fileCode = fileOutputerConfig.getCode();
		if(!dir.exists()){
			dir.mkdirs();
		}
		// A positive per-dispatch size in kb wins, e.g. 32 becomes 32768; zero or less falls back
		// to the global fileBufferSize.
		int buffer = fileOutputerConfig.getFileBufferKb();
		if(buffer > 0){
			buffer = buffer*1024;
		}else{
			buffer = fileBufferSize;
		}
		FileOutputStream fos = null;
		try {
			String file = fileOutputerConfig.getLocalPath()+"/"+addPath+"/"+fileName;
			fos = new FileOutputStream(new File(file));
			// serviceName here is the bizCode, so this is the same service-plus-dispatch key under
			// which prepare stored the codec.
			CompressionCodec codec = codecs.get(serviceName+fileOutputerConfig.getDispatchName());
			if (codec != null) {
				Compressor compresssor = codec.createCompressor();
				CompressionOutputStream out = codec.createOutputStream(fos,compresssor);
				if (fileCode != null && !"".equals(fileCode.trim())) {
					bw = new BufferedWriter(new OutputStreamWriter(out, fileCode), buffer);
				} else {
					bw = new BufferedWriter(new OutputStreamWriter(out), buffer);
				}
			}else{
				if (fileCode != null && !"".equals(fileCode.trim())) {
					bw = new BufferedWriter(new OutputStreamWriter(fos, fileCode), buffer);
				} else {
					bw = new BufferedWriter(new OutputStreamWriter(fos), buffer);
				}
			}
			logger.info("write localFile "+file+" start...");
		} catch (Exception e) {
			// When building the writer fails, the raw stream is closed so the file handle is not
			// left open; the cause is rethrown with the file name.
			if(fos != null){
				try{
					fos.close();
				}catch(Exception e1){
					logger.error("close localFile stream error,file:"+fileName,e1);
				}
			}
			throw new AppException(fileName,e);
		}
		return bw;
	}
	
	/**
	 * Opens errorDealPath/fileName with no compression, the platform default charset and
	 * BufferedWriter's default buffer size.
	 */
	private Writer getWriter(String fileName,String serviceName,DispatchEntity fileOutputerConfig) throws AppException {
		BufferedWriter bw = null;
		File dir = new File(fileOutputerConfig.getErrorDealPath());
		if(!dir.exists()){
			dir.mkdirs();
		}
		try {
			logger.info("write errorDealFile "+fileOutputerConfig.getErrorDealPath()+"/"+fileName+" start...");
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(fileOutputerConfig.getErrorDealPath()+"/"+fileName))));
			return bw;
		} catch (Exception e) {
			throw new AppException(fileName,e);
		}
	}
	
	/**
	 * Closes each open data file whose close time has come, or every file when a close was
	 * requested, and turns each successful close into an upload message; error files are closed
	 * the same way but produce no message.
	 */
	private List<Map<String, String>> collect(){
		List<Map<String, String>> resultMsgs = new ArrayList<Map<String, String>>();
		for (Integer integer : output2localServices.keySet()) {
			int hashCode = integer;
			FileOutputServiceCloseBySize outputService = output2localServices.get(hashCode);
			// Times are compared in whole seconds, the same unit stored in costTimes.
			if (outputService.isCloseTime(TimerUtil.currentTimeMillis/1000) || isCloseFile) {
				try {
					keyList.add(hashCode);
					String filename = closeLocalFile(outputService);
					resultMsgs.add(getMessage(outputService,filename));
				} catch (AppException e) {
					logger.error("close localFile AppException!",e);
				}
			}
		}
		// Keys are removed after the loop because removing from a HashMap while iterating its
		// keySet throws ConcurrentModificationException. A service whose close failed is removed
		// too, because its writer is already closed.
		for (Integer hashCode : keyList) {
			output2localServices.remove(hashCode);
		}
		keyList.clear();
		for (Integer key : output2localErrServices.keySet()) {
			FileOutputServiceCloseBySize outputService = output2localErrServices.get(key);
			if (outputService.isCloseTime(TimerUtil.currentTimeMillis/1000) || isCloseFile) {
				try {
					// The key is recorded only when closeErrFile returns, so an error file whose
					// close step throws stays in the map and is tried again on the next collect.
					closeErrFile(outputService);
					keyList.add(key);
				} catch (AppException e) {
					logger.error("close errorDealFile AppException!",e);
				}
			}
		}
		for (Integer key : keyList) {
			output2localErrServices.remove(key);
		}
		keyList.clear();
		// Resetting here makes a close request apply to a single collect.
		isCloseFile = false;
		return resultMsgs;
	}
	
	/**
	 * Closes the file, renames it to drop the .tmp suffix, optionally creates an empty check file
	 * beside it, and returns the path relative to localPath, e.g. a/b/x_7.gz for a/b/x_7.gz.tmp.
	 * Any failure, including a failed rename, becomes an AppException, so collect logs it and
	 * sends no message for that file.
	 */
	private String closeLocalFile(FileOutputServiceCloseBySize outputService)throws AppException{
		String srcFileName = "";
		String serviceName = "";
		String dispatchName = "";
		try {
			outputService.close4Access();
			// When no start time was recorded under this key, the unboxing throws and the close is
			// reported as failed.
			long costt = TimerUtil.currentTimeMillis/1000 - costTimes.get(outputService.getBizCode()+"|"+outputService.getSliceTime());
			costTimes.remove(outputService.getBizCode()+"|"+outputService.getSliceTime());
			// Splitting the three-part bizCode gives service, dispatch and relative path in that
			// order.
			String[] sdp = StringUtil.split(outputService.getBizCode(), "|");
			serviceName = sdp[0];
			dispatchName = sdp[1];
			DispatchEntity dispatchConfig = dispatchConfigs.get(serviceName+dispatchName);
			srcFileName = sdp[2]+"/"+outputService.getFileName();
	        String finalRelativeName = sdp[2]+"/"+outputService.getFileName().substring(0, outputService.getFileName().lastIndexOf("."));
	        String fileName = dispatchConfig.getLocalPath()+"/"+finalRelativeName;
	        if(!new File(dispatchConfig.getLocalPath()+"/"+sdp[2]+"/"+outputService.getFileName()).renameTo(new File(fileName))){
	        	throw new IOException("rename localFile error,file:"+outputService.getFileName());
	        }
	        logger.info("service:" + sdp[0] + " " + fileName + " done count:" + outputService.getCurrentLines()  + " size:"
	                    + outputService.getCurrentSize() + " cost:" + costt+" id:"+threadNumber+" dispatch:"+dispatchName);
	        // The check file is created empty; its name is the final file name minus its last
	        // extension plus the check-file extension.
	        if(dispatchConfig.isSendCheckFile()){
				BufferedWriter bw = null;
				try {
					bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
							new File(fileName.substring(0,fileName.lastIndexOf("."))+dispatchConfig.getCheckFileExtName()))));
					bw.flush();
					bw.close();
				} catch (Exception e) {
					throw new AppException("write checkFile error,file:"+fileName.substring(0,fileName.lastIndexOf("."))+dispatchConfig.getCheckFileExtName(),e);
				}
	        }
	        
	        
	        return finalRelativeName;
		}catch (Exception e1) {
			throw new AppException("Local2Hdfs4AccessUnit closeLocalFile  error,file="+srcFileName,e1);
		}
	}
	
	/**
	 * A failure to close the writer is only logged; the rename result is not checked, so the file
	 * may keep its .tmp name.
	 */
	private void closeErrFile(FileOutputServiceCloseBySize outputService)throws AppException{
		try {
			outputService.close4Access();
		} catch (Exception e1) {
			logger.error("Local2Hdfs4AccessUnit closeErrFile  error,",e1);
		}
		String[] sdp = StringUtil.split(outputService.getBizCode(), "|");
		DispatchEntity dispatchConfig = dispatchConfigs.get(sdp[0]+sdp[1]);
		String fileName = dispatchConfig.getErrorDealPath()+"/"+outputService.getFileName().substring(0,outputService.getFileName().lastIndexOf("."));
        new File(dispatchConfig.getErrorDealPath()+"/"+outputService.getFileName()).renameTo(new File(fileName));
        logger.info("Local2Hdfs4AccessUnit write errorDealFile "+fileName+" success...");
	}
	
	/**
	 * Builds the message map used for upload and notifications. fullName is split at its last "/",
	 * e.g. a/b/x_7.gz gives fullName a/b/ and fileName x_7.gz.
	 */
	private Map<String, String> getMessage(FileOutputServiceCloseBySize outputService,String fullName)throws AppException{
		try {
			String[] sdp = StringUtil.split(outputService.getBizCode(), "|");
			DispatchEntity dispatchConfig = dispatchConfigs.get(sdp[0]+sdp[1]);
			String fileName = fullName.substring(fullName.lastIndexOf("/")+1);
			Map<String, String> message = new HashMap<String, String>();
			message.put("rowNumber", outputService.getCurrentLines()+"");
			message.put("fullName", fullName.substring(0,fullName.lastIndexOf("/")+1));
			message.put("sliceType", dispatchConfig.getSliceTimeType());
			message.put("ip", IP_STR);
			message.put("fileName", fileName);
			message.put("bizCode", sdp[0]);
			message.put("fieldSeparator", dispatchConfig.getFieldSeparator());
			message.put("fileSize", BigDecimal.valueOf(outputService.getCurrentSize()).toString());
			message.put("compressType", dispatchConfig.getCompressType());
			message.put("fileType", "csv");
			message.put("fieldWrapper", dispatchConfig.getFieldWrapper()==null?"":dispatchConfig.getFieldWrapper());
			message.put("code", dispatchConfig.getCode()==null?"":dispatchConfig.getCode());
			String sliceTime = outputService.getSliceTime() + "";
			// The slice time is right-padded with zeros to 14 characters before parsing, e.g.
			// 123456 becomes 12345600000000.
			for (int i = sliceTime.length(); i < 14; i++) {
				sliceTime += "0";
			}
			// The sendMessage setting chooses how slice time, create time and file source are
			// written; any other value leaves those three fields unset.
			if(dispatchConfig.getSendMessage().equalsIgnoreCase("CARPO")){
				message.put("sliceTime", DateTimeUtil.time_format.get().format(DateTimeUtil.day14_format.get().parse(sliceTime)));
				message.put("createTime", DateTimeUtil.time_format.get().format(new Date()));
				// CARPO sends the metadata id of the file source rather than its code, so the code
				// must have been loaded in init.
				message.put("fileSourceId", metaSourceEntitys.get(dispatchConfig.getFileSourceCode()).getOid()+"");
			}else if(dispatchConfig.getSendMessage().equalsIgnoreCase("LOACH")){
				message.put("sliceTime", outputService.getSliceTime() + "");
				message.put("createTime", DateTimeUtil.day14_format.get().format(new Date()));
				message.put("fileSourceId", dispatchConfig.getFileSourceCode());
			}else if(dispatchConfig.getSendMessage().equalsIgnoreCase("ETL")){
				message.put("sliceTime", DateTimeUtil.time_format.get().format(DateTimeUtil.day14_format.get().parse(sliceTime)));
				message.put("createTime", DateTimeUtil.time_format.get().format(new Date()));
				message.put("fileSourceId", dispatchConfig.getFileSourceCode());
			}
			message.put("dispatchName", sdp[1]);
			return message;
		} catch (Exception e) {
			throw new AppException("Local2Hdfs4AccessUnit getMessage error,file:"+fullName,e);
		}
	}
	
	/**
	 * Called from the unit thread and from the retry thread. Each message is uploaded first; on
	 * AppException its notifications are skipped and the loop moves to the next message.
	 */
	public void sendMessage(List<Map<String, String>> resultMsgs) throws AppException {
		String msg = "";
		try{
			for (Map<String, String> message : resultMsgs) {
				DispatchEntity dispatchEntity = dispatchConfigs.get(message.get("bizCode")+message.get("dispatchName"));
				try {
					localFileUpload2Hdfs(message,dispatchEntity);
				} catch (AppException e) {
					continue;
				}
				try {
				// Each listed type sends one notification: ETL as XML over JMS, CARPO as XML and
				// LOACH as a string over Kafka, keyed by fullName, which now holds the HDFS path.
				// A sending failure is logged for this message and the loop continues with the
				// next one.
				if(dispatchEntity.getSendMessageArray() != null && dispatchEntity.getSendMessageArray().length > 0){
					for (String messageType : dispatchEntity.getSendMessageArray()) {
						if(messageType.equals("ETL")){
							msg = messageAssembleService.getXmlMsg(message);
							logger.info("send MQ message:"+msg);
							JmsSenderService jmsService = jmsSenderMap.get(dispatchEntity.getJmsService());
							if(jmsService != null){
								jmsService.sendMessage(msg);
							}else{
								logger.error("Local2Hdfs4AccessUnit sendMessage error,jmsService is null,please check!");
							}
						}
						if(messageType.equals("CARPO")){
							msg = messageAssembleService.getXmlMsg4Carpo(message);
							logger.info("send CARPO message:"+msg);
							KafkaProducer kfkProducer = kafkaProducers.get(dispatchEntity.getKafkaService());
							if(kfkProducer != null){
								kfkProducer.send(dispatchEntity.getKafkaTopic(), message.get("fullName"), msg);
						    }else{
								logger.error("Local2Hdfs4AccessUnit sendMessage error,kafkaService is null,please check!");
							}
						}
						if(messageType.equals("LOACH")){
							msg = messageAssembleService.getStrMsg(message);
							logger.info("send LOACH message:"+msg);
							KafkaProducer kfkProducer = kafkaProducers.get(dispatchEntity.getKafkaService());
							if(kfkProducer != null){
								kfkProducer.send(dispatchEntity.getKafkaTopic(), message.get("fullName"), msg);
							}else{
								logger.error("Local2Hdfs4AccessUnit sendMessage error,kafkaService is null,please check!");
							}
						}
					}
				}
				} catch (Exception e) {
					logger.error("Local2Hdfs4AccessUnit sendMessage error,file:"+message.get("fullName"),e);
				}
			}
		} catch (Exception e) {
			throw new AppException("Local2Hdfs4AccessUnit sendMessage exception:",e);
		}
	}
	
	/**
	 * Runs the same close, upload and notify step as execute without any new data, so files can
	 * close on time between batches.
	 */
	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		sendMessage(collect());
	}

	/**
	 * Only the stream.outputer.closefile topic is handled: "close" makes the next collect close
	 * every file and tells the retry thread to save pending messages and stop, while "close:kafka"
	 * closes all Kafka producers.
	 */
	@Override
	public void doMessage(MessageEntity message) throws AppException {
		if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())
				&& "close".equalsIgnoreCase(message.getMessage())) {
			this.isCloseFile = true;
			this.msgType = 2;
			this.logger.info("Get MQ control message 'close', now closeFile and stoping retry...");
		}
		if("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())
				&& "close:kafka".equalsIgnoreCase(message.getMessage())){
			closeKafkaProducer();
		}
	}
	
	/**
	 * Closes every Kafka producer built in prepare; errors are logged and not rethrown.
	 */
	public void closeKafkaProducer(){
		try{
			if(kafkaProducers != null && kafkaProducers.size()>0){
				for(KafkaProducer producer:kafkaProducers.values()){
					producer.close();
				}
			}
			logger.info("Local2Hdfs4AccessUnit close kafka success!");
		}catch(Exception e){
			logger.error("Local2Hdfs4AccessUnit close kafka error,",e);
		}
	}
	
	/**
	 * Counts one row and the record size under a five-part key joined by "`^". When doCollect
	 * returns a map, each entry whose key splits back into five parts becomes a LogStatsEntity,
	 * then the collected values under out are cleared.
	 */
	private void doLogStats(String serviceName,String dispatchName,String hdfsService,String status,String sliceTimeStr,Object size){
		try{
			StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append(serviceName).append("`^")
              .append(dispatchName).append("`^")
              .append(hdfsService).append("`^")
              .append(status).append("`^")
              .append(sliceTimeStr);
			String dimKey = sb.toString();
			// When the rows call returns null, the map returned by the size call is used instead;
			// when it returns a map, the size call's result is ignored.
			Map<String,Map<String, Object>> map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.rows.name(), 1l);
			if(map == null){
				map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(), size);
			}else{
				statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(), size);
			}
			if(map != null && !map.isEmpty()){
				for(String dim : map.keySet()){
					String[] dims = StringUtil.split(dim, "`^");
					if(dims.length == 5){
						Object rows =  map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes =  map.get(dim).get(IndexEnum.sizebytes.name());
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.canal.name());
						logStats.setService(dims[0]);
						logStats.setSubservice(dims[1]);
						logStats.setZone(dims[2]);
						logStats.setMedia(MediaEnum.hdfs.name());
						logStats.setAction(ActionEnum.output.name());
						logStats.setStatus(dims[3]);
						logStats.setSlicetime(dims[4]);
						logStats.putDimVal(IndexEnum.rows.name(), rows);
						logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
						logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						statCollector.collect(logStats);
					}else{
						logger.error("Local2Hdfs4AccessUnit doLogStats error,dimVal="+dim+",the dimVals is not match service,dispatch,hdfsService,status!");
					}
				}
				statCollector.clearByKey(StatsIDEnum.out.name());
			}
			
		}catch(Exception e){
			logger.error("Local2Hdfs4AccessUnit doLogStats error,serviceName="+serviceName+",dispatchName="+dispatchName
					+",hdfsService="+hdfsService+",status="+status,e);
		}
	}
	
	/**
	 * Background loop: loads saved failures once, then every 60 seconds drains uploadFailMsgs and
	 * retries them through sendMessage, where uploads that fail again are queued again by
	 * localFileUpload2Hdfs. When msgType becomes 2 it writes pending messages to disk and exits.
	 */
	class RetryUploadFileExecutor implements Runnable{
        /**
         * Groups pending messages by dispatch key so each dispatch's messages are saved under its
         * own local path.
         */
        Map<String, List<Map<String,String>>> recordTask = new HashMap();
        public void run(){
              boolean loadOnce = true;
              while (true)
              {
                if (Local2Hdfs4AccessUnit.this.msgType == 2) {
            	  if(uploadFailMsgs.size()>0){
                  	this.recordTask.clear();
                      // The set's own lock is held while iterating and clearing, so no message is
                      // added between copying and clearing.
                      synchronized (uploadFailMsgs) {
                      for (Map<String,String> msg : uploadFailMsgs) {
						String key = msg.get("bizCode")+msg.get("dispatchName");
						List<Map<String,String>> msgList;
						if (!this.recordTask.containsKey(key))
						{
						  msgList = new ArrayList();
						  this.recordTask.put(key, msgList);
						}
						else {
						  msgList = (List)this.recordTask.get(key);
						}
						msgList.add(msg);
					  }
                  	uploadFailMsgs.clear();
                      }
                  	// The name uses the retry thread's id, and FileOutputStream without append
                  	// replaces an earlier file of the same name; the startup load reads any file
                  	// with the prefix, whichever thread wrote it.
                  	String failFileName = UPLOAD_FAIL_FILE_PREFIX + Thread.currentThread().getId() + ".txt";
  					for (Map.Entry<String, List<Map<String,String>>> entryMessage : this.recordTask.entrySet())
  					{
						// Messages whose dispatch is unknown or has no local path were already
						// removed from the set and are not saved.
						DispatchEntity dispatchEntity = dispatchConfigs.get(entryMessage.getKey());				  
						if ((dispatchEntity != null) && 
						    (dispatchEntity.getLocalPath() != null) && (!"".equals(dispatchEntity.getLocalPath())))
						{
						  File uploadFailFiles = new File(new StringBuilder().append(dispatchEntity.getLocalPath()).append("/").append(failFileName).toString());
						  try {
							  if (!uploadFailFiles.exists()) uploadFailFiles.createNewFile();
							  // One JSON object per line in UTF-8, the format the startup load
							  // parses back.
							  try (OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(uploadFailFiles), "UTF-8");
							       BufferedWriter bw = new BufferedWriter(os)) {
							  for (Map<String,String> map : entryMessage.getValue())
							  {
								bw.write(JSON.toJSONString(map));
								bw.newLine();
							  }
							  bw.flush();
							  bw.close();
							  os.close();
							  }
							  Local2Hdfs4AccessUnit.this.logger.info("Local2Hdfs4AccessUnit write upload fail file message in local file:{}", uploadFailFiles.getAbsolutePath()); 
							  } catch (IOException e) {
								  e.printStackTrace();
								 }
						  }
					}
				  }
                	// The thread ends after saving, whether or not anything was pending.
                	break;
                  }
                  if ((dispatchConfigs.size() > 0) && loadOnce)
                  {
                      for (Map.Entry<String, DispatchEntity> entry : dispatchConfigs.entrySet())
                      {
                        DispatchEntity dispatchEntity = entry.getValue();
                        if ((dispatchEntity.getLocalPath() != null) && (!"".equals(dispatchEntity.getLocalPath())))
                        {
                          File localDir = new File(dispatchEntity.getLocalPath());
                          if (localDir.exists())
                          {
                            File[] localFiles = localDir.listFiles(); 
                            for (File file : localFiles) {
                              // Only regular files named with the fail-file prefix are read; the
                              // data files in the same directory are left alone.
                              if ((file.isFile()) && (file.getName().startsWith(Local2Hdfs4AccessUnit.UPLOAD_FAIL_FILE_PREFIX))) {
                                try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                                     BufferedReader br = new BufferedReader(reader)) {
                                  String data = null;
                                  int num = 0;
                                  while ((data = br.readLine()) != null) {
                                    Map message;
                                    try {
                                      // A malformed line is skipped with an error log and the rest
                                      // of the file is still loaded.
                                      message = JSONObject.parseObject(data, Map.class);
                                    } catch (RuntimeException e) {
                                      Local2Hdfs4AccessUnit.this.logger.error("Local2Hdfs4AccessUnit skip unreadable line in local file:" + file.getAbsolutePath(), e);
                                      continue;
                                    }
                                    uploadFailMsgs.add(message);
                                    num++;
                                  }
                                  Local2Hdfs4AccessUnit.this.logger.info("Load {} message for upload_fail_files in local file:{}", Integer.valueOf(num), file.getAbsolutePath());
                                  br.close();
                                  reader.close();
                                } catch (UnsupportedEncodingException|FileNotFoundException e) {
                                  e.printStackTrace();
                                } catch (IOException e) {
                                  e.printStackTrace();
                                }
                              }
                            }
                          }
                        }
                      }
                      loadOnce = false;
                  }
                  // A snapshot is taken under the lock and the set emptied, so failures added
                  // during this retry wait in the set for the next round.
                  if (uploadFailMsgs.size() > 0) {
                    List recordTask = new ArrayList<Map<String,String>>();
                    synchronized (uploadFailMsgs) {
                      recordTask.addAll(uploadFailMsgs);
                      uploadFailMsgs.clear();
                    }
                    try {
						sendMessage(recordTask);
					} catch (Exception e) {
				        Local2Hdfs4AccessUnit.this.logger.error("Local2Hdfs4AccessUnit_RetryUploadFileExecutor sendMessage exception:{}", e.getMessage());
					}
                  }
                  try {
                    // A 60-second pause between rounds; an interrupt is printed and the loop
                    // continues.
                    Thread.sleep(60000L);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                }
              
        }
  }
}
