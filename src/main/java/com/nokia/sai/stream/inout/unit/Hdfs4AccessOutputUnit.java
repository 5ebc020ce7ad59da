/*
 * Writes batches of access records into per-slice files on HDFS, then closes, renames and
 * announces them. init loads configuration and must run before prepare, which builds the HDFS
 * clients, codecs, dispatch lookups and message senders from it. execute hands each record to
 * write, which opens or reuses a buffered, optionally compressed writer keyed by service,
 * dispatch, added path and slice time, and diverts the record to a local error file when HDFS
 * cannot be used. collect runs after each batch and on trigger: it closes files that are due or
 * force-closed and renames them from their temporary names, and sendMessage announces the HDFS
 * ones over JMS or Kafka.
 */
package com.nokia.sai.stream.inout.unit;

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
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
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
import com.nokia.sai.stream.core.support.hdfs.HdfsOperator;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * A batch unit that also reacts to close messages and timer triggers. The maps of open files, JMS
 * senders and Kafka producers are transient and are created in prepare, while configuration lists
 * and maps are loaded in init.
 */
public class Hdfs4AccessOutputUnit extends BatchUnit implements MessageHandler, Trigger {
	private static final long serialVersionUID = -5077711602477856137L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(Hdfs4AccessOutputUnit.class);
	/**
	 * HDFS configurations by HDFS service name; a dispatch's getHdfsService value selects one here
	 * and the matching client in hdfsOperators.
	 */
	private Map<String, HdfsConfig> hdfsConfigs;
	private List<OutputEntity> outputConfigs;
	/**
	 * Holds only dispatches of type hdfs, keyed by serviceName + dispatchName with no separator;
	 * write, closeFile, closeErrFile, getMessage and sendMessage rebuild this key from the parts
	 * of their own bizCode.
	 */
	private HashMap<String, DispatchEntity> dispatchConfigs;
	/**
	 * Snappy or gzip codec per dispatch, under the same key as dispatchConfigs; a dispatch with no
	 * entry here is written uncompressed.
	 */
	private HashMap<String, CompressionCodec> codecs;
	/**
	 * Open HDFS files keyed bizCode|dispatcher|addPath|sliceTimeStr, so each slice of each added
	 * path gets its own file until collect closes it and removes the entry.
	 */
	private transient Map<String, FileOutputServiceCloseBySize> output2HdfsServices;
	/**
	 * Open local error files under the same keys as the HDFS map; an entry is created only when a
	 * record is diverted.
	 */
	private transient Map<String, FileOutputServiceCloseBySize> output2localServices;
	/**
	 * Set by a close message and cleared at the end of the next collect, which closes every open
	 * file while it is set.
	 */
	private transient boolean isCloseFile = false;
	/**
	 * Id of the thread that ran prepare; it goes into each file name beside the host IP, so names
	 * made by different threads differ.
	 */
	private long threadNumber;
	/**
	 * Replaced by the local host address in prepare; it appears in file names and in each
	 * notification's ip field.
	 */
	private String IP_STR = "127.0.0.1";
	private Map<String, HdfsOperator> hdfsOperators;
	private Map<String, MetaSourceEntity> metaSourceEntitys;
	/**
	 * Client of the dispatch currently being handled: write and closeFile set it before use, and
	 * getHdfsWriter and the check-file write read it, so those calls depend on it having been set
	 * first for the same dispatch.
	 */
	private HdfsOperator hdfsOperator;
	
	private Map<String, KafkaSenderConfig> kafkaSenderConfigs;
	private JmsConfig jmsConfig;
	/**
	 * Keyed by each JMS producer's service name and matched against a dispatch's jmsService.
	 */
	private transient Map<String, JmsSenderService> jmsSenderMap;
	/**
	 * Keyed by Kafka sender config name and matched against a dispatch's kafkaService.
	 */
	private transient Map<String, KafkaProducer> kafkaProducers;
	
	private MessageAccembleService messageAssembleService;
	/**
	 * Default buffer sizes in bytes; init replaces each with a positive KB setting times 1024, and
	 * a dispatch's own positive KB value overrides them per file.
	 */
	private int fileBufferSize = Constants.ACCESS_OUT_BUFFER_FILE;
	private int snappyBufferSize = Constants.ACCESS_OUT_BUFFER_SNAPPY;
	private int gzipBufferSize = Constants.ACCESS_OUT_BUFFER_GZIP;
	private boolean statistics_info_log = false;
	/**
	 * Stays null unless statistics.info.log is true; doLogStats is only called under that flag.
	 */
	private StatCollector statCollector = null;
	/**
	 * When true, files close by the dispatch's redo timeout and redo model instead of the normal
	 * ones.
	 */
	private boolean redoFlag = false;
	

	@Override
	public void setParams(List<ParamDefConfig> params){
		try{
			// Only a parameter named redoFlag is read, compared case-insensitively after trimming;
			// any exception while reading resets it to false and is logged, not thrown.
			if (params == null) return;
			for( ParamDefConfig param : params){
				if("redoFlag".equalsIgnoreCase(param.getParamName().trim())) redoFlag = Boolean.parseBoolean(param.getParamValue().trim());
			}
		}catch(Exception e){
			redoFlag = false;
			logger.error("Hdfs4AccessOutputUnit getParams error,",e);
		}
	}
	
