/*
 * Buffers incoming records per dispatch, business code, path, time slice and chosen FTP host,
 * writes them into temporary files on FTP servers picked by hash-range sharding, and on close
 * renames each file, optionally uploads a load control file beside it, and announces it over JMS
 * or Kafka. execute feeds each record to write, which creates the remote file on a key's first
 * record and later appends whenever the buffered rows or their age cross configured limits.
 * collect, run from execute about once a second and from trigger, closes files by size, age or a
 * close request and hands the resulting messages to sendMessage. Records that fail go to local
 * error files, and once failures repeat the failing server moves from its group list to an error
 * list that trigger rechecks and restores. init must run before prepare, which creates the maps
 * every other method reads.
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
import com.nokia.sai.stream.inout.entity.UploadRowsTimeEntity;
import com.nokia.sai.stream.inout.service.FileOutputServiceCloseBySize;
import com.nokia.sai.stream.inout.service.FtpServiceCloseBySize;
import com.nokia.sai.stream.inout.service.MessageAccembleService;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Acts as a batch unit for records, a message handler for close and reload commands, and a trigger
 * for periodic collection; all working state lives in instance fields and in maps keyed by the
 * buffer key that write builds.
 */
public class Ftp4AccessOutputUnit extends BatchUnit implements MessageHandler, Trigger{

	private static final long serialVersionUID = 4135484559598100909L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(Ftp4AccessOutputUnit.class);
	/**
	 * Keyed by file source code and filled in init only when some FTP dispatch names a source, so
	 * it stays null otherwise; getMessage reads the oid from it for CARPO messages.
	 */
	private Map<String, MetaSourceEntity> metaSourceEntitys; //access数据源配置
	private Map<String, KafkaSenderConfig> kafkaSenderConfigs; //kafka配置
	private JmsConfig jmsConfig;//jms配置
	/**
	 * Load control text per external counter code, built once in init by getOracleCtl and uploaded
	 * beside each renamed data file when the dispatch asks for a check file.
	 */
	Map<String,String> ctlOutputs; //按计数器编码保存的ctl内容
	/**
	 * FTP group name to its parsed server configurations, read in prepare to build ftpOperators.
	 */
	private Map<String, List<FtpGroup>> ftpListMap = null;//ftp列表
	private List<OutputEntity> outputConfigs; //输出配置
	/**
	 * Replaced in prepare by the local host address; it goes into every output file name and into
	 * the ip field of each message.
	 */
	private String IP_STR = "127.0.0.1"; //canal输出程序所在的服务器IP
	/**
	 * Id of the thread that ran prepare, appended to file names so files from several instances on
	 * one host get different names.
	 */
	private long threadNumber;//并发处理的id号
	/**
	 * Keys of files closed during one collect pass, removed from output2FtpLocalResult after the
	 * loop because a HashMap key set cannot be changed while it is iterated.
	 */
	private List<String> keyList;
	/**
	 * FTP group name to live service objects; list order decides each server's share range, and
	 * reloadConfig swaps in a whole new map.
	 */
	private Map<String,List<TpService>> ftpOperators;
	/**
	 * The group list fetched for the current write; it is the same list object held in
	 * ftpOperators and errorServerGroups, so removing a server here takes it out of sharding.
	 */
	private List<TpService> ftpServerList ;
	/**
	 * Servers taken out of their groups after write failures; recheckErrorServers moves the ones
	 * that reconnect back.
	 */
	private List<TpService> errorServerList;
	/**
	 * Failed server to the group list it came from, so recheckErrorServers can return it to the
	 * right list.
	 */
	private transient Map<TpService, List<TpService>> errorServerGroups;//出错ftp服务所在的列表
	private HashMap<String, CompressionCodec> codecs;//对输出文件压缩对象
	/**
	 * Set by doMessage on a close command; collect then closes every open file in its next pass
	 * and clears it.
	 */
	private transient boolean isCloseFile=false;
	/**
	 * Buffer key to the handle of a remote temporary file; an entry exists from the record that
	 * created the file until collect closes it.
	 */
	private transient Map<String, FtpServiceCloseBySize> output2FtpLocalResult;//ftp的数据生产线
	/**
	 * Buffer key to the local error file that takes records whose FTP write failed.
	 */
	private transient Map<String, FileOutputServiceCloseBySize> output2localServices;//错误文件数据生产线
	/**
	 * Dispatch name followed by service name to its configuration; later lookups rebuild this key
	 * from split bizCode strings.
	 */
	private HashMap<String,DispatchEntity> dispatchConfigs=new HashMap<String,DispatchEntity>();
	private transient Map<String, JmsSenderService> jmsSenderMap;//JMS生产线map
	private transient Map<String, KafkaProducer> kafkaProducers;//kafka生产线map
	private MessageAccembleService messageAssembleService; //拼装mq的消息
	/**
	 * Sum of dataShares over the current group's servers, recomputed on every write by
	 * getShareSize.
	 */
	int shareSize=0;//总数据分片数
	/**
	 * Default snappy and gzip buffer sizes in bytes, replaced from global settings in init; a
	 * dispatch's own KB value overrides them in prepare.
	 */
	private int snappyBufferSize = Constants.ACCESS_OUT_BUFFER_SNAPPY;
	private int gzipBufferSize = Constants.ACCESS_OUT_BUFFER_GZIP;
	private StatCollector statCollector = null;//日志管理类
	private boolean statistics_info_log = false;//是否记录统计日志
	/**
	 * volatile so a value set by doMessage is seen by trigger whichever thread runs it.
	 */
	private transient volatile boolean isReload = false;//是否重新加载ftp配置
	private String ROOT_PATH = null;//配置根路径
	/**
	 * Millisecond time of the last error-server check, compared with ftpCheckTime in trigger.
	 */
	private long lastErrorCheckTime = TimerUtil.currentTimeMillis;//上次检查错误ftp服务的时间
	/**
	 * Millisecond time of the last collect run from execute.
	 */
	private long triggerTime = TimerUtil.currentTimeMillis;//全局输出控制开始时间，定时输出
	/**
	 * Seconds between error-server checks; with 0 every trigger call rechecks.
	 */
	private int ftpCheckTime = 0; //每隔n秒检查一次出错的ftp服务
	/**
	 * Counts failed writes over the unit's life; write starts moving the failing server to the
	 * error list once it is above 1.
	 */
	private int count=0;//写ftp失败次数
	/**
	 * Set when a failed server reconnects; the next new remote file on an FTP group then pushes
	 * the local error folder to that server and clears the flag.
	 */
	private boolean checkFlag = false;//长链接ftp重连成功标志
	/**
	 * Rows waiting to be sent for each buffer key; removed whenever they are uploaded.
	 */
	private transient Map<String, StringBuilder> datasBufferMap;//result的数据缓存
	/**
	 * Bytes per buffer key across all flushes of one remote file; collect compares it with the
	 * file's maximum size and ftpRename drops it on close.
	 */
	private transient Map<String, Integer> crrentSizeMap;// 当前数据缓存大小
	/**
	 * Rows per buffer key over the whole remote file, dropped on close together with
	 * crrentSizeMap.
	 */
	private transient Map<String, Integer> outputRowMap;//输出数据总条数
	/**
	 * Row count and start time of the current buffer, which write checks to decide when to append
	 * it to the remote file.
	 */
	private transient Map<String, UploadRowsTimeEntity> uploadRowTimeMap;//上传的时间行数数据实体
	/**
	 * A buffer is appended once it holds more than this many rows.
	 */
	private int ftpBufferRowsLine = 2000;//ftp上传到服务器的缓存行数触发线
	/**
	 * Seconds after the buffer's start time when it is appended whatever its row count;
	 * makeStringBuidler pushes that start time ahead by up to a tenth of this value.
	 */
	private int ftpBufferTimeOut = 60;//ftp上传到服务器的缓存时间超时
	
