/*
 * Writes incoming access records to local files, optionally compressed with snappy or gzip, then
 * closes and renames those files and sends one notification per closed file over JMS or Kafka.
 * init reads dispatch settings, sender settings, buffer sizes and source metadata. prepare, which
 * must run after init, builds the per-thread maps, senders and codecs. execute writes a batch and
 * then runs collect and sendMessage, while trigger runs only collect and sendMessage. write and
 * collect share maps of open file services keyed by the record's hashCode. A record whose write
 * fails with an AppException goes to a parallel error file under the error-deal path.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.DispatchEntity;
import com.nokia.sai.stream.core.config.biz.access.OutputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.jms.JmsConfig;
import com.nokia.sai.stream.core.config.jms.JmsConfigParser;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfig;
import com.nokia.sai.stream.core.config.msg.KafkaSenderConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AccessLocalInOutEntity;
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
import com.nokia.sai.stream.core.statistics.enums.KeywordEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.statistics.enums.StatusEnum;
import com.nokia.sai.stream.core.support.jms.JmsSenderServiceImpl;
import com.nokia.sai.stream.core.support.jms.entity.MqThemeEntity;
import com.nokia.sai.stream.core.support.kafka.KafkaProducer;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.service.FileOutputServiceCloseBySize;
import com.nokia.sai.stream.inout.service.MessageAccembleService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * One instance holds its own open files, senders and codecs; the non-transient configuration is
 * filled by init and the transient working state is rebuilt by prepare.
 */
public class Local4AccessOutputUnit extends BatchUnit implements MessageHandler,Trigger{

	private static final long serialVersionUID = -8133128855574208626L;


	private static final AppLogger logger = AppLoggerFactory.getLogger(Local4AccessOutputUnit.class);
	/**
	 * Key is service name followed directly by dispatch name, with no separator; every lookup in
	 * this class builds the key the same way, as bizCode plus dispatch name.
	 */
	private HashMap<String,DispatchEntity> dispatchConfigs = new HashMap<String,DispatchEntity>();

	/**
	 * Records with equal hashCode share one open file service, and so one output file, until
	 * collect closes it.
	 */
	private transient Map<Integer, FileOutputServiceCloseBySize> output2localServices;//key: hashCode of the entity
	private transient Map<Integer, FileOutputServiceCloseBySize> output2localErrServices;//key: hashCode of the entity
    /**
     * Holds the second at which each file was opened; closeLocalFile reads it to log how long the
     * file stayed open, then removes it.
     */
    private transient Map<String,Long> costTimes;//key: bizCode|dispatchName|addPath|sliceTime 
    /**
     * Set by doMessage so that the next collect closes every open file whatever its close time;
     * collect clears it at the end of each pass.
     */
    private transient boolean isCloseFile = false;
    /**
     * Id of the thread that ran prepare; it goes into file names and log lines.
     */
    private   long  threadNumber ;
    /**
     * Replaced in prepare by the local host address; it appears in file names and in the "ip"
     * message field.
     */
    private String IP_STR = "127.0.0.1";	
    private Map<String,MetaSourceEntity> metaSourceEntitys;
    /**
     * Scratch list of map keys to remove once iteration is done, since removing from a HashMap
     * while looping over its keySet throws ConcurrentModificationException.
     */
    private List<Integer> keyList;
    private Map<String,KafkaSenderConfig> kafkaSenderConfigs;
    private JmsConfig jmsConfig;
	private transient Map<String,JmsSenderService> jmsSenderMap;
	private transient Map<String,KafkaProducer> kafkaProducers;
	private MessageAccembleService messageAssembleService;
	/**
	 * Same key as dispatchConfigs; only local dispatches with snappy or gzip compression get an
	 * entry, and a missing entry means the file is written uncompressed.
	 */
	private HashMap<String,CompressionCodec> codecs;
	/**
	 * When true, prepare fetches statCollector and write records success or failure statistics for
	 * each record.
	 */
	private boolean statistics_info_log= false;
	private StatCollector statCollector = null;
	/**
	 * Configured values are given in KB and stored here in bytes, e.g. 64 becomes 65536; a
	 * per-dispatch KB setting above zero overrides these.
	 */
	private int fileBufferSize = Constants.ACCESS_OUT_BUFFER_FILE;
	private int snappyBufferSize = Constants.ACCESS_OUT_BUFFER_SNAPPY;
	private int gzipBufferSize = Constants.ACCESS_OUT_BUFFER_GZIP;
	