	/**
	 * Loads configuration only; prepare reads outputConfigs, hdfsConfigs, jmsConfig and
	 * kafkaSenderConfigs, so this must run first. Any failure, including a non-numeric size
	 * setting, becomes an AppException.
	 */
	@Override
	public void init() throws AppException {
		logger.info("Hdfs4AccessOutputUnit.init()");
		try {
			MetaService metsws = MetaDataResource.getMetaService();
			if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}
			// Each size setting is in KB and applied only when positive: 256 becomes 262144 bytes,
			// while 0 or a negative value keeps the Constants default.
			if (GlobalConfig.getConfigByKey("access.output.file.buffer.size.kb") != null) {
				int fSize = Integer.valueOf(GlobalConfig.getConfigByKey("access.output.file.buffer.size.kb"));
				if(fSize > 0) {
					fileBufferSize = fSize * 1024;
				}
			}
			if (GlobalConfig.getConfigByKey("access.output.snappy.buffer.size.kb") != null) {
				int sSize = Integer.valueOf(GlobalConfig.getConfigByKey("access.output.snappy.buffer.size.kb"));
				if(sSize > 0) {
					snappyBufferSize = sSize * 1024;
				}
			}
			if (GlobalConfig.getConfigByKey("access.output.gzip.buffer.size.kb") != null) {
				int gSize = Integer.valueOf(GlobalConfig.getConfigByKey("access.output.gzip.buffer.size.kb"));
				if(gSize > 0) {
					gzipBufferSize = gSize * 1024;
				}
			}
			
			outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
			hdfsConfigs = HdfsConfigParser.getInstance().getConfig();
			JmsConfigParser parser = new JmsConfigParser();
			jmsConfig = parser.getConfig(Constants.CONFIG_PATH + "commons/jmsConfig.xml");
			kafkaSenderConfigs = KafkaSenderConfigParser.getConfig();
			
			// Collects the distinct file source codes of hdfs dispatches so their metadata comes
			// back in one call; with none, metaSourceEntitys stays null, and getMessage reads it
			// for CARPO messages.
			Set<String> set = new HashSet<String>();
			for(OutputEntity outConfig : outputConfigs){
				for( DispatchEntity dispatch : outConfig.getDispatchs()){
					if("hdfs".equals(dispatch.getDispatchType()) && (dispatch.getFileSourceCode() != null && !"".equals(dispatch.getFileSourceCode()))){
						set.add(dispatch.getFileSourceCode());
					}
				}
			}
			if(set.size() > 0){
				metaSourceEntitys = metsws.getSourceInfo4Access(set);
			}
		} catch (Exception e) {
			throw new AppException("AccessFileInput get datasourceService ws err!",e);
		}
	}

	/**
	 * Builds the per-thread working state from what init loaded; any failure, such as a dispatch
	 * naming an unknown HDFS service, aborts with AppException.
	 */
	@Override
	public void prepare() throws AppException {
		logger.info("Hdfs4AccessOutputUnit.prepare()");
		try {
			threadNumber = Thread.currentThread().getId();
			this.dispatchConfigs = new HashMap<String, DispatchEntity>();
			this.codecs= new HashMap<String, CompressionCodec>();
			IP_STR = InetAddress.getLocalHost().getHostAddress().toString();
			this.output2HdfsServices = new HashMap<String, FileOutputServiceCloseBySize>();
			this.output2localServices = new HashMap<String, FileOutputServiceCloseBySize>();

			//初始化每个hdfsService的client
			this.hdfsOperators = new HashMap<String, HdfsOperator>();
			// One HdfsOperator per configured HDFS service; dispatches that name the same service
			// share it.
			Iterator iter = this.hdfsConfigs.entrySet().iterator();
			while (iter.hasNext()) {
			    Map.Entry entry = (Map.Entry) iter.next();
			    hdfsOperators.put(entry.getKey().toString(),new HdfsOperator((HdfsConfig)entry.getValue()));
			}
			
			for(int i=0; i<outputConfigs.size(); i++){
				OutputEntity outputEntity = outputConfigs.get(i);
				for(int j =0; j<outputEntity.getDispatchs().size(); j++){
					DispatchEntity dispatchEntity = outputEntity.getDispatchs().get(j);
					// Same separator-free key that write and the close and message methods look
					// up.
					String key = outputEntity.getServiceName() + dispatchEntity.getDispatchName();
					String type = dispatchEntity.getDispatchType();
					//初始化serviceName+dispatchName所对应的hdfsOperater
		    		if("hdfs".equals(type)){
		    			HdfsOperator hdfsOperater = hdfsOperators.get(dispatchEntity.getHdfsService());
		    			if(null == hdfsOperater){
		    				throw new AppException("Get hdfs service:"+dispatchEntity.getHdfsService()+" fail,please check hdfsService config!");
		    			}
		    			// A copy of the client's Hadoop configuration, so the buffer size set for
		    			// one dispatch's codec does not alter the shared client or other
		    			// dispatches.
		    			Configuration config = new Configuration(hdfsOperater.getConfig());
		    			// Besides picking the codec, the compress type sets the extension that
		    			// getOutputFileName puts before .tmp; any other type keeps the configured
		    			// extension and adds no codec.
		    			if("snappy".equals(dispatchEntity.getCompressType())){
		    				dispatchEntity.setDataFileExtName(".snappy");
			    			Class<?> codecClass = Class.forName("org.apache.hadoop.io.compress.SnappyCodec");
			    			//压缩时需要设置缓存大小
			    			if(dispatchEntity.getSnappyBufferKb() > 0) {
			    				// A dispatch snappyBufferKb of 64 sets 65536 bytes; 0 falls back
			    				// to snappyBufferSize.
			    				config.set("io.compression.codec.snappy.buffersize", String.valueOf(dispatchEntity.getSnappyBufferKb()*1024));
			    			} else {
			    				config.set("io.compression.codec.snappy.buffersize", String.valueOf(snappyBufferSize));
			    			}
			    			codecs.put(key, (CompressionCodec) ReflectionUtils.newInstance(codecClass, config));
			    		}else if("gzip".equals(dispatchEntity.getCompressType())){
			    			dispatchEntity.setDataFileExtName(".gz");
			    			Class<?> codecClass = Class.forName("org.apache.hadoop.io.compress.GzipCodec");
			    			// Gzip takes its buffer from io.file.buffer.size, again the dispatch
			    			// KB value times 1024 or else gzipBufferSize.
			    			if(dispatchEntity.getGzipBufferKb() > 0){
			    				config.set("io.file.buffer.size", String.valueOf(dispatchEntity.getGzipBufferKb()*1024));
			    			}else{
			    				config.set("io.file.buffer.size", String.valueOf(gzipBufferSize));
			    			}
			    			codecs.put(key, (CompressionCodec) ReflectionUtils.newInstance(codecClass, config));
			    		}
		    			// Dispatches of other types are not stored, so write finds no config for
		    			// them.
		    			dispatchConfigs.put(key, dispatchEntity);
		    		}
				}
			}

			jmsSenderMap = new HashMap<String, JmsSenderService>();
			// One JMS sender per producer theme; the map stays empty when no producers are
			// configured.
			if (jmsConfig.getProducerList() != null && jmsConfig.getProducerList().size() > 0) {
				for (MqThemeEntity config : jmsConfig.getProducerList()) {
					JmsSenderService service = new JmsSenderServiceImpl(config);
					jmsSenderMap.put(config.getServiceName(), service);
				}
			}
			kafkaProducers = new HashMap<String, KafkaProducer>();
			for( String serviceName : kafkaSenderConfigs.keySet()){
				KafkaProducer service = new KafkaProducer(kafkaSenderConfigs.get(serviceName));
				kafkaProducers.put(serviceName, service);
			}
			messageAssembleService = new MessageAccembleService();
			if (statistics_info_log) {
				statCollector = StatCollector.get();
			}
		} catch (Exception e) {
			throw new AppException(" Hdfs4AccessOutputUnit prepare exception:",e);
		}
		
	}

	@Override
	public Collection<?> execute(Collection<?> datas) {
		try{
			if(datas != null){
				// A failing record is logged and skipped so the rest of the batch is still
				// written.
				for(Object obj : datas){
					try {
						write((AccessHdfsInOutEntity)obj);
					} catch (Exception e) {
						logger.error("Hdfs4AccessOutputUnit excute exception:",e);
					}
				}
			}
			// Closing and announcing run after every batch, even a null one; the method returns
			// null in every case.
			sendMessage(collect());
		}catch(Exception e ){
			logger.error("Hdfs4AccessOutputUnit excute exception:",e);
		}
		return null;
	}
	
	/**
	 * Writes one record to the HDFS file for its key, opening that file on first use; records that
	 * cannot go to HDFS are sent to the dispatch's local error file.
	 */
	private void write(AccessHdfsInOutEntity hdfsOutEntity) throws AppException{
		String filename = "";
		DispatchEntity fileOutputerConfig = null;
		StringBuilder sb = Constants.getLocalStringBuilder();
		// File key, for example S|D|P|T; the builder is thread-local and reused below, so the key
		// is copied into a String first.
		sb.append(hdfsOutEntity.getBizCode()).append("|").append(hdfsOutEntity.getDispatherName()).append("|").append(hdfsOutEntity.getAddPath()).append("|").append(hdfsOutEntity.getSliceTimeStr());
		String key = sb.toString();
		HdfsConfig hdfsConfig = null;
		try {
			// Looked up by service and dispatch only, so every added path and slice of one
			// dispatch shares the same HDFS service and codec.
			fileOutputerConfig = this.dispatchConfigs.get(hdfsOutEntity.getBizCode()+hdfsOutEntity.getDispatherName());
			hdfsOperator = this.hdfsOperators.get(fileOutputerConfig.getHdfsService());
			hdfsConfig = this.hdfsConfigs.get(fileOutputerConfig.getHdfsService());
			// Only the first record for a key prepares the directory and opens a writer; later
			// records go straight to the cached service.
			if (!output2HdfsServices.containsKey(key)) {
				//直接指定了文件生成名时，需要在文件名加上时间戳
				String fileCode = fileOutputerConfig.getExCounterCode();
				// exCounterCode names the file unless a non-empty datafilePrefix is configured.
				if(fileOutputerConfig.getDatafilePrefix() != null && !"".equals(fileOutputerConfig.getDatafilePrefix())){
					fileCode = fileOutputerConfig.getDatafilePrefix();
				}
				filename = getOutputFileName(fileOutputerConfig.getDataFileExtName(), fileCode, hdfsOutEntity.getSliceTimeStr());
				
				//判断是否自动创建目录，如果不自动创建目录，判断目录是否存在，不存在写入本地
				if(fileOutputerConfig.isAutoCreatePath()){
					// Runs for each newly opened file, and the permission is re-applied whenever
					// pathPermission is not empty.
					hdfsOperator.mkdirs(fileOutputerConfig.getHdfsPath() + "/" + hdfsOutEntity.getAddPath());
					if(!fileOutputerConfig.getPathPermission().equals("")){
						hdfsOperator.chmodPath(fileOutputerConfig.getPathPermission(), fileOutputerConfig.getHdfsPath() + "/" + hdfsOutEntity.getAddPath());
					}
				}else{
					// Without auto-creation a missing directory diverts the record: it goes to the
					// local error file when errorDealPath is set, counts as fail in statistics,
					// and the method returns without registering an HDFS file, so the next record
					// for this key checks the directory again.
					Path path = new Path(fileOutputerConfig.getHdfsPath() + "/" +hdfsOutEntity.getAddPath());
					if(!hdfsOperator.existsDir(path)){
						try{
							if(fileOutputerConfig.getErrorDealPath() != null && !"".equals(fileOutputerConfig.getErrorDealPath())){
								if (!output2localServices.containsKey(key)) {
									// The local file reuses the .tmp name built above, which
									// closeErrFile strips when it finishes the file.
									Writer writer = getWriter(filename, fileOutputerConfig);
									FileOutputServiceCloseBySize errOutputService = new FileOutputServiceCloseBySize(
											hdfsOutEntity.getBizCode() + "|" + hdfsOutEntity.getDispatherName(),
											hdfsOutEntity.getSliceTime(),
											filename, 
											writer, 
											fileOutputerConfig.getFileMaxDatasize(), 
											fileOutputerConfig.getTimeout());
									output2localServices.put(key, errOutputService);
								}
								FileOutputServiceCloseBySize errOutputService = output2localServices.get(key); 
								errOutputService.write(hdfsOutEntity.getData());
							}
							if(statistics_info_log){
								doLogStats(hdfsOutEntity.getBizCode(), hdfsOutEntity.getDispatherName(), fileOutputerConfig.getHdfsService(),String.valueOf(hdfsOutEntity.getSliceTime()),StatusEnum.fail.name(),hdfsOutEntity.getData().length(),hdfsOutEntity.getDataType());
							}
						}catch(AppException e1){
							logger.error(hdfsOutEntity.getBizCode() + "write errorDealFile error, file:" + filename, e1);
						}
						return;
					}else{
						//目录已存在设置目录权限
						if(!fileOutputerConfig.getPathPermission().equals("")){
							hdfsOperator.chmodPath(fileOutputerConfig.getPathPermission(), fileOutputerConfig.getHdfsPath() + "/" + hdfsOutEntity.getAddPath());
						}
					}
				}
				sb.setLength(0);
				sb.append("service:").append(hdfsOutEntity.getBizCode()).append(" ").append(hdfsConfig.getUrl()).append("/").append(fileOutputerConfig.getHdfsPath()).append("/").append(hdfsOutEntity.getAddPath()).append("/").append(filename)
				.append(" start id:").append(this.threadNumber)
				.append(" dispatch:").append(fileOutputerConfig.getDispatchName());
				logger.info(sb.toString());
				sb.setLength(0);
				int model = 0;
				int timeout = 60;
				// redoFlag picks the redo timeout and model; model 1 or 2 is passed to the
				// service, while any other value uses the constructor without a model.
				if(redoFlag){
					model = fileOutputerConfig.getRedoTimeoutModel();
					timeout = fileOutputerConfig.getRedoTimeout();
				}else{
					model = fileOutputerConfig.getTimeoutModel();
					timeout = fileOutputerConfig.getTimeout();
				}
				// The service's bizCode has three |-separated parts; closeFile splits it to find
				// the dispatch and the added path, so this format and that split must change
				// together.
				sb.append(hdfsOutEntity.getBizCode()).append("|").append(hdfsOutEntity.getDispatherName()).append("|").append(hdfsOutEntity.getAddPath());
				String bizCode = sb.toString();
				sb.setLength(0);
				FileOutputServiceCloseBySize hdfsOutputService = null;
				// sliceTimeStr must be numeric; otherwise the exception is caught below and the
				// record takes the error path.
				Long sliceTime = Long.valueOf(hdfsOutEntity.getSliceTimeStr());
				// getHdfsWriter writes through the hdfsOperator field set above for this dispatch.
				Writer writer = getHdfsWriter(hdfsOutEntity.getAddPath(),filename, hdfsOutEntity.getBizCode(), fileOutputerConfig);
				if(model == 1 || model == 2){
					hdfsOutputService = new FileOutputServiceCloseBySize(bizCode, sliceTime, filename,
							writer, fileOutputerConfig.getFileMaxDatasize(), timeout, model);
				}else{
					hdfsOutputService = new FileOutputServiceCloseBySize(bizCode, sliceTime, filename,
							writer, fileOutputerConfig.getFileMaxDatasize(), timeout);
				}
				output2HdfsServices.put(key, hdfsOutputService);
			}
			FileOutputServiceCloseBySize hdfsOutputService = output2HdfsServices.get(key);
			// filename is refreshed from the cached service so the error path below uses the name
			// of the file that was actually open.
			filename = hdfsOutputService.getFileName();
			hdfsOutputService.write(hdfsOutEntity.getData());
			if(statistics_info_log){
				doLogStats(hdfsOutEntity.getBizCode(), hdfsOutEntity.getDispatherName(), fileOutputerConfig.getHdfsService(), String.valueOf(hdfsOutEntity.getSliceTime()),StatusEnum.success.name(),hdfsOutEntity.getData().length(),hdfsOutEntity.getDataType());
			}
		} catch (Exception e) {
			// Any failure above, including a failed write to an open file, sends the record to the
			// local error file under the same key; if that also fails, AppException goes to
			// execute, which logs it and moves to the next record.
			logger.error(hdfsOutEntity.getBizCode() + " write hdfsFile error, file:" + filename, e);
			//发生异常，记录错误文件
			try{
				if(fileOutputerConfig.getErrorDealPath() != null && !"".equals(fileOutputerConfig.getErrorDealPath())){
					if (!output2localServices.containsKey(key)) {
						Writer writer = getWriter(filename, fileOutputerConfig);
						FileOutputServiceCloseBySize errOutputService = new FileOutputServiceCloseBySize(
								hdfsOutEntity.getBizCode() + "|" + hdfsOutEntity.getDispatherName(),
								hdfsOutEntity.getSliceTime(),
								filename, 
								writer, 
								fileOutputerConfig.getFileMaxDatasize(), 
								fileOutputerConfig.getTimeout());
						output2localServices.put(key, errOutputService);
					}
					FileOutputServiceCloseBySize errOutputService = output2localServices.get(key); 
					errOutputService.write(hdfsOutEntity.getData());
				}
				if(statistics_info_log){
					doLogStats(hdfsOutEntity.getBizCode(), hdfsOutEntity.getDispatherName(), fileOutputerConfig.getHdfsService(), String.valueOf(hdfsOutEntity.getSliceTime()),StatusEnum.fail.name(),hdfsOutEntity.getData().length(),hdfsOutEntity.getDataType());
				}
			}catch(Exception e1){
				throw new AppException(hdfsOutEntity.getBizCode() + "write errorDealFile error, file:" + filename, e1);
			}	
		}
	}
	
	/**
	 * Sweeps both maps of open files and returns one notification map per HDFS file closed; a
	 * forced close covers every file regardless of its close time.
	 */
	private List<Map<String, String>> collect() throws AppException {
		try{
			List<Map<String, String>> resultMsgs = new ArrayList<Map<String, String>>();
			//outputServices中保存的是当前正在写入的文件
			Iterator<Map.Entry<String, FileOutputServiceCloseBySize>> output2HdfsIter = this.output2HdfsServices.entrySet().iterator();
			//判断文件列表中的文件是否满足关闭条件
			while (output2HdfsIter.hasNext()) {
				Map.Entry<String, FileOutputServiceCloseBySize> entry = output2HdfsIter.next();
				FileOutputServiceCloseBySize outputService = entry.getValue();
				//此处只判断io输出超时，及强制关闭的情况
				if (outputService.isCloseTime(TimerUtil.currentTimeMillis / 1000) || isCloseFile) {
					// Close time is checked against the TimerUtil clock in whole seconds. The
					// entry is removed in finally, so a file whose close or rename fails leaves
					// the map, gets no notification and is not retried.
					String filename = "";
					try {
						filename = closeFile(outputService);
						resultMsgs.add(getMessage(outputService, filename));
					} catch (Exception e) {
						logger.error("close hdfsFile AppException!", e);
					} finally {
						// 删除关闭的文件
						output2HdfsIter.remove();
					}
				}
			}

			// Local error files follow the same close rule but produce no notification.
			Iterator<Map.Entry<String, FileOutputServiceCloseBySize>> output2LocalIter = this.output2localServices.entrySet().iterator();
			//判断文件列表中的文件是否满足关闭条件
			while (output2LocalIter.hasNext()) {
				Map.Entry<String, FileOutputServiceCloseBySize> entry = output2LocalIter.next();
				FileOutputServiceCloseBySize outputService = entry.getValue();
				//此处只判断io输出超时，及强制关闭的情况
				if (outputService.isCloseTime(TimerUtil.currentTimeMillis / 1000) || isCloseFile) {
					try {
						closeErrFile(outputService);
					} catch (AppException e) {
						logger.error("close errorDealFile AppException!", e);
					} finally {
						// 删除关闭的文件
						output2LocalIter.remove();
					}
				}
			}
			// Cleared only after both maps are swept, so one close message closes every HDFS and
			// local file open at that point.
			isCloseFile = false;
			return resultMsgs;
		}catch(Exception e){
			throw new AppException("Hdfs4AccessOutputUnit collect error,",e);
		}
	}
	
	/**
	 * Name for a new file; it encodes service, slice, creation time to the second, host and
	 * thread.
	 */
	private String getOutputFileName(String fileExtName, String serviceName, String sliceTime) throws AppException{
		try{
			StringBuilder sb = Constants.getLocalStringBuilder();
			// Produces _service_slice_now_IP_thread plus extension and .tmp, for example
			// _A_S_T_IP_7.gz.tmp; closeFile strips the leading underscore and .tmp to get the
			// final name A_S_T_IP_7.gz.
			sb.append("_").append(serviceName).append("_").append(sliceTime).append("_")
			.append(DateTimeUtil.day14_format.get().format(new Date())).append("_")
			.append(this.IP_STR).append("_").append(this.threadNumber).append(fileExtName)
			.append(".tmp");
			return sb.toString();
		}catch(Exception e){
			throw new AppException("Hdfs4AccessOutputUnit getOutputFileName error,",e);
		}
	}

	/**
	 * Opens a new HDFS file and wraps it in a character writer; serviceName here is the bizCode,
	 * which with the dispatch name gives the codec key prepare used.
	 */
	private Writer getHdfsWriter(String addPath, String fileName, String serviceName, DispatchEntity fileOutputerConfig) throws AppException {
		BufferedWriter bw = null;
		FSDataOutputStream dos = null;
		OutputStreamWriter osw = null;
		try {
			// The file goes under hdfsPath/addPath through the hdfsOperator field, which the
			// caller must have set for this dispatch.
			dos = (FSDataOutputStream) this.hdfsOperator.getOutputStream(fileOutputerConfig.getHdfsPath() + "/"+addPath+"/" + fileName);
			CompressionCodec codec = this.codecs.get(serviceName+fileOutputerConfig.getDispatchName());
			String fileCode = fileOutputerConfig.getCode();
			int buffer = fileOutputerConfig.getFileBufferKb();
			// A positive fileBufferKb such as 8 gives an 8192-character BufferedWriter buffer;
			// otherwise fileBufferSize is used.
			if(buffer > 0){
				buffer = buffer * 1024;
			}else{
				buffer = this.fileBufferSize;
			}
			// Layers are HDFS stream, optional compressor, encoder using the dispatch's code as
			// charset or the platform default, then the buffer; closing the returned writer closes
			// all of them.
			if (codec != null) {
				Compressor compresssor = codec.createCompressor();
				CompressionOutputStream out = codec.createOutputStream(dos,compresssor);
				if (fileCode != null && !"".equals(fileCode.trim())) {
					osw = new OutputStreamWriter(out, fileCode);
				} else {
					osw = new OutputStreamWriter(out);
				}
			} else if (fileCode != null && !"".equals(fileCode.trim())) {
				osw = new OutputStreamWriter(dos, fileCode);
			} else {
				osw = new OutputStreamWriter(dos);
			}
			bw = new BufferedWriter(osw, buffer);
			return bw;
		}catch (Exception e) {
			// On failure the streams opened so far are closed before rethrowing, so no HDFS stream
			// is left open.
			if(dos != null){
				try {
					dos.close();
				} catch (IOException e1) {
					dos = null;
					logger.error("close FSDataOutputStream error,",e1);
				}
			}
			if(osw != null){
				try {
					osw.close();
				} catch (IOException e1) {
					osw = null;
					logger.error("close OutputStreamWriter error,",e1);
				}
			}
			if(bw != null){
				try {
					bw.close();
				} catch (IOException e1) {
					bw = null;
					logger.error("close BufferedWriter error,",e1);
				}
			}
			throw new AppException("service:"+serviceName+",dispatchName:"+fileOutputerConfig.getDispatchName()+ "getHdfsWriter error,file:" + fileName, e);
		}
	}
	
	/**
	 * Opens a local error file under errorDealPath, creating the directory when missing; it uses
	 * the platform default charset and buffer and no compression.
	 */
	private Writer getWriter(String fileName,DispatchEntity fileOutputerConfig) throws AppException{
		BufferedWriter bw = null;
		OutputStreamWriter osw = null;
		FileOutputStream fos = null;
		File dir = new File(fileOutputerConfig.getErrorDealPath());
		if(!dir.exists()){
			dir.mkdirs();
		}
		try{
			logger.info("write errorDealFile " + fileOutputerConfig.getErrorDealPath() + "/" + fileName +" start...");
			fos = new FileOutputStream(new File(fileOutputerConfig.getErrorDealPath() + "/" + fileName));
			osw = new OutputStreamWriter(fos);
			bw = new BufferedWriter(osw);
			return bw;
		}catch(Exception e){
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e1) {
					fos = null;
					logger.error("close FileOutputStream error,",e1);
				}
			}
			if(osw != null){
				try {
					osw.close();
				} catch (IOException e1) {
					osw = null;
					logger.error("close OutputStreamWriter error,",e1);
				}
			}
			if(bw != null){
				try {
					bw.close();
				} catch (IOException e1) {
					bw = null;
					logger.error("close BufferedWriter error,",e1);
				}
			}
			throw new AppException("DispatchName:"+fileOutputerConfig.getDispatchName()+"getWriter error,file:" + fileName,e);
		}
	}

	private String closeFile(FileOutputServiceCloseBySize outputService) throws AppException {
		String srcFileName = "";
		HdfsConfig hdfsConfig = null;
		String serviceName ;
		String dispatchName ;
		DispatchEntity dispatchConfig;
		String destfileName;
		try {
			// The service bizCode is service|dispatch|addPath as built in write, giving sdp[0] to
			// sdp[2].
			String[] sdp = StringUtil.split(outputService.getBizCode(),"|");
			serviceName = sdp[0];
			dispatchName = sdp[1];
			dispatchConfig = this.dispatchConfigs.get(serviceName+dispatchName);
			hdfsConfig = this.hdfsConfigs.get(dispatchConfig.getHdfsService());
			// The final name drops the leading underscore and the .tmp suffix in the same
			// directory: _A_S_T_IP_7.gz.tmp becomes A_S_T_IP_7.gz.
			destfileName= dispatchConfig.getHdfsPath()+"/"+sdp[2]+"/"+outputService.getFileName().substring(1,outputService.getFileName().lastIndexOf("."));
			srcFileName = dispatchConfig.getHdfsPath()+"/"+sdp[2]+"/"+outputService.getFileName();
			// Closing before the rename flushes all buffered and compressed data before the file
			// takes its final name.
			outputService.close4Access();
		} catch (Exception e1) {
			throw new AppException("Hdfs4AccessOutputUnit closeFile error,file=" + hdfsConfig.getUrl()+"/"+srcFileName, e1);
		}
		try {
			// Seconds the file was open, used only in the log line.
			long costt = (TimerUtil.currentTimeMillis/ 1000) - outputService.getStartTime();
			hdfsOperator = this.hdfsOperators.get(dispatchConfig.getHdfsService());
			// A false result from rename becomes AppException, so collect logs it and sends no
			// message for this file.
			boolean flag = hdfsOperator.rename(srcFileName,destfileName);
			if(!flag){
				throw new AppException("Hdfs4AccessOutputUnit renamefile fail,srcfile=" + hdfsConfig.getUrl() + "/" + srcFileName); 
			}
			logger.info("service:"+serviceName+" "+hdfsConfig.getUrl()+"/"+destfileName+" done count:"
					+ outputService.getCurrentLines() + " size:"+outputService.getCurrentSize()+" cost:" + costt + " id:"+
					this.threadNumber + " dispatch:"+dispatchName);
		} catch (Exception e1) {
			throw new AppException("Hdfs4AccessOutputUnit renameFile error,srcfile=" + hdfsConfig.getUrl()+"/"+srcFileName, e1);
		}
		if(dispatchConfig.isSendCheckFile()){
			//写入check文件
			// The check file takes the final name with its last extension replaced. For
			// "A_S_T_IP_7.gz" with ".chk", it is "A_S_T_IP_7.chk". The file is empty.
			try (FSDataOutputStream checkFileOS = (FSDataOutputStream) this.hdfsOperator.getOutputStream(destfileName.substring(0,destfileName.lastIndexOf("."))+dispatchConfig.getCheckFileExtName())) {
				checkFileOS.write(new String("").getBytes());
				checkFileOS.flush();
			} catch (Exception e) {
				throw new AppException("Hdfs4AccessOutputUnit write check file err，destfileName:"+destfileName,e);
			}
		}
		// Prefixed with the client's root dir; collect passes this to getMessage as fullName.
		return this.hdfsOperator.getRootDir() + "/" + destfileName;
	}
	
	/**
	 * Finishes a local error file: close failures are only logged so the rename is still tried,
	 * while rename failures throw to collect.
	 */
	private void closeErrFile(FileOutputServiceCloseBySize outputService) throws AppException{
		try {
			outputService.close4Access();
		} catch (Exception e1) {
			logger.error("Hdfs4AccessOutputUnit closeErrFile error,file:"+outputService.getFileName(), e1);
		}
		try {
			String[] sdp = StringUtil.split(outputService.getBizCode(),"|");
			DispatchEntity dispatchConfig = this.dispatchConfigs.get(sdp[0]+sdp[1]);
			// Unlike closeFile, only .tmp is removed and the leading underscore stays:
			// _A_S_T_IP_7.gz.tmp becomes _A_S_T_IP_7.gz.
			String fileName = dispatchConfig.getErrorDealPath() + "/" + outputService.getFileName().substring(0, outputService.getFileName().lastIndexOf("."));
			boolean flag = (new File(dispatchConfig.getErrorDealPath() + "/" + outputService.getFileName())).renameTo(new File(fileName));
			if(!flag){
				throw new AppException("Hdfs4AccessOutputUnit renamErrorFile fail,fileName:"+fileName);
			}
			logger.info("Hdfs4AccessOutputUnit write errorDealFile " + fileName + " success...");
		} catch (Exception e) {
			throw new AppException("Hdfs4AccessOutputUnit renamErrorFile error,file:"+outputService.getFileName(), e);
		}
	}

	/**
	 * Builds the notification for one closed HDFS file from the service's counters and the
	 * dispatch config; sendMessage later turns it into JMS or Kafka payloads.
	 */
	private Map<String, String> getMessage(FileOutputServiceCloseBySize outputService, String fullName) throws Exception {
		try {
			String[] sdp = StringUtil.split(outputService.getBizCode(),"|");
			DispatchEntity dispatchConfig = this.dispatchConfigs.get(sdp[0]+sdp[1]);
			// fileName is the last segment of the full path, or with a check file the check-file
			// name, such as A_S_T_IP_7.chk.
			String fileName = fullName.substring(fullName.lastIndexOf("/")+ 1);
			//有check文件
			if(dispatchConfig.isSendCheckFile()){
				fileName = fileName.substring(0,fileName.lastIndexOf(".")) + dispatchConfig.getCheckFileExtName();
			}
			Map<String, String> message = new HashMap<String, String>();
			message.put("rowNumber", String.valueOf(outputService.getCurrentLines())); // 行数
			message.put("fullName", fullName); // 目录
			message.put("sliceType", dispatchConfig.getSliceTimeType()); // 时间粒度
			message.put("ip", this.IP_STR); // IP地址
			message.put("fileName", fileName); // 文件名
			message.put("bizCode", sdp[0]); // searvicename
			message.put("fieldSeparator", dispatchConfig.getFieldSeparator()); // 分隔符
			message.put("fileSize", BigDecimal.valueOf(outputService.getCurrentSize()).toString()); // 文件大小
			message.put("compressType", dispatchConfig.getCompressType()); // 压缩类型
			message.put("fileType", "csv");
			message.put("fieldWrapper", dispatchConfig.getFieldWrapper() == null ? "" : dispatchConfig.getFieldWrapper());
			message.put("code", dispatchConfig.getCode() == null ? "" : dispatchConfig.getCode());
			
			// The slice time is right-padded with zeros to 14 digits so the 14-digit day format
			// can parse it: a 10-digit value gets four zeros, and one of 14 or more digits is
			// unchanged.
			String sliceTime = (outputService.getSliceTime()) + "";
			for (int i = sliceTime.length(); i < 14; i++) {
				sliceTime += "0";
			}
			// getSendMessage decides which forms of sliceTime, createTime and fileSourceId are
			// added; when none of the three names matches, those keys are absent. CARPO also swaps
			// fileName for exCounterCode and needs metaSourceEntitys from init to hold the
			// dispatch's source code.
			if (dispatchConfig.getSendMessage().equalsIgnoreCase("CARPO")) {
				message.put("fileName", dispatchConfig.getExCounterCode()); // 索引
				message.put("sliceTime",DateTimeUtil.time_format.get().format(DateTimeUtil.day14_format.get().parse(sliceTime))); // sliceTime
				message.put("createTime", DateTimeUtil.time_format.get().format(new Date())); // 文件生产时间
				message.put("fileSourceId", metaSourceEntitys.get(dispatchConfig.getFileSourceCode()).getOid() + "");// 文件源ID
			}else if(dispatchConfig.getSendMessage().equalsIgnoreCase("LOACH")){
				message.put("sliceTime", String.valueOf(outputService.getSliceTime())); // sliceTime
				message.put("createTime", DateTimeUtil.day14_format.get().format(new Date())); // 文件生产时间
				message.put("fileSourceId", dispatchConfig.getFileSourceCode()); // 文件源ID
			}else if(dispatchConfig.getSendMessage().equalsIgnoreCase("ETL")){
				message.put("sliceTime",DateTimeUtil.time_format.get().format(DateTimeUtil.day14_format.get().parse(sliceTime))); // sliceTime
				message.put("createTime", DateTimeUtil.time_format.get().format(new Date())); // 文件生产时间
				message.put("fileSourceId", dispatchConfig.getFileSourceCode()); // 文件源ID
			}
			// sendMessage reads bizCode and dispatchName back to find the dispatch config.
			message.put("dispatchName", sdp[1]);
			return message;
		} catch (Exception e) {
			throw new AppException("Hdfs4AccessOutputUnit getMessage error,file:"
					+ fullName,e);
		}
	}
	
	
	/**
	 * Topic and text are matched case-insensitively. close only sets the flag, and the files are
	 * closed by the next collect from execute or trigger; close:kafka closes every Kafka producer
	 * at once.
	 */
	@Override
	public void doMessage(MessageEntity message) throws AppException {
		if ("stream.outputer.closefile"
				.equalsIgnoreCase(message.getTopicName())
				&& "close".equalsIgnoreCase(message.getMessage())) {
			isCloseFile = true;
		}
		
		if("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName()) && "close:kafka".equalsIgnoreCase(message.getMessage())){
			closeKafkaProducer();
		}
	}
	
	/**
	 * Producers stay in the map after being closed, and any failure is logged rather than thrown.
	 */
	public void closeKafkaProducer(){
		try{
			//关闭kafka
			if(kafkaProducers != null && kafkaProducers.size() > 0){
				for( KafkaProducer producer : kafkaProducers.values()){
					producer.close();
				}
			}
			logger.info("Hdfs4AccessOutputUnit close kafka success!");
		}catch(Exception e){
			logger.error("Hdfs4AccessOutputUnit close kafka error,",e);
		}
	}
	
	/**
	 * Each type in sendMessageArray is sent separately: ETL goes through JMS, and CARPO and LOACH
	 * go through Kafka keyed by fullName. An exception is logged and the next message still goes.
	 */
	public void sendMessage(List<Map<String, String>> resultMsgs) throws AppException{
		String msg = "";
		for (Map<String, String> message : resultMsgs) {
			try{
				//取文件名，与dispatchName对应起来
				String serviceName = message.get("bizCode");
				String dispatchName = message.get("dispatchName");
				DispatchEntity dispatchEntity = dispatchConfigs.get(serviceName + dispatchName);
				// Channels come from the dispatch's sendMessageArray, not the single sendMessage
				// value getMessage used; names other than ETL, CARPO and LOACH are ignored.
				if(dispatchEntity.getSendMessageArray() != null && dispatchEntity.getSendMessageArray().length > 0){
					for(String messageType : dispatchEntity.getSendMessageArray()){
						if (messageType.equals("ETL")) {
							msg = messageAssembleService.getXmlMsg(message);
							logger.info("send MQ message:" + msg);
							JmsSenderService jmsService = jmsSenderMap.get(dispatchEntity.getJmsService());
							if(jmsService != null){
								jmsService.sendMessage(msg);
							}else{
								logger.error("Hdfs4AccessOutputUnit sendMessage error,jmsService is null,please check,serviceName={},dispatchName={}",serviceName,dispatchName);
							}
						}
						if (messageType.equals("CARPO")) {
							msg = messageAssembleService.getXmlMsg4Carpo(message);
							logger.info("send CARPO message:" + msg);
							// CARPO and LOACH share the dispatch's kafkaService and kafkaTopic and
							// differ only in how the payload is assembled.
							KafkaProducer kfkProducer = kafkaProducers.get(dispatchEntity.getKafkaService());
							if(kfkProducer != null){
								kfkProducer.send(dispatchEntity.getKafkaTopic(), message.get("fullName"), msg);
							}else{
								logger.error("Hdfs4AccessOutputUnit sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",serviceName,dispatchName);
							}
						}
						if (messageType.equals("LOACH")) {
							msg = messageAssembleService.getStrMsg(message);
							logger.info("send LOACH message:" + msg);
							KafkaProducer kfkProducer = kafkaProducers.get(dispatchEntity.getKafkaService());
							if(kfkProducer != null){
								kfkProducer.send(dispatchEntity.getKafkaTopic(), message.get("fullName"), msg);
							}else{
								logger.error("Hdfs4AccessOutputUnit sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",serviceName,dispatchName);
							}
						}
					}
				}
			}catch(Exception e){
				logger.error("Hdfs4AccessOutputUnit sendMessage exception:",e);
			}
		}
		
	}

	/**
	 * Timer path: runs the same close-and-send step as execute with no new data, so files reach
	 * their close time even when no batches arrive.
	 */
	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		sendMessage(collect());
	}
	
	/**
	 * Adds one record's row and size to the out statistics and turns any returned totals into log
	 * records.
	 */
	private void doLogStats(String serviceName,String dispatchName,String hdfsService,String sliceTime,String status,Object size,int keywd){
		try {
			StringBuilder sb = Constants.getLocalStringBuilder();
			// Dimension key of six `^-separated parts: service, dispatch, HDFS service, status,
			// slice time and keyword, where keywd 1 gives redo and any other value org.
			sb.append(serviceName).append("`^").append(dispatchName).append("`^").append(hdfsService).append("`^").append(status).append("`^").append(sliceTime).append("`^");
			if(keywd == 1){
				sb.append(KeywordEnum.redo.name());
			}else{
				sb.append(KeywordEnum.org.name());
			}
			String dimKey = sb.toString();
			// Rows grow by one per record. If this call already returns a result, the size is
			// still added and this first result is reported; otherwise the result of the size call
			// is used.
			Map<String, Map<String, Object>> map = this.statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.rows.name(), 1L);
			if(map == null){
				map = this.statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(), size);
			}else{
				//因为rows是第一个统计项，所以在结果不为空时，统计size需要做累加，累加后为最后的结果
				this.statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(), size);
			}
			
			if(map != null && !map.isEmpty()){
				for(String dim : map.keySet()){
					String[] dims = StringUtil.split(dim,"`^");
					// Only six-part keys fill every field of the log record; any other key is
					// logged as an error.
					if(dims.length == 6){
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
						
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.canal.name());
						logStats.setService(dims[0]);
						logStats.setSubservice(dims[1]);
						logStats.setZone(dims[2]);
						logStats.setMedia(MediaEnum.hdfs.name());
						logStats.setAction(ActionEnum.output.name());
						logStats.setStatus(dims[3]);
						logStats.setSlicetime(dims[4]);
						logStats.setKeyword(dims[5]);
						logStats.putDimVal(IndexEnum.rows.name(), rows);
						logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
						//设置mb大小
						logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						this.statCollector.collect(logStats);
					}else{
						logger.error("Hdfs4AccessOutputUnit doLogStats error,dimVal="+dim+",the dimVals is not match service,dispatch,hdfsService,status,sliceTime!");
					}
				}
				// The out bucket is cleared once its results have been reported.
				this.statCollector.clearByKey(StatsIDEnum.out.name());
			}
		} catch (Exception e) {
			logger.error("Hdfs4AccessOutputUnit doLogStats error,serviceName="+serviceName+",dispatchName="+dispatchName+",hdfsService="+hdfsService+",status="+status + "sliceTime:"+sliceTime,e);
		}
	}
}