	/**
	 * Reads JMS, Kafka, FTP and output configuration, prebuilds control text for each FTP
	 * dispatch, loads metadata for the referenced file sources and applies optional global
	 * overrides; any failure, a non-numeric override included, is wrapped in one AppException.
	 */
	@Override
	public void init() throws AppException {
		try {
			logger.info("Ftp4AccessOutputUnit.init()");
			JmsConfigParser jmsConfigParser = new JmsConfigParser();
			jmsConfig = jmsConfigParser.getConfig(Constants.CONFIG_PATH + "commons/jmsConfig.xml");//获取jms配置
			kafkaSenderConfigs = KafkaSenderConfigParser.getConfig();//kafka生产者配置
			//获取ftp信息
			ftpListMap = FtpConfigParser.convert(FtpConfigParser.getConfig());//解析ftp配置
			//输出配置信息(生产者消费者)
			outputConfigs = AccessConfigParser.getInstance().getOutputConfigList();
			//ctlOutputs
			ctlOutputs =new HashMap<String,String>();
			// Distinct file source codes of FTP dispatches, so each source is looked up once.
			Set<String> set=new HashSet<String>();
			for (int i = 0; i < outputConfigs.size(); i++) {
				OutputEntity outputEntity = outputConfigs.get(i);
				for (int j = 0; j < outputEntity.getDispatchs().size(); j++) {
					DispatchEntity dispatchEntity = outputEntity.getDispatchs().get(j);
					// Only FTP dispatches get control text and a source lookup; other dispatch
					// types are skipped here.
					if("ftp".equals(dispatchEntity.getDispatchType())){
					String ctl = getOracleCtl(outputEntity.getServiceName(),dispatchEntity.getExCounterCode(),dispatchEntity.getFieldSeparatorE());
					// Keyed by counter code alone, so two FTP dispatches with the same code share
					// the text built last.
					ctlOutputs.put(dispatchEntity.getExCounterCode(), ctl);
					if(dispatchEntity.getFileSourceCode()!=null){
					set.add(dispatchEntity.getFileSourceCode());
					}
					}
				}
			}
			//获取数据源信息
			if(set.size()>0){
				// Skipped when no FTP dispatch names a file source, leaving metaSourceEntitys
				// null.
				metaSourceEntitys = MetaDataResource.getMetaService().getSourceInfo4Access(set);
			}
			//ftp缓存上传超时时间，单位秒
			if(GlobalConfig.getConfigByKey("access.ftp.buffer.timeOut")!=null){
				// Integer.valueOf throws on a non-numeric value, which fails init through the
				// catch below.
				ftpBufferTimeOut = Integer.valueOf(GlobalConfig.getConfigByKey("access.ftp.buffer.timeOut"));
			}
			//正整数，FTP传输的缓存行数值
			if(GlobalConfig.getConfigByKey("access.ftp.buffer.rowsline")!=null){
				ftpBufferRowsLine = Integer.valueOf(GlobalConfig.getConfigByKey("access.ftp.buffer.rowsline"));
			}
			//是否记录统计日志
			if(GlobalConfig.getConfigByKey("statistics.info.log")!=null){
				statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log")).booleanValue();
			}
			//snappy压缩缓冲区大小
			if(GlobalConfig.getConfigByKey("access.output.snappy.buffer.size.kb")!=null){
				// The setting is in kilobytes: 64 gives 64 * 1024 = 65536 bytes.
				snappyBufferSize = Integer.valueOf(GlobalConfig.getConfigByKey("access.output.snappy.buffer.size.kb")).intValue() * 1024;
			}
			//gzip压缩缓冲区大小
			if(GlobalConfig.getConfigByKey("access.output.gzip.buffer.size.kb")!=null){
				gzipBufferSize = Integer.valueOf(GlobalConfig.getConfigByKey("access.output.gzip.buffer.size.kb")).intValue() * 1024;
			}
			//设置配置根路径
			if(GlobalConfig.getConfigByKey("conf.rootPath")!=null && !"".equals(GlobalConfig.getConfigByKey("conf.rootPath"))){
				ROOT_PATH = GlobalConfig.getConfigByKey("conf.rootPath");
			}
			//错误ftp服务检查间隔。单位，秒
			if(GlobalConfig.getConfigByKey("access.ftp.checktime.seconds")!=null){
				ftpCheckTime = Integer.valueOf(GlobalConfig.getConfigByKey("access.ftp.checktime.seconds"));
			}
		} catch (Exception e) {
			throw new AppException("Ftp4AccessOutputUnit init err!",e);
		} 
	}

	/**
	 * Creates the per-instance maps, resolves host address and thread id, builds service objects
	 * per FTP group, registers every dispatch under dispatchName+serviceName with its compression
	 * codec, and creates the JMS senders and Kafka producers.
	 */
	@Override
	public void prepare() throws AppException {
		logger.info("Ftp4AccessOutputUnit.prepare()");
		try {
			IP_STR = InetAddress.getLocalHost().getHostAddress()+"";
			threadNumber = Thread.currentThread().getId();
			codecs=new HashMap<String, CompressionCodec>();
			ftpServerList=new ArrayList<TpService>();
			errorServerList=new ArrayList<TpService>();
			errorServerGroups=new HashMap<TpService, List<TpService>>();
			keyList=new ArrayList<String>();
			output2FtpLocalResult=new HashMap<String, FtpServiceCloseBySize>();
			datasBufferMap=new HashMap<String, StringBuilder>();
			crrentSizeMap= new HashMap<String,Integer>();
			outputRowMap = new HashMap<String,Integer>();
			output2localServices = new HashMap<String,FileOutputServiceCloseBySize>();
			uploadRowTimeMap = new HashMap<String,UploadRowsTimeEntity>();
			ftpOperators=new HashMap<String,List<TpService>>();
			if(statistics_info_log){
				// Fetched only when statistics logging is on; doLogStats is called only under the
				// same flag.
				statCollector = StatCollector.get();
			}
			//封装输出配置map,获取压缩设置
			for (int i = 0; i < outputConfigs.size(); i++) {
				OutputEntity outputEntity = outputConfigs.get(i);
				for (int j = 0; j < outputEntity.getDispatchs().size(); j++) {
					DispatchEntity dispatchEntity = outputEntity.getDispatchs().get(j);
					//封装ftp服务
					for(String key:ftpListMap.keySet()){
						List<TpService> ftpList =new ArrayList<TpService>();
						List<FtpGroup> list=ftpListMap.get(key);
						for(int k=0;k<list.size();k++){
							// isFtp picks plain FTP; every other group becomes an SFTP service.
							if(list.get(k).isFtp()){
								ftpList.add(new FtpService(list.get(k)));
							}else{
								ftpList.add(new SftpService(list.get(k)));
							}
						}
						ftpOperators.put(key, ftpList);
					}
					
					// A fresh Hadoop Configuration per dispatch, so one dispatch's buffer size
					// does not reach another dispatch's codec.
					Configuration config = new Configuration();
					String key=dispatchEntity.getDispatchName()+outputEntity.getServiceName();
					dispatchConfigs.put(key, dispatchEntity);//输出配置文件
					//压缩编码设置（snappy）
					if("snappy".equals(dispatchEntity.getCompressType())){
						// The extension is stored on the dispatch entity itself; getOutputFileName
						// uses it and ftpRename swaps it for the check file extension.
						dispatchEntity.setDataFileExtName(".snappy");
						Class<?> codecClass = Class.forName("org.apache.hadoop.io.compress.SnappyCodec");
						// A per-dispatch size in KB wins, for example 32 gives 32768 bytes;
						// otherwise the global default, already in bytes, is used.
						if(dispatchEntity.getSnappyBufferKb()>0){
							config.set("io.compression.codec.snappy.buffersize", String.valueOf(dispatchEntity.getSnappyBufferKb() * 1024));
						}else{
							config.set("io.compression.codec.snappy.buffersize", String.valueOf(snappyBufferSize));
						}
						// ReflectionUtils.newInstance hands config to the codec, which is how the
						// buffer size reaches it.
						codecs.put(key, (CompressionCodec) ReflectionUtils.newInstance(codecClass, config));
					}
					//压缩编码设置（gz）
					else if("gzip".equals(dispatchEntity.getCompressType())){
						dispatchEntity.setDataFileExtName(".gz");
						Class<?> codecClass = Class.forName("org.apache.hadoop.io.compress.GzipCodec");
						if(dispatchEntity.getGzipBufferKb()>0){
							config.set("io.file.buffer.size", String.valueOf(dispatchEntity.getGzipBufferKb() * 1024));
						}else{
							config.set("io.file.buffer.size", String.valueOf(gzipBufferSize));
						}
						codecs.put(key, (CompressionCodec) ReflectionUtils.newInstance(codecClass, config));
					}
				}
			}
			jmsSenderMap = new HashMap<String, JmsSenderService>();
			//获取jmsSenderService
			if (jmsConfig.getProducerList() != null && jmsConfig.getProducerList().size() > 0) {
				for (MqThemeEntity config : jmsConfig.getProducerList()) {
					JmsSenderService service = new JmsSenderServiceImpl(config);
					jmsSenderMap.put(config.getServiceName(), service);
				}
			}
			//创建kafkaProducer
			kafkaProducers = new HashMap<String, KafkaProducer>();
			// One producer per Kafka service name; sendMessage picks one by the dispatch's Kafka
			// service.
			for (String serviceName : kafkaSenderConfigs.keySet()) {
				KafkaProducer service = new KafkaProducer(kafkaSenderConfigs.get(serviceName));
				kafkaProducers.put(serviceName, service);
			}
			//消息拼装服务
			messageAssembleService = new MessageAccembleService();
		} catch (Exception e) {
			// Failures are logged and rethrown, so the unit does not run with partly filled maps.
			logger.error("Ftp4AccessOutputUnit prepare exception:",e);
			throw new AppException("Ftp4AccessOutputUnit prepare exception:",e);
		}
	}
	
	
	
