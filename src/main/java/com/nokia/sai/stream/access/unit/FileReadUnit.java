/*
 * Reads one local data file per call and passes its contents on through a plain-file or
 * compressed-file service, chosen by the configured file type. init loads the per-service input
 * config and the statistics flag. prepare builds both services from the grouping, flag and
 * collector, and registers a default XML resolver, so setGrouping and init must come before
 * prepare. execute picks the resolver named in config, applies block-size limits and reads the
 * file. It then moves the data and check files into a backup tree or deletes them. doMessage sets
 * a run state that makes execute skip work while paused or stopped.
 */
package com.nokia.sai.stream.access.unit;

import com.nokia.sai.stream.access.entity.AccessFileEntity;
import com.nokia.sai.stream.access.service.CompressFileReadService;
import com.nokia.sai.stream.access.service.FileReadService;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.entity.MessageEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.grouping.GroupingHandle;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.message.MessageHandler;
import com.nokia.sai.stream.core.framework.unit.ItemUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.IXmlResolver;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileReadUnit extends ItemUnit implements GroupingHandle, MessageHandler {
	private static final long serialVersionUID = -7795086707487535136L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(FileReadUnit.class);
    private HashMap<String, InputEntity> inputConfigs;
    private IGrouping grouping = null;
    protected volatile int msgType = 0;//0-正常运行，1-暂停运行，2-停止运行
    private FileReadService fileReadService;
    private CompressFileReadService compressFileReadService;
    private boolean statistics_info_log = false;
    private StatCollector statCollector = null;
    /**
     * Class name of the default resolver. It is also the cache key under which prepare stores that
     * instance, used when config names no resolver.
     */
    private static final String resolverClass = "com.nokia.sai.stream.access.interfaces.service.DefaultXmlResolver";
    /**
     * Resolver instances keyed by class name; each class is instantiated once and reused for later
     * files.
     */
    private Map<String, IXmlResolver> xmlResolvers = new HashMap<String, IXmlResolver>();
    /**
     * Resolver for the file being read; each execute call that reaches the lookup overwrites it.
     */
    private IXmlResolver resolver = null;



    @Override
    public void setGrouping(IGrouping grouping) {
        this.grouping = grouping;
    }

    @Override
    public void init() throws AppException {
        logger.info("FileReadUnit.init()");
        try {
            inputConfigs = AccessConfigParser.getInstance().getInputConfigMap();
        } catch (Exception e) {
            throw new AppException("loading config error!", e);
        }
        try{
            if(GlobalConfig.getConfigByKey("statistics.info.log") != null){
                statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
            }
        }catch(Exception e){
            throw new AppException("FileReadUnit get statistics.info.log error!", e);
        }
    }

    @Override
    public void prepare() throws AppException {
        logger.info("FileReadUnit.prepare()");
        if(statistics_info_log){
            statCollector = StatCollector.get();
        }
        // Both services take grouping and statCollector at construction, so a grouping set after
        // prepare does not reach them.
        fileReadService = new FileReadService(grouping, statistics_info_log, statCollector);
        compressFileReadService = new CompressFileReadService(grouping,statistics_info_log,statCollector);
        try {
            // A failure here is only printed. The default entry is then absent, and files with no
            // configured resolver get a null resolver.
            xmlResolvers.put(resolverClass, (IXmlResolver) Class.forName(resolverClass).newInstance());
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object execute(Object data) {
    	// While paused or stopped, sleeps one second and returns without reading, moving or
    	// deleting, so the file stays where it is.
    	if(msgType != 0){
           try{
                Thread.sleep(1000);
            }catch(Exception e){}
            return null;
        }
		
		AccessFileEntity accessFileEntity = (AccessFileEntity)data;
		InputEntity inputConfig = inputConfigs.get(accessFileEntity.getServiceName());
        try {
            if (inputConfig.getResolver() != null && !"".equals(inputConfig.getResolver())) {
                // A configured class is created through its no-argument constructor the first time
                // its name is seen. Later files naming it reuse that instance.
                if (!xmlResolvers.containsKey(inputConfig.getResolver())) {
                    xmlResolvers.put(inputConfig.getResolver(), (IXmlResolver) Class.forName(inputConfig.getResolver()).newInstance());
                }
                resolver = xmlResolvers.get(inputConfig.getResolver());
            }else {
                resolver = xmlResolvers.get(resolverClass);
            }

            // The compressed-file service gets the resolver on every call, whatever the file type.
            // The plain service gets it only for ".xml" files.
            compressFileReadService.setResolver(resolver);

            //内存缓存配置
            int maxReadBlockBit = inputConfig.getMaxReadBlockBit();
            // A value of zero or less leaves the service's current limit unchanged. The service is
            // shared across calls, so a limit set by an earlier file's config stays for later
            // files.
            if(maxReadBlockBit>0){
                compressFileReadService.setMaxReadBits(maxReadBlockBit);
            }
            int maxCheckBlockBit = inputConfig.getMaxCheckBlockBit();
            if(maxCheckBlockBit>0){
                compressFileReadService.setMaxCheckBlockBit(maxCheckBlockBit);
            }


            // An empty line separator returns before reading. The file is then neither moved nor
            // deleted.
            if (inputConfig.getLineSplitE().isEmpty()) {
                logger.error("loading config error , please check  linesplit !");
                return null;
            }
			File localFile = accessFileEntity.getDataFile();
			// A data file that no longer exists returns with nothing moved or deleted.
			if (!localFile.exists()) {
				return null;
			}
			long startTime = System.currentTimeMillis();
			// File types are compared ignoring case. "zip", "gz", "tar.gz" and "tar" go to the
			// compressed-file service; any other value, null included, takes the plain path.
			if ("zip".equalsIgnoreCase(inputConfig.getFileType())) {
                compressFileReadService.zipFileRead(accessFileEntity.getServiceName(), "", accessFileEntity.getCity(),
                		accessFileEntity.getDataFileName(), accessFileEntity.getDataFile(), inputConfig.getLineSplitE(), inputConfig.getCode(),
                		accessFileEntity.getFileSize(), accessFileEntity.getFromPath(), accessFileEntity.getFileTime());
            } else if ("gz".equalsIgnoreCase(inputConfig.getFileType())) {
                compressFileReadService.gzipFileRead(accessFileEntity.getServiceName(), "", accessFileEntity.getCity(),
                		accessFileEntity.getDataFileName(), accessFileEntity.getDataFile(), inputConfig.getLineSplitE(), inputConfig.getCode(),
                		accessFileEntity.getFileSize(), accessFileEntity.getFromPath(), accessFileEntity.getFileTime());
            } else if ("tar.gz".equalsIgnoreCase(inputConfig.getFileType())) {
                compressFileReadService.gzipTarGzFileRead(accessFileEntity.getServiceName(), "", accessFileEntity.getCity(),
                		accessFileEntity.getDataFileName(), accessFileEntity.getDataFile(), inputConfig.getLineSplitE(), inputConfig.getCode(),
                		accessFileEntity.getFileSize(), accessFileEntity.getFromPath(), accessFileEntity.getFileTime());
            } else if ("tar".equalsIgnoreCase(inputConfig.getFileType())) {
                compressFileReadService.gzipTarFileRead(accessFileEntity.getServiceName(), "", accessFileEntity.getCity(),
                		accessFileEntity.getDataFileName(), accessFileEntity.getDataFile(), inputConfig.getLineSplitE(), inputConfig.getCode(),
                		accessFileEntity.getFileSize(), accessFileEntity.getFromPath(), accessFileEntity.getFileTime());
            } else {
                // On the plain path a ".xml" suffix, matched case-sensitively, selects XML reading
                // with the resolver. That call gets no file size and takes fromPath earlier in its
                // arguments than fileRead does.
                if (accessFileEntity.getDataFileName().endsWith(".xml")) {
                    fileReadService.setResolver(resolver);
                    fileReadService.readXmlFile(accessFileEntity.getServiceName(), "", accessFileEntity.getCity(),
                    		accessFileEntity.getFromPath(),
                    		accessFileEntity.getDataFileName(), accessFileEntity.getDataFile(),
                            inputConfig.getLineSplitE(), inputConfig.getCode(), accessFileEntity.getFileTime());
                } else {
                    fileReadService.fileRead(accessFileEntity.getServiceName(), "", accessFileEntity.getCity(),
                    		accessFileEntity.getDataFileName(), accessFileEntity.getDataFile(), inputConfig.getLineSplitE(), inputConfig.getCode(),
                    		accessFileEntity.getFileSize(), accessFileEntity.getFromPath(), accessFileEntity.getFileTime());
                }
            }
            // Cost time is in milliseconds, counted from just before the read was dispatched.
            logger.info("#### read file end, fileName:{}, fileSize:{}, costTime:{}",accessFileEntity.getDataFileName(),accessFileEntity.getFileSize(), (System.currentTimeMillis() - startTime) );
            
        } catch (Exception e) {
            // Read errors are only logged. The file is still moved below when a backup path is set;
            // otherwise it is left in place rather than deleted.
            logger.error("FileReadUnit->execute exception! ", e);
            if (inputConfig.getBakPath() == null || "".equals(inputConfig.getBakPath())) {
                return null;
            }
        }

        if(inputConfig.getBakPath()!=null && !"".equals(inputConfig.getBakPath())){
            // The backup path uses the config's service name, not the entity's. For example, bak
            // "/bak", service "svcA", city "10" and subPath "x/y" give "/bak/svcA/CITY_10/x/y".
            String bakPath = inputConfig.getBakPath() + "/" + inputConfig.getServiceName() + "/CITY_" + accessFileEntity.getCity();
            String subPath = accessFileEntity.getSubPath();
            if (subPath != null && !"".equals(subPath)) {
                bakPath = bakPath + '/' + subPath;
            }
            // Both files keep their original names inside the backup directory.
            moveFile(bakPath, accessFileEntity.getDataFileName(), accessFileEntity.getCheckFileName(), accessFileEntity.getDataFile(), accessFileEntity.getCheckFile());
        }else{
            // With no backup path, the data file and check file are deleted once reading is done.
            deleteFile(accessFileEntity.getDataFile(), accessFileEntity.getCheckFile());
        }
        return null;
    }

    /**
     * A non-empty fromPath is split on "|", and its first two parts are logged as server and
     * directory. For example, "host|/in" logs ftp "host" and ftpDir "/in". hdfsDir is always
     * logged empty.
     */
    private void printProcessLog(String result, String fromPath, String fileName, long lineNum, long fileSize, String localPath, String hdfsDir, String message, long fileTime) {

        if(fromPath != null && !"".equals(fromPath)){
            String[] path = null;
            if (!"".equals(fromPath)) {
                path = StringUtil.split(fromPath, "|");
            }
            logger.info("Processing file end {}, fileName:{}, lineCount:{}, fileSize:{}, ftp:{}, ftpDir:{}, localDir:{}, hdfsDir:{}, message:{}, fileModifyTime:{}",
                    result, fileName, lineNum, fileSize, path[0], path[1], localPath, "", message, fileTime);
        }else{
            logger.info("Processing file end {}, fileName:{}, lineCount:{}, fileSize:{}, ftp:{}, ftpDir:{}, localDir:{}, hdfsDir:{}, message:{}, fileModifyTime:{}",
                    result, fileName, lineNum, fileSize, "", "", localPath, "", message, fileTime);
        }
    }


    private void moveFile(String bakPath, String dataFileName, String checkFileName, File dataFile, File checkFile) {
        // The backup directory is created with any missing parents.
        File sub = new File(bakPath);
        if(!sub.exists()){
            sub.mkdirs();
        }
        if(dataFile!=null && dataFile.exists()){
            File bak = new File(bakPath+"/"+dataFileName);
            // File.renameTo does not reliably replace an existing target, so a backup of the same
            // name is deleted first. If that delete fails, the data file stays in place and an
            // error is logged.
            if(bak.exists()){
                if(bak.delete()){
                    if(!dataFile.renameTo(bak)) logger.error("access move datafile to bak,file="+bakPath+"/"+dataFileName+" fail!");
                } else {
                    logger.error("access delete datafile,file=" + bakPath + "/" + dataFileName + " fail!");
                }
            }else{
                if(!dataFile.renameTo(bak)) logger.error("access move datafile to bak,file="+bakPath+"/"+dataFileName+" fail!");
            }
        }
        // The check file is moved the same way, whether or not the data file move succeeded.
        if(checkFile!=null && checkFile.exists()){
            //进行rename操作
            File bak = new File(bakPath+"/"+checkFileName);
            if(bak.exists()){
                if(bak.delete()){
                    if(!checkFile.renameTo(bak)) logger.error("access move checkfile to bak,file="+bakPath+"/"+checkFileName+" fail!");
                } else {
                    logger.error("access delete checkfile,file=" + bakPath + "/" + checkFileName + " fail!");
                }
            }else{
                if(!checkFile.renameTo(bak)) logger.error("access move checkfile to bak,file="+bakPath+"/"+checkFileName+" fail!");
            }
        }

    }


    /**
     * Each file that is present is deleted and the outcome is logged for it; a missing file is
     * skipped without a log line.
     */
    private void deleteFile(File dataFile, File checkFile) {
        String dataPath = dataFile.getAbsolutePath();

        if(dataFile!=null && dataFile.exists()){
            if(!dataFile.delete()){
                logger.error("FileReadUnit delete datafile,file="+ dataPath +" fail!");
            }else{
                logger.info("FileReadUnit delete datafile,file="+ dataPath +" ok!");
            }
        }
        if(checkFile!=null && checkFile.exists()){
            String checkPath = checkFile.getAbsolutePath();
            if(!checkFile.delete()){
                logger.error("FileReadUnit delete checkfile,file="+ checkPath +" fail!");
            }else{
                logger.info("FileReadUnit delete checkfile,file="+ checkPath +"ok!");
            }
        }
    }


    @Override
    public void doMessage(MessageEntity message) throws AppException {
        // Only the topic "stream.inputer.handle" is acted on. Other topics and unknown message
        // texts leave the state unchanged.
        if ("stream.inputer.handle".equalsIgnoreCase(message.getTopicName())) {
            if ("start".equalsIgnoreCase(message.getMessage())) {
                msgType = 0;
            }else if ("pause".equalsIgnoreCase(message.getMessage())) {
                msgType = 1;
            }else if ("stop".equalsIgnoreCase(message.getMessage())) {
                msgType = 2;
                logger.info("Get MQ control message 'stop', now stoping local file read...");
            }
        }
    }
}
