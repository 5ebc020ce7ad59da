/*
 * Writes records whose output format type is 2 into ORC files on HDFS and hands every other record
 * back to the caller, keeping one open file for each combination of service, dispatch, added path
 * and slice time. init builds field type arrays, ORC schemas and dispatch lookups from the access
 * configuration and metadata. prepare then opens HDFS operators, JMS senders and Kafka producers
 * for the current thread. write creates the directory and ORC writer on the first record for a
 * key, and diverts records to a local error file when the directory is missing or writing fails.
 * On each trigger, or execute with null input, collect closes files whose time is up and renames
 * their temporary names, optionally adds empty check files, and sendMessage announces each
 * finished file over JMS or Kafka. The isCloseFile flag, set by doMessage and cleared by collect,
 * and the hdfsOperator field, reassigned by write and closeFile, are state shared between these
 * calls.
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
import com.nokia.sai.stream.core.metadata.entity.ExCounterEntity;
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
import com.nokia.sai.stream.inout.service.OrcFileOutput4CanalService;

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

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.orc.TypeDescription;

/**
 * 
 * access通用输出处理类，支持动态创建目录,以orc格式写入hdfs，支持自动生成空check文件、error文件
 * 
 *
 */
public class HdfsOrc4AccessOutputUnit extends BatchUnit implements MessageHandler, Trigger {
	private static final AppLogger logger = AppLoggerFactory.getLogger(HdfsOrc4AccessOutputUnit.class);
	/**
	 * Keyed by HDFS service name; a dispatch's getHdfsService value selects the entry, and prepare
	 * builds one HdfsOperator per entry.
	 */
	private Map<String, HdfsConfig> hdfsConfigs;//hdfs服务配置信息
	/**
	 * Stays "none" unless orc.output.compression.codec.name is set; passed unchanged to the ORC
	 * writer.
	 */
	private String compressionCodecName = "none";//压缩算法
	/**
	 * The defaults are 16 KB buffer, 2 MB stripe and 4 MB block; init overrides them from config
	 * given in KB or MB, e.g. orc.output.stripe.size.mb=8 gives 8*1024*1024 = 8388608 bytes.
	 */
	private int bufferSize = 1024 * 16;//buffer size
	private int stripeSize = 1024 * 1024 * 2;//stripe size
	private int blockSize = 1024 * 1024 * 4;//block size
	
	/**
	 * Id of the thread that ran prepare; it becomes part of every generated file name and log
	 * line, so files written by different threads on one host get different names.
	 */
	private long threadNumber;
    /**
     * Replaced in prepare by the local host address, which is put into file names and into the
     * "ip" field of outgoing messages.
     */
    private String IP_STR = "127.0.0.1";
	private List<OutputEntity> outputConfigs;
	/**
	 * Key is service name plus dispatch name with no separator; the value holds the metadata data
	 * type code of each field in metadata order, handed to the output service with each record's
	 * values.
	 */
	private Map<String, Integer[]> writeMap;
	/**
	 * Key is bizCode|dispatchName|addPath|sliceTimeStr as built in write; collect removes an entry
	 * once its file is closed or fails to close.
	 */
	private transient Map<String, OrcFileOutput4CanalService> output2HdfsServices;//服务与输出配置对照
	/**
	 * Uses the same key as output2HdfsServices but holds the local error files, also removed by
	 * collect when closed.
	 */
	private transient Map<String, FileOutputServiceCloseBySize> output2localServices;//服务与输出配置对照,用于打开写本地文件的服务(文件大小)
	private Map<String, HdfsOperator> hdfsOperators;
	/**
	 * Holds whichever operator write or closeFile picked last; closeFile reassigns it before its
	 * delete, rename and check-file steps, so it must not be read as a per-dispatch value.
	 */
	private HdfsOperator hdfsOperator;
	/**
	 * Filled only for hdfs dispatches whose file type is "orc"; getOrcWriter looks it up by
	 * service plus dispatch name.
	 */
	private Map<String, TypeDescription> schemaMap;
	
	/**
	 * Holds every dispatch of every output, not only hdfs ones, keyed by service name concatenated
	 * with dispatch name.
	 */
	private HashMap<String, DispatchEntity> dispatchConfigs;
	/**
	 * Loaded only when at least one hdfs dispatch has a file source code, and read only in
	 * getMessage's CARPO branch.
	 */
	private Map<String, MetaSourceEntity> metaSourceEntitys;
	private Map<String, KafkaSenderConfig> kafkaSenderConfigs;
	private JmsConfig jmsConfig;
	/**
	 * Keyed by the JMS producer's service name, matched against a dispatch's getJmsService.
	 */
	private transient Map<String, JmsSenderService> jmsSenderMap;
	/**
	 * Keyed by Kafka service name, matched against a dispatch's getKafkaService;
	 * closeKafkaProducer closes these producers.
	 */
	private transient Map<String, KafkaProducer> kafkaProducers;
	private MessageAccembleService messageAssembleService;
	/**
	 * Set from statistics.info.log; it gates both creating statCollector in prepare and every
	 * doLogStats call.
	 */
	private boolean statistics_info_log = false;
	private StatCollector statCollector=null;
	