	/**
	 * Writes each record through write, logging a failed one and moving on, then closes due files
	 * and sends their messages at most about once a second; it always returns null.
	 */
	@Override
	public Collection<?> execute(Collection<?> datas) {
		try {
			if (datas != null) {
				for (Object obj : datas) {
					// Each element must be an AccessFtpInOutEntity; another type throws
					// ClassCastException, which this method does not catch.
					AccessFtpInOutEntity ftpOutEntity = (AccessFtpInOutEntity) obj;
					try {
						write(ftpOutEntity);
					} catch (AppException e) {
						logger.error("Ftp4AccessOutputUnit excute exception:",e);
					}
				}
			}
			//定时输出(1s)
			if(TimerUtil.currentTimeMillis - triggerTime >= 1000){
				sendMessage(collect());
				triggerTime = TimerUtil.currentTimeMillis;
			}
		} catch (AppException e) {
			logger.error("Ftp4AccessOutputUnit excute exception:",e);
		}
		return null;
	}
	
	/**
	 * 发送消息(ETL/CARPO/LOACH)
	 * @param resultMsgs
	 * @throws AppException
	 */
	private void sendMessage(List<Map<String, String>> resultMsgs) throws AppException{
		String msg="";
		// Each message is handled in its own try, so an unknown dispatch or a failed send only
		// skips that message.
		for (Map<String, String> message : resultMsgs) {
			try {
				String serviceName=message.get("bizCode");//数据类型
				String dispatchName=message.get("dispatchName");//分发名称
				// The key is rebuilt as dispatchName+bizCode, the form prepare used; an unknown
				// pair gives null and a NullPointerException logged below.
				DispatchEntity dispatchEntity=dispatchConfigs.get(dispatchName+serviceName);
				//ETL消息
				if(dispatchEntity.getSendMessage().equals("ETL")){
					msg = messageAssembleService.getXmlMsg(message);
					logger.info("send MQ message:"+msg);
					JmsSenderService jmsService = jmsSenderMap.get(dispatchEntity.getJmsService());
					if(jmsService != null){
						jmsService.sendMessage(msg);
					}else{
						logger.error("Ftp4AccessOutputUnit sendMessage error,jmsService is null,please check,serviceName={},dispatchName={}",serviceName,dispatchName);
					}
				}
				//CARPO消息
				if(dispatchEntity.getSendMessage().equals("CARPO")){
					msg = messageAssembleService.getXmlMsg4Carpo(message);
					logger.info("send CARPO message:"+msg);
					KafkaProducer kfkProducer = kafkaProducers.get(dispatchEntity.getKafkaService());
					if(kfkProducer != null){
						kfkProducer.send(dispatchEntity.getKafkaTopic(),message.get("fullName"), msg);
					}else{
						logger.error("Ftp4AccessOutputUnit sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",serviceName,dispatchName);
					}
				}
				//LOACH消息
				if(dispatchEntity.getSendMessage().equals("LOACH")){
					msg = messageAssembleService.getStrMsg(message);
					logger.info("send LOACH message:"+msg);
					KafkaProducer kfkProducer = kafkaProducers.get(dispatchEntity.getKafkaService());
					if(kfkProducer != null){
						kfkProducer.send(dispatchEntity.getKafkaTopic(),message.get("fullName"), msg);
					}else{
						logger.error("Ftp4AccessOutputUnit sendMessage error,kafkaService is null,please check,serviceName={},dispatchName={}",serviceName,dispatchName);
					}
				}
			} catch (Exception e) {
				logger.error("Ftp4AccessOutputUnit sendMessage exception:",e);
			}
		}
	}
	
