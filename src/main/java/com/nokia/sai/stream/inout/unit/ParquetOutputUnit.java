/*
 * Writes ParquetInOutEntity records to Parquet files on HDFS, one open file per entity hash code,
 * and returns a message map for each file it finishes. init must run before prepare: init reads
 * the output configs and the Parquet writer settings, and prepare builds the HDFS operators and
 * the schemas, and copies table oid and slice type from metadata into the configs. execute passes
 * each record to a cached ParquetFileOutputService, creating the temp file and writer on first
 * use. It then runs collect, which closes the due services, renames their ".tmp" files and builds
 * their messages. trigger and the "close" message let files be closed even when no data arrives.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.entity.ParquetInOutEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.MetaCountAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaCounter2KpiEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaCounterExchangeEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaXdr2CounterEntity;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.statistics.enums.StatusEnum;
import com.nokia.sai.stream.core.support.hdfs.HdfsOperator;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.SystemUtil;
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.service.ParquetFileOutputService;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.api.WriteSupport;

public class ParquetOutputUnit extends BatchUnit implements
		MessageHandler, Trigger {

	private static final AppLogger logger = AppLoggerFactory
			.getLogger(ParquetOutputUnit.class);
	
	private static final long serialVersionUID = 4049054141982002537L;

	/**
	 * Keyed by dest code in init, but write and getMessage look entries up by biz code, so the two
	 * codes must agree for a config to be found.
	 */
	private Map<String, FileOutputerConfig> outputerConfigs;
	/**
	 * Keyed by ParquetInOutEntity.hashCode(), so entities with equal hash codes append to the same
	 * open file until collect removes it.
	 */
	private Map<Integer, ParquetFileOutputService> fileOutputServices;
	/**
	 * Holds schema strings keyed by counter dest code or exchange fTableName; getWriter looks them
	 * up by the config's dest code.
	 */
	private Map<String, String> parquetSchemas;
	/**
	 * Set by doMessage and reset at the end of every collect, so one close request closes all open
	 * files exactly once.
	 */
	private transient boolean isCloseFile = false;
	private Map<String, HdfsConfig> hdfsConfigs;
	private Map<String, HdfsOperator> hdfsOperators;
	private String compressionCodecName;
	/**
	 * Stored in bytes; the converted size from init is used for every writer.
	 */
	private int blockSize;
	private int pageSize;
	private boolean enableDictionary;
	private boolean validating;
	/**
	 * Stays false unless init reads a value for it; statCollector is only fetched in prepare when
	 * this is true, and doLogStats is only called when it is true.
	 */
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;


	@Override
	public Collection<?> execute(Collection<?> datas) {
		// A null collection comes from trigger; only the close check in collect then runs.
		if(datas != null) {
			for(Object obj : datas) {
				ParquetInOutEntity inOutEntity = (ParquetInOutEntity) obj;
				write(inOutEntity);
			}
		}
		// collect runs after every batch, so timed-out files close even when the batch adds
		// nothing to them.
		List<Map<String, String>> resultMsgs = collect();
		return resultMsgs;
	}


	@Override
	public void init() throws AppException {
		try {
			FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
			List<FileOutputerConfig> fileOutputerConfigList = fileOutputerConfigParser
					.getHdfsConfigList();
			// A later config with the same dest code replaces the earlier one.
			outputerConfigs = new HashMap<String, FileOutputerConfig>();
			for (FileOutputerConfig fileOutputerConfig : fileOutputerConfigList) {
				outputerConfigs.put(fileOutputerConfig.getDestCode(),
						fileOutputerConfig);
			}
			hdfsConfigs = HdfsConfigParser.getInstance().getConfig();
			compressionCodecName = GlobalConfig.getConfigByKey("parquet.output.compression.codec.name");
			// The configured value is in MB, e.g. "128" gives 128*1024*1024 = 134217728; a value
			// of 2048 or more no longer fits an int.
			blockSize = Integer.parseInt(GlobalConfig.getConfigByKey("parquet.output.block.size.mb"))*1024*1024;
			// The configured value is in KB, e.g. "64" gives 64*1024 = 65536 bytes.
			pageSize = Integer.parseInt(GlobalConfig.getConfigByKey("parquet.output.page.size.kb"))*1024;
			// new Boolean(String) is true only for "true" in any case; a missing key or any other
			// text gives false.
			enableDictionary = new Boolean(GlobalConfig.getConfigByKey("parquet.output.dictionary.enabled"));
			validating = new Boolean(GlobalConfig.getConfigByKey("parquet.output.validating.enabled"));
			// Failures here only turn statistics off and are logged, so they never fail init.
			try{
				if(GlobalConfig.getConfigByKey("statistics.info.log")!=null)
					statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
			}catch(Exception e){
				statistics_info_log = false;
				logger.error("HdfsOutputUnit init statistics.info.log error,",e);
			}
		} catch (Exception e) {
			// Any other failure, such as a missing or non-numeric size setting, stops init with an
			// AppException.
			throw new AppException("ParquetOutputUnit init exception:", e);
		}
	}

	

	@Override
	public void prepare() throws AppException {
		
		// One operator per configured HDFS service; getWriter and close pick one by the config's
		// writer service name.
		hdfsOperators = new HashMap<String, HdfsOperator>();
		for (String hdfsServiceName : hdfsConfigs.keySet()) {
			hdfsOperators.put(hdfsServiceName, new HdfsOperator(hdfsConfigs.get(hdfsServiceName)));
		}
		
		fileOutputServices = new HashMap<Integer, ParquetFileOutputService>();
		parquetSchemas = new HashMap<String, String>();
		Map<String,MetaXdr2CounterEntity> metaXdr2CounterEntityMap = new HashMap<>();
		// Schemas from counter metadata, keyed by dest code; a duplicate dest code keeps the last
		// entity seen.
		for (List<MetaXdr2CounterEntity> metaXdr2CounterEntitys: MetaDataResource.getXdr2CounterListMap().values()) {
			for (MetaXdr2CounterEntity metaXdr2CounterEntity: metaXdr2CounterEntitys) {
				metaXdr2CounterEntityMap.put(metaXdr2CounterEntity.getDestCode(),metaXdr2CounterEntity);
				String schemaStr = counterParquetSchema(metaXdr2CounterEntity);
				logger.info("parquet schema init:"+schemaStr);
				parquetSchemas.put(metaXdr2CounterEntity.getDestCode(), schemaStr);
			}
		}
		// Exchange metadata goes into the same schema map keyed by fTableName, so a table name
		// equal to a counter dest code replaces that schema.
		Map<String, List<MetaCounterExchangeEntity>> metaCounterExchangeListMap = MetaDataResource.getMetaCounterExchangeMap();
		Map<String, MetaCounterExchangeEntity> metaCounterExchangeMap = new HashMap<String, MetaCounterExchangeEntity>();
		for(List<MetaCounterExchangeEntity> metaCounterExchangeList: metaCounterExchangeListMap.values()) {
			for (MetaCounterExchangeEntity metaCounterExchangeEntity: metaCounterExchangeList) {
				metaCounterExchangeMap.put(metaCounterExchangeEntity.getfTableName(),metaCounterExchangeEntity);
				String schemaStr = exchangeParquetSchema(metaCounterExchangeEntity);
				logger.info("parquet schema init:"+schemaStr);
				parquetSchemas.put(metaCounterExchangeEntity.getfTableName(),schemaStr);
			}
		}
		// Output type 5 takes oid and slice type from counter metadata, type 6 from exchange
		// metadata, each matched by dest code; other types keep their config values. A dest code
		// with no metadata entry makes get return null, and prepare then fails.
		for (FileOutputerConfig fileOutputerConfig : outputerConfigs.values()) {
			if (fileOutputerConfig.getOutPutType() == 5) {
				MetaXdr2CounterEntity metaXdr2CounterEntity = metaXdr2CounterEntityMap.get(fileOutputerConfig.getDestCode());
				fileOutputerConfig.setTableOid(metaXdr2CounterEntity.getTableOid());
				fileOutputerConfig.setSliceType(metaXdr2CounterEntity.getSliceType());
			}else if (fileOutputerConfig.getOutPutType() == 6) {
				MetaCounterExchangeEntity metaCounterExchangeEntity = metaCounterExchangeMap.get(fileOutputerConfig.getDestCode());
				fileOutputerConfig.setTableOid(metaCounterExchangeEntity.getTableOid());
				fileOutputerConfig.setSliceType(metaCounterExchangeEntity.getSliceType());
			}
		}
		
		if(statistics_info_log)
			statCollector = StatCollector.get();
		
	}


	private void write(ParquetInOutEntity inOutEntity) {
		// May be null for an unknown biz code; the statistics branches below check for that.
		FileOutputerConfig fileOutputerConfig = outputerConfigs.get(inOutEntity.getBizCode());
		try {
			// The first record for a hash code opens a new temp file and writer; later records
			// with that hash code reuse them.
			if (!fileOutputServices.containsKey(inOutEntity.hashCode())) {
				String filename = getOutputFileName(fileOutputerConfig,
						inOutEntity.getSliceTime(), inOutEntity.getDimPath());
				ParquetWriter writer = getWriter(filename, fileOutputerConfig);
				long timeout = 0;
				timeout = fileOutputerConfig.getCloseFileSeconds();
				ParquetFileOutputService fileOutputService = new ParquetFileOutputService(
						fileOutputerConfig.getDestCode(),
						inOutEntity.getSliceTime(), filename, writer,
						fileOutputerConfig.getOutFileLines(), timeout,
						fileOutputerConfig.getCloseFileMode());
				fileOutputServices.put(inOutEntity.hashCode(), fileOutputService);
			}
			ParquetFileOutputService fileOutputService = fileOutputServices.get(inOutEntity.hashCode());
			// The dims and counts go in with their type lists, in the dim-then-counter order the
			// schema declares.
			fileOutputService.write(inOutEntity.getDims(),inOutEntity.getDimTypes(),inOutEntity.getCounts(),inOutEntity.getCountTypes());

			// Size is the length of the entity's data string, or 0 when it has none; each record
			// counts as one row.
			if(statistics_info_log)
			{
				String hdfsService = "";
				long size = 0L;
				if (fileOutputerConfig != null) {
					hdfsService = fileOutputerConfig.getWriterServiceName();
				}
				if(inOutEntity.getData()!=null){
					size = inOutEntity.getData().length();
				}
				doLogStats(inOutEntity.getBizCode(), hdfsService, StatusEnum.success.name(), String.valueOf(inOutEntity.getSliceTime()), size);
			}
		} catch (AppException e) {
			int hashCode = inOutEntity.hashCode();
			ParquetFileOutputService parquetFileOutputService = fileOutputServices.get(hashCode);
			// the service is absent when creating the file or its writer failed
			String outputFileName = parquetFileOutputService != null ? parquetFileOutputService.getFileName() : null;
			logger.error("{} write file error! fileName={}", inOutEntity.getBizCode(), outputFileName, e);
			if (parquetFileOutputService != null) {
				try {
					// A failing close is only printed, and the service is still removed below.
					parquetFileOutputService.close();
				} catch (AppException ex) {				
					  ex.printStackTrace();
				}
			}
			fileOutputServices.remove(hashCode);
			logger.info("{} write file fail... fileName={}", inOutEntity.getBizCode(), outputFileName);
			if(statistics_info_log)
			{
				String hdfsService = "";
				long size = 0L;
				if(inOutEntity.getData()!=null){
					size = inOutEntity.getData().length();
				}
				if (fileOutputerConfig != null) {
					hdfsService = fileOutputerConfig.getWriterServiceName();
				}
				doLogStats(inOutEntity.getBizCode(), hdfsService, StatusEnum.fail.name(), String.valueOf(inOutEntity.getSliceTime()), size);
			}

		}

	}

	private List<Map<String, String>> collect() {
		List<Map<String, String>> resultMsgs = new ArrayList<>();
		List<Integer> rmList = new ArrayList<Integer>();
		// Removals are gathered in rmList and applied after the loop, since removing while
		// iterating the key set would break the iteration.
		for (int hashCode : fileOutputServices.keySet()) {
			ParquetFileOutputService fileOutputService = fileOutputServices.get(hashCode);
			// A service stays open only while its close time is not reached and no close was
			// requested; time is given in seconds.
			if (!fileOutputService.isCloseTime(TimerUtil.currentTimeMillis / 1000) && !isCloseFile) {
				continue;
			}
			try {
				// If close throws, no message is produced for the file, but the service is still
				// removed below.
				close(fileOutputService);
				resultMsgs.add(getMessage(fileOutputService));
			} catch (AppException e) {
				logger.error("close file AppException! file="
						+ fileOutputService.getFileName(), e);
			}
			rmList.add(hashCode);
		}
		for (Integer rmHashCode : rmList) {
			fileOutputServices.remove(rmHashCode);
		}
		// Reset here so a close request covers just this one pass.
		isCloseFile = false;
		return resultMsgs;
	}

	/**
	 * Builds path + dimPath + optional slice folder + "_" + name + ".parquet.tmp". E.g. filePath
	 * "/o/", dimPath "a=1/", date folder on, prefix "kpi", slice 16, host "h", pid 4, thread 7,
	 * time 9 gives "/o/a=1/16/_kpi_16_h_47_9.parquet.tmp"; pid and thread id are joined with no
	 * separator.
	 */
	private String getOutputFileName(FileOutputerConfig config, long sliceTime, String dimPath)
			throws AppException {
		String hostName = null;
		int pid = SystemUtil.getProcessID();
		long threadid = Thread.currentThread().getId();
		try {
			hostName = InetAddress.getLocalHost().getHostName();

		} catch (UnknownHostException e) {
			throw new AppException("can not get hostName.", e);
		}
		StringBuilder sb = Constants.getLocalStringBuilder(config.getFilePath());
		if(dimPath!=null) {
			sb.append(dimPath);
		}
		if (config.isPutDateFolder()) {
			sb.append(sliceTime).append("/");

		}
		// The leading "_" and the trailing ".tmp" are what close strips to form the final name.
		sb.append("_").append(config.getFilePrefix()).append("_")
		.append(sliceTime).append("_").append(hostName).append("_")
		.append(pid).append(threadid).append("_")
		.append(TimerUtil.currentTimeMillis).append(".parquet").append(".tmp");
		return sb.toString();
	}

	/**
	 * Describes a finished file; it runs after close, so getFileName already returns the final
	 * name.
	 */
	private Map<String, String> getMessage(ParquetFileOutputService fileOutputService) {
		FileOutputerConfig fileOutputerConfig = outputerConfigs.get(fileOutputService.getBizCode());
		String realFileName = fileOutputService.getFileName();

		Map<String, String> message = new HashMap<String, String>();

		message.put("rowNumber",
				fileOutputService.getCurrentLines() + "");
		// fullName joins the writer service URL and the final path.
		message.put("fullName", hdfsConfigs.get(
				fileOutputerConfig.getWriterServiceName()).getUrl()
				+ "/" + realFileName);
		message.put("sliceType", fileOutputerConfig.getSliceType()); 
		message.put("sliceTime", fileOutputService.getSliceTime() + "");
		message.put("createTime",
				DateTimeUtil.time_format.get().format(new Date()));
		message.put("tableOid", fileOutputerConfig.getTableOid() + "");
		message.put("ip", "0");
		// fileName carries the config's dest code, while the file path is in fullName.
		message.put("fileName", fileOutputerConfig.getDestCode());
		message.put("bizCode", fileOutputService.getBizCode());
		message.put("fieldSeparator", "");
		// The service's current size, rendered through BigDecimal as plain decimal text.
		message.put("fileSize", BigDecimal.valueOf(fileOutputService.getCurrentSize()).toString());
		message.put("fileType", "parquet");
		message.put("code", fileOutputerConfig.getFileEncoding());
		message.put("compressType",compressionCodecName);
		message.put("fieldWrapper", "");
		return message;
	}


	private void close(ParquetFileOutputService fileOutputService) throws AppException {
		fileOutputService.close();
		// E.g. "/d/_k_1.parquet.tmp": the last "/" is at index 2, so path is "/d/" and the name
		// runs from index 4 (past "_") to before ".tmp", giving "/d/k_1.parquet".
		int index = fileOutputService.getFileName().lastIndexOf("/");
		String path = fileOutputService.getFileName().substring(0, index + 1);
		// drop the leading "_" and the trailing ".tmp" of the temporary file name
		String fileName = fileOutputService.getFileName()

				.substring(index + 2,
						fileOutputService.getFileName().lastIndexOf("."));
		String realFileName = path + fileName;

		// The HDFS rename only happens when output is enabled; otherwise the mock writer has
		// already deleted its file on close.
		if(outputerConfigs.get(fileOutputService.getBizCode()).isOutPut()){
			hdfsOperators.get(outputerConfigs.get(fileOutputService.getBizCode()).getWriterServiceName()).rename(fileOutputService.getFileName(), realFileName);
		}

		// Must follow the rename, because getMessage reads this name as the final file.
		fileOutputService.setFileName(realFileName);
		String hdfsUrl = hdfsConfigs.get(
				outputerConfigs.get(fileOutputService.getBizCode())
						.getWriterServiceName()).getUrl();
		logger.info("write file " + hdfsUrl + "/" + realFileName + " success...");
	}

	private ParquetWriter getWriter(String fileName,
			FileOutputerConfig fileOutputerConfig) throws AppException {
		try {						
			HdfsOperator hdfsOperator = hdfsOperators.get(fileOutputerConfig.getWriterServiceName());
			// With output disabled, a MockParquetWriter on a path under "/tmp/" stands in, so the
			// record flow and message still run without keeping data.
			if(!fileOutputerConfig.isOutPut()){
				return new MockParquetWriter(new Path("/tmp/" + fileName), hdfsOperator.getConfig(),
						hdfsOperator.getDataWritableWriteSupport(parquetSchemas.get(fileOutputerConfig.getDestCode())),hdfsOperator);
			}
			logger.info("write file " + hdfsConfigs.get(fileOutputerConfig.getWriterServiceName()).getUrl()
						+ "/" + fileName + " start...");

			  // The schema is chosen by dest code, and the writer uses the shared codec, block,
			  // page, dictionary and validation settings from init.
			  ParquetWriter writer = hdfsOperator.getParquetWriter(fileName,
							   parquetSchemas.get(fileOutputerConfig.getDestCode()),
							   compressionCodecName,
							   blockSize,
							   pageSize,
							   enableDictionary,
							   validating);
			return writer;
		} catch (Exception e) {
			  e.printStackTrace();
			 // Any failure, including a missing operator or schema, becomes an AppException named
			 // after the file, which write catches.
			 throw new AppException(fileName, e);
		}
	}

	// Writer used when output is disabled: discards records and deletes its file on close.
	class MockParquetWriter extends ParquetWriter{
		HdfsOperator hdfsOperator;
		Path path;
		public MockParquetWriter(Path file, Configuration conf, WriteSupport writeSupport,HdfsOperator hdfsOperator) throws IOException {
			super(file, conf, writeSupport);
			this.hdfsOperator = hdfsOperator;
			this.path = file;
		}

		/**
		 * Records are dropped, so the file gets no data rows.
		 */
		@Override
		public void write(Object object) throws IOException { }

		@Override
		public void close() throws IOException {
			// super.close finishes the file first, then it is deleted; a delete failure is
			// rethrown as IOException.
			super.close();
			try {
				this.hdfsOperator.delete(path);
			} catch (AppException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Dim columns come first, then counters. E.g. dest "t", dim city of type String, counter hits
	 * of type Long gives "message t {  optional binary city (UTF8) ;  optional int64 hits; }".
	 */
	private String counterParquetSchema(MetaXdr2CounterEntity  metaXdr2CounterEntity){
		StringBuilder sbs= Constants.getLocalStringBuilder();
		sbs.append("message ");
		sbs.append(metaXdr2CounterEntity.getDestCode()).append(" { ");
		for(MetaCountAttrEntity mca : metaXdr2CounterEntity.getDimList()) {
			sbs.append(transParquetFormat(mca.getDataType(), "dim", mca.getColumnName())).append("; ");
		}
		for(MetaCountAttrEntity mca : metaXdr2CounterEntity.getCountList()) {
			sbs.append(transParquetFormat(mca.getDataType(), "counter", mca.getColumnName())).append("; ");
		}	  
		sbs.append("}");
		return sbs.toString();
	}

	private String exchangeParquetSchema(MetaCounterExchangeEntity metaCounterExchangeEntity){
		StringBuilder sbs= Constants.getLocalStringBuilder();
		sbs.append("message ");
		sbs.append(metaCounterExchangeEntity.getfTableName()).append(" { ");
		for(MetaCounter2KpiEntity mca : metaCounterExchangeEntity.getDimExchangeList()) {
			sbs.append(transParquetFormat(mca.getDataType(), "dim", mca.getKpiCode())).append("; ");
		}
		for(MetaCounter2KpiEntity mca : metaCounterExchangeEntity.getCountExchangeList()) {
			sbs.append(transParquetFormat(mca.getDataType(), "counter", mca.getKpiCode())).append("; ");
		}
		sbs.append("}");
		return sbs.toString();
	}



	/**
	 * Long, Double, Integer and Float, in any case, map to int64, double, int32 and float; any
	 * other type becomes a UTF8 binary. Every column is optional, so null values are allowed.
	 */
	private String transParquetFormat(String dataType,String attrType,String dataName) {
		String schemaType = " optional";
		if(dataType.equalsIgnoreCase("Long")) {
			return schemaType+" int64 "+dataName;
		} else if(dataType.equalsIgnoreCase("Double")) {
			return schemaType+" double "+dataName;
		} else if(dataType.equalsIgnoreCase("Integer")) {
			return schemaType+" int32 "+dataName;
		} else if(dataType.equalsIgnoreCase("Float")) {
			return schemaType+" float "+dataName;
		} else
			return schemaType+" binary "+dataName+" (UTF8) ";
	}


	@Override
	public void doMessage(MessageEntity message) throws AppException {
		// Needs both this topic and the message "close", ignoring case; files are closed on the
		// next collect.
		if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())
				&& "close".equalsIgnoreCase(message.getMessage())) {
			isCloseFile = true;
		}
	}

	@Override
	public void trigger(UnitNode unitNode) throws AppException {
		// Runs the unit with no data, so only the close check in collect takes place.
		unitNode.execute(null);
	}

	private  void doLogStats(String serviceName, String hdfsService, String status, String sliceTime, Object size){
		try{
			// The key joins biz code, HDFS service, status and slice time with "`^", and is split
			// again below.
			StringBuilder sb = Constants.getLocalStringBuilder();
				sb.append(serviceName)
				.append("`^").append(hdfsService)
				.append("`^").append(status)
				.append("`^").append(sliceTime);

			String dimKey = sb.toString();
			// Each call counts one row; the size is added under the same key, and whichever call
			// returns a map decides whether there are totals to report.
			Map<String, Map<String, Object>> map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey,IndexEnum.rows.name(),1L);

			if(map==null)
				map = statCollector.doCollect(StatsIDEnum.out.name(), dimKey,IndexEnum.sizebytes.name(),size);
			else
				statCollector.doCollect(StatsIDEnum.out.name(), dimKey,IndexEnum.sizebytes.name(),size);
			if(map!=null&&!map.isEmpty()){
				for(String dim:map.keySet()){
					String[] dims = StringUtil.split(dim,"`^");
					// Keys that do not split into exactly four parts, e.g. when a part itself
					// contains "`^", are logged and skipped.
					if(dims.length==4){
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.terrace.name());
						logStats.setService(dims[0]);
						logStats.setZone(dims[1]);
						logStats.setMedia(MediaEnum.hdfs.name());
						logStats.setAction(ActionEnum.output.name());
						logStats.setStatus(dims[2]);
						logStats.setSlicetime(dims[3]);
						logStats.putDimVal(IndexEnum.rows.name(),rows);
						logStats.putDimVal(IndexEnum.sizebytes.name(),sizebytes);
						// sizeMB receives the same byte total as sizebytes.
						logStats.putDimVal(IndexEnum.sizeMB.name(),sizebytes);
						statCollector.collect(logStats);
					}else{
						logger.error("ParquetOutputUnit doLogStats error,dimVal="+dim+",the dimVals is not match bizcode,hdfsService,status,sliceTime!");
					}

				}
				// Clears the out totals once they have been handed on, so the next report starts
				// from zero.
				statCollector.clearByKey(StatsIDEnum.out.name());
			}
		} catch (Exception e) {
			// Statistics errors are only logged, so they never stop the write path.
			logger.error("ParquetOutputUnit doLogStats error,bizCode="+serviceName+",hdfsService="+hdfsService+",status="+status+"sliceTime:"+sliceTime, e);
		}
	}

	


}