	/**
	 * Set by a "close" message; the next collect closes every open file regardless of its timeout
	 * and then clears it.
	 */
	private transient boolean isCloseFile = false;
	/**
	 * When true, write takes the redo timeout model and timeout from the dispatch instead of the
	 * normal ones.
	 */
	private boolean redoFlag = false;//用于表示redo流程
	/**
	 * Scans the unit parameters for redoFlag, matching the name case-insensitively after trimming;
	 * Boolean.parseBoolean makes any value other than "true" (any case) false. A null list leaves
	 * the flag untouched, and any exception, such as a null name or value, forces it to false.
	 */
	@Override
	public void setParams(List<ParamDefConfig> params) {
		try{
			if(params==null){return;}
			for(ParamDefConfig param:params){
				if("redoFlag".equalsIgnoreCase(param.getParamName().trim())){this.redoFlag = Boolean.parseBoolean(param.getParamValue().trim()); }
			}
		}catch (Exception e) {
			this.redoFlag = false;
			logger.error("HdfsOrc4AccessOutputUnit getParams error,",e);
		}
	}
	/**
	 * Loads tuning values and per-dispatch metadata once; a failure anywhere, including a
	 * non-numeric size setting that makes parseInt throw, surfaces as an AppException.
	 */
	@Override
	public void init() throws AppException {
		try {
			MetaService metaService = MetaDataResource.getMetaService();
			writeMap = new HashMap<String, Integer[]>();
			dispatchConfigs = new HashMap<String, DispatchEntity>();
			schemaMap = new HashMap<>();
			// Boolean.valueOf yields true only for "true" in any case; any other text turns
			// statistics off.
			if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}
			if (GlobalConfig.getConfigByKey("orc.output.compression.codec.name") != null) {
				this.compressionCodecName = GlobalConfig.getConfigByKey("orc.output.compression.codec.name");
			}
			// The KB setting is multiplied by 1024, e.g. orc.output.buffer.size.kb=32 gives a
			// 32768-byte buffer.
			if (GlobalConfig.getConfigByKey("orc.output.buffer.size.kb") != null) {
				this.bufferSize = Integer.parseInt(GlobalConfig.getConfigByKey("orc.output.buffer.size.kb")) * 1024;
			}
			if (GlobalConfig.getConfigByKey("orc.output.stripe.size.mb") != null) {
				this.stripeSize = Integer.parseInt(GlobalConfig.getConfigByKey("orc.output.stripe.size.mb")) * 1024 * 1024;
			}
			if (GlobalConfig.getConfigByKey("orc.output.block.size.mb") != null) {
				this.blockSize = Integer.parseInt(GlobalConfig.getConfigByKey("orc.output.block.size.mb")) * 1024 * 1024;
			}
			hdfsConfigs = HdfsConfigParser.getInstance().getConfig();//获取输出到hdfs服务信息
			outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
			Set<String> set = new HashSet<String>();
			// Each hdfs dispatch gets a field type array and, for the orc file type, a schema;
			// dispatches of every type go into dispatchConfigs.
			for (int i = 0; i < outputConfigs.size(); i++) {				
				OutputEntity outputEntity = outputConfigs.get(i);
				for (int j = 0; j < outputEntity.getDispatchs().size(); j++) {
					DispatchEntity dispatchEntity = outputEntity.getDispatchs().get(j);
					if("hdfs".equals(dispatchEntity.getDispatchType())){
						// Concatenated with no separator, matching the lookups in write,
						// getOrcWriter, closeFile and sendMessage.
						String key =  outputEntity.getServiceName() + dispatchEntity.getDispatchName();
						//获取字段数据类型
						List<ExCounterEntity> exCounterFieldList = metaService.getExCounterEntity(outputEntity.getServiceName(),dispatchEntity.getExCounterCode());
						
						// Types are gathered in the same list order that getOrcSchema uses for
						// fields, so position i in the type array matches field i of the schema.
						List<Integer> fieldTypeList = new ArrayList<Integer>();
						for(ExCounterEntity field : exCounterFieldList){
							fieldTypeList.add(field.getDataType());
						}
						writeMap.put(key, fieldTypeList.toArray(new Integer[fieldTypeList.size()]));
						// Collected in a set, so a source code shared by several dispatches is
						// fetched once in the single getSourceInfo4Access call below.
						if(dispatchEntity.getFileSourceCode() != null && ! "".equals(dispatchEntity.getFileSourceCode())){
							set.add(dispatchEntity.getFileSourceCode());
						}
						// Only the "orc" file type gets a schema; other hdfs dispatches keep a
						// type array but getOrcWriter would find no schema for them.
						if(dispatchEntity.getFileType() != null && "orc".equals(dispatchEntity.getFileType())) {
							schemaMap.put(key, getOrcSchema(exCounterFieldList, dispatchEntity.getExCounterCode()));
						}
					}
					dispatchConfigs.put(outputEntity.getServiceName() + dispatchEntity.getDispatchName(), dispatchEntity);					
				}
			}
			if(set.size()>0){
				metaSourceEntitys = metaService.getSourceInfo4Access(set);
			}
			this.outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
			this.hdfsConfigs = HdfsConfigParser.getInstance().getConfig();//获取输出到hdfs服务信息
			JmsConfigParser parser = new JmsConfigParser();
			// The JMS configuration comes from the fixed file commons/jmsConfig.xml under
			// Constants.CONFIG_PATH.
			jmsConfig = parser.getConfig(Constants.CONFIG_PATH + "commons/jmsConfig.xml");
			// Keyed by service name; prepare creates one producer for each entry.
			kafkaSenderConfigs = KafkaSenderConfigParser.getConfig();
		} catch (Exception e) {
			throw new AppException("init exception:", e);
		}
	}

	/**
	 * Runs on the worker thread after init, whose fields it reads, and captures that thread's id
	 * and host address for file names.
	 */
	@Override
	public void prepare() throws AppException {
		try {
			this.threadNumber = Thread.currentThread().getId();
			this.hdfsOperators = new HashMap<String, HdfsOperator>();
            this.IP_STR = InetAddress.getLocalHost().getHostAddress();
           
			this.output2HdfsServices = new HashMap<String, OrcFileOutput4CanalService>();
			this.output2localServices = new HashMap<String, FileOutputServiceCloseBySize>();	
			// One HdfsOperator is created per configured HDFS service, whether or not any dispatch
			// refers to it.
			Iterator<?> iter = hdfsConfigs.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				this.hdfsOperators.put(entry.getKey().toString(), new HdfsOperator((HdfsConfig) entry.getValue()));
			}
			// With no output configs, the JMS map, Kafka producers, message assembler and
			// statCollector stay null.
			if (!outputConfigs.isEmpty()) {
				//初始化mq发送服务
				jmsSenderMap = new HashMap<String, JmsSenderService>();
				// A missing or empty producer list leaves the map empty, and sendMessage then logs
				// an error for every ETL message.
				if(jmsConfig.getProducerList() != null && jmsConfig.getProducerList().size() > 0){
					for (MqThemeEntity config : jmsConfig.getProducerList()) {

						JmsSenderService service = new JmsSenderServiceImpl(config);
						jmsSenderMap.put(config.getServiceName(), service);
					}
				}
				kafkaProducers = new HashMap<String, KafkaProducer>();
				for(String serviceName : kafkaSenderConfigs.keySet()){
					KafkaProducer service = new KafkaProducer(kafkaSenderConfigs.get(serviceName));
					kafkaProducers.put(serviceName, service);
				}
				messageAssembleService = new MessageAccembleService();
				// statCollector is created only under the same flag that guards every doLogStats
				// call.
				if(statistics_info_log){
					statCollector = StatCollector.get();
				}
			}
		} catch (Exception e) {
			throw new AppException("prepare exception:", e);
		}
	}
	
	/**
	 * Builds a struct with one field per counter in list order: data type 1 becomes bigint, 2
	 * becomes double and any other value string. For example, types 1, 3, 2 for fields a, b, c
	 * give struct<a:bigint,b:string,c:double>; excounterCode is only logged.
	 */
	private TypeDescription getOrcSchema(List<ExCounterEntity> excounterList, String excounterCode){
		//构建writer的TypeDescription
		TypeDescription schema = TypeDescription.createStruct();
		//获取字段数据类型
		for (ExCounterEntity excounter : excounterList) {
			int dataType = excounter.getDataType();
			TypeDescription typeDescription;
			if(dataType == 1){
				typeDescription = TypeDescription.createLong();
			}else if(dataType == 2){
				typeDescription = TypeDescription.createDouble();
			}else{
				typeDescription = TypeDescription.createString();
			}
			schema.addField(excounter.getFieldName(), typeDescription);
		}
		logger.info("orc schema: exCounter={}, schema={}", excounterCode, schema.toJson());
		return schema;
	}
	
	/**
	 * A non-null batch is filtered: entities with output format 2 are written here and all others
	 * are returned for later units. A null batch acts as a timer tick that closes due files, sends
	 * their messages and returns null.
	 */
	@Override
	public Collection<?> execute(Collection<?> datas) {
			try {
				if (datas != null) {
					List<AccessHdfsInOutEntity> result = new ArrayList<AccessHdfsInOutEntity>();
					for (Object obj : datas) {
						// Every element must be an AccessHdfsInOutEntity; a failed cast reaches
						// the outer catch, which logs it and returns null for the whole batch.
						AccessHdfsInOutEntity inOutEntity = (AccessHdfsInOutEntity) obj;
						if(inOutEntity.getOutFormatType() == 2){
							// Each record has its own catch, so one failed write does not stop the
							// rest of the batch.
							try {
								this.write(inOutEntity);
							} catch (Exception e) {
								logger.error("write record exception:", e);
							}
						}else{
							result.add(inOutEntity);
						}
					}
					return result;
				} else {
					sendMessage(collect());
				}
			} catch (Exception e) {
				logger.error("execute exception:", e);
			}
		return null;

	}
	/**
	 * 收集发送
	 * 
	 * @return
	 * @throws AppException
	 */
	private List<Map<String, String>> collect() throws AppException {
		try {
			List<Map<String, String>> resultMsgs = new ArrayList<Map<String, String>>();
			Iterator<Map.Entry<String, OrcFileOutput4CanalService>> out2HdfsIter = output2HdfsServices.entrySet().iterator();//关闭hdfs文件
			while (out2HdfsIter.hasNext()) {
				Map.Entry<String, OrcFileOutput4CanalService> entry = out2HdfsIter.next();
				OrcFileOutput4CanalService outputService = entry.getValue();
				// Dividing the millisecond clock by 1000 gives seconds, the unit also used with
				// getStartTime in closeFile.
				if (outputService.isCloseTime(TimerUtil.currentTimeMillis / 1000)||isCloseFile) {// 检查是否要关闭文件了
					try {
						String filename=closeFile(outputService);
						resultMsgs.add(getMessage(outputService,filename));
					}catch (Exception e) {
                        logger.error("close hdfsFile AppException!",e);
					}finally{
						// Removal goes through the iterator to avoid a concurrent modification
						// error, and sits in finally, so a file that fails to close is dropped and
						// never retried.
						out2HdfsIter.remove();
					}
				}
			}
			Iterator<Map.Entry<String, FileOutputServiceCloseBySize>> out2LocalIter = output2localServices.entrySet().iterator();//关闭错误文件
			while (out2LocalIter.hasNext()) {
				Map.Entry<String, FileOutputServiceCloseBySize> entry = out2LocalIter.next();
				FileOutputServiceCloseBySize outputService = entry.getValue();
				if (outputService.isCloseTime(TimerUtil.currentTimeMillis / 1000)||isCloseFile) {// 检查是否要关闭文件了
					try {
						closeErrFile(outputService);
					}catch (AppException e) {
                        logger.error("close errorDealFile AppException!",e);
					}finally{
						out2LocalIter.remove();
					}
				}
			}
			// Cleared only after both passes, so one "close" request closes every file open at
			// this point.
			isCloseFile=false;
			return resultMsgs;
		} catch (Exception e) {
			throw new AppException("collect error,", e);
		}
	}
	/**
	 * 关闭hdfs文件
	 * @param outputService
	 * @return
	 * @throws AppException
	 */
	private String closeFile(OrcFileOutput4CanalService outputService) throws AppException {
		DispatchEntity dispatchConfig = null;
		String destfileName = "";
		String srcFileName = "";
		String serviceName = null;
		String dispatchName = null;
		HdfsConfig hdfsConfig = null;
		String hdfsUrl = "";
		long costt = 0L;
		boolean closeFlag =true;
		Exception ex=null;
		// A failure here is recorded instead of thrown, so the second block still runs and can
		// delete the temporary file.
		try {
			String[] sdp = StringUtil.split(outputService.getBizCode(),"|");
		    serviceName = sdp[0];
		    dispatchName = sdp[1];
			dispatchConfig = dispatchConfigs.get(serviceName + dispatchName);
			hdfsOperator = hdfsOperators.get(dispatchConfig.getHdfsService());
			hdfsConfig = hdfsConfigs.get(dispatchConfig.getHdfsService());
			hdfsUrl = hdfsConfig.getUrl();
			costt = TimerUtil.currentTimeMillis / 1000 - outputService.getStartTime();
			destfileName = dispatchConfig.getHdfsPath() + "/" + sdp[2] + "/" + outputService.getFileName().substring(1,outputService.getFileName().lastIndexOf("."));
			srcFileName = dispatchConfig.getHdfsPath() + "/" + sdp[2] + "/" + outputService.getFileName();
			outputService.close();//关闭文件流
		}catch (Exception e) {
			closeFlag = false; // 关闭文件错误
			ex = e;
		}
		try {
			Path path = new Path(srcFileName);
			long size = hdfsOperator.getHdfsFileSize(path);
			// A failed close or an empty file is deleted rather than renamed and reported as an
			// error, so no message is sent for it.
			if(!closeFlag||size == 0){
				logger.info("service:{} {}/{} error count:{} size:{} cost:{} id:{} dispatch:{}", serviceName, hdfsUrl,srcFileName,
						outputService.getCurrentLines(), outputService.getCurrentSize(), costt, threadNumber, dispatchName);
				boolean delFalg = this.hdfsOperator.delete(path);
				if(!delFalg){
					logger.error("Delete hdfs file fail,file={}",srcFileName);
				}
				throw new AppException("closeFile error,file=" + hdfsUrl + "/" + srcFileName,ex);
			}
			// Renaming from the temporary name marks the file as complete; a false result is
			// turned into an exception.
			boolean flag = this.hdfsOperator.rename(srcFileName, destfileName);
			
			if (!flag) {
				throw new AppException("renamefile fail,srcfile=" + hdfsUrl + "/" +srcFileName);
			}
			logger.info("service:{} {}/{} done count:{} size:{} cost:{} id:{} dispatch:{}", serviceName, hdfsUrl,destfileName,
					outputService.getCurrentLines(), outputService.getCurrentSize(), costt, threadNumber, dispatchName);
		} catch (Exception e) {
			throw new AppException("renamefile error,srcfile=" + hdfsUrl + "/" +srcFileName, e);
		}
		if (dispatchConfig.isSendCheckFile()) {
			// The check file name is the final name with its last extension replaced, e.g.
			// "C_S_T_H_7.orc" with ".chk" gives "C_S_T_H_7.chk".
			try (FSDataOutputStream checkFileOS = (FSDataOutputStream) this.hdfsOperator.getOutputStream(destfileName.substring(0,destfileName.lastIndexOf("."))+ dispatchConfig.getCheckFileExtName())) {
				// Writes an empty byte array, so the check file always has zero length.
				checkFileOS.write(new String("").getBytes());
				checkFileOS.flush();
			} catch (Exception e) {
				throw new AppException("write check file err，destfileName:" + destfileName ,e);
			}
		}
		// Prefixing the operator's root directory gives the fullName that getMessage splits on its
		// last "/".
		return this.hdfsOperator.getRootDir()+"/"+destfileName;
	}
	
	/**
	 * The key includes the slice time, so each slice gets its own file. The first record for a key
	 * creates the directory and writer; later records reuse them. The dispatch and HDFS config
	 * lookups run before the try, so an unknown dispatch throws straight to execute's per-record
	 * catch.
	 */
	private void write(AccessHdfsInOutEntity hdfsOutEntity) throws AppException {
		String filename = "";
		DispatchEntity fileOutputerConfig = null;
		StringBuilder sb = Constants.getLocalStringBuilder();
		 sb.append(hdfsOutEntity.getBizCode()).append("|").append(hdfsOutEntity.getDispatherName()).append("|").append(hdfsOutEntity.getAddPath()).append("|").append(hdfsOutEntity.getSliceTimeStr());
		String key = sb.toString();
		// Looks up the same service plus dispatch key that init stored.
		fileOutputerConfig = dispatchConfigs.get(hdfsOutEntity.getBizCode()+hdfsOutEntity.getDispatherName());
		HdfsConfig hdfsConfig = hdfsConfigs.get(fileOutputerConfig.getHdfsService());
		
		try {
			hdfsOperator = hdfsOperators.get(fileOutputerConfig.getHdfsService());
			// Only the first record for a key reaches this block; the writer is registered at its
			// end.
			if (!output2HdfsServices.containsKey(key)) {//不存在
				String fileCode = fileOutputerConfig.getExCounterCode();

				// The file code defaults to the counter code and is replaced by the data file
				// prefix when that is non-empty.
				if(fileOutputerConfig.getDatafilePrefix() != null && ! "".equals(fileOutputerConfig.getDatafilePrefix())){
					fileCode =  fileOutputerConfig.getDatafilePrefix();
				}
				filename = this.getOutputFileName(fileOutputerConfig.getDataFileExtName(), fileCode, hdfsOutEntity.getSliceTimeStr());
				// With automatic creation, the directory is made and, when a permission string is
				// set, changed. Otherwise the directory must already exist.
				if(fileOutputerConfig.isAutoCreatePath()){
					hdfsOperator.mkdirs(fileOutputerConfig.getHdfsPath()+"/"+hdfsOutEntity.getAddPath());
					if(! fileOutputerConfig.getPathPermission().equals("")){
						hdfsOperator.chmodPath(fileOutputerConfig.getPathPermission(), fileOutputerConfig.getHdfsPath()+"/"+hdfsOutEntity.getAddPath());
					}
				}else{
					Path path = new Path(fileOutputerConfig.getHdfsPath()+"/"+hdfsOutEntity.getAddPath());
					// A missing directory sends the record to the local error file and counts it
					// as failed; no HDFS file is registered, so the next record for this key
					// checks again.
					if(! hdfsOperator.existsDir(path)){
						//打开错误文件
						try {
							if(fileOutputerConfig.getErrorDealPath()!=null&&!"".equals(fileOutputerConfig.getErrorDealPath())){
								if (!output2localServices.containsKey(key)) {//不存在
									// The error file gets the same generated name, ".tmp"
									// included, under errorDealPath; closeErrFile strips the
									// prefix and suffix later.
									Writer writer = this.getLocalWriter(filename,fileOutputerConfig);
									FileOutputServiceCloseBySize errOutputService = new FileOutputServiceCloseBySize(hdfsOutEntity.getBizCode()+"|"+hdfsOutEntity.getDispatherName(),hdfsOutEntity.getSliceTime(),filename,writer, fileOutputerConfig.getFileMaxDatasize(),fileOutputerConfig.getTimeout());
									output2localServices.put(key, errOutputService);
								}
								FileOutputServiceCloseBySize errOutputService = output2localServices.get(key);
								errOutputService.write(hdfsOutEntity.getData());
							}if(statistics_info_log){
								this.doLogStats(hdfsOutEntity.getBizCode(), hdfsOutEntity.getDispatherName(), fileOutputerConfig.getHdfsService(), String.valueOf(hdfsOutEntity.getSliceTime()), StatusEnum.fail.name(), hdfsOutEntity.getData().length(), hdfsOutEntity.getDataType());	
							}
							// Returns without opening an HDFS writer for this key.
							return;
						} catch (AppException e1) {
							logger.error(hdfsOutEntity.getBizCode()+"write errorDealFile error, file:"+filename, e1);
							return;
						}
					}else{
						
						if(! fileOutputerConfig.getPathPermission().equals("")){
							hdfsOperator.chmodPath(fileOutputerConfig.getPathPermission(), fileOutputerConfig.getHdfsPath()+"/"+hdfsOutEntity.getAddPath());
						}
					}
				}
				// A slice time that is not numeric throws here; the catch below then sends the
				// record to the error file.
				Long sliceTime = Long.valueOf(hdfsOutEntity.getSliceTimeStr());
				org.apache.orc.Writer writer = this.getOrcWriter(filename, hdfsOutEntity, fileOutputerConfig);
				// The shared builder is emptied before reuse for the start log line and again for
				// bizCode below.
				sb.setLength(0);
				sb.append("service:").append(hdfsOutEntity.getBizCode()).append(" ").append(hdfsConfig.getUrl()).append("/").append(fileOutputerConfig.getHdfsPath()).append("/").append(hdfsOutEntity.getAddPath()).append("/").append(filename).append(" start id:").append(this.threadNumber).append(" dispatch:").append(fileOutputerConfig.getDispatchName());
                String info = sb.toString();
                sb.setLength(0);
				logger.info(info);
				OrcFileOutput4CanalService hdfsOutputService = null;
				// Both defaults are always replaced by the redo or normal values from the
				// dispatch.
				int model = 0;
				int timeout = 60;
				if(redoFlag){
					model = fileOutputerConfig.getRedoTimeoutModel();
					timeout = fileOutputerConfig.getRedoTimeout();
				}else{
					model = fileOutputerConfig.getTimeoutModel();
					timeout = fileOutputerConfig.getTimeout();
				}
				// The bizCode passed to the output service leaves out the slice time; closeFile
				// splits it into service, dispatch and added path.
				sb.append(hdfsOutEntity.getBizCode()).append("|").append(hdfsOutEntity.getDispatherName()).append("|").append(hdfsOutEntity.getAddPath());
				String bizCode = sb.toString();
				sb.setLength(0);
				// Timeout models 1 and 2 are passed to the output service explicitly; any other
				// value uses the constructor without a model.
				if(model == 1 || model == 2){
					hdfsOutputService = new OrcFileOutput4CanalService(
							bizCode,
							sliceTime,
							filename,
							writer,
							fileOutputerConfig.getFileMaxDatasize(),
							timeout,
							model);
				}else{
					hdfsOutputService = new OrcFileOutput4CanalService(
							bizCode,
							sliceTime,
							filename,
							writer,
							fileOutputerConfig.getFileMaxDatasize(),
							timeout);
				}
				output2HdfsServices.put(key, hdfsOutputService);
			}
			OrcFileOutput4CanalService hdfsOutputService = output2HdfsServices.get(key);
			filename = hdfsOutputService.getFileName();
			// Values are written with the type array for this service and dispatch, and the raw
			// data length counts as the record's size.
			hdfsOutputService.write(hdfsOutEntity.getValues(),writeMap.get(hdfsOutEntity.getBizCode()+hdfsOutEntity.getDispatherName()), hdfsOutEntity.getData().length());
			if(statistics_info_log){
				this.doLogStats(hdfsOutEntity.getBizCode(), hdfsOutEntity.getDispatherName(), fileOutputerConfig.getHdfsService(), String.valueOf(hdfsOutEntity.getSliceTime()), StatusEnum.success.name(), hdfsOutEntity.getData().length(), hdfsOutEntity.getDataType());	
			}
		} catch (Exception e) {
			logger.error(hdfsOutEntity.getBizCode()+" write hdfsFile error, file:"+filename, e);
			try {
				if(fileOutputerConfig.getErrorDealPath()!=null&&!"".equals(fileOutputerConfig.getErrorDealPath())){
					if(!output2localServices.containsKey(key)){//不存在
						Writer writer = this.getLocalWriter(filename,fileOutputerConfig);
						FileOutputServiceCloseBySize errOutputService = new FileOutputServiceCloseBySize(hdfsOutEntity.getBizCode()+"|"+hdfsOutEntity.getDispatherName(),hdfsOutEntity.getSliceTime(),filename,writer,fileOutputerConfig.getFileMaxDatasize(),fileOutputerConfig.getTimeout());
						output2localServices.put(key, errOutputService);
					}
					FileOutputServiceCloseBySize errOutputService = output2localServices.get(key);
					errOutputService.write(hdfsOutEntity.getData());
				}
				if(statistics_info_log){
					this.doLogStats(hdfsOutEntity.getBizCode(), hdfsOutEntity.getDispatherName(), fileOutputerConfig.getHdfsService(), String.valueOf(hdfsOutEntity.getSliceTime()), StatusEnum.fail.name(), hdfsOutEntity.getData().length(), hdfsOutEntity.getDataType());	
				}
				return;
			} catch (Exception e1) {
				throw new AppException(hdfsOutEntity.getBizCode()+"write errorDealFile error, file:"+filename,e1);
			}
		}
		
	}
	/**
	 * 获取写文件流
	 * @param fileName
	 * @param inOutEntity
	 * @param dispatchEntity 
	 * @return
	 * @throws AppException
	 */
	private org.apache.orc.Writer getOrcWriter(String fileName, AccessHdfsInOutEntity inOutEntity, DispatchEntity dispatchEntity) throws AppException{
		org.apache.orc.Writer writer = null;
		try {
			HdfsOperator hdfsOperator = hdfsOperators.get(dispatchEntity.getHdfsService());
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append(dispatchEntity.getHdfsPath()).append("/").append(inOutEntity.getAddPath()).append("/").append(fileName);
			String resFileName = sb.toString();
			writer = hdfsOperator.getOrcWriter(resFileName, schemaMap.get(inOutEntity.getBizCode() + dispatchEntity.getDispatchName()), bufferSize, stripeSize, blockSize, compressionCodecName);
			return writer;
		} catch (Exception e) {
			if(writer !=null){
				try {
					writer.close();
				} catch (IOException e1) {
					logger.error("close Writer error,",e1);
				}
			}
			throw new AppException("getOrcWriter error,file="+dispatchEntity.getHdfsPath()+"/"+inOutEntity.getAddPath()+"/"+fileName, e);
		}
	}

	/**
	 * 获取写本地文件流
	 * @param fileName
	 * @param fileOutputerConfig
	 * @return
	 * @throws AppException 
	 */
	private java.io.Writer getLocalWriter(String fileName,DispatchEntity fileOutputerConfig) throws AppException{
		BufferedWriter bw = null;
		OutputStreamWriter osw = null;
		FileOutputStream fos =null;
		File dir = new File(fileOutputerConfig.getErrorDealPath());
		if(!dir.exists()){
			dir.mkdirs();
		}
		try {
			logger.info("write errorDealFile "+fileOutputerConfig.getErrorDealPath()+"/"+fileName+" start...");
			fos = new FileOutputStream(new File(fileOutputerConfig.getErrorDealPath()+"/"+fileName));
			osw = new OutputStreamWriter(fos);
			bw = new BufferedWriter(osw);
			return bw;
		} catch (Exception e) {
			if(fos!=null){
				try {
					fos.close();
				} catch (IOException e1) {
					fos = null;
					logger.error("close FileOutputStream error,",e1);
				}
			}
			if(osw!=null){
				try {
					osw.close();
				} catch (IOException e1) {
					osw = null;
					logger.error("close OutputStreamWriter error,",e1);
				}
			}
			if(bw!=null){
				try {
					bw.close();
				} catch (IOException e1) {
					bw = null;
					logger.error("close BufferedWriter error,",e1);
				}
			}
			throw new AppException("DispatchName:"+fileOutputerConfig.getDispatchName()+" getLocalWriter error,file:"+fileName, e);
		}
	}
	
	/**
	 * Builds "_" + code + "_" + sliceTime + "_" + current time in DateTimeUtil.day14_format + "_"
	 * + IP + "_" + thread id + extension + ".tmp"; e.g. code C, slice S, extension ".orc" on
	 * thread 7 gives "_C_S_<time>_<ip>_7.orc.tmp". closeFile and closeErrFile strip the "_" and
	 * ".tmp" when the file completes.
	 */
	private String getOutputFileName(String fileExtName, String serviceName, String sliceTime) throws AppException {
		try {
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append("_").append(serviceName).append("_").append(sliceTime).append("_").append(DateTimeUtil.day14_format.get().format(new Date())).append("_").append(this.IP_STR).append("_").append(this.threadNumber).append(fileExtName).append(".tmp");
			return sb.toString();
		} catch (Exception e) {
			throw new AppException("getOutputFileName error,", e);
		}
	}
	
	/**
	 * Each message is sent once for every entry in its dispatch's send type array. ETL sends XML
	 * over the dispatch's JMS service; CARPO and LOACH send XML and plain-string forms to the
	 * dispatch's Kafka topic, keyed by the file's full name. Unknown types are ignored, and each
	 * message has its own catch.
	 */
	public void sendMessage(List<Map<String,String>> resultMsgs) throws AppException{
		String msg = "";
		for(Map<String,String> message:resultMsgs){
			try{
				String serviceName = message.get("bizCode");
				String dispatchName = message.get("dispatchName");
				DispatchEntity dispatchEntity = dispatchConfigs.get(serviceName+dispatchName);
				if (dispatchEntity.getSendMessageArray() != null && dispatchEntity.getSendMessageArray().length > 0){
					for (String messageType : dispatchEntity.getSendMessageArray()) {
						if(messageType.equals("ETL")){
							msg = messageAssembleService.getXmlMsg(message);
							logger.info("send MQ message:"+msg);
							JmsSenderService jmsService = jmsSenderMap.get(dispatchEntity.getJmsService());
							if(jmsService!=null){
								jmsService.sendMessage(msg);
							}else{
								logger.error("sendMessage error,jmsService is null,please check,serviceName={},dispatchName={}",serviceName,dispatchName);
							}
						}
						if(messageType.equals("CARPO")){
							msg = messageAssembleService.getXmlMsg4Carpo(message);
							logger.info("send CARPO message:"+msg);
							KafkaProducer kfkProducer = kafkaProducers.get(dispatchEntity.getKafkaService());
							if(kfkProducer!=null){
								kfkProducer.send(dispatchEntity.getKafkaTopic(), message.get("fullName"), msg);
							}else{
								logger.error("sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",serviceName,dispatchName);
							}
						}
						if(messageType.equals("LOACH")){
							msg = messageAssembleService.getStrMsg(message);
							logger.info("send LOACH message:"+msg);
							KafkaProducer kfkProducer = kafkaProducers.get(dispatchEntity.getKafkaService());
							if(kfkProducer!=null){
								kfkProducer.send(dispatchEntity.getKafkaTopic(), message.get("fullName"), msg);
							}else{
								logger.error("sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",serviceName,dispatchName);
							}
						}
					}
				}
			}catch(Exception e){
				logger.error("sendMessage exception:", e);
			}
		}

	}

	/**
	 * Timer entry point; does the same close-and-send work as execute with a null batch.
	 */
	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		sendMessage(collect());	
	}
	/**
	 * 关闭错误文件
	 * @param outputService
	 * @throws AppException
	 */
	private void closeErrFile(FileOutputServiceCloseBySize outputService) throws AppException{
		try{
			outputService.close4Access();
		}catch (Exception e) {
			logger.error("closeErrFile error,file:"+outputService.getFileName(), e);
		}
		try {
			String[] sdp = StringUtil.split(outputService.getBizCode(),"|");
			DispatchEntity dispatchConfig = dispatchConfigs.get(sdp[0] + sdp[1]);
			String fileName = dispatchConfig.getErrorDealPath()+ "/" + outputService.getFileName().substring(1,outputService.getFileName().lastIndexOf("."));
			boolean flag = new File(dispatchConfig.getErrorDealPath() + "/" + outputService.getFileName()).renameTo(new File(fileName));
			if(!flag){
				throw new AppException("rename ErrorFile fail,fileName:"+fileName);
			}
			logger.info("write errorDealFile "+fileName+" success...");
		} catch (Exception e) {
			throw new AppException("rename ErrorFile error,file:"+outputService.getFileName(), e);
		}

	}
	/**
	 * fileName is the last segment of the full path, replaced by the check file name when check
	 * files are sent. The send type chosen by getSendMessage decides the formats of sliceTime,
	 * createTime and fileSourceId.
	 */
	private Map<String, String> getMessage(OrcFileOutput4CanalService outputService, String fullName) throws Exception {
		try {
			String[] sdp = StringUtil.split(outputService.getBizCode(),"|");
			DispatchEntity dispatchConfig = dispatchConfigs.get(sdp[0] + sdp[1]);
			String fileName = fullName.substring(fullName.lastIndexOf("/")+1);
			if(dispatchConfig.isSendCheckFile()){//获取check文件名
				fileName = fileName.substring(0, fileName.lastIndexOf("."))+dispatchConfig.getCheckFileExtName();
			}
			Map<String, String> message = new HashMap<String, String>();
			message.put("rowNumber", outputService.getCurrentLines()+"");
			message.put("fullName", fullName);
			message.put("sliceType", dispatchConfig.getSliceTimeType());
			message.put("ip", this.IP_STR);
			message.put("fileName", fileName);
			message.put("bizCode", sdp[0]);
			message.put("fieldSeparator", dispatchConfig.getFieldSeparator());
			message.put("fileSize", BigDecimal.valueOf(outputService.getCurrentSize()).toString());
			message.put("compressType", dispatchConfig.getCompressType());
			message.put("fileType", "orc");
			message.put("fieldWrapper", dispatchConfig.getFieldWrapper() == null?"":dispatchConfig.getFieldWrapper());
			message.put("code", dispatchConfig.getCode() == null?"":dispatchConfig.getCode());
			String sliceTime = outputService.getSliceTime()+"";
			// Pads the slice time with trailing zeros to 14 characters so day14_format can parse
			// it; e.g. a 10-digit value gets four zeros, and longer values are left unchanged.
			for(int i = sliceTime.length(); i < 14; i++){
				sliceTime += "0";
			}
			
			// CARPO replaces fileName with the counter code and takes fileSourceId from the source
			// metadata oid. LOACH keeps the raw slice time and a day14 create time. ETL reformats
			// both times with time_format. Any other value leaves these three fields out.
			if(dispatchConfig.getSendMessage().equalsIgnoreCase("CARPO")){
				message.put("fileName", dispatchConfig.getExCounterCode());
				message.put("sliceTime", DateTimeUtil.time_format.get().format(DateTimeUtil.day14_format.get().parse(sliceTime)));
				message.put("createTime", DateTimeUtil.time_format.get().format(new Date()));
				message.put("fileSourceId", metaSourceEntitys.get(dispatchConfig.getFileSourceCode()).getOid()+"");
			}else if(dispatchConfig.getSendMessage().equalsIgnoreCase("LOACH")){
				message.put("sliceTime", outputService.getSliceTime()+"");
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
			throw new AppException("getMessage error,file:"+fullName, e);
		}
	}
	@Override
	public void doMessage(MessageEntity message) throws AppException {
		if("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())&&"close".equalsIgnoreCase(message.getMessage())){
			isCloseFile = true;
		}
		if("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())&&"close:kafka".equalsIgnoreCase(message.getMessage())){
			closeKafkaProducer();
		}
	}
	/**
	 * An exception from one producer stops the loop and is logged; the map keeps the closed
	 * producers.
	 */
	public void closeKafkaProducer(){
		try{
			if(kafkaProducers!=null && kafkaProducers.size()>0){
				for(KafkaProducer producer : kafkaProducers.values()){
					producer.close();
				}
			}
			logger.info("close kafka success!");
		}catch(Exception e){
			logger.error("close kafka error,",e);
		}
	}

	/**
	 * 记录后台统计信息
	 * @param serviceName
	 * @param dispatchName
	 * @param hdfsService
	 * @param sliceTime
	 * @param status
	 * @param size
	 * @param keywd
	 */
	private void doLogStats(String serviceName,String dispatchName,String hdfsService,String sliceTime,String status,Object size,int keywd){
		try {
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append(serviceName).append("`^").append(dispatchName).append("`^").append(hdfsService).append("`^").append(status).append("`^").append(sliceTime).append("`^");
			if(keywd == 1){
				sb.append(KeywordEnum.redo.name());
			}else{
				sb.append(KeywordEnum.org.name());
			}
			String dimKey = sb.toString();
			
			// Whichever doCollect call returns a non-null map is the one processed: the size
			// call's result is used only when the rows call returned null.
			Map<String,Map<String,Object>> map = statCollector.doCollect(StatsIDEnum.out.name(),dimKey,IndexEnum.rows.name(),1L);
			if(map==null){
				map = statCollector.doCollect(StatsIDEnum.out.name(),dimKey,IndexEnum.sizebytes.name(),size);
			}else{
				statCollector.doCollect(StatsIDEnum.out.name(),dimKey,IndexEnum.sizebytes.name(),size);
			}
			if(map!=null&&!map.isEmpty()){
				for(String dim:map.keySet()){
					String[] dims = StringUtil.split(dim, "`^");
					// Only keys with exactly six parts can fill every field of the entity; any
					// other key is logged and skipped.
					if(dims.length==6){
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
						// sizeMB gets the same byte value as sizebytes; no conversion happens
						// here.
						logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						statCollector.collect(logStats);
					}else{
						logger.error("doLogStats error,dimVal="+dim+",the dimVals is not match service,dispatch,hdfsService,status,sliceTime!");
					} 
				}
				// Clears the out statistics after publishing, so the next call starts from empty
				// counters.
				statCollector.clearByKey(StatsIDEnum.out.name());
			}
		} catch (Exception e) {
			logger.error("doLogStats error,serviceName="+serviceName+",dispatchName="+dispatchName+",hdfsService="+hdfsService+",status="+status+"sliceTime:"+sliceTime, e);
		}
	}
}
