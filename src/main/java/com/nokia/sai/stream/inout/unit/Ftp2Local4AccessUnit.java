/*
 * Buffers incoming access records into local files and hands each finished file on as an entity
 * for a later upload step. Each file is keyed by dispatch, service, added path, slice time and the
 * FTP host chosen for the record. init reads the JMS, Kafka, FTP group and output configs, groups
 * ftp-type dispatches per service and builds a loader control text per counter code; prepare needs
 * those fields and builds the server lists, codecs and senders. execute passes each record to
 * write and then calls collect, which closes due files, renames away their ".tmp" suffix and
 * returns the entities. doMessage only sets flags or closes producers; the flags are read by
 * collect and trigger.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.ftp.FtpConfigParser;
import com.nokia.sai.stream.core.config.ftp.FtpGroup;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.jms.JmsConfig;
import com.nokia.sai.stream.core.config.jms.JmsConfigParser;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfig;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessFtpInOutEntity;
import com.nokia.sai.stream.core.entity.AccessLocal2FtpEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.entity.RangeEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.JmsSenderService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.ExCounterEntity;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.KeywordEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.statistics.enums.StatusEnum;
import com.nokia.sai.stream.core.support.ftp.FtpService;
import com.nokia.sai.stream.core.support.ftp.SftpService;
import com.nokia.sai.stream.core.support.ftp.TpService;
import com.nokia.sai.stream.core.support.jms.JmsSenderServiceImpl;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;
import com.nokia.sai.stream.core.support.kafka.KafkaProducer;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.FileUtil;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.service.FtpServiceCloseBySize;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.util.ReflectionUtils;

public class Ftp2Local4AccessUnit extends BatchUnit implements MessageHandler,Trigger{
	private static final long serialVersionUID = 4135484559598100909L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(Ftp2Local4AccessUnit.class);
	/**
	 * Kafka sender configs by service name; prepare creates one producer for each entry.
	 */
	private Map<String,KafkaSenderConfig> kafkaSenderConfigs;
	private JmsConfig jmsConfig;
	/**
	 * Loader control text by counter code, built in init; a later dispatch with the same code
	 * replaces an earlier entry.
	 */
	Map<String,String>ctlOutputs;
	/**
	 * FTP groups by FTP service name, read in init and used only by prepare; reloadConfig parses
	 * its own map instead.
	 */
	private Map<String,List<FtpGroup>>  ftpListMap;
	
	private List<OutputEntity>outputConfigs;
	/**
	 * Replaced in prepare by the local host address; it becomes part of every output file name.
	 */
	private String IP_STR = "127.0.0.1";  
	/**
	 * Id of the thread that ran prepare, used in file names and log lines, so two units on
	 * different threads write distinct names.
	 */
	private long threadNumber ;
	/**
	 * Server wrappers by FTP service name; reloadConfig swaps the whole map, so a list fetched
	 * earlier keeps its old objects.
	 */
	private Map<String,List<TpService>>ftpOperators;
	/**
	 * Overwritten by each write call with the list for that record's FTP service; it holds no
	 * state between calls.
	 */
	private List<TpService>ftpServerList;
	/**
	 * Codec by dispatch name plus service name; a key with no codec means getLocalWriter writes
	 * uncompressed text.
	 */
	private HashMap<String,CompressionCodec>codecs;
 	/**
 	 * Set by a "close" message and cleared at the end of the next collect, so one message closes
 	 * every open file exactly once.
 	 */
 	private transient boolean isCloseFile = false; //是否 关闭文件
 	/**
 	 * Open output files keyed by the string built in write; collect removes an entry once its file
 	 * has been closed.
 	 */
 	private transient Map<String, FtpServiceCloseBySize> output2FtpLocalResult;
 	/**
 	 * Dispatch config by dispatch name plus service name; write and closeLocalFile look entries up
 	 * with the same concatenation.
 	 */
 	private HashMap<String,DispatchEntity>dispatchConfigs = new HashMap<String,DispatchEntity>();
 	private transient Map<String,JmsSenderService> jmsSenderMap;
    private transient Map<String,KafkaProducer> kafkaProducers;
 	
 	 /**
 	  * Total data shares of the list used by the last write call, recomputed on every call.
 	  */
 	 int shareSize = 0;
 	 
 	/**
 	 * The three buffer defaults are in bytes; init may replace them from global config given in
 	 * KB, and a positive per-dispatch value overrides them.
 	 */
 	private int fileBufferSize = Constants.ACCESS_OUT_BUFFER_FILE;
	private int snappyBufferSize = Constants.ACCESS_OUT_BUFFER_SNAPPY;
	private int gzipBufferSize = Constants.ACCESS_OUT_BUFFER_GZIP;
	
	/**
	 * Stays null unless statistics logging is on, and doLogStats is only called in that case.
	 */
	private StatCollector statCollector = null;
	
	private boolean statistics_info_log = false;
	
	/**
	 * Written by doMessage and read by trigger, which may run on another thread, hence volatile.
	 */
	private transient volatile boolean isReload = false;
	
	/**
	 * When conf.rootPath is set and non-empty, reloadConfig reads the FTP config from here instead
	 * of the application directory.
	 */
	private String ROOT_PATH = null;
	
	 
	/**
	 * FTP-type dispatches grouped by service name; loadLocalFiles walks this map to find files
	 * left on disk.
	 */
	private  Map<String,List<DispatchEntity>>dispatchFtpMap;
	
	/**
	 * Reads every config source once and precomputes the ftp dispatch grouping and loader control
	 * texts; any failure is wrapped in an AppException, so the unit does not start half
	 * configured.
	 */
	@Override
	public void init() throws AppException {
		try{
			logger.info("Ftp2Local4AccessUnit.init()");
			JmsConfigParser parser = new JmsConfigParser();
			jmsConfig = parser.getConfig(Constants.CONFIG_PATH+"commons/jmsConfig.xml");
	        kafkaSenderConfigs = KafkaSenderConfigParser.getConfig();
	        
			ftpListMap = FtpConfigParser.convert(FtpConfigParser.getConfig());
			outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
			dispatchFtpMap = new HashMap<String,List<DispatchEntity>>();
			ctlOutputs = new HashMap<String, String>();
			for(int i=0;i<outputConfigs.size();i++) {
				 OutputEntity outputEntity = outputConfigs.get(i);	 
				for(int j=0;j<outputEntity.getDispatchs().size();j++) { 
					DispatchEntity dispatchEntity = outputEntity.getDispatchs().get(j);
					// Only dispatches whose type is "ftp", in any letter case, are grouped and get
					// a control text; the other dispatches still receive codecs in prepare.
					if("ftp".equalsIgnoreCase(dispatchEntity.getDispatchType())) {
						String serviceName = outputEntity.getServiceName();
						List<DispatchEntity>dispatchEntities = dispatchFtpMap.get(serviceName);
						if(dispatchEntities == null) {
							dispatchEntities = new ArrayList<DispatchEntity>(); 
							dispatchFtpMap.put(outputEntity.getServiceName(),dispatchEntities );
						}
						dispatchEntities.add(dispatchEntity);
						//---------------load sqlldr ctl---------------------------
						String ctl = getOracleCtl(outputEntity.getServiceName(),dispatchEntity.getExCounterCode(),dispatchEntity.getFieldSeparatorE());
						ctlOutputs.put(dispatchEntity.getExCounterCode(), ctl);
					}
				}
			}
			
			// Each key left unset keeps the default; a value that is not a number throws and fails
			// init.
			if(GlobalConfig.getConfigByKey("statistics.info.log")!= null)
				this.statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log")); 
			
			// The value is in KB, so 64 becomes 64 * 1024 = 65536 bytes.
			if(GlobalConfig.getConfigByKey("access.output.file.buffer.size.kb")!= null)
				this.fileBufferSize = Integer.valueOf(GlobalConfig.getConfigByKey("access.output.file.buffer.size.kb"))*1024;
			if(GlobalConfig.getConfigByKey("access.output.snappy.buffer.size.kb")!= null)
				this.snappyBufferSize = Integer.valueOf(GlobalConfig.getConfigByKey("access.output.snappy.buffer.size.kb"))*1024;
			if(GlobalConfig.getConfigByKey("access.output.gzip.buffer.size.kb")!= null)
				this.gzipBufferSize = Integer.valueOf(GlobalConfig.getConfigByKey("access.output.gzip.buffer.size.kb"))*1024;
			
			// An empty value is treated like a missing one and ROOT_PATH stays null.
			if(GlobalConfig.getConfigByKey("conf.rootPath") != null&&!"".equals(GlobalConfig.getConfigByKey("conf.rootPath")))
				ROOT_PATH = GlobalConfig.getConfigByKey("conf.rootPath");
		}catch(Exception e){
			throw new AppException("Ftp2Local4AccessUnit init err!", e);
		}
	}

	/**
	 * Must run after init, because it reads outputConfigs, ftpListMap, jmsConfig and
	 * kafkaSenderConfigs, which only init fills.
	 */
	@Override
	public void prepare() throws AppException {
		logger.info("Ftp2Local4AccessUnit.prepare()");
		try{ 
			// Local address and thread id are fixed here and reused in every file name made by
			// this instance.
			IP_STR = InetAddress.getLocalHost().getHostAddress().toString();
			threadNumber = Thread.currentThread().getId(); 
			codecs = new HashMap<String, CompressionCodec>();
			ftpServerList = new ArrayList<TpService>();
			output2FtpLocalResult = new HashMap<String, FtpServiceCloseBySize>();
			ftpOperators = new HashMap<String, List<TpService>>();
			if(statistics_info_log)
				statCollector = StatCollector.get();
			for(int i=0;i<outputConfigs.size();i++) {
				OutputEntity  outputEntity = outputConfigs.get(i); 
				for(int j=0;j<outputEntity.getDispatchs().size();j++){
					DispatchEntity dispatchEntity = outputEntity.getDispatchs().get(j);
					// This loop runs once per dispatch, and each pass replaces every entry with
					// new service objects, so the map ends holding those of the last pass; with no
					// dispatches it stays empty and write drops every record.
					for(String key:ftpListMap.keySet()){
						List<TpService> ftpList=new ArrayList<TpService>();
						List<FtpGroup> list=ftpListMap.get(key);
						for(int k=0;k<list.size();k++){
							if(list.get(k).isFtp()){
								ftpList.add(new FtpService(list.get(k)));
							}
							else{
								ftpList.add(new SftpService(list.get(k)));
							}
						}
						ftpOperators.put(key,ftpList);
					}
					
					Configuration config = new Configuration();
					// Dispatch name followed by service name, the same concatenation write builds
					// from dispatcher name and biz code.
					String key = dispatchEntity.getDispatchName()+outputEntity.getServiceName();
					dispatchConfigs.put(key, dispatchEntity);
					// Snappy also fixes the data file extension to ".snappy", which later drives
					// check-file names and the leftover-file scan.
					if("snappy".equals(dispatchEntity.getCompressType())){
						dispatchEntity.setDataFileExtName(".snappy");
						Class<?> codecClass = Class.forName("org.apache.hadoop.io.compress.SnappyCodec");
						// A positive per-dispatch value in KB wins, for example 256 gives
						// "262144"; otherwise the global snappy size in bytes is used.
						if(dispatchEntity.getSnappyBufferKb()>0)
							config.set("io.compression.codec.snappy.buffersize", String.valueOf(dispatchEntity.getSnappyBufferKb()*1024));
						else
							config.set("io.compression.codec.snappy.buffersize", String.valueOf(snappyBufferSize));
						codecs.put(key, (CompressionCodec) ReflectionUtils.newInstance(codecClass, config));
					}else if("gzip".equals(dispatchEntity.getCompressType())){
						dispatchEntity.setDataFileExtName(".gz");
						Class<?> codecClass = Class.forName("org.apache.hadoop.io.compress.GzipCodec"); 
						if(dispatchEntity.getGzipBufferKb()>0)
							config.set("io.file.buffer.size", String.valueOf(dispatchEntity.getGzipBufferKb()*1024));
						else
							config.set("io.file.buffer.size",String.valueOf(gzipBufferSize));
						codecs.put(key, (CompressionCodec)ReflectionUtils.newInstance(codecClass,config));
					}
				}
			}
			
			//jms init
			jmsSenderMap = new HashMap<String,JmsSenderService>();
			// JMS senders are created only when producers are configured, keyed by their service
			// name.
			if(jmsConfig.getProducerList() != null && jmsConfig.getProducerList().size() > 0){
				for(MqThemeEntity config : jmsConfig.getProducerList()){
					JmsSenderService service = new JmsSenderServiceImpl(config);
					jmsSenderMap.put(config.getServiceName(), service);
				}
			}
			
			kafkaProducers = new HashMap<String, KafkaProducer>();
			// One Kafka producer per configured service name; closeKafkaProducer closes them all
			// without recreating them.
			for(String serviceName :kafkaSenderConfigs.keySet()){
				KafkaProducer	service = new KafkaProducer(kafkaSenderConfigs.get(serviceName));
				kafkaProducers.put(serviceName, service);
			}
			 
		}catch(Exception e){
			logger.error("Ftp2Local4AccessUnit prepare exception:",e);
			// The failure is logged and rethrown so the framework sees that preparation failed.
			throw new AppException("Ftp2Local4AccessUnit prepare exception:",e);
		}
		
	}

	/**
	 * Writes each record, then always tries to collect closed files; with null input only the
	 * collect runs, which is how trigger drives timeouts.
	 */
	@Override
	public Collection<?> execute(Collection<?> datas) {
		List<AccessLocal2FtpEntity>list = null;
		// Any exception, including a failed cast of a record, skips the rest of the batch and the
		// collect, and null is returned instead of a list.
		try{
			if(datas != null){
				for (Object obj : datas) {
					AccessFtpInOutEntity ftpOutEntity = (AccessFtpInOutEntity) obj;
					write(ftpOutEntity);
				}
			}
			list = collect();
		}catch(Exception e){
			logger.error("Ftp2Local4AccessUnit excute exception:",e);
		}
		return list;
	}


	private void write(AccessFtpInOutEntity ftpOutEntity) {
		String filename = "";
		DispatchEntity fileOutputerConfig = null;
		// This lookup and the next line are outside the try block, so an exception here reaches
		// execute's handler and not the one below.
		fileOutputerConfig = dispatchConfigs.get(ftpOutEntity.getDispatherName()+ftpOutEntity.getBizCode());
		String ftpServiceName = fileOutputerConfig.getFtpService();
		FtpServiceCloseBySize localOutputService = null;
		int ftpHash = 0;
		String key = null;
		try
		{
			final StringBuilder sb ;
			TpService tps = null;
			ftpServerList = ftpOperators.get(ftpServiceName);
			// A record whose FTP service has no servers is dropped without a log line.
			if(ftpServerList==null||ftpServerList.size()==0)
				return;
			// Recomputing also reassigns each server's share range, so share changes after a
			// reload take effect here.
			shareSize = getShareSize(ftpServerList);
			ftpHash = ftpOutEntity.getKey();
			// Example: shares 2, 3 and 5 give ranges 0-1, 2-4 and 5-9 with total 10; a key of -17
			// gives 17 % 10 = 7 and picks the third server.
			tps = getFtpService(ftpServerList, ftpHash,shareSize);
			 sb = Constants.getLocalStringBuilder();
			// The builder is reused below, so the key string is taken out first; records with
			// equal dispatch, biz code, added path, slice time and host share one file.
			sb.append(ftpOutEntity.getDispatherName()).append(ftpOutEntity.getBizCode()).append("|").append(ftpOutEntity.getAddPath()).append("|").append(ftpOutEntity.getSliceTimeStr()).append("|").append(tps.getFtpGroup().getHost());
			key = sb.toString();
			if(!output2FtpLocalResult.containsKey(key)){
			 
				String fileCode = fileOutputerConfig.getExCounterCode();
				// A non-empty data file prefix replaces the counter code as the first part of the
				// file name.
				if(fileOutputerConfig.getDatafilePrefix() == null || "".equals(fileOutputerConfig.getDatafilePrefix()))
					fileCode = fileOutputerConfig.getExCounterCode();
				else
					fileCode = fileOutputerConfig.getDatafilePrefix();
				filename = getOutputFileName(fileOutputerConfig.getDataFileExtName(),fileCode,ftpOutEntity.getSliceTimeStr(),tps.getFtpGroup().getHost());
				 localOutputService = null;
				 // The file is created and opened now, before the log line and the output object,
				 // so a failure here skips registering the key.
				 Writer writer = getLocalWriter(ftpOutEntity.getBizCode(),ftpOutEntity.getAddPath(),filename,fileOutputerConfig);
				 
				sb.setLength(0);
				sb.append("service:").append(ftpOutEntity.getBizCode()).append(" ");
				sb.append(fileOutputerConfig.getLocalPath()).append("/");sb.append(ftpOutEntity.getAddPath()).append("/").append(filename).append(" start id:").append(this.threadNumber).append(" dispatch:").append(fileOutputerConfig.getDispatchName());
				String info = sb.toString();
				logger.info(info);
				sb.setLength(0);
				// Stored as "biz|dispatch|addPath"; closeLocalFile splits it on "|" to rebuild
				// paths and the dispatch lookup key.
				sb.append(ftpOutEntity.getBizCode()).append("|").append(ftpOutEntity.getDispatherName()).append("|").append(ftpOutEntity.getAddPath());
				String bizCode = sb.toString();
				// Only timeout models 1 and 2 are passed to the output object; any other value
				// uses the constructor without a model.
				int model = fileOutputerConfig.getTimeoutModel();
				if(model == 1 || model == 2){
					// The slice time must parse as a long, and the chosen server's list position
					// is stored as the upload index.
					localOutputService = new FtpServiceCloseBySize(bizCode,Long.valueOf(ftpOutEntity.getSliceTimeStr()),
								filename,writer,fileOutputerConfig.getFileMaxDatasize(),fileOutputerConfig.getTimeout(),ftpHash,ftpServerList.indexOf(tps),model);
				}else{
    				localOutputService = new FtpServiceCloseBySize(bizCode,Long.valueOf(ftpOutEntity.getSliceTimeStr()),
							filename,writer,fileOutputerConfig.getFileMaxDatasize(),fileOutputerConfig.getTimeout(),ftpHash,ftpServerList.indexOf(tps));
				}
				output2FtpLocalResult.put(key, localOutputService); 
			}
			 
			// Both the new and the existing path reach this point, so the record is always written
			// through the stored object.
			localOutputService = output2FtpLocalResult.get(key);
			filename = localOutputService.getFileName();
			localOutputService.write(ftpOutEntity.getData().toString());
			// Statistics add one row and the data length for every record written.
			if(statistics_info_log)
				doLogStats(ftpOutEntity.getBizCode(),ftpOutEntity.getDispatherName(),
						fileOutputerConfig.getFtpService(),StatusEnum.success.name(),ftpOutEntity.getSliceTimeStr(),ftpOutEntity.getData().length(),ftpOutEntity.getDataType());
		
		}catch (Exception e) {
			logger.error(ftpOutEntity.getBizCode()+"Ftp2Local4AccessUnit write errorDealFile error, file:" + filename,e);
		}
	}

	/**
	 * Closes every file that has reached its close time, or all of them after a close message, and
	 * returns upload entities for them.
	 */
	private List<AccessLocal2FtpEntity> collect() throws AppException {
		try{
			List <String>keyList = new ArrayList<String>();
			List<AccessLocal2FtpEntity>reslutList = new ArrayList<AccessLocal2FtpEntity>(); 
			for (String key:output2FtpLocalResult.keySet()) {
				FtpServiceCloseBySize outputService = output2FtpLocalResult.get(key);
				// Close time is checked in whole seconds, from the timer's milliseconds divided by
				// 1000.
				if(outputService.isCloseTime(TimerUtil.currentTimeMillis/1000) || isCloseFile){
					// The leftover-file scan runs only once a file is being closed, and its
					// entities go into the same result list ahead of this file.
					try{
						//先装入本地缓存文件
						loadLocalFiles(reslutList);
						AccessLocal2FtpEntity local2Ftp = closeLocalFile(outputService);
						// The key is dropped even when renaming failed, so a file left with ".tmp"
						// is not retried by this instance.
						keyList.add(key);
						if(local2Ftp != null){
							reslutList.add(local2Ftp);
						}
					}catch(Exception e){
						logger.error("Ftp2Local4AccessUnit close localFile AppException!",e);
					}
				}
			}
			
			// Keys are removed after the loop because changing a HashMap while iterating its key
			// set throws ConcurrentModificationException.
			for(String key : keyList)
				output2FtpLocalResult.remove(key);
			// Cleared even when nothing was open, so a close message does not carry over to a
			// later collect.
			isCloseFile = false;
			return reslutList;
		}catch(Exception e){
			throw new AppException("Ftp2Local4AccessUnit collect error,",e);
		} 
	}

	/**
	 * Closes the writer, renames the file to drop ".tmp" and writes a check file if configured;
	 * returns null when the rename fails.
	 */
	private AccessLocal2FtpEntity closeLocalFile(FtpServiceCloseBySize outputService) throws Exception {
		// A close failure is only logged; the rename is still attempted.
		try{
			 outputService.close4Access();
		}catch(Exception e1){
			logger.error("Ftp2Local4AccessUnit closeLocalFile  error,", e1);
		}
		
		// Parts are biz code, dispatch name and added path, in the order write joined them.
		String sdp[] = StringUtil.split(outputService.getBizCode(), "|");
		String srcFile = outputService.getFileName();
		DispatchEntity  dispatchConfig =dispatchConfigs.get(sdp[1]+sdp[0]);
		
		String srcFileName = dispatchConfig.getLocalPath()+"/"+sdp[2]+"/"+ srcFile;
		// Only the last extension is cut, so "CODE_1_x.gz.tmp" becomes "CODE_1_x.gz".
		String destFileName = srcFile.substring(0, srcFile.lastIndexOf("."));
		String destFile = dispatchConfig.getLocalPath()+"/"+sdp[2]+"/"+ destFileName;
		boolean renameFlag = new File(srcFileName).renameTo(new File(destFile));
		if (renameFlag) {
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append("ftp2local rename -> service:").append(outputService.getBizCode()).append(", ");
			sb.append(destFileName).append(", start-id:").append(this.threadNumber).append(", dispatch:").append(dispatchConfig.getDispatchName()).append(", success ！");
			
			String info = sb.toString();
			logger.info(info);
			AccessLocal2FtpEntity accessLocal2Ftp = null;
			accessLocal2Ftp = new AccessLocal2FtpEntity();
			//写checkfile and ldr ctl
			if(dispatchConfig.isSendCheckFile()){
				// The check-file name swaps the data extension for the check extension, e.g.
				// "F_1.gz" with ".chk" becomes "F_1.chk"; replace changes every occurrence.
				String sqlldrCtl =  ctlOutputs.get(dispatchConfig.getExCounterCode());
				String srcFileCtl = destFileName.replace(dispatchConfig.getDataFileExtName(), dispatchConfig.getCheckFileExtName());
			    String pathCtlFile = dispatchConfig.getLocalPath()+"/"+sdp[2]+"/"+srcFileCtl;
			    File ctlFile = new File(pathCtlFile);
			    // An existing check file is kept unchanged, and the text is written with the
			    // platform default charset.
			    if(!ctlFile.exists()) {
			    	ctlFile.createNewFile();
				    OutputStream out = new FileOutputStream(ctlFile);
				    out.write(sqlldrCtl.getBytes());
				    out.flush();
				    out.close();
			    }
			    accessLocal2Ftp.setCtlFileName(srcFileCtl);
			}
			
			 
			// Index, lines, size and slice time come from the output object so the upload step can
			// address the same server.
			accessLocal2Ftp.setFtpIndex(outputService.getFtpIndex());
			accessLocal2Ftp.setFileName(destFileName);
			accessLocal2Ftp.setBizCode(sdp[0]);
			accessLocal2Ftp.setDispatherName(sdp[1]);
			accessLocal2Ftp.setCurrentLines(outputService.getCurrentLines());
			accessLocal2Ftp.setCurrentSize(outputService.getCurrentSize());
			accessLocal2Ftp.setSliceTime(outputService.getSliceTime());
			accessLocal2Ftp.setAddPath(sdp[2]);
			return accessLocal2Ftp;
		} else{
			logger.error("Rename File is error,file:" + srcFileName);
			return null;
		}
		
	}

	/**
	 * Opens a new local file under localPath/addPath and wraps it in a buffered writer, compressed
	 * when the dispatch has a codec; the caller owns and must close the writer.
	 */
	private Writer getLocalWriter(String serviceName,String addPath,String filename,DispatchEntity  fileOutputerConfig) throws AppException{
		
		BufferedWriter bw = null;
		FileOutputStream fos = null;
		File dir = new File(fileOutputerConfig.getLocalPath()+"/"+addPath);
		// The dispatch code is used as the charset name, and a blank value falls back to the
		// platform default.
		String fileCode = fileOutputerConfig.getCode();
		if(!dir.exists()){
			dir.mkdirs();
		}
		// A positive per-dispatch size is in KB and is multiplied by 1024; zero or less uses the
		// instance default in bytes.
		int buffer = fileOutputerConfig.getFileBufferKb();
		if(buffer>0)
			buffer = buffer * 1024;
		else
			buffer = this.fileBufferSize;
		try {
			
			String file = fileOutputerConfig.getLocalPath()+"/"+ addPath+"/"+filename;
			// FileOutputStream truncates any file already at this path.
			fos = new FileOutputStream(new File(file));
			// Here serviceName holds the biz code, matching the dispatch-plus-service key used in
			// prepare.
			CompressionCodec codec = codecs.get(fileOutputerConfig.getDispatchName()+serviceName);
			if(codec != null){
				Compressor compresssor = codec.createCompressor();
				CompressionOutputStream out = codec.createOutputStream(fos, compresssor);
				if(fileCode == null || "".equals(fileCode.trim()))
					bw = new BufferedWriter(new OutputStreamWriter(out),buffer);
				else
					bw = new BufferedWriter(new OutputStreamWriter(out,fileCode),buffer);
			}else{
				if(fileCode == null || "".equals(fileCode.trim()))
					bw = new BufferedWriter(new OutputStreamWriter(fos),buffer);
				else
					bw = new BufferedWriter(new OutputStreamWriter(fos,fileCode),buffer);
			}
			return bw;
		} catch (Exception  e) {
			// On failure only the raw stream is closed before the error is rethrown with the file
			// name as its message.
			if(fos != null){
				try{
					fos.close();
				}catch(Exception e2){
					logger.error("Ftp2Local4AccessUnit getLocalWriter close stream error,", e2);
				}
			}
			throw new AppException(filename, e);
		}
	}
	 

	/**
	 * Builds "code_slice_time_ip_host_thread" plus the extension and ".tmp", with the current time
	 * formatted by DateTimeUtil.day14_format; the ".tmp" marks a file still being written.
	 */
	private String getOutputFileName(String dataFileExtName,String serviceName,String sliceTimeStr,String host) {
		
		StringBuilder sb = Constants.getLocalStringBuilder();
		sb.append(serviceName).append("_").append(sliceTimeStr).append("_");
		sb.append(DateTimeUtil.day14_format.get().format(new Date())).append("_").append(IP_STR).append("_").append(host).append("_");
		sb.append(threadNumber).append(dataFileExtName).append(".tmp");
		
		return sb.toString();
	}

	/**
	 * Runs the node with no data so due files are collected, then applies a pending FTP reload
	 * between runs; the flag is cleared even if the reload only logged an error.
	 */
	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		try {
			
				unitNode.execute(null);
           		if(this.isReload){
           			reloadConfig();
           			this.isReload = false;
           		}
		} catch (Exception e) {
			logger.error("trigger is error,", e);
		}
		
	}

	/**
	 * The three checks are independent: "close" marks all files for closing at the next collect,
	 * "reload:ftp" marks a reload for the next trigger, and "close:kafka" closes producers at once
	 * on the calling thread.
	 */
	@Override
	public void doMessage(MessageEntity message) throws AppException {
		
		if("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName()) && "close".equalsIgnoreCase(message.getMessage())){
			this.isCloseFile = true;
		}
		
		if("stream.config.reload".equalsIgnoreCase(message.getTopicName()) && "reload:ftp".equalsIgnoreCase(message.getMessage())){
			this.isReload = true;
		}
		
		if("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName()) && "close:kafka".equalsIgnoreCase(message.getMessage())){
			closeKafkaProducer();
		}
		
		
	}
	
	
	
	/**
	 * The first producer that throws stops the loop, so the remaining producers stay open and only
	 * the error is logged.
	 */
	public void closeKafkaProducer(){
		try{
			if(kafkaProducers != null && kafkaProducers.size() > 0){
				for(KafkaProducer producer:kafkaProducers.values()){
					producer.close();
				}
			}
			logger.info("Ftp2Local4AccessUnit close kafka success!");
		}catch(Exception e){
			logger.error("Ftp2Local4AccessUnit close kafka error,",e);
		}
	}
	
	
	/**
	 * Builds a new map and swaps it in at the end; any failure keeps the old lists. The map is
	 * built only when at least one dispatch has type "ftp", in any letter case.
	 */
	private void reloadConfig(){
		// The built map covers every FTP group key from the new config, not only the services
		// named by dispatches.
		logger.info("ftp config reload start...");
		try {
			
				String rootPath = FileUtil.getAppDirectory();
				if(ROOT_PATH != null)
					rootPath = ROOT_PATH;
				Map<String,List<FtpGroup>>ftpGroupMap = FtpConfigParser.convert(FtpConfigParser.reloadConfig(rootPath));
				 Map<String,List<TpService> > tmp = new HashMap<String,List<TpService> >();
				 for(OutputEntity outputE : outputConfigs){
					 for(DispatchEntity dispatchE : outputE.getDispatchs()){
						 if("ftp".equalsIgnoreCase(dispatchE.getDispatchType())){
							for(String key : ftpGroupMap.keySet()){
								List<FtpGroup> list = ftpGroupMap.get(key);
								// The outer loops repeat for each ftp dispatch, and this check
								// keeps each group from being built more than once.
								if(!tmp.containsKey(key)){
									List<TpService>ftpList = new ArrayList<TpService>();
									for(int k=0;k<list.size();k++)
									{
										if(list.get(k).isFtp()){
											ftpList.add(new FtpService(list.get(k)));
										}
										else
										{
											ftpList.add(new SftpService(list.get(k)));
										}
									}
									tmp.put(key, ftpList);
								} 
							}
						 }
					 }
				 }
				 // The swap is a single reference assignment, so write sees either the old or the
				 // new map.
				 this.ftpOperators = tmp;
				 logger.info("ftp config reload success...");
			} catch (Exception e) {
				logger.error("Ftp2Local4AccessUnit reloadConfig error,",e);
			} 
	}
	
	/**
	 * Builds loader control text with header lines, a column list from the metadata fields and
	 * CRLF line ends; a field with data type 4 gets a date mask. For fields A (type 4) and B the
	 * list reads A with the date mask and NULLIF (A='NULL'), then a comma and newline, then B with
	 * NULLIF (B='NULL').
	 */
	private static String getOracleCtl(String serviceName,String code,String ctlSplit) throws Exception {
		String result = "";
		String changeLine = "\r\n";
		StringBuilder res = Constants.getLocalStringBuilder();
		boolean isFirstline1 = true;
		res.append("LOAD DATA").append(changeLine);
		res.append("INTO TABLE ").append(code).append(" APPEND").append(changeLine);
		res.append("FIELDS TERMINATED BY '" + ctlSplit + "'").append(changeLine);
		res.append("OPTIONALLY ENCLOSED BY \"\'\"").append(changeLine);
		res.append("TRAILING NULLCOLS").append(changeLine);
		res.append("(").append(changeLine);
		List<ExCounterEntity> exCounterFieldList = MetaDataResource.getMetaService().getExCounterEntity(serviceName,code);
		int n = exCounterFieldList.size();
		for (int i = 0; i < n; i++) {
			ExCounterEntity exCounterField = exCounterFieldList.get(i);
			String columnName = exCounterField.getFieldName();
			Long dataType = Long.valueOf(exCounterField.getDataType());
			// The flag puts a comma and newline before every column except the first.
			if (isFirstline1) {
				isFirstline1 = false;
			} else {
				res.append(",").append(changeLine);
			}
			res.append(columnName);
			if (dataType.longValue() == 4L) {
				res.append("  Date  \"YYYY-MM-DD HH24:MI:SS\" ");
			}
			res.append("  NULLIF (").append(exCounterField.getFieldName()).append("=\'NULL\')");

		}
		res.append(changeLine).append(")").append(changeLine);
		result = res.toString();
		return result;
	}
	/**
	 * Gives each server a consecutive block of share numbers in list order and returns their
	 * total; a null list returns 0, and a server with 0 shares gets max below min.
	 */
	private int getShareSize(List<TpService> list) throws Exception {
		if(list == null){
			return 0;
		}
		int min=0,max=0,totalSize=0;
		for(TpService fs :list){
			RangeEntity range = fs.getRange();
			if(range==null){
				range = new RangeEntity();
				fs.setRange(range);
			}
			FtpGroup fg =  fs.getFtpGroup(); 
			int shares = fg.getDataShares();
			// Example: with shares 2 and 3, the first server gets 0 to 1, min becomes 2 and the
			// second gets 2 to 4.
			max = min+shares-1;
			
			range.setMin(min);
			range.setMax(max);
			range.setSize(shares);
			
			min = max+1;
			totalSize += shares;
		}
		return totalSize;
	}
	/**
	 * Maps a hash to the first server whose range accepts it; a share total of 0 makes the modulo
	 * throw ArithmeticException, which write catches.
	 */
	private TpService getFtpService(List<TpService> list,
			int hashCode,int shareSize) throws Exception {
		
		 
			// Math.abs of Integer.MIN_VALUE stays negative, so that one hash gives a negative code
			// that no range accepts, and null is returned.
			int code = Math.abs(hashCode) % shareSize;
			for(TpService fs :list){
				RangeEntity range = fs.getRange();
				if(range.compare(code)){
					return fs;
				}
			}
		return null;
	}
	
	/**
	 * Adds one row and the given size to an in-memory counter under a six-part key, then turns
	 * each returned dimension into a log statistics entry; errors are only logged.
	 */
	private void doLogStats(String serviceName,String dispatchName,String ftpService,String status,String sliceTimeStr,Object size,int keywd){
		
		try{
			StringBuilder sb = Constants.getLocalStringBuilder();
			// Parts are joined with "`^"; a part that itself contains "`^" makes the split below
			// yield more than six parts and that entry is skipped.
			sb.append(serviceName).append("`^").append(dispatchName).append("`^").append(ftpService).append("`^").append(status);
			sb.append("`^").append(sliceTimeStr).append("`^"); 
			// A keyword of 1 is tagged redo and any other value org.
			if(keywd == 1)
				sb.append(KeywordEnum.redo.name());
			else
				sb.append(KeywordEnum.org.name());
			
			String dimKey = sb.toString();
			Map<String, Map<String,Object>> map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.rows.name(), 1L);
			// When the rows call returns null, the map from the size call is used instead.
			if(map==null)
				map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(), size);
			else
				statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(), size);
			
			if(map == null || map.isEmpty())
				return;
			for(String dim : map.keySet()){
				String [] dims = StringUtil.split(dim, "`^");
				if(dims.length == 6){
					Object rows = map.get(dim).get(IndexEnum.rows.name());
					
					// The same byte value is stored under both sizebytes and sizeMB.
					Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
				
					LogStatsEntity logStats = new LogStatsEntity();
					logStats.setModule(ModuleEnum.canal.name());
					logStats.setService(dims[0]);
					logStats.setSubservice(dims[1]);
					logStats.setZone(dims[2]);
					logStats.setMedia(MediaEnum.local.name());
					logStats.setAction(ActionEnum.output.name());
					logStats.setStatus(dims[3]);
					logStats.setSlicetime(dims[4]);
					logStats.setKeyword(dims[5]);
					logStats.putDimVal(IndexEnum.rows.name(), rows);
					logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
					logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
					statCollector.collect(logStats);
				}else{
					logger.error("Ftp2Local4AccessUnit doLogStats error,dimVal=" + dim+",the dimVals is not match service,dispatch,ftpService,status!");
				}
			}
			
			// Counters under this id are cleared after each report, so each call reports only its
			// own increment.
			statCollector.clearByKey(StatsIDEnum.out.name());

		}catch(Exception e){
			logger.error("Ftp2Local4AccessUnit doLogStats error,serviceName=" + serviceName + ",dispatchName="+dispatchName+",ftpService="+ftpService+",status="+status,e);
		}
	}
	
 	/**
 	 * Static, so the scan runs once for all instances in the process; the lock keeps two instances
 	 * from scanning at the same time.
 	 */
 	private  static boolean bufferFtpFlag = false;	
	private static Lock lock = new ReentrantLock();
	// Scans the local paths once per process for data files left behind and queues them for upload.
	private void loadLocalFiles(List<AccessLocal2FtpEntity>reslutList) {
			
			// The flag is checked again after locking; a return inside the try still reaches the
			// finally block and unlocks.
			if(!bufferFtpFlag)
			try{
				lock.lock();
				if(bufferFtpFlag)
					return;
				for(String serviceName : dispatchFtpMap.keySet()){
					List<DispatchEntity>dispatchEntities = dispatchFtpMap.get(serviceName);
					for (DispatchEntity dispatch :dispatchEntities){
						
						String exCounterCode = dispatch.getExCounterCode();
						if(dispatch.getDatafilePrefix() != null && !"".equals(dispatch.getDatafilePrefix()))
							exCounterCode = dispatch.getDatafilePrefix();
						String localPath = dispatch.getLocalPath() ;
						File parentPath = new File(localPath);
						
						if(!parentPath.exists()){
							logger.error("Ftp2Local4AccessUnit get localPath error,path[{}] is not exist,serviceName:{},diaptchName={}",localPath,serviceName,dispatch.getDispatchName());
							continue;
						}
						   
						   List<File> files = new ArrayList<File>();
						   recursionGetFiles(parentPath,files,dispatch.getDataFileExtName(),exCounterCode);
						  for(File dataFile : files){
							  try{
								  AccessLocal2FtpEntity accessLocal2Ftp = new AccessLocal2FtpEntity();
								  String fileName= dataFile.getName();	
								  accessLocal2Ftp.setFileName(fileName);
								   
								  List<TpService>tpServerList = ftpOperators.get(dispatch.getFtpService());
								  // The index is random, e.g. with 3 servers a draw of 0.42 gives
								  // 42.0 % 3 = 0; a service with no list throws, and only that
								  // file is skipped.
								  int ftpIndex = (int)(Math.random()*100%tpServerList.size());
								  accessLocal2Ftp.setFtpIndex(ftpIndex);
	
								  accessLocal2Ftp.setBizCode(serviceName);
								  accessLocal2Ftp.setDispatherName(dispatch.getDispatchName());
								  accessLocal2Ftp.setCurrentLines(0);
								  accessLocal2Ftp.setCurrentSize(dataFile.length());
								  // With prefix "CODE" and name "CODE_123456_x.dat", removing
								  // "CODE_" leaves "123456_x.dat" and the part before the first
								  // "_" gives 123456.
								  String sliceTime = fileName.replace(exCounterCode+"_", "");
								  sliceTime =sliceTime.substring(0,sliceTime.indexOf("_"));
								  accessLocal2Ftp.setSliceTime(Long.valueOf(sliceTime));
								  String dataPath = dataFile.getAbsolutePath();
								  // With base /data/out and file /data/out/a/b/F.dat, this gives
								  // "/a/b/F.dat" and then "/a/b/" once the name is cut.
								  String addPath = dataPath.replace(parentPath.getAbsolutePath(), "");
								  int index = addPath.indexOf(fileName);
								  addPath = addPath.substring(0, index);
								  accessLocal2Ftp.setAddPath(addPath);
	
								  //写checkfile and ldr ctl
								  if(dispatch.isSendCheckFile()){
									  // Unlike closeLocalFile, the extension replace here runs
									  // over the whole absolute path, not just the file name.
									  String sqlldrCtl =  ctlOutputs.get(dispatch.getExCounterCode());
									  String ctlfilePath = dataPath.replace(dispatch.getDataFileExtName(), dispatch.getCheckFileExtName());
									    File ctlFile = new File(ctlfilePath);
									    if(!ctlFile.exists()) {
									    	ctlFile.createNewFile();
									    	OutputStream out = new FileOutputStream(ctlFile);
									    	out.write(sqlldrCtl.getBytes());
									    	out.flush();
									    	out.close();
									    }
									    
									   accessLocal2Ftp.setCtlFileName(ctlFile.getName());
								  }
								  reslutList.add(accessLocal2Ftp);
								  logger.info("Ftp2Local4AccessUnit scan localfile[{}] ok.",dataPath);
							 }catch(Exception e){ 
									logger.error("Ftp2Local4AccessUnit scan localfile["+dataFile.getAbsolutePath()+"] error,serviceName:"+serviceName+",diaptchName="+dispatch.getDispatchName(),e);
							  }
						  }	
					}
				}
				// Set after every dispatch has been tried, even if some paths were missing, so
				// later calls skip the scan.
				bufferFtpFlag = true;
			}catch(Exception e){
				logger.error("Ftp2Local4AccessUnit loadLocalFiles error,",e);
			}finally{
				lock.unlock();
			}
	}
	
	/**
	 * Walks the tree depth first and adds each file with the given extension whose name matches
	 * the code pattern; an unreadable directory has null children and is skipped.
	 */
	private void recursionGetFiles(File file,List<File>files,String dataFileExtName,String fileCodePrefix){
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    recursionGetFiles(child,files,dataFileExtName,fileCodePrefix);
                }
            }
        } else {
            String fileName = file.getName();
            if(fileName.endsWith(dataFileExtName)){
            	// The code is put into the pattern as is, so regex characters in it act as regex;
            	// a name matches when it starts with the code followed by "_" and at least four digits.
            	String sortReg = fileCodePrefix+"{1}_\\d{4}\\S+";
            	Pattern p = Pattern.compile(sortReg);
    			Matcher m = p.matcher(fileName);
    			// lookingAt only anchors at the start of the name, and the pattern also needs at
    			// least one more non-whitespace character after the four digits.
    			if(m.lookingAt()){
                     files.add(file);
    			} 
            }
        }
    }
	
	
	
	/**
	 * Checks the same pattern with find, which accepts a match anywhere in the name, unlike the
	 * lookingAt check used in recursionGetFiles, and prints the result to standard error.
	 */
	public static void main(String[] args) {
		String filename = "TRAFFICA_FHO_XX_2020040716_20200407163406_10.224.233.95_172.30.189.18_232.dat";
		String bizCode="TRAFFICA_FHO_XX";
		String sortReg = bizCode+"{1}_\\d{4}\\S+";
		Pattern p = Pattern.compile(sortReg);
		Matcher m = p.matcher(filename);
		if(m.find()){
			System.err.println(true);
		}else{
			System.err.println(false);
		}
		
	}
}