	/**
	 * 执行写的缓存或FTP服务
	 * @param ftpOutEntity
	 * @throws AppException
	 */
	private void write(AccessFtpInOutEntity ftpOutEntity) throws AppException {
		String filename = "";//目标文件名
		ByteArrayInputStream input = null; //写ftp服务时的buffer
		DispatchEntity fileOutputerConfig = null;//输出配置参数
		// A dispatch pair missing from dispatchConfigs throws NullPointerException here, before
		// the try, so the error-file handling below does not run for it.
		fileOutputerConfig = dispatchConfigs.get(ftpOutEntity.getDispatherName()+ftpOutEntity.getBizCode());//配置参数
		String ftpServiceName=fileOutputerConfig.getFtpService();//输出的FTP,字符串
		FtpServiceCloseBySize ftpOutputService = null; //FtpOutputerService 
		int ftpHash=0;  //唯一标识
		StringBuilder key = new StringBuilder(); //数据线标识
		FtpService tps=null;//ftp服务
		// A non-empty data file prefix replaces the counter code at the start of file names.
		String fileCode = fileOutputerConfig.getExCounterCode(); //输出参数
		if(fileOutputerConfig.getDatafilePrefix() != null && !"".equals(fileOutputerConfig.getDatafilePrefix())){
			fileCode = fileOutputerConfig.getDatafilePrefix();
		}
		try {
			// Looked up on every record, so a reload or a server moved to the error list takes
			// effect on the next write.
			ftpServerList=ftpOperators.get(ftpServiceName);//获取ftp数据实体信息
			if(ftpServerList!=null && ftpServerList.size()!=0){
				// Recomputed each time because removing a failed server changes the ranges; two
				// servers with 3 and 2 shares get 0-2 and 3-4, total 5.
				shareSize=getShareSize(ftpServerList);//分片数
				ftpHash=ftpOutEntity.getKey();
				// The record's key picks the server; the cast requires the chosen service to be an
				// FtpService.
				tps=(FtpService)getFtpService(ftpServerList, ftpHash, shareSize);
				//数据缓存、缓存读取、FTP写逻辑
				key.append(ftpOutEntity.getDispatherName()).append(ftpOutEntity.getBizCode()).append("|").append(ftpOutEntity.getAddPath()).append("|").append(ftpOutEntity.getSliceTimeStr()).append("|").append(tps.getFtpGroup().getHost());
				String keyStr = key.toString();
				//数据缓存（保Buffer记录当前FTP数据）
				makeStringBuidler(ftpOutEntity,keyStr);
				//若不存在本地FTP输出的数据
				if(!output2FtpLocalResult.containsKey(keyStr)){
					input = new ByteArrayInputStream(datasBufferMap.get(keyStr).toString().getBytes());//获取缓存数据
					//获取文件名。用于输出Map
					filename = getOutputFileName(fileOutputerConfig.getDataFileExtName(),fileCode,ftpOutEntity.getSliceTimeStr(),tps.getFtpGroup().getHost());
					// Throws when the target path is missing or the upload fails, sending this
					// record to the error path.
					Writer writer = uploadFtpFile(ftpOutEntity.getBizCode(),ftpOutEntity.getAddPath(),filename,fileOutputerConfig,tps,input); //该对象始终为null
					StringBuilder sb=Constants.getLocalStringBuilder();
					sb.append(ftpOutEntity.getBizCode()).append("|").append(ftpOutEntity.getDispatherName()).append("|").append(ftpOutEntity.getAddPath());
					String bizCode=sb.toString();//标注小区及唯一性path(ftp路径唯一性)
					int model = fileOutputerConfig.getTimeoutModel();//ftpTimeout模型，仅1或2时传入
					// Timeout models 1 and 2 use the constructor that takes the model; any other
					// value uses the one without it.
					if(model == 1 || model == 2){
						// Long.valueOf needs a numeric slice string; ftpHash and tps are kept so
						// the close step knows which server holds the file.
						ftpOutputService = new FtpServiceCloseBySize(bizCode,Long.valueOf(ftpOutEntity.getSliceTimeStr()),filename,writer,fileOutputerConfig.getFileMaxDatasize(),fileOutputerConfig.getTimeout(),ftpHash,tps,TimerUtil.currentTimeMillis,model);
					}else{
						ftpOutputService = new FtpServiceCloseBySize(bizCode,Long.valueOf(ftpOutEntity.getSliceTimeStr()),filename,writer,fileOutputerConfig.getFileMaxDatasize(),fileOutputerConfig.getTimeout(),ftpHash,tps,TimerUtil.currentTimeMillis);
					}
					output2FtpLocalResult.put(keyStr, ftpOutputService);//ftp的缓存队列
					input.close();//buffer缓存上传了
					// The buffer has been sent and is dropped; its size and row totals stay for
					// collect, and its timing entry is replaced when the next record starts a new
					// buffer.
					datasBufferMap.remove(keyStr);//上传后删除老buffer
					logger.info("service:"+ftpOutEntity.getBizCode()+" "+fileOutputerConfig.getFtpPath()+"/"+ftpOutEntity.getAddPath()+"/"+filename+" start"+" id:"+threadNumber+" dispatch:"+fileOutputerConfig.getDispatchName());
					return;
				}
				//二次缓存，超过Buffer后直接上传ftp
				else{
					if(datasBufferMap.get(keyStr) !=null){
						//uploadRows > ftpbufferRows || current - start > ftpbufferTimeOut * 1000
						UploadRowsTimeEntity tmpUploadRowsTimeEntity = uploadRowTimeMap.get(keyStr);
						// Appends once the buffer holds more than ftpBufferRowsLine rows or its
						// start time is ftpBufferTimeOut seconds old; with the defaults the 2001st
						// row or 60 s triggers it, and a start time set ahead by makeStringBuidler
						// delays the time branch.
						if(tmpUploadRowsTimeEntity.getUploadRows() > ftpBufferRowsLine || (TimerUtil.currentTimeMillis-tmpUploadRowsTimeEntity.getStartTime()) >= ftpBufferTimeOut * 1000 ){//触发条件
							//若超过缓存极限
							input = new ByteArrayInputStream(datasBufferMap.get(keyStr).toString().getBytes()); //数据来源于生产线
							ftpOutputService = output2FtpLocalResult.get(keyStr);
							filename = ftpOutputService.getFileName();
							String path = fileOutputerConfig.getFtpPath()+"/"+ftpOutEntity.getAddPath()+"/"+filename;
							// Appends to the temporary file the key's first record created, at
							// ftpPath/addPath/filename.
							boolean appendFlag = tps.uploadAppend(path,input);//ftp上传续传
							// On failure the buffer is kept while its row count and clock restart,
							// so it is retried with newer rows after another full row or time
							// window.
							if(!appendFlag){//ftp服务续传
								logger.error("appendFile is error,close FtpClent now");
								tps.disconnect();
								uploadRowTimeMap.put(keyStr, new UploadRowsTimeEntity(0, TimerUtil.currentTimeMillis));
							}
							input.close();//buffer清空
							// Only a successful append clears the buffer and its timing entry; the
							// next record then starts both afresh.
							if(appendFlag){
								//删除上传必须删除Buffer
								uploadRowTimeMap.remove(keyStr);
								datasBufferMap.remove(keyStr);
							}
						}
					}
				}
			}else{
				// No usable server in the group: the file name and key carry no host, and the
				// exception sends the record to the local error file.
				filename = getOutputFileName(fileOutputerConfig.getDataFileExtName(),fileCode,ftpOutEntity.getSliceTimeStr(),"");
				key.append(ftpOutEntity.getDispatherName()).append(ftpOutEntity.getBizCode()).append("|").append(ftpOutEntity.getAddPath()).append("|").append(ftpOutEntity.getSliceTimeStr());
				throw new AppException("no ftp server available,ftpService:"+ftpServiceName);
			}
			//日志收集
			if(statistics_info_log){
				doLogStats(ftpOutEntity.getBizCode(), ftpOutEntity.getDispatherName(), fileOutputerConfig.getFtpService(), StatusEnum.success.name(), ftpOutEntity.getSliceTimeStr(), 1L, ftpOutEntity.getData().length(),ftpOutEntity.getDataType());
			}
			return;
		}catch (Exception e) {
			// Every failure counts, an empty server group included.
			count++;
			logger.error(ftpOutEntity.getBizCode()+"write errorDealFile error, file:"+filename,e);
			try {
				String keyStr = key.toString();
				//错误输出到本地文件
				if(fileOutputerConfig.getErrorDealPath()==null || "".equals(fileOutputerConfig.getErrorDealPath())){
					return;
				}
				// One local error file per buffer key, named like the remote file, or without a
				// host when no server was found.
				if(!output2localServices.containsKey(keyStr)){
					Writer writer = getWriter(filename,fileOutputerConfig);//filename可能为""
					// Tagged bizCode|dispatchName, which closeErrFile splits to find the dispatch.
					FileOutputServiceCloseBySize errOutputService = new FileOutputServiceCloseBySize(ftpOutEntity.getBizCode()+"|"+ftpOutEntity.getDispatherName(),ftpOutEntity.getSliceTime(),filename,writer,fileOutputerConfig.getFileMaxDatasize(),fileOutputerConfig.getTimeout());
					output2localServices.put(keyStr, errOutputService);
				}
				FileOutputServiceCloseBySize errOutputService = output2localServices.get(keyStr);
				errOutputService.write(ftpOutEntity.getData());
				// With no remote file for the key, the buffered rows now sit in the error file and
				// are dropped so they are not uploaded later; an open remote file keeps its buffer
				// for the next append.
				if(!output2FtpLocalResult.containsKey(keyStr)){
					datasBufferMap.remove(keyStr);
				}
				//重新记录日志,错误
				if(statistics_info_log){
					doLogStats(ftpOutEntity.getBizCode(), ftpOutEntity.getDispatherName(), fileOutputerConfig.getFtpService(), StatusEnum.fail.name(), ftpOutEntity.getSliceTimeStr(), 1L, ftpOutEntity.getData().length(),ftpOutEntity.getDataType());
				}
				//处理ftp上传出现的错误服务
					if(count>1){
					for(int i=0;i<ftpServerList.size();i++){
					if(ftpServerList.get(i).equals(tps)){
					if(!errorServerList.contains(ftpServerList.get(i))){
					errorServerGroups.put(ftpServerList.get(i), ftpServerList);
					errorServerList.add(ftpServerList.remove(i));
					}
						}
					}
					}
				return;
			} catch (Exception e1) {
				// A failure while writing the error file is rethrown; execute logs it and goes on
				// with the next record.
				throw new AppException(ftpOutEntity.getBizCode()+"write errorDealFile error, file:"+filename,e1);
			}
		}
	}
	
