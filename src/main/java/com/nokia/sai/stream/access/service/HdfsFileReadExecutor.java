/*
 * Runs a polling thread that takes batches of HDFS file entries from a sorted map and reads each
 * one. The put methods fill that map from other code. The reader is chosen by the configured data
 * file suffix (.zip, .gz, .tar.gz); for any other suffix, a file whose name ends in .xml goes to
 * the XML reader and all others to the line reader. After a successful read each file is renamed
 * into a remove directory, deleted, or recorded in ZooKeeper, and only then dropped from the map
 * by removeFileByTime. ZooKeeper services, HDFS operators and XML resolvers are created on first
 * use and cached per key.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.AccessHdfsFileEntity;
import com.nokia.sai.stream.access.util.HdfsFileSortedMap;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.config.hdfs.HdfsInputer;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.IXmlResolver;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.statistics.StatCollector;
import com.nokia.sai.stream.core.support.hdfs.HdfsOperator;
import com.nokia.sai.stream.core.support.zookeeper.ZkCollector;
import com.nokia.sai.stream.core.support.zookeeper.ZookeeperService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;

/**
 * Worker thread that drains the sorted file map in batches. Each file is read, then moved, deleted
 * or recorded in ZooKeeper; each batch is taken out of the map, and a file that fails is not put back.
 */
public class HdfsFileReadExecutor extends Thread
{
	private static final AppLogger logger = AppLoggerFactory.getLogger(HdfsFileReadExecutor.class);
	//0:continue 2:stop
	protected volatile int msgType = 0;

	/**
	 * Stays null unless statistics logging is on; it is passed to both read services.
	 */
	private StatCollector statCollector = null;

	/**
	 * Order passed to takeBatchFile; static, so shared by every executor.
	 */
	private static String SORT_TYPE = "asc";
	
	/**
	 * Batch size passed to takeBatchFile; 50 unless the input config gives a positive batch file
	 * count.
	 */
	private int BATCH_NUM = 50;
	
	private ZkCollector zkCollector = null;

	/**
	 * Result of the latest executeTask call, read right after it is set.
	 */
	boolean taskFlag;
	
	/**
	 * Reused for every ZooKeeper record; executeTask empties it with setLength(0) before each use,
	 * so it holds one record at a time.
	 */
	private StringBuilder zkBuffer = new StringBuilder();
	
	/**
	 * Keyed by HDFS service name; the ZookeeperService is built from the first file seen for that
	 * service and reused for its later files without comparing their zk settings.
	 */
	private Map<String, ZookeeperService> zkServices = new HashMap<String, ZookeeperService>();
	
	/**
	 * Keyed by HDFS service name like zkServices; one HdfsOperator per service, built from the
	 * first file's config.
	 */
	private Map<String, HdfsOperator> hdfsOperators = new HashMap<String, HdfsOperator>();
	
	private HdfsCompressFileReadService compressFileReadService;

	private HdfsFileReadService fileReader;
	
	/**
	 * Default resolver class, instantiated by reflection in the constructor and used whenever the
	 * input config names no resolver.
	 */
	private static final String resolverClass = "com.nokia.sai.stream.access.interfaces.service.DefaultXmlResolver";
	
	/**
	 * Resolver instances keyed by class name, so each class is instantiated once.
	 */
	private Map<String, IXmlResolver> xmlResolvers = new HashMap<String, IXmlResolver>();
	/**
	 * Resolver chosen for the current file; it is set on the compressed reader for every file and
	 * on the plain reader only for .xml files.
	 */
	private IXmlResolver resolver = null;
	
	/**
	 * Filled by the put methods and drained by run.
	 */
	private HdfsFileSortedMap sortedMap = new HdfsFileSortedMap();
	
	private HdfsInputer hdfsInput;
	private InputEntity inputConfig;

