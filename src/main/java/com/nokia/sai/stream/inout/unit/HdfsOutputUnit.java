/*
 * Writes batches of InOutEntity records into HDFS files, one per entity hash code, and reports
 * each finished file as a metadata map. init loads the output configs keyed by destination code,
 * the HDFS service configs and the statistics flag. prepare relies on those fields: it opens one
 * HdfsOperator per HDFS service and copies table oid and slice type from metadata into the
 * configs. Each execute call first writes the given entities, opening a FileOutputService with a
 * .tmp file the first time it sees an entity hash code. It then closes every service whose close
 * time has passed, or all of them after a close message, and renames each closed file to its final
 * name. trigger runs execute with null, so timed closing also happens when no new data arrives.
 */
package com.nokia.sai.stream.inout.unit;

import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfigParser;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfig;
import com.nokia.sai.stream.core.config.hdfs.HdfsConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.InOutEntity;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.trigger.Trigger;
import com.nokia.sai.stream.core.framework.unit.BatchUnit;
import com.nokia.sai.stream.core.framework.unit.UnitNode;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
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
import com.nokia.sai.stream.core.util.TimerUtil;
import com.nokia.sai.stream.inout.service.FileOutputService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HdfsOutputUnit extends BatchUnit implements MessageHandler, Trigger {
    private static final AppLogger logger = AppLoggerFactory.getLogger(HdfsOutputUnit.class);
    private static final long serialVersionUID = 4049054141982002537L;

    /**
     * Output configs keyed by destination code; write, close and getMessage look them up by the
     * entity's or the service's biz code, so those values must match destination codes.
     */
    private Map<String, FileOutputerConfig> outputerConfigs;
    /**
     * HDFS service configs keyed by service name; used to build one HdfsOperator each and for the
     * URL in log lines.
     */
    private Map<String, HdfsConfig> hdfsConfigs;
    /**
     * Open output services keyed by InOutEntity hash code, so entities with equal hash codes
     * append to the same file; entries leave the map in collect once closed.
     */
    private transient Map<Integer, FileOutputService> fileOutputServices;
    /**
     * One operator per HDFS service name, built in prepare; supplies output streams, renames and
     * the root directory used in reports.
     */
    private transient Map<String, com.nokia.sai.stream.core.support.hdfs.HdfsOperator> hdfsOperators;
    /**
     * Set by doMessage on a close request and cleared at the end of the next collect, which closes
     * every open file while it is true.
     */
    private transient boolean isCloseFile = false;
    /**
     * Enables per-record output statistics; read in init and forced to false if reading the
     * setting throws.
     */
    private boolean statistics_info_log = false;
    /**
     * Fetched in prepare only when statistics are enabled, and used only by doLogStats under the
     * same flag.
     */
    private StatCollector statCollector = null;

    @Override
    public Collection<?> execute(Collection<?> datas) {
        if (datas != null) {

            Iterator<?> it = datas.iterator();

            while (it.hasNext()) {

                Object obj = it.next();

                InOutEntity inOutEntity = (InOutEntity) obj;

                write(inOutEntity);

            }

        }

        // collect runs after every batch, so the result can report files closed now even when this
        // batch wrote to other files.
        List<Map<String, String>> resultMsgs = collect();

        return resultMsgs;
    }

    @Override
    public void init() throws AppException {
 
        // Only HDFS outputer configs are loaded; a later config with the same destination code
        // replaces an earlier one.
        FileOutputerConfigParser fileOutputerConfigParser = new FileOutputerConfigParser();
        List<FileOutputerConfig> fileOutputerConfigList = fileOutputerConfigParser.getHdfsConfigList();
        outputerConfigs = new HashMap<String, FileOutputerConfig>();
        for (FileOutputerConfig fileOutputerConfig : fileOutputerConfigList) {
            outputerConfigs.put(fileOutputerConfig.getDestCode(), fileOutputerConfig);
        }
        hdfsConfigs = HdfsConfigParser.getInstance().getConfig();
        
        try {
	        // Boolean.valueOf yields true only for "true" in any letter case, so any other value
	        // turns statistics off.
	        if(GlobalConfig.getConfigByKey("statistics.info.log")!=null){
	    		  statistics_info_log =  Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
	    	}
        }catch(Exception e){
        	statistics_info_log = false;
        	logger.error("HdfsOutputUnit init statistics.info.log error,",e);
        }
    }

    @Override
    public void prepare() throws AppException {
        // These transient maps are created here rather than serialized, so prepare must run after
        // init has filled hdfsConfigs and outputerConfigs.
        hdfsOperators = new HashMap<String, HdfsOperator>();
        for (String hdfsServiceName : hdfsConfigs.keySet()) {
            hdfsOperators.put(hdfsServiceName, new HdfsOperator(hdfsConfigs.get(hdfsServiceName)));
        }
        fileOutputServices = new HashMap<Integer, FileOutputService>();
        
        // Metadata lists are flattened into lookups by destination code; when two entries share a
        // code, the last one read wins.
        Map<String, MetaXdr2CounterEntity> metaXdr2CounterEntityMap = new HashMap<String, MetaXdr2CounterEntity>();
        for (List<MetaXdr2CounterEntity> metaXdr2CounterEntitys : MetaDataResource.getXdr2CounterListMap().values()) {
            for (MetaXdr2CounterEntity metaXdr2CounterEntity : metaXdr2CounterEntitys) {
                metaXdr2CounterEntityMap.put(metaXdr2CounterEntity.getDestCode(), metaXdr2CounterEntity);
            }

        }

        Map<String, List<MetaCounterExchangeEntity>> metaCounterExchangeListMap = MetaDataResource
                .getMetaCounterExchangeMap();
        Map<String, MetaCounterExchangeEntity> metaCounterExchangeMap = new HashMap<String, MetaCounterExchangeEntity>();
        for (List<MetaCounterExchangeEntity> metaCounterExchangeList : metaCounterExchangeListMap.values()) {
            for (MetaCounterExchangeEntity metaCounterExchangeEntity : metaCounterExchangeList) {
                // Counter exchange entries are keyed by their f table name, which is then matched
                // against the outputer's destination code.
                metaCounterExchangeMap.put(metaCounterExchangeEntity.getfTableName(), metaCounterExchangeEntity);
            }
        }

        for (FileOutputerConfig fileOutputerConfig : outputerConfigs.values()) {
            // Type 5 takes table oid and slice type from Xdr2Counter metadata and type 6 from
            // counter exchange metadata; other types keep their config values. Every type 5 or 6
            // destination code needs a metadata entry, or the setter call throws
            // NullPointerException.
            if (fileOutputerConfig.getOutPutType() == 5) {
                MetaXdr2CounterEntity metaXdr2CounterEntity = metaXdr2CounterEntityMap.get(fileOutputerConfig
                        .getDestCode());
                fileOutputerConfig.setTableOid(metaXdr2CounterEntity.getTableOid());
                fileOutputerConfig.setSliceType(metaXdr2CounterEntity.getSliceType());
            } else if (fileOutputerConfig.getOutPutType() == 6) {
                MetaCounterExchangeEntity metaCounterExchangeEntity = metaCounterExchangeMap.get(fileOutputerConfig
                        .getDestCode());
                fileOutputerConfig.setTableOid(metaCounterExchangeEntity.getTableOid());
                fileOutputerConfig.setSliceType(metaCounterExchangeEntity.getSliceType());
            }

        }
        
        if(statistics_info_log){
        	statCollector = StatCollector.get();
        }
    }

    /**
     * Appends one entity's data to the service for its hash code, opening the file first if
     * needed. An AppException from naming, opening or writing is logged and, with statistics on,
     * counted as a failure; that data is dropped, not retried.
     */
    private void write(InOutEntity inOutEntity) {
        FileOutputerConfig fileOutputerConfig = outputerConfigs.get(inOutEntity.getBizCode());
        try {
            if (!fileOutputServices.containsKey(inOutEntity.hashCode())) {
                // The name embeds host, process id, thread id and the current second, so each
                // newly opened file gets its own .tmp path while it is written.
                String filename = getOutputFileName(fileOutputerConfig, inOutEntity.getSliceTime(),inOutEntity.getDimPath());
                Writer writer = getWriter(filename, fileOutputerConfig);
                // The close-after seconds, line limit and close mode go to the service, whose
                // isCloseTime later decides when collect closes it.
                long timeout = 0;
                timeout = fileOutputerConfig.getCloseFileSeconds();
                FileOutputService fileOutputService = new FileOutputService(fileOutputerConfig.getDestCode(),
                        inOutEntity.getSliceTime(), filename, writer, fileOutputerConfig.getOutFileLines(), timeout,
                        fileOutputerConfig.getCloseFileMode());
                fileOutputServices.put(inOutEntity.hashCode(), fileOutputService);
            }
            FileOutputService fileOutputService = fileOutputServices.get(inOutEntity.hashCode());
            fileOutputService.write(inOutEntity.getData());
   
        	// size is the character length of the data string, not an encoded byte count; null
        	// data counts as zero.
        	if(statistics_info_log){
        		String hdfsService = "";
        		long size = 0;
    			if(fileOutputerConfig != null){
    				hdfsService = fileOutputerConfig.getWriterServiceName();
    			}
    			if(inOutEntity.getData() != null){
    				size = inOutEntity.getData().length();
    			}
    			doLogStats(inOutEntity.getBizCode(),hdfsService,StatusEnum.success.name(),String.valueOf(inOutEntity.getSliceTime()),size);
    		}
        } catch (AppException e) {
            logger.error(inOutEntity.getBizCode() + " write file AppException!", e);
            
        	// Same statistics key as the success path but with status fail, so failures are
        	// totalled separately.
        	if(statistics_info_log){
        		String hdfsService = "";
        		long size = 0;
    			if(fileOutputerConfig != null){
    				hdfsService = fileOutputerConfig.getWriterServiceName();
    			}
    			if(inOutEntity.getData() != null){
    				size = inOutEntity.getData().length();
    			}
    			doLogStats(inOutEntity.getBizCode(),hdfsService,StatusEnum.fail.name(),String.valueOf(inOutEntity.getSliceTime()),size);
    		}
        }
    }

    /**
     * Closes each service whose close time has passed, checked in seconds, or every service when a
     * close message has arrived. Keys go into rmList and are removed after the loop, because
     * removing while iterating the key set would throw ConcurrentModificationException. A service
     * whose close fails is still removed but yields no message.
     */
    private List<Map<String, String>> collect() {
        List<Map<String, String>> resultMsgs = new ArrayList<Map<String, String>>();
        List<Integer> rmList = new ArrayList<Integer>();
        for (int hashCode : fileOutputServices.keySet()) {
            FileOutputService fileOutputService = fileOutputServices.get(hashCode);
            if (fileOutputService.isCloseTime(TimerUtil.currentTimeMillis / 1000) || isCloseFile) {
                try {
                    close(fileOutputService);
                    resultMsgs.add(getMessage(fileOutputService));
                } catch (AppException e) {
                    logger.error("close file AppException!", e);
                }
                rmList.add(hashCode);

            }
        }
        for (Integer rmHashCode : rmList) {
            fileOutputServices.remove(rmHashCode);
        }
        // The close request is used up by this pass even when no file was open.
        isCloseFile = false;
        return resultMsgs;
    }

    /**
     * Builds filePath + dimPath + optional sliceTime folder +
     * _prefix_sliceTime_host_pid_thread_second + suffix + .tmp. Example: file path /out/, no dim
     * path or date folder, prefix p, slice 100, host h, pid 12, thread 3, second 500 and suffix
     * .csv give /out/_p_100_h_12_3_500.csv.tmp.
     */
    private String getOutputFileName(FileOutputerConfig config, long sliceTime,String dimPath) throws AppException {
        String hostName = null;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new AppException("can not get hostName.", e);
        }

        long threadid = Thread.currentThread().getId();
        // The runtime bean name has the form pid@host on common JVMs, so the part before @ serves
        // as the process id.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        StringBuilder sb = Constants.getLocalStringBuilder(config.getFilePath());
        if(dimPath != null){
        	sb.append(dimPath);
        }
        if (config.isPutDateFolder()) {
            sb.append(sliceTime).append("/");
        }
        sb.append("_").append(config.getFilePrefix()).append("_").append(sliceTime).append("_").append(hostName)
                .append("_").append(pid).append("_").append(threadid).append("_")
                .append(TimerUtil.currentTimeMillis / 1000).append(config.getFileSuffix())
                .append(".tmp");
        return sb.toString();
    }

    /**
     * Builds the report for a closed file: fullName is the operator root dir plus the final name,
     * and rowNumber and fileSize come from the service's counters. ip, fileType, compressType and
     * fieldWrapper are fixed values.
     */
    private Map<String, String> getMessage(FileOutputService fileOutputService) {
        FileOutputerConfig fileOutputerConfig = outputerConfigs.get(fileOutputService.getBizCode());
        HdfsOperator hdfsOperator = hdfsOperators.get(fileOutputerConfig.getWriterServiceName());
        // Same derivation as in close: keep everything up to the last slash, skip the one
        // character after it and cut at the last dot, which drops .tmp.
        // /out/_p_100_h_12_3_500.csv.tmp becomes /out/p_100_h_12_3_500.csv; this holds only when
        // the name after the last slash starts with the underscore.
        int index = fileOutputService.getFileName().lastIndexOf("/");
        String path = fileOutputService.getFileName().substring(0, index + 1);
        String fileName = fileOutputService.getFileName().substring(index + 2,
                fileOutputService.getFileName().lastIndexOf("."));
        String realFileName = path + fileName;
        Map<String, String> message = new HashMap<String, String>();
        message.put("rowNumber", fileOutputService.getCurrentLines() + "");
        message.put("fullName", hdfsOperator.getRootDir() + realFileName);
        message.put("sliceType", fileOutputerConfig.getSliceType());
        message.put("sliceTime", fileOutputService.getSliceTime() + "");
        message.put("createTime", DateTimeUtil.time_format.get().format(new Date()));
        message.put("tableOid", fileOutputerConfig.getTableOid() + "");
        message.put("ip", "0");
        message.put("fileName", fileOutputerConfig.getDestCode());
        message.put("bizCode", fileOutputService.getBizCode());
        message.put("fieldSeparator", fileOutputerConfig.getColSplitChar());
        message.put("fileSize", BigDecimal.valueOf(fileOutputService.getCurrentSize()).toString());
        message.put("fileType", "csv");
        message.put("code", fileOutputerConfig.getFileEncoding());
        message.put("compressType", "");
        message.put("fieldWrapper", "");
        return message;
    }

    /**
     * The writer is closed first so buffered data is flushed before the .tmp file is renamed. The
     * rename happens only for configs with output enabled; with output disabled the MockWriter
     * wrote nothing and only the log line remains.
     */
    private void close(FileOutputService fileOutputService) throws AppException {
        fileOutputService.close();
        int index = fileOutputService.getFileName().lastIndexOf("/");
        String path = fileOutputService.getFileName().substring(0, index + 1);
        String fileName = fileOutputService.getFileName().substring(index + 2,
                fileOutputService.getFileName().lastIndexOf("."));
        String realFileName = path + fileName;
        if (outputerConfigs.get(fileOutputService.getBizCode()).isOutPut()) {
            hdfsOperators.get(outputerConfigs.get(fileOutputService.getBizCode()).getWriterServiceName()).rename(
                    fileOutputService.getFileName(), realFileName);
        }
        String hdfsUrl = hdfsConfigs.get(outputerConfigs.get(fileOutputService.getBizCode()).getWriterServiceName())
                .getUrl();
        logger.info("write file " + hdfsUrl + realFileName + " success...");

    }

    /**
     * Configs with output disabled get a writer that discards everything. Otherwise the HDFS
     * stream is wrapped in the configured encoding, and an unknown encoding name becomes an
     * AppException carrying the file name.
     */
    private Writer getWriter(String fileName, FileOutputerConfig fileOutputerConfig) throws AppException {
        if (!fileOutputerConfig.isOutPut()) {
            return new MockWriter();
        }
        BufferedWriter bw;
        try {
            String hdfsUrl = hdfsConfigs.get(fileOutputerConfig.getWriterServiceName()).getUrl();
            logger.info("write file " + hdfsUrl + fileName + " start...");
            OutputStream outputStream = hdfsOperators.get(fileOutputerConfig.getWriterServiceName()).getOutputStream(
                    fileName);
            bw = new BufferedWriter(new OutputStreamWriter(outputStream, fileOutputerConfig.getFileEncoding()));
        } catch (UnsupportedEncodingException e) {
            throw new AppException(fileName, e);

        }
        return bw;
    }

    /**
     * Writer whose write, flush and close all do nothing, so services for disabled outputs run
     * unchanged.
     */
    class MockWriter extends Writer {

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
        }

        @Override
        public void flush() throws IOException {
        }

        @Override
        public void close() throws IOException {
        }

    }

    @Override
    public void doMessage(MessageEntity message) throws AppException {
        // Only topic stream.outputer.closefile with message close, both compared ignoring case,
        // requests closing; any other message is ignored.
        if ("stream.outputer.closefile".equalsIgnoreCase(message.getTopicName())
                && "close".equalsIgnoreCase(message.getMessage())) {
            isCloseFile = true;
        }
    }

    @Override
    public void trigger(UnitNode unitNode) throws AppException {
        unitNode.execute(null);
    }

	/**
	 * Adds one row and the given size under a key of biz code, HDFS service, status and slice time
	 * joined by `^. When doCollect returns a non-empty map, each four-part key in it becomes a
	 * LogStatsEntity with its row and size totals, and then entries for the out stats id are
	 * cleared. Exceptions are logged here and never reach write.
	 */
	private void doLogStats(String serviceName,String hdfsService,String status,String sliceTime,Object size){
		try {
			StringBuilder sb = Constants.getLocalStringBuilder();
			sb.append(serviceName).append("`^").append(hdfsService).append("`^").append(status)
					.append("`^").append(sliceTime);
			String dimKey = sb.toString();
			Map<String,Map<String, Object>> map = statCollector.doCollect(StatsIDEnum.out.name(),
					dimKey, IndexEnum.rows.name(), 1L);
			// The size is added whether or not the row call returned a map; a map from either call
			// leads to emitting.
			if(map == null){
				map = statCollector.doCollect(StatsIDEnum.out.name(),
						dimKey, IndexEnum.sizebytes.name(), size);
			}else{
				statCollector.doCollect(StatsIDEnum.out.name(),
						dimKey, IndexEnum.sizebytes.name(), size);
			}
			if(map != null && !map.isEmpty()){
	
				for(String dim:map.keySet()){
					String[] dims = StringUtil.split(dim, "`^") ;
					// A biz code or service name that itself contains `^ splits into more than
					// four parts and is logged instead of emitted.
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
						logStats.putDimVal(IndexEnum.rows.name(), rows);
						logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
						logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						statCollector.collect(logStats);
					}else{
						logger.error("HdfsOutputUnit doLogStats error,dimVal="+dim+",the dimVals is not match bizcode,hdfsService,status,sliceTime!");
					}
				}
				statCollector.clearByKey(StatsIDEnum.out.name());
			}
		} catch (Exception e) {
			logger.error("HdfsOutputUnit doLogStats error,bizCode="+serviceName+",hdfsService="+hdfsService+",status="+status+"sliceTime:"+sliceTime,e);
		}
		
	}
    public static void main(String[] args) {
         InOutEntity inout = new  InOutEntity();
        System.err.println(inout.getData());
    }
}
