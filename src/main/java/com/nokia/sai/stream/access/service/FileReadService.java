/*
 * Reads a local file and sends its content as QueueEntity messages through the grouping, one per
 * line for delimited files or one per resolver record for XML. fileRead initializes a
 * LocalFileReadBlockService with the file, separator and size limits, then pulls blocks until
 * execute returns null. It decodes each block, splits it on the separator and keeps a running line
 * number across blocks. fileRead and readXmlFile log failures as "fail" process records and do not
 * rethrow. Statistics pass through doCollect keyed by service and action, and are then emitted as
 * LogStatsEntity records.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.FileBlockEntity;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.IXmlResolver;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.statistics.entity.LogStatsEntity;
import com.nokia.sai.stream.core.statistics.enums.ActionEnum;
import com.nokia.sai.stream.core.statistics.enums.IndexEnum;
import com.nokia.sai.stream.core.statistics.enums.MediaEnum;
import com.nokia.sai.stream.core.statistics.enums.ModuleEnum;
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class FileReadService {
    private static final AppLogger logger = AppLoggerFactory.getLogger(FileReadService.class);
    private IGrouping grouping;
    /**
     * One block reader per instance, initialized again on each fileRead call, so an instance reads
     * one file at a time.
     */
    private LocalFileReadBlockService localFileReadBlockService;
    private boolean statistics_info_log = false;
    private StatCollector statCollector = null;//统计采集器
    private IXmlResolver resolver = null;
    /**
     * Both limits are handed to init on every fileRead, so the setters take effect from the next
     * file read.
     */
    private int maxReadBits = Constants.ACCESS_BLOCK;
    private int maxCheckBlockBit = 81920;

    public FileReadService(IGrouping grouping, boolean statistics_info_log, StatCollector statCollector){
        this.grouping = grouping;
        localFileReadBlockService = new LocalFileReadBlockService();
        this.statistics_info_log = statistics_info_log;
        this.statCollector = statCollector;
    }

    /**
     * lineNum counts lines over the whole file, while statsLines counts them per block for
     * statistics.
     */
    public void fileRead(String serviceName, String disPatchType, String city, String fileName, File dataFile, String lineSeparate, String fileEncoding, long fileSize, String fromPath, long fileTime){
        try {
            localFileReadBlockService.init(serviceName, dataFile, lineSeparate, maxReadBits, maxCheckBlockBit);
            boolean readBlockFlag = true;
            long lineNum = 0;
            boolean isExistLineSeparate = false;
            while (readBlockFlag) {
                FileBlockEntity fileBlockEntity = localFileReadBlockService.execute();
                if(fileBlockEntity != null){
                    String fileContent = null;
                    if (fileEncoding!= null && !"".equals(fileEncoding)) {
                        // An unknown encoding name makes this constructor throw
                        // UnsupportedEncodingException, which the catch below records as a failed
                        // file.
                        fileContent = new String (fileBlockEntity.getDataArr(), fileEncoding);
                    } else {
                        fileContent = new String (fileBlockEntity.getDataArr());
                    }
                    // Drops the block's byte array once decoded, so only the String copy stays
                    // referenced.
                    fileBlockEntity.setDataArr(null);
                    // The last line of a file may end without a separator; it comes as the last block.
                    if (!fileContent.endsWith(lineSeparate)) {
                        fileContent = fileContent + lineSeparate;
                    }

                    int statsLines = 0;
                    int begpos = 0;
                    int endpos = 0;
                    boolean readLineFlag = true;
                    String serviceNameAndDispatchType = serviceName + disPatchType;
                    while (readLineFlag) {
                        if ((endpos = fileContent.indexOf(lineSeparate, begpos)) != -1) {
                            lineNum++;
                            QueueEntity queueEntity = new QueueEntity();
                            queueEntity.setFileName(fileName);
                            queueEntity.setServiceName(serviceNameAndDispatchType);
                            queueEntity.setCity(city);
                            queueEntity.setPath(fromPath);
                            queueEntity.setFileTime(fileTime);
                            String line = fileContent.substring(begpos, endpos);
                            begpos = endpos + lineSeparate.length();
                            queueEntity.setData(line);
                            queueEntity.setLineNum(lineNum);
                            statsLines++;
                            isExistLineSeparate = true;
                            grouping.send(queueEntity);
                        } else {
                            isExistLineSeparate = false;
                            readLineFlag = false;
                        }
                    }
                    // The block size is reported as its character count after the separator may
                    // have been appended.
                    if(statistics_info_log){
                        doLogStats(serviceName, ActionEnum.read.name(), statsLines, fileContent.length());
                    }
                }else{
                    readBlockFlag = false;
                    if(statistics_info_log){
                        // When the block reader is exhausted, one "deal" record carries the file's
                        // length in bytes.
                        doLogStats(serviceName, ActionEnum.deal.name(), 1, dataFile.length());
                    }
                }
            }
            // The separator is logged as hex so control characters such as CR and LF stay
            // readable.
            if(!isExistLineSeparate && lineNum == 0){
                logger.warn("read csv file not found line Separater, please check ! serviceName={},lineSeparate={},lineNum={},file={}",
                        serviceName, StringUtil.convertBytes2HexString(lineSeparate.getBytes()), lineNum, dataFile.getName());
            }
            printProcessLog("success", fromPath, fileName, lineNum,  fileSize, dataFile.getAbsolutePath(), "", "complete", fileTime);
        } catch(Exception e){
            // The failure is logged and not rethrown, so the caller gets no exception.
            printProcessLog("fail", fromPath, fileName, 0, fileSize, dataFile.getAbsolutePath(), "", e.getMessage(), fileTime);
            logger.error("read csv file error! file="+dataFile.getName(), e);
        } finally {
            try {
                // Runs after success or failure; a close error is only logged.
                localFileReadBlockService.close();
            } catch (IOException e){
                logger.error("close csv file stream error ! file="+dataFile.getName(), e);
            }
        }
    }

    /**
     * The stream is closed by try-with-resources, the resolver must be set first, and any failure
     * is only logged as a "fail" record.
     */
    public void readXmlFile(String serviceName, String disPatchType, String city, String fromPath, String fileName, 
            File dataFile, String lineSeparate, String fileEncoding, long fileTime){
        try (InputStream is = new FileInputStream(dataFile)) {
            Object[] datas = resolver.readXmlFile(fileName, is);
            for(Object data : datas){
                sendXmlFile(serviceName, disPatchType, city, fromPath, fileName, data.toString(), fileTime);
            }
            printProcessLog("success", fromPath, fileName, datas.length, dataFile.length(), dataFile.getAbsolutePath(),
                    "","complete",fileTime);
        }catch(Exception e){        
            printProcessLog("fail", fromPath, fileName, 0, dataFile.length(), dataFile.getAbsolutePath(), "",
                    e.getMessage(), fileTime);
        }
    }

    private void printProcessLog(String result,String fromPath,String fileName,long lineNum, 
            long fileSize, String localPath, String hdfsDir,String message,long fileTime){
        // A non-empty fromPath is split on "|" and its first two parts are logged as ftp and
        // ftpDir, so it must contain at least two parts.
        if (fromPath != null && !"".equals(fromPath)) {
            String[] path = null;
            if (!"".equals(fromPath)) {
                path = StringUtil.split(fromPath, "|");
            }
            logger.info("## Processing file end {}, fileName:{}, lineCount:{}, fileSize:{}, ftp:{}, ftpDir:{}, localDir:{}, hdfsDir:{}, message:{}, fileModifyTime:{}", 
                    result,fileName, lineNum, fileSize, path[0], path[1], localPath,"",message,fileTime);
        } else {
            // A null or empty fromPath logs empty ftp and ftpDir fields.
            logger.info("## Processing file end {}, fileName:{}, lineCount:{}, fileSize:{}, ftp:{}, ftpDir:{}, localDir:{}, hdfsDir:{}, message:{}, fileModifyTime{}", 
                    result,fileName, lineNum, fileSize, "", "", localPath,"",message,fileTime);
        }
    }
    
    private void sendXmlFile(String serviceName, String disPatchType, String city, String fromPath, String fileName, 
            String fileContent, long fileTime) {
        String serviceNameAndDispatchType = serviceName + disPatchType;
        QueueEntity queueEntity = new QueueEntity();
        queueEntity.setFileName(fileName);
        queueEntity.setServiceName(serviceNameAndDispatchType);
        queueEntity.setCity(city);
        queueEntity.setData(fileContent);
        // Every XML record gets line number 1, unlike line-based reading, which counts upwards.
        queueEntity.setLineNum(1L);
        queueEntity.setPath(fromPath);
        queueEntity.setFileTime(fileTime);
        grouping.send(queueEntity);
        if(statistics_info_log){
            try {
                doLogStats(serviceName, ActionEnum.read.name(), 1, fileContent.length());
            } catch(Exception e) {
                logger.error("CompressFileReadService sendXmlFile doLogStats error,service="+serviceName, e);
            }
        }
    }

    public IXmlResolver getResolver() {
        return resolver;
    }

    public void setResolver(IXmlResolver resolver) {
        this.resolver = resolver;
    }

    public void setMaxReadBits(int maxReadBits){
        this.maxReadBits = maxReadBits;
    }

    public void setMaxCheckBlockBit(int maxCheckBlockBit){
        this.maxCheckBlockBit = maxCheckBlockBit;
    }

    private void doLogStats(String serviceName, String action, Object lines, Object size) {
        try {
            // Example: service "svc" and action "read" give the key "svc`^read", which is split
            // back below into "svc" and "read".
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append(serviceName).append("`^").append(action);
            String dimKey = sb.toString();
            Map<String, Map<String, Object>> map = null;
            // read collects the lines value under rows; deal collects 1L under files, whatever
            // lines holds.
            if(ActionEnum.read.name().equals(action)){
                map = statCollector.doCollect(StatsIDEnum.in.name(), dimKey,
                        IndexEnum.rows.name(), lines);
            }else if(ActionEnum.deal.name().equals(action)){
                map = statCollector.doCollect(StatsIDEnum.in.name(), dimKey,
                        IndexEnum.files.name(), 1L);
            }
            // sizebytes is always collected, and its return value serves as map only when the
            // first doCollect returned null or neither action matched.
            if(map == null){
                map = statCollector.doCollect(StatsIDEnum.in.name(), dimKey,
                        IndexEnum.sizebytes.name(), size);
            }else{
                statCollector.doCollect(StatsIDEnum.in.name(), dimKey,
                        IndexEnum.sizebytes.name(), size);
            }
            // Each aggregated key in a non-empty map becomes one LogStatsEntity, and the "in"
            // statistics are cleared afterwards.
            if(map != null && !map.isEmpty()) {
                for(String dim : map.keySet()) {
                    String[] dims = StringUtil.split(dim, "`^");
                    // A service name containing "`^" splits into more than two parts and is logged
                    // as an error instead of being reported.
                    if (dims.length == 2) {
                        Object rows = map.get(dim).get(IndexEnum.rows.name());
                        Object files = map.get(dim).get(IndexEnum.files.name());
                        Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
                        LogStatsEntity logStats = new LogStatsEntity();
                        logStats.setModule(ModuleEnum.canal.name());
                        logStats.setService(dims[0]);
                        logStats.setAction(dims[1]);
                        logStats.setMedia(MediaEnum.local.name());
                        // The index written follows this call's action, while the entity's action
                        // comes from the key.
                        if(ActionEnum.read.name().equals(action)){
                            logStats.putDimVal(IndexEnum.rows.name(), rows);
                        }else if(ActionEnum.deal.name().equals(action)){
                            logStats.putDimVal(IndexEnum.files.name(), files);
                        }
                        logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
                        // The same aggregated value goes under both sizebytes and sizeMB.
                        logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
                        statCollector.collect(logStats);
                    }else{
                        logger.error("FileReadService doLogStats error,dimVal=" + dim + ",the dimVals is not match service,action!");
                    }
                }
                // Clearing happens only after a non-empty map was emitted.
                statCollector.clearByKey(StatsIDEnum.in.name());
            }
        } catch (Exception e){
            // Statistics errors are only logged, so reading continues when the collector fails.
            logger.error("FileReadService doLogStats error,serviceName=" + serviceName + ",action=" + action, e);
        }
    }
}