	public HdfsFileReadExecutor(String serviceName, HdfsInputer hdfsInput,
			InputEntity inputConfig, IGrouping grouping,
			boolean statistics_info_log)
	{
		this.hdfsInput = hdfsInput;
		this.inputConfig = inputConfig;
		// Any failure here, including the reflective creation of the default resolver, is logged
		// and rethrown as a RuntimeException, so the constructor never returns a partly built
		// executor.
		try
		{
			if (statistics_info_log)
				statCollector = StatCollector.get();
			
			// A batch file count of 0 or less keeps the default of 50; a count of 120 would set
			// BATCH_NUM to 120.
			if (!"".equals(hdfsInput.getBatchFileCount()) && hdfsInput.getBatchFileCount() > 0)
				BATCH_NUM = hdfsInput.getBatchFileCount();
			
			zkCollector = ZkCollector.get();
			// Both read services share the grouping and stat collector passed in here.
			fileReader = new HdfsFileReadService(grouping, statistics_info_log,statCollector);
			compressFileReadService = new HdfsCompressFileReadService(grouping, statistics_info_log,statCollector);
			xmlResolvers.put(resolverClass, (IXmlResolver)Class.forName(resolverClass).newInstance());
		}
		catch (Exception e)
		{
			logger.error("HdfsFileReadExecutor {} init error,error:{}",serviceName,e.getMessage());
			throw new RuntimeException("HdfsFileReadExecutor "+serviceName + " init error.", e);
		}
	}
	

	/**
	 * Hands the entry to the sorted map to be keyed by file name; run later takes it out in
	 * batches.
	 */
	public void putHdfsFileByName(AccessHdfsFileEntity affe)
	{
		sortedMap.putFileByName(affe);
	}
	
	public void putHdfsFileByTime(AccessHdfsFileEntity affe)
	{
		sortedMap.putFileByTime(affe);
	}
	
	
	public void putHdfsFileBySortKey(String key,AccessHdfsFileEntity affe)
	{
		sortedMap.putFileBySortKey(key, affe);
	}
	
	
	public void setMsgType(int msgType)
	{
		this.msgType = msgType;
	}