	@Override
	public void init() throws AppException{
		logger.info("LocalOutputUnit.init()");
		try{
			MetaService metaService = MetaDataResource.getMetaService();
			JmsConfigParser parser = new JmsConfigParser();
			jmsConfig = parser.getConfig(Constants.CONFIG_PATH+"commons/jmsConfig.xml");
			kafkaSenderConfigs = KafkaSenderConfigParser.getConfig();
			if(GlobalConfig.getConfigByKey("statistics.info.log") != null){
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}	
			if(GlobalConfig.getConfigByKey("access.output.file.buffer.size.kb") != null){
				fileBufferSize = Integer.valueOf(GlobalConfig.getConfigByKey("access.output.file.buffer.size.kb"))*1024;
			}	
			if(GlobalConfig.getConfigByKey("access.output.snappy.buffer.size.kb") != null){
				snappyBufferSize = Integer.valueOf(GlobalConfig.getConfigByKey("access.output.snappy.buffer.size.kb"))*1024;
			}	
			if(GlobalConfig.getConfigByKey("access.output.gzip.buffer.size.kb") != null){
				gzipBufferSize = Integer.valueOf(GlobalConfig.getConfigByKey("access.output.gzip.buffer.size.kb"))*1024;
			}	
			
			List<OutputEntity> outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
			Set<String> set = new  HashSet<String>();
			for(OutputEntity outputEntity : outputConfigs){
				for(DispatchEntity dispatchEntity : outputEntity.getDispatchs()){
					String key = outputEntity.getServiceName()+dispatchEntity.getDispatchName();
					dispatchConfigs.put(key, dispatchEntity);
					if(dispatchEntity.getFileSourceCode()!=null && !"".equals(dispatchEntity.getFileSourceCode()) ){
						set.add(dispatchEntity.getFileSourceCode());
					}
				}
			}
			// With no file source codes, metaSourceEntitys stays null; getMessage reads it for
			// CARPO dispatches.
			if(set.size()>0){
				metaSourceEntitys = metaService.getSourceInfo4Access(set);
			}
			
		}catch(Exception e){
			throw new AppException("Local4AccessOutputUnit init error!",e);
		}
	}
	@Override
	public void prepare() throws AppException{
		logger.info("LocalOutputUnit.prepare()");
		try{
			// Recorded once, so later file names carry this id even if another thread runs
			// execute.
			threadNumber =  Thread.currentThread().getId();
			costTimes = new HashMap<String,Long>();
			codecs =  new HashMap<String,CompressionCodec>();
			IP_STR = InetAddress.getLocalHost().getHostAddress().toString();
			keyList = new ArrayList<Integer>();
			output2localServices = new HashMap<>();
			output2localErrServices = new HashMap<>();
			jmsSenderMap = new HashMap<String, JmsSenderService>();
			if(jmsConfig.getProducerList() !=null && jmsConfig.getProducerList().size()>0){
				for(MqThemeEntity config:jmsConfig.getProducerList()){
					JmsSenderService service = new JmsSenderServiceImpl(config);
					jmsSenderMap.put(config.getServiceName(), service);
				}
			}
			kafkaProducers = new HashMap<String, KafkaProducer>();
			// One producer per configured Kafka service name; sendMessage selects among them by
			// the dispatch's kafkaService.
			for(String serviceName:kafkaSenderConfigs.keySet()){
				KafkaProducer service = new KafkaProducer(kafkaSenderConfigs.get(serviceName));
				kafkaProducers.put(serviceName, service);
			}
			messageAssembleService = new MessageAccembleService();
			if(statistics_info_log){
				statCollector = StatCollector.get();
			}
			
			for(String key : dispatchConfigs.keySet()) {
				DispatchEntity dispatchEntity = dispatchConfigs.get(key);
				String type = dispatchEntity.getDispatchType();
				// Only local dispatches get a codec. The data file extension is set on the shared
				// DispatchEntity, so a snappy file is named "...snappy.tmp" while open.
				if("local".equals(type) ) {
					Configuration config = new Configuration();
					if("snappy".equals(dispatchEntity.getCompressType())) {
						dispatchEntity.setDataFileExtName(".snappy");
						Class<?> codecClass = Class.forName( "org.apache.hadoop.io.compress.SnappyCodec" );
						if(dispatchEntity.getSnappyBufferKb() > 0){
							// A per-dispatch setting wins, e.g. snappyBufferKb 256 sets "262144";
							// otherwise the unit-wide byte value is used.
							config.set("io.compression.codec.snappy.buffersize",String.valueOf(dispatchEntity.getSnappyBufferKb()*1024));
						}else{
							config.set("io.compression.codec.snappy.buffersize",String.valueOf(snappyBufferSize));
						}
						codecs.put(key,(CompressionCodec)ReflectionUtils.newInstance(codecClass, config));
					}else if("gzip".equals(dispatchEntity.getCompressType()) ){
						dispatchEntity.setDataFileExtName(".gz");
						Class<?> codecClass = Class.forName( "org.apache.hadoop.io.compress.GzipCodec");
						if(dispatchEntity.getGzipBufferKb() > 0){
							// Gzip reads its buffer from io.file.buffer.size rather than a
							// codec-specific key; the same override order applies.
							config.set("io.file.buffer.size",String.valueOf(dispatchEntity.getGzipBufferKb()*1024));
						}else{
							config.set("io.file.buffer.size",String.valueOf(gzipBufferSize));
						}
						codecs.put(key,(CompressionCodec)ReflectionUtils.newInstance(codecClass, config));
					}
				}
			}
		}catch(Exception e){
			logger.error("Local4AccessOutputUnit prepare error!"+e);
			// Unlike init, prepare logs the error before wrapping it.
			throw new AppException("Local4AccessOutputUnit prepate() err!",e);
		}		
	}