	/**
	 * 生成数据流（数据缓存）
	 * @param ftpOutEntity
	 * @param key
	 */
	private void makeStringBuidler(AccessFtpInOutEntity ftpOutEntity,String key){
		// New buffer: start it with this record, add its length to the file's byte total and one
		// to its row total, and set a timing entry with one row.
		if(!datasBufferMap.containsKey(key)){
			StringBuilder sb = new StringBuilder();
			sb.append(ftpOutEntity.getData()); //放进去
			datasBufferMap.put(key, sb);	//获取buffer
			//数据总量
			if(crrentSizeMap.get(key) != null){
				int crrentSize = crrentSizeMap.get(key);//数据量
				int resoultCrrentSize = crrentSize + ftpOutEntity.getData().length();//合并
				crrentSizeMap.put(key, resoultCrrentSize);
			}else{
				crrentSizeMap.put(key, datasBufferMap.get(key).length());//数据量赋值
			}
			//总行数
			if(outputRowMap.get(key) != null){
				int line = outputRowMap.get(key)+1;//合并
				outputRowMap.put(key, line);
			}else{
				outputRowMap.put(key, 1);
			}
			// Pushes the start time ahead by a random number of whole seconds, with integer
			// division; with ftpBufferTimeOut 60 and Math.random() 0.5, (int)30.0 / 10 = 3, times
			// 1000 gives 3000 ms, and at most 59 / 10 = 5 s, so keys created together do not reach
			// the time limit at once.
			long tmpStartTime = TimerUtil.currentTimeMillis + (int)(ftpBufferTimeOut * Math.random())/10 * 1000;//定时上传时间
			uploadRowTimeMap.put(key, new UploadRowsTimeEntity(1,tmpStartTime));
		}else{
			// Existing buffer: append and raise the byte, file row and buffer row counts; the
			// start time stays as it is.
			datasBufferMap.get(key).append(ftpOutEntity.getData());//buffer合并
			int crrentSize = crrentSizeMap.get(key);
			int resoultCrrentSize = crrentSize + ftpOutEntity.getData().length();
			crrentSizeMap.put(key, resoultCrrentSize);
			int line = outputRowMap.get(key)+1;
			outputRowMap.put(key, line);
			//刷新后再update
			UploadRowsTimeEntity tmpUploadRowsTimeEntity = uploadRowTimeMap.get(key);
			tmpUploadRowsTimeEntity.setUploadRows(tmpUploadRowsTimeEntity.getUploadRows()+1);
		}
	}
	
	/**
	 * 关闭到期的输出文件并生成消息{fullName,dispatchName}
	 * @return
	 * @throws AppException
	 */
	private List<Map<String, String>> collect() throws AppException {
		try {
			//新建集合、消息实体、key
			List<Map<String, String>> resultMsgs = new ArrayList<Map<String, String>>();
			//FTP输出队列
			for(String key:output2FtpLocalResult.keySet()){
				FtpServiceCloseBySize outputService = output2FtpLocalResult.get(key);//出口
				// A file closes when its byte total exceeds its maximum size, when more than
				// timeout * 1000 ms have passed since its timer, or when a close was requested; a
				// timeout of 300 closes it after 300000 ms.
				if(crrentSizeMap.get(key) > outputService.getMaxSize()
						|| (TimerUtil.currentTimeMillis - outputService.getTimer() > outputService.getTimeout()*1000L)
						|| isCloseFile){
					try {
						// ftpRename sends any leftover rows, renames the temporary file and
						// returns null when that fails, in which case no message is built.
						String filename=closeFtpFile(outputService);//FTP服务端刷新结束结果名
						// Dropped once the close returns, null or not, so the next record for this
						// key starts a new buffer.
						uploadRowTimeMap.remove(key);//删除上传成功的刷新数据
						if(filename != null){
							resultMsgs.add(getMessage(outputService,filename));
						}
						keyList.add(key);
					} catch (AppException e) {
						// A file that fails to close is still forgotten, so the next record for
						// its key creates a new remote file.
						keyList.add(key);
						logger.error("Ftp4AccessOutputUnit close localFile error,",e);
					}
					// lastErrorCheckTime is also the clock for the error-server check in trigger, so every
					// file close postpones that check.
					lastErrorCheckTime = TimerUtil.currentTimeMillis;
				}
			}
			for(String key:keyList){
				output2FtpLocalResult.remove(key);
			}
			keyList.clear();
			//错误输出
			List<String> rmErrList = new ArrayList<String>();
			for(String key:output2localServices.keySet()){
				FileOutputServiceCloseBySize outputService = output2localServices.get(key);
				// isCloseTime takes seconds, unlike the millisecond checks above.
				if(outputService.isCloseTime(TimerUtil.currentTimeMillis/1000) || isCloseFile){
					try{
						closeErrFile(outputService);
					}catch (AppException e) {
						// A failed close also removes the entry, so that error file is not
						// retried.
						rmErrList.add(key);
						logger.error("Ftp4AccessOutputUnit close errorDealFile error,",e);
						continue;
					}
					rmErrList.add(key);
				}
			}
			for(String rmKey:rmErrList){
				output2localServices.remove(rmKey);
			}
			rmErrList = null;
			// A close request applies to one pass only, in which both remote and error files were
			// closed.
			isCloseFile = false;
			return resultMsgs;//map中返回数据值
		} catch (Exception e) {
			throw new AppException("Ftp4AccessOutputUnit collect error,",e);
		}
	}
	
	/**
	 * Builds the message map of a closed file: its bizCode|dispatchName|addPath tag is split to
	 * find the dispatch, and sliceTime, createTime and fileSourceId are formatted per message
	 * type; CARPO also replaces fileName with the counter code and needs metaSourceEntitys to hold
	 * the dispatch's file source.
	 */
	private Map<String, String> getMessage(FtpServiceCloseBySize outputService,String fullName) throws Exception {
		try {
			//切割
			String[] sdp = StringUtil.split(outputService.getBizCode(), "|");
			//获取配置文件实体类
			DispatchEntity dispatchConfig = dispatchConfigs.get(sdp[1] + sdp[0]);
			//消息拼装
			Map<String, String> message = new HashMap<String, String>();
			message.put("rowNumber", outputService.getCurrentLines()+"");
			message.put("fullName", fullName);//消息名称（文件对象）
			message.put("sliceType", dispatchConfig.getSliceTimeType());//时间片类型
			message.put("ip", IP_STR);
			// The part after the last slash of the full remote name.
			message.put("fileName", fullName.substring(fullName.lastIndexOf("/")+1));
			message.put("bizCode", sdp[0]);
			message.put("fieldSeparator", dispatchConfig.getFieldSeparator());
			message.put("fileSize", outputService.getCurrentSize()+"");
			message.put("compressType", dispatchConfig.getCompressType());
			message.put("fileType", "csv");
			message.put("fieldWrapper", dispatchConfig.getFieldWrapper()==null?"":dispatchConfig.getFieldWrapper());
			message.put("code", dispatchConfig.getCode()==null?"":dispatchConfig.getCode());
			String sliceTime = outputService.getSliceTime()+"";
			// Right-pads the slice with zeros to 14 digits so day14_format can parse it; a
			// 10-digit slice gets four zeros, a 14-digit one is unchanged.
			for(int i=sliceTime.length();i<14;i++){//补零
				sliceTime = sliceTime + "0";
			}
			if(dispatchConfig.getSendMessage().equalsIgnoreCase("CARPO")){
				message.put("fileName", dispatchConfig.getExCounterCode());
				message.put("sliceTime", DateTimeUtil.time_format.get().format(DateTimeUtil.day14_format.get().parse(sliceTime)));
				message.put("createTime", DateTimeUtil.time_format.get().format(new Date()));
				message.put("fileSourceId", metaSourceEntitys.get(dispatchConfig.getFileSourceCode()).getOid()+"");
			}else if(dispatchConfig.getSendMessage().equalsIgnoreCase("LOACH")){
				// LOACH keeps the unpadded slice and a 14-digit createTime, while CARPO and ETL
				// reformat both through time_format.
				message.put("sliceTime", outputService.getSliceTime()+"");
				message.put("createTime", DateTimeUtil.day14_format.get().format(new Date()));
				message.put("fileSourceId", dispatchConfig.getFileSourceCode());
			}else if(dispatchConfig.getSendMessage().equalsIgnoreCase("ETL")){
				message.put("sliceTime", DateTimeUtil.time_format.get().format(DateTimeUtil.day14_format.get().parse(sliceTime)));
				message.put("createTime",  DateTimeUtil.time_format.get().format(new Date()));
				message.put("fileSourceId", dispatchConfig.getFileSourceCode());
			}
			message.put("dispatchName", sdp[1]);//分发名称
			return message;//实体返回
		} catch (Exception e) {
			throw new AppException("Ftp4AccessOutputUnit getMessage error,file:"+fullName,e);
		}
	}

