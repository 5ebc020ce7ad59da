/*
 * Reads one HDFS file and pushes its content into the grouping as QueueEntity records. fileRead
 * pulls the file block by block from HdfsFileReadBlockService, splits each decoded block on the
 * line separator, and sends one record per line, numbering lines across blocks. readXmlFile
 * instead hands the whole stream to the IXmlResolver set through setResolver and sends one record
 * per returned object. Both methods log a success or fail process line and wrap any error in
 * AppException for the caller. When statistics are on, row and size counts go to the StatCollector
 * given at construction.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.FileBlockEntity;
import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.exception.AppException;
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
import com.nokia.sai.stream.core.support.hdfs.HdfsOperator;
import com.nokia.sai.stream.core.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;

import org.apache.hadoop.fs.Path;

public class HdfsFileReadService
{
	private static final AppLogger logger = AppLoggerFactory.getLogger(HdfsFileReadService.class);
	/**
	 * Receives every record built here; send is called once per line or XML object.
	 */
	private IGrouping grouping;
	private HdfsFileReadBlockService fileReadBlockService;
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;
	/**
	 * Must be set before readXmlFile, which calls it without a null check; fileRead does not use
	 * it.
	 */
	private IXmlResolver resolver = null;

	public HdfsFileReadService(IGrouping grouping,
			boolean statistics_info_log, StatCollector statCollector)
	{
		this.grouping = grouping;
		this.fileReadBlockService = new HdfsFileReadBlockService();
		this.statistics_info_log = statistics_info_log;
		this.statCollector = statCollector;
	}

	/**
	 * Returns the raw HDFS stream for filePath, or null when the operator gives none; the caller
	 * closes it.
	 */
	public InputStream open(HdfsOperator operator, String filePath,
			String fileName, String lineSeparate) throws IOException,
			AppException
	{
		logger.info("HdfsFileBlockingReader.open()");
		InputStream in = null;
		// 获取HDFS文件输入流
		in = operator.getInputStreamByPath(new Path(filePath));
		if (in == null)
		{
			logger.error("HdfsFileBlockingReader open hdfs inputstream fail!");
			return null;
		}
		return in;
	}

	
	//read csv file block by block and send each line
	public void fileRead(String serviceName,String disPatchType,String city,HdfsOperator operator, String filePath,String fileName,String lineSeparate,String fileEncoding,long fileSize,long fileTime) throws AppException
	{
		try
		{
			logger.info("HdfsFileReadService.fileRead().hdfsPath:{},fileName:{}",filePath,fileName);
			// init must come first: it binds the block reader to this file before the execute loop
			// below.
			fileReadBlockService.init(serviceName,operator, filePath, fileName, lineSeparate);

			boolean readBlockFlag = true;
			boolean isExistLineSeparate = false;
			// Counts lines across the whole file, so the first line of the second block is
			// numbered right after the last line of the first block.
			int lineNum = 0;
			while (readBlockFlag)
			{
				// A null block means the file is exhausted and ends the outer loop.
				FileBlockEntity fileBlockEntity = fileReadBlockService.execute();
				if (fileBlockEntity != null)
				{
					String fileContent = null;
					// Bytes are decoded with fileEncoding when one is given, otherwise with the
					// platform default charset.
					if(fileEncoding!=null&&!"".equals(fileEncoding))
						fileContent = new String(fileBlockEntity.getDataArr(),fileEncoding);
					else 
						fileContent = new String(fileBlockEntity.getDataArr());
					// Drops the entity's reference to the raw bytes once they are decoded, before
					// lines are sent.
					fileBlockEntity.setDataArr(null);
					// The last line of a file may end without a separator; it comes as the last block.
					if (!fileContent.endsWith(lineSeparate)) {
						fileContent = fileContent + lineSeparate;
					}
					int statsLines = 0;
					int begpos = 0;
					int endpos = 0;
				    boolean readLineFlag = true;
				    // The dispatch type is empty when called from the executor, so the service
				    // name is left unchanged.
				    String serviceNameAndDispatchType =serviceName+disPatchType;
				    while (readLineFlag) {
				        if ((endpos = fileContent.indexOf(lineSeparate,begpos)) == -1) {
				        	readLineFlag = false;
				        }
				        else
				        {
	                        lineNum++;
	                        QueueEntity queueEntity = new QueueEntity();
	                        queueEntity.setPath(filePath);
	                        queueEntity.setFileName(fileName);
	                        queueEntity.setServiceName(serviceNameAndDispatchType);
	                        queueEntity.setCity(city);
	                        queueEntity.setFileTime(fileTime);
	                        String line = fileContent.substring(begpos, endpos);
	                        // Skips the whole separator, which may be longer than one character.
	                        begpos = endpos + lineSeparate.length();
	                        queueEntity.setData(line);
	                        queueEntity.setLineNum(lineNum);
	                        statsLines++;
	                        isExistLineSeparate = true;
	                        grouping.send(queueEntity);
				        }
				    }
                    //send count of data line into log
                    if (statistics_info_log) {
                        // Size is the block's character count after the added separator, not its
                        // byte count.
                        doLogStats(serviceName, ActionEnum.read.name(), statsLines, fileContent.length());
                    }
				} 
				else
				{
					readBlockFlag = false;
		            //send count of data line into log
		            if (statistics_info_log) {
		                // Logged once per file after the last block, with the file size from the
		                // caller.
		                doLogStats(serviceName, ActionEnum.deal.name(), 1, fileSize);
		            }
				}
			}

		
			// Every block gets a trailing separator, so this flag stays false only when the block
			// service returned no block at all.
			if(isExistLineSeparate==false){
                 logger.warn("read csv file not found line Separater, please check ! serviceName={},lineSeparate={},lineNum={},file={}",serviceName,StringUtil.convertBytes2HexString(lineSeparate.getBytes()),lineNum,fileName);
			}
			 printProcessLog("success", fileName, lineNum,fileSize,"",filePath, "complete",fileTime);	
			
			 
		} catch (Exception e)
		{
			// The fail line is written here and the error is rethrown as AppException, which
			// executeTask turns into a false result.
			printProcessLog("fail", fileName, 0L,fileSize,"",filePath, e.getMessage(),fileTime);
			throw new AppException(
					"HdfsFileReadService->fileRead error! ", e);
		}

	}

	public void readXmlFile(String serviceName,String disPatchType,String city,HdfsOperator operator, String filePath,String fileName,String lineSeparate,String fileEncoding,long fileSize,long fileTime) throws XMLStreamException, AppException
	{
		try
		{
			Object[] datas = null;
			InputStream is = this.open(operator, filePath, fileName, lineSeparate);
			try
			{
				// The resolver reads the whole stream and returns all objects at once; the stream
				// is closed in finally even when the resolver throws.
				datas = resolver.readXmlFile(fileName, is);
			} finally
			{
				if (is != null)
				{
					is.close();
				}
			}
			// Each object is sent as its own record through toString, and the process log counts
			// objects, not lines.
			for (Object data : datas)
			{
				sendXmlFile(serviceName, disPatchType,city,filePath, fileName, data.toString(),fileTime);
			}
			printProcessLog("success", fileName, (long)datas.length,fileSize,"",filePath, "complete",fileTime);
		} catch (Exception e)
		{
			printProcessLog("fail", fileName, 0L,fileSize,"",filePath, e.getMessage(),fileTime);
			throw new AppException("Read xml file: " + fileName +" error!" , e);
		}
	}

	

	private void printProcessLog(String result, String fileName, long lineNum, long fileSize, String localPath, String hdfsDir, String message,long fileTime) {
		logger.info("Processing file end {}, fileName:{}, lineCount:{}, fileSize:{}, ftp:{}, ftpDir:{}, localDir:{}, hdfsDir:{}, message:{}, fileModifyTime:{}", 
				result,fileName,lineNum,fileSize,"","",localPath,hdfsDir,message,fileTime);
	}

	private void sendXmlFile(String serviceName,String disPatchType,String city,String fromPath,
			String fileName, String fileContent,long fileTime)
	{
		String serviceNameAndDispatchType =serviceName+disPatchType;
		QueueEntity queueEntity = new QueueEntity();
		queueEntity.setFileName(fileName);
		queueEntity.setServiceName(serviceNameAndDispatchType);
		queueEntity.setCity(city);
		queueEntity.setData(fileContent);
		// Each XML object is one record, so its line number is always 1.
		queueEntity.setLineNum(1L);
		queueEntity.setPath(fromPath);
		queueEntity.setFileTime(fileTime);
		grouping.send(queueEntity);
		if (statistics_info_log)
		{
			// A stats failure is logged but does not fail the send; the record has already gone to
			// the grouping.
			try
			{
				doLogStats(serviceName, ActionEnum.read.name(), 1,fileContent.length());
			} catch (Exception e)
			{
				logger.error("CompressFileReadService sendXmlFile doLogStats error,service="
						+ serviceName , e);
			}
		}
	}

	public IXmlResolver getResolver() {
		return resolver;
	}


	public void setResolver(IXmlResolver resolver) {
		this.resolver = resolver;
	}
	
    /**
     * Only called when statistics_info_log is true, the same flag under which the executor passes
     * a non-null StatCollector. Only read actions carry row and size dimensions; a deal entry has
     * just module, service, action and media. Errors are logged and not rethrown.
     */
    private void doLogStats(String serviceName, String action, Object lines, Object size)
    {
        LogStatsEntity logStats = null;
        try
        {
            logStats = new LogStatsEntity();
            logStats.setModule(ModuleEnum.canal.name());
            logStats.setService(serviceName);
            logStats.setAction(action);
            logStats.setMedia(MediaEnum.hdfs.name());
            if (ActionEnum.read.name().equals(action))
            {
                logStats.putDimVal(IndexEnum.rows.name(), lines);
                logStats.putDimVal(IndexEnum.sizebytes.name(), size);
                logStats.putDimVal(IndexEnum.sizeMB.name(), size);
            }
            statCollector.collect(logStats);
        }
        catch (Exception e)
        {
            logger.error("HdfsFileReadService doLogStats error,serviceName=" + serviceName + ",action="
                    + action,e);
        }
    }
}