	@Override
	public Collection<?> execute(Collection<?> datas) {
        try{
        	for(Object obj:datas){
        		AccessLocalInOutEntity localOutEntity = (AccessLocalInOutEntity)obj;
        		write(localOutEntity);
        	}
        	sendMessage(collect());
        }catch(Exception e){
        	logger.error("Local4AccessOutputUnit excute exception:",e);
        }
		return null;
	}
	/**
	 * Appends one record to the file service for its hashCode, opening a new temporary file on
	 * first use. The service's bizCode is "bizCode|dispatchName|addPath", which closeLocalFile
	 * later splits into three parts to rebuild the path. Only an AppException from opening or
	 * writing sends the record to the error file. That happens only when errorDealPath is set, and
	 * failure statistics are recorded either way.
	 */
	private void write(AccessLocalInOutEntity localOutEntity){
		
		String filename = "";
		DispatchEntity fileOutputerConfig = null;
    	int hashCode = localOutEntity.hashCode();
    	try{//处理正常文件
    		fileOutputerConfig = dispatchConfigs.get(localOutEntity.getBizCode()+localOutEntity.getDispatherName());
    		if(!output2localServices.containsKey(hashCode)) {
    			// The name prefix is exCounterCode unless datafilePrefix is non-empty.
    			String fileCode = fileOutputerConfig.getExCounterCode();
    			if(fileOutputerConfig.getDatafilePrefix() != null && !"".equals(fileOutputerConfig.getDatafilePrefix()) ){
    				fileCode = fileOutputerConfig.getDatafilePrefix();
    			}
    			//生成临时文件名
    			filename = getOutputFileName(fileOutputerConfig.getDataFileExtName(),fileCode,localOutEntity.getSliceTimeStr());
    			//生成FileOutputService
    			Writer writer = getLocalWriter(localOutEntity.getBizCode(),localOutEntity.getAddPath(),filename,fileOutputerConfig);
    			StringBuilder sb = Constants.getLocalStringBuilder();
    			sb.append(localOutEntity.getBizCode()).append("|")
    				.append(localOutEntity.getDispatherName()).append("|")
    				.append(localOutEntity.getAddPath()).append("|").
    					append(localOutEntity.getSliceTimeStr());
				// The slice time is parsed with Long.valueOf below, and closeLocalFile rebuilds
				// this key from that long. The keys match only when sliceTimeStr prints back
				// unchanged as a long, so a plain decimal without leading zeros or sign.
				String timekey= sb.toString();
				// Stored in seconds, matching the seconds closeLocalFile subtracts from.
				costTimes.put(timekey,TimerUtil.currentTimeMillis/1000);
				sb.setLength(0);
				sb.append("service:").append(localOutEntity.getBizCode()).append(" ")
    					.append(fileOutputerConfig.getLocalPath()).append("/")
    					.append(localOutEntity.getAddPath()).append("/").append(filename)
    					.append(" start id:").append(threadNumber).append(" dispatch:")
    					.append(fileOutputerConfig.getDispatchName());
    			String info = sb.toString();
    			sb.setLength(0);
				logger.info(info);
				FileOutputServiceCloseBySize localOutputService = null;
				int model = fileOutputerConfig.getTimeoutModel();
				sb.append(localOutEntity.getBizCode()).append("|")
					.append(localOutEntity.getDispatherName()).append("|")
					.append(localOutEntity.getAddPath());
				String bizCode = sb.toString();
				sb.setLength(0);
				// Only timeout models 1 and 2 are passed to the service; any other value uses the
				// constructor without a model.
				if(model==1 || model==2){
					localOutputService = new FileOutputServiceCloseBySize(bizCode, Long.valueOf(localOutEntity.getSliceTimeStr()),
							filename,writer,fileOutputerConfig.getFileMaxDatasize(),
							fileOutputerConfig.getTimeout(),model);
				}else{
					localOutputService = new FileOutputServiceCloseBySize(bizCode, Long.valueOf(localOutEntity.getSliceTimeStr()),
							filename ,writer,fileOutputerConfig.getFileMaxDatasize(),
							fileOutputerConfig.getTimeout());
				}
    			output2localServices.put(hashCode,localOutputService );
    		}
    		//从output2localServices获取FileOutputService，然后输出到本地文件
    		FileOutputServiceCloseBySize localOutputService = output2localServices.get(hashCode);
    		// Kept so that a later write failure logs, and names the error file after, the open
    		// file's temporary name.
    		filename = localOutputService.getFileName();
    		localOutputService.write(localOutEntity.getData().toString());
    		if(statistics_info_log){
				doLogStats(localOutEntity.getBizCode(),localOutEntity.getDispatherName(),
						StatusEnum.success.name(),localOutEntity.getSliceTimeStr(),
						localOutEntity.getData().length(),localOutEntity.getDataType());
			}
        }catch(AppException e){//处理异常文件，输出
        	logger.error(localOutEntity.getBizCode()+" write localFile error, file:"+filename,e);
        	try{
        		if(fileOutputerConfig.getErrorDealPath()!=null && !"".equals(fileOutputerConfig.getErrorDealPath()) ){
        			if(!output2localErrServices.containsKey(hashCode)){
        				Writer writer = getWriter(filename,localOutEntity.getBizCode(),fileOutputerConfig);
        				FileOutputServiceCloseBySize errOutputService = 
        						new FileOutputServiceCloseBySize(localOutEntity.getBizCode()+"|"+localOutEntity.getDispatherName(),
        								localOutEntity.getSliceTime(),filename ,writer,fileOutputerConfig.getFileMaxDatasize(),
        								fileOutputerConfig.getTimeout());
        				output2localErrServices.put(hashCode, errOutputService);
        			}	
        			FileOutputServiceCloseBySize errOutputService =  output2localErrServices.get(hashCode);
        			errOutputService.write(localOutEntity.getData().toString());
        		}
        		// Failure statistics are kept even when there is no error path and the record is
        		// only logged.
        		if(statistics_info_log){
    				doLogStats(localOutEntity.getBizCode(),localOutEntity.getDispatherName(),
    						StatusEnum.fail.name(),localOutEntity.getSliceTimeStr(),
    						localOutEntity.getData().length(),localOutEntity.getDataType());
    			}
        	}catch(AppException e1){
        		logger.error(localOutEntity.getBizCode()+"write errorDealFile error, file:"+filename, e1);
        	}	
        }
	}
	