	/**
	 * Casts the file's stored server to FtpService and lets ftpRename do the work; any exception
	 * becomes an AppException that collect logs.
	 */
	private String closeFtpFile(FtpServiceCloseBySize outputService) throws Exception {
		String resoultName = null;
		try {
			FtpService ftpService=(FtpService) outputService.getTpServer();
			resoultName = ftpRename(outputService,ftpService);//结果名
			return resoultName;//FTP服务端刷新数据名
		}catch (Exception e1) {
			throw new AppException("Ftp4AccessOutputUnit closeLocalFile rename file error,file:"+resoultName,e1);
		}
	}

	/**
	 * Closes the local error file, then renames it in the dispatch's error path by cutting the
	 * last extension, so name.ext.tmp becomes name.ext; a failed rename throws for collect to log.
	 */
	private void closeErrFile(FileOutputServiceCloseBySize outputService)
			throws AppException {
		try {
			outputService.close4Access();
		} catch (Exception e1) {
			throw new AppException("Ftp4AccessOutputUnit closeErrFile error,file:"+outputService.getFileName(),e1);
		}
		try {
			String[] sdp = StringUtil.split(outputService.getBizCode(), "|");
			DispatchEntity dispatchConfig = dispatchConfigs.get(sdp[1]+sdp[0]);
			String fileName = dispatchConfig.getErrorDealPath()+"/"+outputService.getFileName().substring(0, outputService.getFileName().lastIndexOf("."));
			boolean flag=new File(dispatchConfig.getErrorDealPath()+"/"+outputService.getFileName()).renameTo(new File(fileName));//本地文件命名
			if(!flag){
				throw new AppException("Ftp4AccessOutputUnit renamErrorFile fail,fileName:"+fileName);
			}
			logger.info("Ftp4AccessOutputUnit write errorDealFile:"+fileName+" success...");
		} catch (Exception e) {
			throw new AppException("Ftp4AccessOutputUnit renamErrorFile error,file:"+outputService.getFileName(),e);
		}
	}
	
	/**
	 * 重命名FTP文件
	 * @param outputService
	 * @param fs
	 * @return
	 * @throws Exception
	 */
	private String ftpRename(FtpServiceCloseBySize outputService,FtpService fs) throws Exception {
		// sdp holds bizCode, dispatchName and addPath in that order, as write joined them.
		String[] sdp = StringUtil.split(outputService.getBizCode(), "|");//数据全名截取
		String srcFile = outputService.getFileName();//使用刷新后的数据
		DispatchEntity dispatchConfig = dispatchConfigs.get(sdp[1]+sdp[0]);//根据全名获取数据处理对象
		String destPath = dispatchConfig.getFtpPath()+"/"+sdp[2];//FTP路径（过渡目标路径）
		String srcFileName = destPath+"/" + srcFile;
		String destFileName = srcFile.substring(0, srcFile.lastIndexOf("."));//去掉最后一个扩展名
		String desName = destPath+"/" + destFileName;
		// Rebuilds write's buffer key; it matches only while the slice string and its Long form
		// print the same, for example without leading zeros.
		String key = dispatchConfig.getDispatchName()+sdp[0]+"|"+sdp[2]+"|"+outputService.getSliceTime()+ "|"+fs.getFtpGroup().getHost();//寻求标识
		try {
			// Rows still buffered since the last append are sent before the rename so the final
			// file holds them.
			if(datasBufferMap.get(key)!=null){
				ByteArrayInputStream input=new ByteArrayInputStream(datasBufferMap.get(key).toString().getBytes());//获得此刻数据
				//ftp服务端上传数据
				boolean appendFlag=fs.uploadAppend(srcFileName,input);
				// On append failure the connection is dropped, but the buffer is still discarded
				// and the rename goes ahead.
				if(!appendFlag){
					logger.error("Ftp4AccessOutputUnit ftpRename uploadAppend error,ftp host:"+fs.getFtpGroup().getHost()+",file:"+srcFileName);
					fs.disconnect();
				}
				input.close();
				datasBufferMap.remove(key);//删除buffer
			}
			// Renames the temporary file in destPath to the same name without its last extension.
			boolean renameFlag=fs.rename(srcFile,destFileName,destPath);//目标名称
			//重试rename方法
			if(!renameFlag){
				logger.error("Rename File is error,file:" + srcFileName);
				fs.disconnect();
				fs.checkFtp();//判断FTP是否正常（重连）
				boolean secondRenameFlag=fs.rename(srcFile,destFileName,destPath);//目标名称
				if(!secondRenameFlag){
					logger.error("secondRenameFlag File is error,file:" + destFileName);
					return null;
				}
			}
			logger.info("Upload file success,ftp host:"+fs.getFtpGroup().getHost()+",file:"+destPath+"/"+desName);
			//是否发送ctl管控文件
			if(dispatchConfig.isSendCheckFile()){
				//通过oracle加载数据命令获取
				String sqlldrCtl = ctlOutputs.get(dispatchConfig.getExCounterCode());
				ByteArrayInputStream byteInput = sqlldrCtl(sqlldrCtl);
				//获取ctl文件名
				String srcFileCtl=desName.replace(dispatchConfig.getDataFileExtName(), dispatchConfig.getCheckFileExtName());//数据文件给ctl
				//上传ctl信息
				boolean ctlUploadFlag=fs.uploadFile(srcFileCtl,byteInput);
				if(!ctlUploadFlag){
					// Caught below: the method returns null and no message is sent, although the
					// data file was already renamed.
					throw new AppException("upload ctl is error,ctl:" + srcFileCtl);
				}
				logger.info("Upload ctlFile success,ftp host:"+fs.getFtpGroup().getHost()+",ctlFile:"+destPath+"/"+srcFileCtl);
			}
			crrentSizeMap.remove(key);
			outputRowMap.remove(key);
			// Disconnects after each closed file.
			fs.disconnect();
		} catch (AppException e) {
			logger.error("ftpRename rename is error,",e);
			crrentSizeMap.remove(key);
			outputRowMap.remove(key);
			return null;
		}
		return desName;//返回FTP服务端数据名称
	}
	
	/**
	 * 返回sqlldr指令ctl
	 * @param sqlldrCtl
	 * @return
	 */
	private static ByteArrayInputStream sqlldrCtl(String sqlldrCtl) {
		// Wraps the control text as bytes in the platform default charset; closing a
		// ByteArrayInputStream has no effect, so the stream stays readable, and a null text is
		// logged and gives null.
		ByteArrayInputStream input = null;
		try {
			byte[] strByte = sqlldrCtl.getBytes();
			input = new ByteArrayInputStream(strByte);
			input.close();
		} catch (Exception e) {
			logger.error("sqlldrCtl error",e);
		}
		return input;
	}
	