	public void run()
	{
		while (true)
		{
			// Waits 10 seconds and then ends the thread; an interrupt during the wait is printed
			// and the thread still ends.
			if (msgType == 2)
			{
				logger.info("Get MQ control message 'stop', now stoping DownFtpFileExecutor...");
				try
				{
					Thread.sleep(10000L);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				return;
			}

			List<AccessHdfsFileEntity> affes = null;
			try
			{
                // A batch is only requested when the map holds entries; otherwise affes stays null
                // and the pass just sleeps.
                if (sortedMap.size() > 0)
                    affes = sortedMap.takeBatchFile(SORT_TYPE, BATCH_NUM);

				if (affes != null && affes.size() > 0)
				{
					logger.info("## Get hdfsFile from sortMap success. fileSize:{}", affes.size());
					for (AccessHdfsFileEntity accessFileEntity : affes)
					{
						// This is checked before every file, so a stop takes effect part-way
						// through a batch and the remaining files of the taken batch are not read.
						if (msgType != 0)
						{
							try
							{
								// A stop inside a batch waits one second instead of ten before the
								// thread ends.
								Thread.sleep(1000L);
							} catch (Exception e)
							{
							}
							return;
						}
						long readTime = System.currentTimeMillis();
						// executeTask catches its own exceptions and returns false, so one bad
						// file does not end the batch.
						taskFlag = executeTask(accessFileEntity);
						// Only a file that was fully read and post-processed is passed to
						// removeFileByTime. A failed one is not put back into the map.
						if (taskFlag)
						{
							//Successfully remove record from HDFS file index map
    						sortedMap.removeFileByTime(accessFileEntity);
							
							logger.info("Read hdfs file sucess. hdfsDir:{}, fileName:{},fileSize:{},fileTime:{},costTime:{}",
									accessFileEntity.getHdfsDir(),
									accessFileEntity.getFileName(),
									accessFileEntity.getFileSize(),
									accessFileEntity.getFileModifyTime(),System.currentTimeMillis()-readTime);
						} else
						{
							logger.info("Read hdfs file fail,hdfsServer:{},hdfsDir:{},fileName:{},fileSize:{},fileTime:{}, processing later...",
									accessFileEntity.getHdfsServiceName(),accessFileEntity.getHdfsDir(),accessFileEntity.getFileName(),accessFileEntity.getFileSize(),accessFileEntity.getFileModifyTime());
						}
					} // for
				}
			} catch (Exception e) {
                // An exception from the map itself is logged, and the loop continues with the next
                // pass.
                logger.error("HdfsFileReadExecutor exception! ", e);
            } finally {
                //clear null key in map
                sortedMap.clearNullKey();
            }
			try
			{
				// Every pass ends with a one-second pause whether or not files were found, so an
				// empty map is polled about once a second.
				Thread.sleep(1 * 1000L);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}// while
	}

	
	/**
	 * Returns true only when the file was read and its post step finished. It returns false
	 * without reading when the line separator is empty, and on any exception after logging a fail
	 * process line.
	 */
	private boolean executeTask(AccessHdfsFileEntity accessFileEntity)
	{
		ZookeeperService zkService = null;
		
		try
		{		
			// An empty separator is refused because fileRead splits lines with indexOf, which
			// would match an empty string at every position.
			if (inputConfig.getLineSplitE().isEmpty())
			{
				logger.error("loading config error , please check  linesplit !");
				return false;
			}

			zkService = zkServices.get(accessFileEntity.getHdfsServiceName());
			if (zkService == null)
			{
				zkService = new ZookeeperService(accessFileEntity.getZkConfig(),accessFileEntity.getSessionTimeout());
				zkServices.put(accessFileEntity.getHdfsServiceName(), zkService);
			}
			
			if(!hdfsOperators.containsKey(accessFileEntity.getHdfsServiceName()))
			{
				hdfsOperators.put(accessFileEntity.getHdfsServiceName(), new HdfsOperator(accessFileEntity.getConfig()));
			}
			HdfsOperator operator = hdfsOperators.get(accessFileEntity.getHdfsServiceName());
			// A configured resolver class is loaded by reflection the first time it is named; a
			// null or empty setting falls back to the default resolver.
			if (inputConfig.getResolver() != null&&!"".equals(inputConfig.getResolver()))
			{
				if (!xmlResolvers.containsKey(inputConfig.getResolver()))
				{

					xmlResolvers.put(inputConfig.getResolver(),(IXmlResolver) Class.forName(
									inputConfig.getResolver()).newInstance());

				}
				resolver = xmlResolvers.get(inputConfig.getResolver());
			} else
			{
				resolver = xmlResolvers.get(resolverClass);
			}
			compressFileReadService.setResolver(resolver);
			
			// The reader is chosen by the configured suffix, not by the file's own name; with
			// suffix .gz, every file goes through gzipGzFileRead whatever its name is.
			if(hdfsInput.getDataFileSuffix().equals(".zip"))//对压缩文件的解压读取
			{
				
				compressFileReadService.zipFileRead(accessFileEntity.getHdfsServiceName(), "",accessFileEntity.getCity(),operator, accessFileEntity.getPath(),accessFileEntity.getFileName(),
						 inputConfig.getLineSplitE(),inputConfig.getCode(),accessFileEntity.getFileSize(),accessFileEntity.getFileModifyTime());
			}
			else
			if(hdfsInput.getDataFileSuffix().equals(".gz"))
			{
				compressFileReadService.gzipGzFileRead(accessFileEntity.getHdfsServiceName(), "",accessFileEntity.getCity(),operator, accessFileEntity.getPath(),accessFileEntity.getFileName(),
						 inputConfig.getLineSplitE(),inputConfig.getCode(),accessFileEntity.getFileSize(),accessFileEntity.getFileModifyTime());				
				
			}
			else
			if(hdfsInput.getDataFileSuffix().equals(".tar.gz"))
			{
				compressFileReadService.gzipTarGzFileRead(accessFileEntity.getHdfsServiceName(), "",accessFileEntity.getCity(),operator, accessFileEntity.getPath(),accessFileEntity.getFileName(),
						 inputConfig.getLineSplitE(),inputConfig.getCode(),accessFileEntity.getFileSize(),accessFileEntity.getFileModifyTime());				
			}
            else
            {
                // Without a compressed suffix, .xml files go to the resolver-based reader, and
                // every other file is split into lines.
                if(accessFileEntity.getFileName().endsWith(".xml"))//对xml文件的读取
				{
					fileReader.setResolver(resolver);
					// The empty string is the dispatch type, which HdfsFileReadService appends to
					// the service name, so records carry the plain service name.
					fileReader.readXmlFile(accessFileEntity.getHdfsServiceName(), "",accessFileEntity.getCity(),operator, accessFileEntity.getPath(),accessFileEntity.getFileName(),
							 inputConfig.getLineSplitE(),inputConfig.getCode(),accessFileEntity.getFileSize(),accessFileEntity.getFileModifyTime());					
				} 
				else//对csv文件的读取
				{
					fileReader.fileRead(accessFileEntity.getHdfsServiceName(),"",accessFileEntity.getCity(), operator,
							accessFileEntity.getPath(),accessFileEntity.getFileName(), inputConfig.getLineSplitE(),
							 inputConfig.getCode(),accessFileEntity.getFileSize(),accessFileEntity.getFileModifyTime());			
				}
			}			


            /**
             * all data file need to do post operation.
             */
            if (hdfsInput.isAllowRemove() && hdfsInput.getRemovePath() != null && !"".equals(hdfsInput.getRemovePath()))
            {
            	// Remove takes precedence over delete: with allowRemove and remove path /done,
            	// file a.csv is renamed to /done/a.csv.
            	String removePath = hdfsInput.getRemovePath() + "/" + accessFileEntity.getFileName();
            	operator.renameByPath(new Path(accessFileEntity.getPath()), new Path(removePath));
            }
            else if(hdfsInput.isAllowDelete())
            {
            	// Deleting is the alternative to recording, so deleted files are never written to
            	// ZooKeeper.
            	operator.delete(new Path(accessFileEntity.getPath()));
            }
            else
            {
            	// With neither remove nor delete, the file stays in place and a record is written
            	// under the entry's node key; service s1, dir /in, file a.csv and time 123 give
            	// s1,/in,a.csv,123.
            	String key = accessFileEntity.getZkNodeKey();
                //serviceName,hdfsDir,fileName,fileModifyTime
    			zkBuffer.setLength(0);
    			zkBuffer.append(accessFileEntity.getHdfsServiceName()).append(",")
    			.append(accessFileEntity.getHdfsDir()).append(",").append(accessFileEntity.getFileName()).append(",")
    			.append(accessFileEntity.getFileModifyTime());

    			
    			zkCollector.collect(zkService, key, zkBuffer.toString());  
            }
			
			// Reached only after both the read and the post step ran without throwing.
			return true;
		} catch (Exception e)
		{
			// The line count is logged as 0 because this method cannot see how many lines were
			// sent before the failure.
			printProcessLog("fail", accessFileEntity.getFileName(), 0L,accessFileEntity.getFileSize(),"",accessFileEntity.getHdfsDir(), e.getMessage(),accessFileEntity.getFileModifyTime());
			logger.error("HdfsFileReadExecutor->executeTask exception! ", e);
		}
		return false;
	}
	
	

	
	
    /**
     * Uses the same message layout as HdfsFileReadService, with the ftp and ftpDir fields left
     * empty.
     */
    private void printProcessLog(String result, String fileName, long lineNum, long fileSize, String localPath, String hdfsDir, String message,long fileTime) {
        logger.info("Processing file end {}, fileName:{}, lineCount:{}, fileSize:{}, ftp:{}, ftpDir:{}, localDir:{}, hdfsDir:{}, message:{}, fileModifyTime:{}", 
        		result,fileName,lineNum,fileSize,"","",localPath,hdfsDir,message,fileTime);
    }
	

}