	/**
	 * Builds "prefix_slice_now_ip_thread" plus the extension and ".tmp", where now is the current
	 * time in day14_format. For example, prefix C, slice S and extension ".gz" give
	 * "C_S_<now>_<ip>_<thread>.gz.tmp". The trailing ".tmp" marks the file as still open until
	 * closeLocalFile renames it.
	 */
	private String getOutputFileName(String fileExtName,String serviceName,String sliceTime){
		StringBuilder sb = Constants.getLocalStringBuilder();
		sb.append(serviceName).append("_")
		  .append(sliceTime).append("_")
		  .append(DateTimeUtil.day14_format.get().format(new Date())).append("_")
		  .append(IP_STR).append("_")
		  .append(threadNumber)
		  .append(fileExtName).append(".tmp");
		return sb.toString();
	}
	
	/**
	 * Creates localPath/addPath if needed and opens a new file there, replacing any file of that
	 * name. The stream goes through the dispatch's codec when one exists and is then wrapped in a
	 * buffered writer. The charset is the dispatch code when it is not blank, otherwise the
	 * platform default. On any failure the raw stream is closed and an AppException naming the
	 * file is thrown.
	 */
	private Writer getLocalWriter(String serviceName,String addPath,String fileName,DispatchEntity fileOutputerConfig) throws AppException{
		BufferedWriter bw = null;
		File dir = new File(fileOutputerConfig.getLocalPath()+"/"+addPath);
		String fileCode = fileOutputerConfig.getCode();
		// The result of mkdirs is not checked; if the folder is still missing, opening the stream
		// fails and becomes an AppException.
		if(!dir.exists()){
			dir.mkdirs();
		}
		// The buffer is counted in chars by BufferedWriter, e.g. fileBufferKb 8 gives 8192.
		int buffer = fileOutputerConfig.getFileBufferKb();
		if( buffer > 0 ){
			buffer  = buffer * 1024;
		}else{
			buffer = fileBufferSize;
		}
		
		FileOutputStream fos = null;
		try{
			String file = fileOutputerConfig.getLocalPath()+"/"+addPath+"/"+fileName;
			fos = new FileOutputStream(new File(file));
			CompressionCodec codec = codecs.get(serviceName+fileOutputerConfig.getDispatchName());
			if(codec != null) {
				Compressor compresssor = codec.createCompressor();
				CompressionOutputStream out = codec.createOutputStream(fos, compresssor);
				if(fileCode!= null && !"".equals(fileCode.trim())){
					// An unknown charset name throws UnsupportedEncodingException, which the catch
					// below turns into an AppException.
					bw = new BufferedWriter(new OutputStreamWriter(out,fileCode),buffer);
				}else{
					bw = new BufferedWriter(new OutputStreamWriter(out),buffer);
				}
			}else{
				if(fileCode!= null && !"".equals(fileCode.trim())){
					bw = new BufferedWriter(new OutputStreamWriter(fos,fileCode),buffer);
				}else{
					bw = new BufferedWriter(new OutputStreamWriter(fos),buffer);
				}
			}
			logger.info("write localFile "+file+" start...");
			return bw;
		}catch(Exception e){
			if(fos != null){
				try{
					fos.close();
				}catch(Exception e1){
					logger.error("close localFile stream error,file:"+fileName,e1);
				}
			}
			throw new AppException(fileName,e);
		}
	}
	