	/**
	 * 上传FTP文件，返回的写对象始终为null
	 * @param serviceName
	 * @param addPath
	 * @param filename
	 * @param fileOutputerConfig
	 * @param tps
	 * @param input
	 * @return
	 * @throws AppException
	 */
	private Writer uploadFtpFile(String serviceName,String addPath,String filename,DispatchEntity fileOutputerConfig,TpService tps,ByteArrayInputStream input)
			throws AppException, IOException {
		BufferedWriter bw = null;
		FtpService ftpService=null;
		// Target directory ftpPath/addPath; the data file goes directly inside it.
		String destPath=fileOutputerConfig.getFtpPath()+"/"+addPath;//缓存数据名
		try {
			// Without autoCreatePath the dispatch's path must already stand on the server; a
			// missing one fails the write, which goes to the error path.
			if(!fileOutputerConfig.isAutoCreatePath() && !((FtpService) tps).existDirectory(destPath)){//不允许自动创建路径时报错
				throw new AppException("ftpPath is not exist,destPath:" + destPath+",autoCreatePath:"+fileOutputerConfig.isAutoCreatePath());
			}
			//目标路径
			String filePath=fileOutputerConfig.getFtpPath()+"/"+addPath;
			//发送数据
				if(tps.getFtpGroup().isFtp()){//ftp服务
					ftpService=(FtpService) tps;//强转
					boolean unploadFlag= ftpService.uploadFile(destPath+"/"+filename,input);//FTP上传
					//若不成功
					if(!unploadFlag){
						logger.error("Upload ftp file error,ftp host:"+tps.getFtpGroup().getHost()+",file:"+destPath+"/"+filename);
						throw new AppException("Upload ftp file error,ftp host:"+tps.getFtpGroup().getHost()+",file:"+destPath+"/"+filename);
					}
					//解析错误文件夹下的文件
					if(checkFlag){
						File errorDealDir = new File(fileOutputerConfig.getErrorDealPath());//错误路径
						for (String resFile : errorDealDir.list()) {
							boolean dataFlag = ftpService.uploadFile(fileOutputerConfig.getErrorDealPath() +"/" + resFile, filePath, resFile);//FTP成功后删除本地数据
							//上传成功才删除本地文件
							if (dataFlag) {
								new File(fileOutputerConfig.getErrorDealPath() +"/" + resFile).delete();
								logger.info(fileOutputerConfig.getErrorDealPath()+" file is upload success,ftp host:"+ftpService.getFtpGroup().getHost()+",file:"+resFile);
							}
						}
					checkFlag=false;
				}
				}
			return bw;
		} catch (Exception e) {
			// Every failure, the missing-path check included, is rewrapped with the host.
			throw new AppException("upload error,ftp host:"+tps.getFtpGroup().getHost(),e);
		}
	}
	
	/**
	 * Builds prefix_slice_now(14 digits)_localIP_host_threadId followed by the data extension and
	 * .tmp; the .tmp marks an unfinished file and is cut off on close, and an empty host leaves
	 * two underscores in a row.
	 */
	private String getOutputFileName(String dataFileExtName,String serviceName,String sliceTimeStr,String host) {
		StringBuilder sb = Constants.getLocalStringBuilder();
		sb.append(serviceName).append("_").append(sliceTimeStr).append("_").append(DateTimeUtil.day14_format.get().format(new Date()))
				.append("_").append(IP_STR).append("_").append(host).append("_").append(threadNumber)
				.append(dataFileExtName).append(".tmp");
		return sb.toString();
	}

	/**
	 * FTP数据服务收集,主要执行发送消息操作
	 */
	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		// Closes due files and sends messages, rechecks failed servers once ftpCheckTime seconds
		// have passed since the last check or file close, and applies a pending FTP reload; any
		// exception is logged and not rethrown.
		try {
			sendMessage(collect());
			//定时检查FTP连接
			if(TimerUtil.currentTimeMillis - lastErrorCheckTime >= ftpCheckTime * 1000){
				recheckErrorServers();
				lastErrorCheckTime = TimerUtil.currentTimeMillis;
			}
			//加载配置
			if(isReload){
				reloadConfig();
				// Cleared after reloadConfig returns; reloadConfig logs its own errors, so a
				// failed reload is not retried.
				isReload = false;//防止重复操作
			}
		} catch (Exception e) {
			logger.error("trigger is error,",e);
		}
	}

	/**
	 * FTPerror轮询
	 */
	private void recheckErrorServers() {
		try {
			// Walks the error list and moves back each server whose connection check passes; i--
			// keeps the index right after a removal.
			for(int i=0;i<errorServerList.size();i++){
				TpService ftp=errorServerList.get(i);//出来一个
				if(ftp instanceof FtpService){//ftp转
					// A server that reconnects goes back into the server list of its own group, and the error folder
					// is uploaded on the next first write.
					if(((FtpService) ftp).checkFtp()){
						logger.info("ftp connect success,ftp host:"+ftp.getFtpGroup().getHost());
						errorServerList.remove(i--);
						// remove returns the group list the server came from and the server is
						// appended at its end, so its restored share range follows the other
						// servers.
						errorServerGroups.remove(ftp).add(ftp);
						checkFlag=true;//以便上传错误目录中的文件
					}
				}else{
					if(((SftpService) ftp).checkSftp()){//sftp转
						logger.info("sftp connect success,ftp host:"+ftp.getFtpGroup().getHost());
						errorServerList.remove(i--);
						errorServerGroups.remove(ftp).add(ftp);
						checkFlag=true;//以便上传错误目录中的文件
					}
				}
			}
		} catch (Exception e) {
			logger.error("connect is error,",e);
		}
	}

	/**
	 * Reacts to three commands, ignoring case: close on stream.outputer.closefile makes the next
	 * collect close all open files, reload:ftp on stream.config.reload schedules reloadConfig for
	 * the next trigger, and close:kafka on the closefile topic closes every Kafka producer at
	 * once.
	 */
	@Override
	public void doMessage(MessageEntity message) throws AppException {
		if("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())
				&& "close".equalsIgnoreCase(message.getMessage())){
			isCloseFile = true;
		}
		if("stream.config.reload".equalsIgnoreCase(message.getTopicName())
				&& "reload:ftp".equalsIgnoreCase(message.getMessage())){
			isReload = true;//触发重新加载配置
		}
		
		//关闭kafka生产线
		if ("stream.outputer.closefile".equalsIgnoreCase(message
				.getTopicName()) && "close:kafka".equalsIgnoreCase(message.getMessage())) {
			closeKafkaProducer();
		}
	}
	
	/**
	 * Closes each producer in turn; the first failure ends the loop and is only logged, and the
	 * map keeps the closed producers.
	 */
	public void closeKafkaProducer() {
		try {
			if (kafkaProducers != null && kafkaProducers.size() > 0) {
				for (KafkaProducer producer : kafkaProducers.values()) {
					producer.close();
				}
			}
			logger.info("Ftp4AccessOutputUnit close kafka success!");
		} catch (Exception e) {
			logger.error("Ftp4AccessOutputUnit close kafka error,", e);
		}
	}
	
	/** 加载ftp配置 **/
	private void reloadConfig(){
		// Reads the FTP configuration again from ROOT_PATH or the application directory, builds
		// new service objects per group and replaces ftpOperators in one assignment; groups are
		// built only when some dispatch is of type ftp, each group once, and on error the old map
		// stays.
		logger.info("ftp config reload start...");
		try{
			String rootPath = FileUtil.getAppDirectory();
			if(ROOT_PATH != null){
				rootPath = ROOT_PATH;
			}
			Map<String,List<FtpGroup>> ftpGroupMap = FtpConfigParser.convert(FtpConfigParser.reloadConfig(rootPath));
			Map<String,List<TpService>> tmp = new HashMap<String,List<TpService>>();
			for (OutputEntity outputE : outputConfigs) {
				for (DispatchEntity dispatchE : outputE.getDispatchs()) {
					if("ftp".equals(dispatchE.getDispatchType())){
						for(String key:ftpGroupMap.keySet()){
							List<FtpGroup> list=ftpGroupMap.get(key);
							if(!tmp.containsKey(key)){
								List<TpService> ftpList =new ArrayList<TpService>();
								for(int k=0;k<list.size();k++){
									if(list.get(k).isFtp()){
										ftpList.add(new FtpService(list.get(k)));
									}else{
										ftpList.add(new SftpService(list.get(k)));
									}
								}
								tmp.put(key, ftpList);
							}
						}
					}
				}
			}
			ftpOperators = tmp;
			logger.info("ftp config reload success...");
		}catch(Exception e){
			logger.error("Ftp4AccessOutputUnit reloadConfig error,",e);
		}
	}
	
	/**
	 * 获取sqlldr指令语句
	 * @param serviceName
	 * @param code
	 * @param ctlSplit
	 * @return
	 * @throws Exception
	 */
	private static String getOracleCtl(String serviceName,String code,String ctlSplit) throws Exception{
			//ctl变量
			String result="";
			// Builds load control text that appends rows to the table named by the counter code,
			// fields split by ctlSplit, optionally quoted by single quotes, missing trailing
			// columns null, and every field given NULLIF for the literal NULL; fields A of type 4
			// and B give A  Date "YYYY-MM-DD HH24:MI:SS"  NULLIF (A='NULL'), then B  NULLIF
			// (B='NULL'), lines ending in CRLF.
			String changeLine="\r\n";
			StringBuilder res = Constants.getLocalStringBuilder();
			// Puts a comma and a line break before every field but the first.
			boolean isFirstline1 = true;
			res.append("LOAD DATA").append(changeLine);//LOAD DATA
			res.append("INTO TABLE ").append(code).append(" APPEND").append(changeLine);//INTO TABLE 
			res.append("FIELDS TERMINATED BY '"+ctlSplit+"'").append(changeLine);//FIELDS TERMINATED BY
			res.append("OPTIONALLY ENCLOSED BY \"\'\"").append(changeLine);
			res.append("TRAILING NULLCOLS").append(changeLine);
			res.append("(").append(changeLine);
			List<ExCounterEntity> exCounterFieldList = MetaDataResource.getMetaService().getExCounterEntity(serviceName, code);
			// An empty field list leaves "(" followed directly by ")".
			int n = exCounterFieldList.size();//数据代码字段长度
			for(int i=0;i<n;i++){
					ExCounterEntity exCounterField = exCounterFieldList.get(i);
					String columnName = exCounterField.getFieldName();
					Long dataType = (long)exCounterField.getDataType();
					if(isFirstline1){
						isFirstline1 = false;
					}else{
						res.append(",").append(changeLine);
					}
					res.append(columnName);
					//数据类型4按时间戳处理(DATE_FORMAT 'YYYY-MM-DD HH24:MI:SS')
					if(dataType.longValue() == 4L){
						res.append("  Date  \"YYYY-MM-DD HH24:MI:SS\" ");
					}
					//处理当文件中字段为空时的异常值的写法(NULLIF (sec='NULL'))
					res.append("  NULLIF (").append(exCounterField.getFieldName()).append("=\'NULL\')");
				}
			res.append(changeLine).append(")").append(changeLine);
			result = res.toString();
			return result;
	}
	
	/**
	 * 获取ftp的shareSize
	 * @param list
	 * @return
	 * @throws Exception 
	 */
	private int getShareSize(List<TpService> list)  throws Exception{
		// Assigns each server a contiguous range of share numbers in list order and returns the
		// total, 0 for a null list; ranges are rewritten on each call, so shares 3, 2 and 1 give
		// 0-2, 3-4 and 5-5 with total 6.
		if (list == null) {
			return 0;
		}
		int min =0; int max=0;//ftp最小最大域
		int totalSize = 0;
		for(TpService fs : list) {
			RangeEntity range = fs.getRange();//范围实体
			//setting
			if(range == null) {
				range = new RangeEntity();
				fs.setRange(range);
			}
			FtpGroup fg = fs.getFtpGroup();
			int shares = fg.getDataShares();
			max = min + shares - 1;
			range.setMin(min);
			range.setMax(max);
			range.setSize(shares);
			min = max+1;
			totalSize = totalSize + shares;
		}
		return totalSize;
	}
	
	/**
	 * 根据hash值所在的分片范围选择ftp服务
	 * @param list
	 * @param hashCode
	 * @param shareSize
	 * @return
	 * @throws Exception
	 */
	private TpService getFtpService(List<TpService> list,int hashCode,int shareSize) throws Exception {
		// Maps the hash into 0..shareSize-1 and returns the first server whose range accepts it,
		// or null; hash -7 with total 6 gives 7 % 6 = 1, inside 0-2, so the first server, and
		// shareSize 0 throws ArithmeticException, which goes to the error path.
		int code = Math.abs(hashCode)%shareSize;
		for(TpService fs : list) {
			RangeEntity range = fs.getRange();
			if(range.compare(code)){
				return fs;
			}
		}
		return null;
	}
	
	/**
	 * 获取错误文件转移对象（输出到本地）
	 * @param fileName
	 * @param fileOutputerConfig
	 * @return
	 * @throws AppException
	 */
	private Writer getWriter(String fileName,DispatchEntity fileOutputerConfig)
			throws AppException {
		// Creates the error folder when absent and opens a file there in the platform default
		// charset; FileOutputStream truncates an existing file of the same name.
		BufferedWriter bw = null;
		File dir = new File(fileOutputerConfig.getErrorDealPath());
		if(!dir.exists()) {//没有文件夹先创建一个
			dir.mkdirs();
		}
		try {
			logger.info("write errorDealFile " + fileOutputerConfig.getErrorDealPath() + "/" + fileName + " start...");
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(fileOutputerConfig.getErrorDealPath() + "/" + fileName))));//在本地生命该文件
			return bw;
		} catch (Exception e) {
			throw new AppException("DispatchName:"+fileOutputerConfig.getDispatchName()+"getWriter error,file:"+fileName,e);
		}
	}
	
	/** 统计日志 **/
	private void doLogStats(String serviceName,String dispatchName,String ftpService,String status,String sliceTimeStr,Object lines,Object size, int keywd){
		// Joins service, dispatch, ftpService, status, slice and keyword with `^, keyword being
		// redo for keywd 1 and org otherwise, and feeds rows and bytes to statCollector; the bytes
		// call's map is used when the rows call returns null, and a non-empty map is turned into
		// LogStatsEntity rows for the canal module, ftp media and output action, after which the
		// out entries are cleared.
		try{
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append(serviceName).append("`^").append(dispatchName).append("`^").append(ftpService).append("`^")
				.append(status).append("`^").append(sliceTimeStr).append("`^");
			if (keywd==1){
				sb.append(KeywordEnum.redo.name());
			}else {
				sb.append(KeywordEnum.org.name());
			}
			String dimKey = sb.toString();
			Map<String,Map<String,Object>> map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.rows.name(), lines);
			if(map == null){
				map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(), size);
			}else{
				statCollector.doCollect(StatsIDEnum.out.name(), dimKey, IndexEnum.sizebytes.name(), size);
			}
			if(map != null && !map.isEmpty()){
				for (String dim : map.keySet()) {
					String[] dims = StringUtil.split(dim, "`^");
					// Keys that do not split into exactly six parts are logged and skipped.
					if(dims.length==6){
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.canal.name());
						logStats.setService(dims[0]);
						logStats.setSubservice(dims[1]);
						logStats.setZone(dims[2]);
						logStats.setMedia(MediaEnum.ftp.name());
						logStats.setAction(ActionEnum.output.name());
						logStats.setStatus(dims[3]);
						logStats.setSlicetime(dims[4]);
						logStats.setKeyword(dims[5]);
						logStats.putDimVal(IndexEnum.rows.name(), rows);
						logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
						logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						statCollector.collect(logStats);
					}else{
						logger.error("Ftp4AccessOutputUnit doLogStats error,dimVal="+dim+",the dimVals is not match service,dispatch,ftpService,status!");
					}
				}
				statCollector.clearByKey(StatsIDEnum.out.name());
			}
		}catch(Exception e){
			logger.error("Ftp4AccessOutputUnit doLogStats error,serviceName="+serviceName+",dispatchName="+dispatchName+",ftpService="+ftpService+",status="+status,e);
		}
	}
}