	/**
	 * Opens an error file directly in errorDealPath with no compression, the default buffer and
	 * the platform charset; the folder is created first if missing.
	 */
	private Writer getWriter(String fileName,String serviceName,DispatchEntity fileOutputerConfig) throws AppException{
		BufferedWriter bw =null;
		File dir = new File(fileOutputerConfig.getErrorDealPath());
		if(!dir.exists()){
			dir.mkdirs();
		}
		try{
			logger.info("write errorDealFile "+fileOutputerConfig.getErrorDealPath()+"/"+fileName+" start...");
			bw=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(fileOutputerConfig.getErrorDealPath()+"/"+fileName)))); 
			return bw;
		}catch(Exception e){
			throw new AppException(fileName,e);
		}		
	}

	/**
	 * Closes every normal and error file whose close time has passed (now in seconds) or every
	 * file at all when isCloseFile is set. It returns one message map per normal file that was
	 * closed and renamed. If getMessage fails, that file is already closed and renamed but no
	 * message is produced for it.
	 */
	private List<Map<String,String>> collect(){
		List<Map<String,String>> resultMsgs = new ArrayList<Map<String,String>>();
		for(int hashCode:output2localServices.keySet()){
    		FileOutputServiceCloseBySize outputService =  output2localServices.get(hashCode);
    		if(outputService.isCloseTime(TimerUtil.currentTimeMillis/1000) || isCloseFile){
		    	try {
					// Queued for removal even if closing fails, because the writer is closed by then.
		    		keyList.add(hashCode);
		    		String filename = closeLocalFile(outputService);
					resultMsgs.add(getMessage(outputService,filename));  
				}catch (AppException e) {
					logger.error("close localFile AppException!",e);
				}
    		}
		}
    	// Removal happens only after the loop above, because removing during keySet iteration
    	// would throw.
    	for( Integer hashCode:keyList){
    		output2localServices.remove(hashCode);
    	}
    	keyList.clear();
    	for( Integer key:output2localErrServices.keySet()){
    		FileOutputServiceCloseBySize outputService =  output2localErrServices.get(key);
    		if(outputService.isCloseTime(TimerUtil.currentTimeMillis/1000) || isCloseFile){
    			try {
					closeErrFile(outputService);
					// Unlike normal files, an error file is dropped from the map only after a
					// successful close, so a failed close stays and is checked again on the next
					// collect.
					keyList.add(key);
				} catch (AppException e) {
					logger.error("close errorDealFile AppException!",e);
				}
    		}
    	}    	   	
    	for( Integer key:keyList){
    		output2localErrServices.remove(key);
    	}
    	keyList.clear();
    	// The close request covers a single pass, so new files opened afterwards follow their own
    	// close time.
    	isCloseFile = false;
    	return resultMsgs;
	}
	
    /**
     * Closes the writer, renames localPath/addPath/name.tmp to the same path without its last
     * extension, and logs lines, size and seconds open. When the dispatch asks for it, an empty
     * check file is created beside the data file. Returns the final full path. Every failure is
     * wrapped in an AppException naming the temporary file.
     */
    private String closeLocalFile(FileOutputServiceCloseBySize outputService) throws AppException{
    	String serviceName ="";
    	String dispatchName ="";
    	String srcFile = "";
    	try{
    		// The bizCode must hold three "|"-separated parts, service, dispatch and addPath, as
    		// write builds it.
    		String[] sdp = StringUtil.split(outputService.getBizCode(),"|");
            serviceName = sdp[0];
            dispatchName = sdp[1];
            DispatchEntity dispatchConfig = dispatchConfigs.get(serviceName+dispatchName);
            srcFile = dispatchConfig.getLocalPath()+"/"+sdp[2]+"/"+outputService.getFileName();
            // strip the ".tmp" suffix from the full path
            String fileName = srcFile.substring(0,srcFile.lastIndexOf("."));
            outputService.close4Access();
            // If no start time exists under this key, unboxing the null throws after the writer is
            // already closed, and the close is reported as an AppException.
            long costt = TimerUtil.currentTimeMillis/1000 - costTimes.get(outputService.getBizCode()+"|"+outputService.getSliceTime());
            costTimes.remove(outputService.getBizCode()+"|"+outputService.getSliceTime());         
            // renameTo reports failure only by returning false, so it is turned into an exception
            // here.
            if(!new File(srcFile).renameTo(new File(fileName))){
            	throw new IOException("rename localFile error,file:"+srcFile);
            }
			logger.info("service:"+serviceName+" "+fileName+" done count:"+outputService.getCurrentLines()+
					 " size:"+outputService.getCurrentSize()+" cost:"+costt +" id:" + threadNumber
					 + " dispatch:"+dispatchName);
			// The check file name is the final name cut at its last dot plus checkFileExtName.
			// With a data extension such as ".gz", the cut removes that extension; the file is
			// created with no content.
			if(dispatchConfig.isSendCheckFile()){//如果发送检查文件
				BufferedWriter bw = null; 
				try{			
    				bw=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(fileName.substring(0,
    						fileName.lastIndexOf("."))+dispatchConfig.getCheckFileExtName())))); 
    				bw.flush();
    				bw.close();
    		    }catch(Exception e){
    		    	throw new AppException("write checkFile error,file:"+fileName.substring(0,fileName.lastIndexOf(".")) +dispatchConfig.getCheckFileExtName(),e);
    		    }				
			}
			return fileName;
    	}catch(Exception e){
    	   throw new AppException("Local4AccessOutputUnit closeLocalFile  error,file="+srcFile,e);
       	}
    }


    /**
     * Closes an error file and renames it to drop its last extension, ".tmp". A failed close is
     * only logged and the rename is still attempted. The rename result is not checked, so the
     * success log line is written in either case.
     */
    private void closeErrFile(FileOutputServiceCloseBySize outputService) throws AppException{
    	try{
    		outputService.close4Access();
        }catch(Exception e1){
           logger.error("Local4AccessOutputUnit closeErrFile  error,",e1);
        }
        String[] sdp = StringUtil.split(outputService.getBizCode(),"|");
        DispatchEntity dispatchConfig = dispatchConfigs.get(sdp[0]+sdp[1]);
        String fileName = dispatchConfig.getErrorDealPath()+"/"+
        		outputService.getFileName().substring(0,outputService.getFileName().lastIndexOf("."));
        new File(dispatchConfig.getErrorDealPath()+"/"+outputService.getFileName()).renameTo(new File(fileName));
		logger.info("write errorDealFile "+ fileName + " success...");
    }


	/**
	 * Builds the notification fields for one closed file from its service and the dispatch
	 * settings. When a check file is sent, "fileName" becomes the check file's name. The
	 * sendMessage setting chooses how sliceTime, createTime and fileSourceId are filled. For
	 * CARPO, "fileName" is replaced by exCounterCode and fileSourceId comes from the source
	 * metadata loaded in init. Any other setting leaves those three fields unset. Failures are
	 * wrapped with the full name.
	 */
	private Map<String,String> getMessage(FileOutputServiceCloseBySize outputService,String fullName) throws AppException{
    	try{
	    	String[] sdp = StringUtil.split(outputService.getBizCode(),"|");
	        DispatchEntity dispatchConfig = dispatchConfigs.get(sdp[0]+sdp[1]);
	        String fileName = fullName.substring(fullName.lastIndexOf("/")+1);
	        if(dispatchConfig.isSendCheckFile()){
	        	fileName = fileName.substring(0,fileName.lastIndexOf("."))+dispatchConfig.getCheckFileExtName();
	        }	
			Map<String,String> message = new HashMap<String,String>();
			message.put("rowNumber", outputService.getCurrentLines()+"");
			message.put("fullName", fullName);
			message.put("sliceType",dispatchConfig.getSliceTimeType());//切片类型
			message.put("ip", IP_STR);
			message.put("fileName",fileName);//文件名
			message.put("bizCode",sdp[0]);//业务编码
			message.put("fieldSeparator",dispatchConfig.getFieldSeparator());//字段分隔符
			message.put("fileSize",BigDecimal.valueOf(outputService.getCurrentSize()).toString());//文件大小
			message.put("compressType",dispatchConfig.getCompressType());//压缩类型
			message.put("fileType","csv");//原始文件的类型
			message.put("fieldWrapper",dispatchConfig.getFieldWrapper()==null?"":dispatchConfig.getFieldWrapper());//字段包装符
			message.put("code",dispatchConfig.getCode()==null?"":dispatchConfig.getCode());//文件编码
			// pad the slice time to 14 digits (yyyyMMddHHmmss)
			String sliceTime = outputService.getSliceTime()+"";
			// For example, a 10-digit slice time gets four zeros appended before parsing.
			for(int i = sliceTime.length();i<14;i++){
				sliceTime = sliceTime + "0";
			}
            // A null sendMessage setting throws here and is wrapped below.
            if(dispatchConfig.getSendMessage().equalsIgnoreCase("CARPO")){
				message.put("fileName",dispatchConfig.getExCounterCode());
				message.put("sliceTime",DateTimeUtil.time_format.get().format(DateTimeUtil.day14_format.get().parse(sliceTime)));
				message.put("createTime",DateTimeUtil.time_format.get().format(new Date()));
				message.put("fileSourceId",metaSourceEntitys.get(dispatchConfig.getFileSourceCode()).getOid()+"");
			}else if(dispatchConfig.getSendMessage().equalsIgnoreCase("LOACH")){
				message.put("sliceTime",outputService.getSliceTime()+"");
				message.put("createTime",DateTimeUtil.day14_format.get().format(new Date()));
				message.put("fileSourceId",dispatchConfig.getFileSourceCode());
			}else if(dispatchConfig.getSendMessage().equalsIgnoreCase("ETL")){
				message.put("sliceTime",DateTimeUtil.time_format.get().format(DateTimeUtil.day14_format.get().parse(sliceTime)));
				message.put("createTime",DateTimeUtil.time_format.get().format(new Date()));
				message.put("fileSourceId",dispatchConfig.getFileSourceCode());
			}
            message.put("dispatchName",sdp[1]);
	        return message;
		}catch(Exception e){
			throw new AppException("Local4AccessOutputUnit getMessage error,file:"+fullName,e);
		}
    }
    
    /**
     * For each message, sends one notification per entry of the dispatch's sendMessageArray. ETL
     * is matched case-sensitively and sends XML over the JMS sender named by jmsService. CARPO
     * sends XML, and LOACH a plain string, through the Kafka producer named by kafkaService, on
     * the same topic and keyed by the full file path. A missing sender is logged and skipped. A
     * failing message does not stop the rest; the last failure is rethrown after all messages are
     * tried.
     */
    public void sendMessage(List<Map<String,String>> resultMsgs ) throws AppException{
    	String msg = "";
    	Exception failure = null;
	    for(Map<String,String> message : resultMsgs ){
    	try{
	    		String serviceName = message.get("bizCode");
	    		String dispatchName = message.get("dispatchName");
	    		DispatchEntity dispatchEntity = dispatchConfigs.get(serviceName+dispatchName);
	    		if(dispatchEntity.getSendMessageArray()!=null && dispatchEntity.getSendMessageArray().length>0){
	    			for(String messageType: dispatchEntity.getSendMessageArray()){
	    				if(messageType.equals("ETL")){//处理发送加工的消息	
	    					msg = messageAssembleService.getXmlMsg(message);
	    					logger.info("send MQ message:"+msg);
	    					JmsSenderService jmsService = jmsSenderMap.get(dispatchEntity.getJmsService());
	    					if(jmsService!=null){
	    						jmsService.sendMessage(msg);
	    					}else{
	    						logger.error("Local4AccessOutputUnit sendMessage error,jmsService is null,please check,serviceName={},dispatchName={}",serviceName,dispatchName);
	    					}
	    				}
	    				if(messageType.equals("CARPO")){//处理发送数据CARPO的消息	
	    					msg = messageAssembleService.getXmlMsg4Carpo(message);
	    					logger.info("send CARPO message:"+msg);	
	    					KafkaProducer kfkProducer = kafkaProducers.get(dispatchEntity.getKafkaService());
	    					if(kfkProducer!=null){
	    						kfkProducer.send(dispatchEntity.getKafkaTopic(), message.get("fullName"), msg);
	    					}else{
	    						logger.error("Local4AccessOutputUnit sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",serviceName,dispatchName);
	    					}
	    				}
	    				if(messageType.equals("LOACH")){//处理发送数据LOACH的消息	
	    					msg = messageAssembleService.getStrMsg(message);
	    					logger.info("send LOACH message:"+msg);	
	    					KafkaProducer kfkProducer = kafkaProducers.get(dispatchEntity.getKafkaService());
	    					if(kfkProducer!=null){
	    						kfkProducer.send(dispatchEntity.getKafkaTopic(), message.get("fullName"), msg);
	    					}else{
	    						logger.error("Local4AccessOutputUnit sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",serviceName,dispatchName);
	    					}
	    				}				
	    			}	
	    		}
    	}catch(Exception e){
    		logger.error("Local4AccessOutputUnit sendMessage exception:",e);
    		failure = e;
    	}
	    	}
    	if(failure != null){
    		throw new AppException("Local4AccessOutputUnit sendMessage exception:",failure);
    	}
    }
    
	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		sendMessage(collect());		
	}

	@Override
	public void doMessage(MessageEntity message) throws AppException {
		if("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())
				&& "close".equalsIgnoreCase(message.getMessage())){
			isCloseFile  = true;
		}
		if("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())
				&& "close:kafka".equalsIgnoreCase(message.getMessage())){
			closeKafkaProducer();
		}
	}
	/**
	 * Closes every producer but leaves them in the map; an exception stops the loop and is logged,
	 * so later producers stay open.
	 */
	public void closeKafkaProducer(){
		try{
			if(kafkaProducers!=null && kafkaProducers.size() > 0){
				for(KafkaProducer producer : kafkaProducers.values()){
					producer.close();
				}
			}
			logger.info("Local4AccessOutputUnit close kafka success!");
		}catch(Exception e){
			logger.error("Local4AccessOutputUnit close kafka error,",e);
        }
	}
	/**
	 * Adds one row and the record size to the "out" statistics under a five-field dimension key:
	 * service, dispatch, status, slice time and keyword. If one of the two doCollect calls returns
	 * a non-null map (the rows call is checked first), each of its dimensions with exactly five
	 * fields is turned into a log entry. The "out" statistics are then cleared. A field containing
	 * "`^" would change the count and that dimension is only logged. Errors are logged and never
	 * thrown.
	 */
	private void doLogStats(String serviceName,String dispatchName,String status,String sliceTimeStr,Object size,int keywd){
		try{
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append(serviceName).append("`^").append(dispatchName)
				.append("`^").append(status)
				.append("`^").append(sliceTimeStr).append("`^");
			// A keyword of 1 marks the record as redo, and any other value as org. The dimension
			// key holds five "`^"-separated fields, which the split below relies on.
			if(keywd == 1){
				sb.append(KeywordEnum.redo.name());
			}else{
				sb.append(KeywordEnum.org.name());
			}
			String dimKey = sb.toString();
			Map<String,Map<String,Object>> map = 
					statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.rows.name(), 1L);
			if(map == null){
				map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(), size);
			}else{
				statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(), size);	
			}
			if(map!= null && !map.isEmpty()){
				for(String dim : map.keySet()){
					String[] dims = StringUtil.split(dim, "`^");
					if(dims.length ==5){
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.canal.name());
						logStats.setService(dims[0]);
						logStats.setSubservice(dims[1]);
						logStats.setMedia(MediaEnum.local.name());
						logStats.setAction(ActionEnum.output.name());
						logStats.setStatus(dims[2]);
						logStats.setSlicetime(dims[3]);
						logStats.setKeyword(dims[4]);
						logStats.putDimVal(IndexEnum.rows.name(), rows);
						logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
						// sizeMB receives the same value as sizebytes.
						logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						statCollector.collect(logStats);
					}else{
						logger.error("Local4AccessOutputUnit doLogStats error,dimVal="+dim+",the dimVals is not match service,dispatch,status!");
					}
				}
				statCollector.clearByKey(StatsIDEnum.out.name());
			}
		}catch(Exception e){
			logger.error("Local4AccessOutputUnit doLogStats error,serviceName="+serviceName
					+",dispatchName="+dispatchName+",status="+status,e);
		}
	}
}
