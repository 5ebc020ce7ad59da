/*
 * Reads one remote file over FTP or SFTP and turns its content into QueueEntity messages sent
 * through the grouping. fileRead opens the stream, then sends names ending in ".xml" to
 * readXmlFile, where the resolver yields one message per record. All other files go to
 * readCSVFile, which reads byte blocks, carries the bytes after the last separator into the next
 * block, decodes only complete lines and lets readLine emit one message per line. The separator
 * bytes live in a field that open sets and fileRead clears, so an instance handles one file at a
 * time.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.QueueEntity;
import com.nokia.sai.stream.core.constants.Constants;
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
import com.nokia.sai.stream.core.support.ftp.FtpService;
import com.nokia.sai.stream.core.support.ftp.SftpService;
import com.nokia.sai.stream.core.support.ftp.TpService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class FTPFileReadService {
    private static final AppLogger logger = AppLoggerFactory.getLogger(FTPFileReadService.class); 

	private IGrouping grouping;
	/**
	 * When true, each emitted batch of lines or each XML record is reported to the StatCollector
	 * through doLogStats.
	 */
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;//统计采集器
    /**
     * Size of each read in readCSVFile and of the read buffer; a read may still return fewer
     * bytes.
     */
    private int maxReadBits = Constants.ACCESS_BLOCK;
    /**
     * Separator encoded by open with the platform default charset; readCSVFile matches it against
     * raw bytes to find the last complete line, and it is null again once fileRead ends.
     */
    private byte[] lineSeparate = null;
    /**
     * Must be set through setResolver before any ".xml" file is read, because readXmlFile calls it
     * without a null check.
     */
    private IXmlResolver resolver = null;
    
	public FTPFileReadService(IGrouping grouping, boolean statistics_info_log,StatCollector statCollector ) {
		this.grouping = grouping;
		this.statistics_info_log = statistics_info_log;
		this.statCollector = statCollector;
	}
	
	/**
	 * Chooses the client from the group's isFtp flag and casts tpService to SftpService or
	 * FtpService to match, so the passed object must be of that class. A null stream throws
	 * AppException, while a failed connection check only logs an error and returns null.
	 */
	private InputStream open(TpService tpService, String ftpDir, String ftpFileName, String separate) throws IOException, AppException {
		logger.info("FTPFileBlockingReader.open()");
		InputStream in = null;
		// Uses String.getBytes, so the separator bytes follow the platform default charset and not
		// fileEncoding.
		lineSeparate = separate.getBytes();
        if (!tpService.getFtpGroup().isFtp()) {
            SftpService sftpService = (SftpService) tpService;
            if (sftpService.checkSftp()) {
                in = sftpService.getInputStreamByName(ftpDir, ftpFileName);
                if (in == null) {
                	throw new AppException("Get inputStream error! sftpDir:"+ftpDir+",fileName:"+ftpFileName);
                }
            } else {
                logger.error("FTPFileReadService.openZip check sftpService fail.");
            }
        } else {
        	FtpService ftpService = (FtpService) tpService;
            if (ftpService.checkFtp()) {
            	in = ftpService.getInputStreamByName(ftpDir, ftpFileName);
            	if (in == null) {
            		throw new AppException("Get inputStream error! ftpDir:"+ftpDir+",fileName:"+ftpFileName);
                }
            } else {
                logger.error("FTPFileReadService check FTP connect fail!");
            }
        }
		return in;
	}
	
	/**
	 * Any exception from opening or reading is logged as a "fail" process record with line count 0
	 * and rethrown wrapped in AppException.
	 */
	public void fileRead(String serviceName,String disPatchType,String city,TpService tpService,
			String ftpDir,String fileName,String lineSeparate,String fileEncoding,long fileSize, long fileTime) throws AppException {
		InputStream in = null;
		try {
				logger.info("Service {} Start read ftp file {}",serviceName,fileName);
				in = open(tpService, ftpDir, fileName ,lineSeparate);
				//对xml格式文件单独处理
				if(fileName.endsWith(".xml")){
					readXmlFile(serviceName, 
							tpService.getFtpGroup().getHost(),
							tpService.getFtpGroup().getPort(),
							in, 
							ftpDir, 
							fileName, 
							disPatchType, 
							city, fileSize, fileTime);
				}else{
					readCSVFile(serviceName, 
							tpService.getFtpGroup().getHost(),
							tpService.getFtpGroup().getPort(),
							in,
							disPatchType, 
							city, 
							fileEncoding, 
							ftpDir, 
							fileName, 
							lineSeparate, fileSize, fileTime);
				}
		} catch (Exception e) {
			printProcessLog("fail",tpService.getFtpGroup().getHost()+":"+tpService.getFtpGroup().getPort(), 
					ftpDir, fileName, 0, fileSize, "", "",e.getMessage(), fileTime);
			throw new AppException("FTPFileReadService->fileRead error! ",e);
		}finally{
			// Only an opened stream leaves a transfer pending to complete.
			boolean opened = in != null;
			// opened is captured before the stream reference is set to null, so the release
			// decision still sees that a stream existed.
			try {
                if (in != null) {
                    in.close();
                    in = null;
                }
                // Clearing the shared separator field here resets it after every file, whether the
                // read succeeded or failed.
                this.lineSeparate = null;
			}catch (Exception e3) {
				// An exception thrown here replaces any AppException already leaving the catch
				// block above.
				throw new AppException("Close gzip file by .tar.gz error!",e3);
			} finally {
                // tpService is released once a stream was obtained, even if closing it failed.
                if (opened) {
                    tpService.release();
                }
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
	 * Each resolver record becomes one message whose data is its toString() and whose line number
	 * counts up from 1 in resolver order; the success record reports datas.length as the line
	 * count, and exceptions go to the caller.
	 */
	public void readXmlFile(String serviceName,String ip, int port, InputStream is, String ftpDir, 
	        String fileName,String disPatchType, String city, long fileSize, long fileTime) throws Exception {
        Object[] datas = resolver.readXmlFile(fileName, is);
        int i = 1;
        for(Object data : datas){
            sendXmlFile(serviceName, disPatchType, city, ftpDir, fileName, data.toString(), i++, fileTime);
        }
        printProcessLog("success", ip+":"+port, ftpDir, fileName, datas.length, fileSize, "", 
                "","complete",fileTime);
    }
	
	private void sendXmlFile(String serviceName, String disPatchType, String city, String path, String fileName, 
	        String fileContent, int lineNum, long fileTime){
	    // The message's service name is serviceName with disPatchType appended directly, e.g.
	    // "svc" and "A" give "svcA", while statistics use serviceName alone.
	    String serviceNameAndDispatchType = serviceName + disPatchType;
        QueueEntity queueEntity = new QueueEntity();
        queueEntity.setPath(path);
        queueEntity.setFileName(fileName);
        queueEntity.setServiceName(serviceNameAndDispatchType);
        queueEntity.setCity(city);
        queueEntity.setData(fileContent);
        queueEntity.setLineNum(lineNum);
        queueEntity.setFileTime(fileTime);
        grouping.send(queueEntity);
        if(statistics_info_log){
            try {
                // The reported size is the record's character count, not its byte count;
                // doLogStats also catches its own exceptions.
                doLogStats(serviceName, ActionEnum.read.name(), 1, fileContent.length());
            } catch(Exception e) {
                logger.error("FTPFileReadService sendXmlFile doLogStats error,service="+serviceName, e);
            }
        }
	}

	/**
	 * With separator "\n", a block "a,b\nc,d\ne" has its last separator end at offset 8, so
	 * "a,b\nc,d\n" is decoded and split into two lines while "e" is prepended to the next block.
	 * Decoding only up to a byte-level separator boundary keeps a multi-byte character or
	 * separator that a block edge cuts whole for the next pass.
	 */
	private void readCSVFile(String serviceName,String ip, int port, InputStream in,String disPatchType, String city,
			String fileEncoding, String ftpDir, String fileName, String separate, long fileSize, long fileTime) throws UnsupportedEncodingException, IOException {
		int lineNum = 0;
		int pureLength = 0;
		byte[] pureBytes = new byte[maxReadBits];
		byte[] remainBytes = null;
		byte[] transformBytes = null;
		while((pureLength = in.read(pureBytes, 0, maxReadBits)) != -1){
			transformBytes = pureBytes;
			byte[] joinHeadBytes;
			// Leftover bytes go first, so a line split across two reads is rebuilt in its original
			// order.
			if(remainBytes != null && remainBytes.length > 0){
				int remainBytesLen = remainBytes.length;
				joinHeadBytes = new byte[remainBytesLen + pureLength];
				System.arraycopy(remainBytes, 0, joinHeadBytes, 0, remainBytesLen);
				remainBytes = null;
				System.arraycopy(transformBytes, 0, joinHeadBytes, remainBytesLen, pureLength);
				transformBytes = null;
			}else{
				// Copies exactly pureLength bytes so stale bytes from an earlier, longer read are
				// not included.
				joinHeadBytes = Arrays.copyOfRange(transformBytes, 0, pureLength); 
			}
			int lastLineSeparatePlace = getLastLineSeparatePlace(joinHeadBytes, lineSeparate);
			// A separator-free block makes remainBytes grow across reads, so one very long line is
			// held in memory until a separator or the end of the stream arrives.
			if(lastLineSeparatePlace == 0){
				// no complete line yet, keep everything for the next read
				remainBytes = joinHeadBytes;
				continue;
			}else{
				byte[] cutFootBytes = getNormalBytes(joinHeadBytes, lastLineSeparatePlace);
				remainBytes = getRemainBytes(joinHeadBytes, lastLineSeparatePlace);
				joinHeadBytes = null;
				pureBytes = null;
				pureBytes = new byte[maxReadBits];
				if(cutFootBytes != null && cutFootBytes.length > 0){
					String fileContent = null;
					// A null or empty fileEncoding decodes with the platform default charset.
					if (fileEncoding!= null && !"".equals(fileEncoding)){ 
						fileContent = new String (cutFootBytes,0,cutFootBytes.length,fileEncoding);
					} else {
						fileContent = new String (cutFootBytes,0,cutFootBytes.length);
					}
					// lineNum is passed in and returned so numbering continues across blocks.
					lineNum = readLine(serviceName,disPatchType, city, ftpDir, fileName,separate, fileContent,lineNum, fileTime);
				}
			}
		}
		if(remainBytes != null && remainBytes.length > 0){
			String fileContent = null;
			if (fileEncoding!= null && !"".equals(fileEncoding)){ 
				fileContent = new String (remainBytes,0,remainBytes.length,fileEncoding);
			} else {
				fileContent = new String (remainBytes,0,remainBytes.length);
			}
			// Appending the separator lets readLine emit the trailing text as a final line, e.g. a
			// leftover "e" becomes "e\n" and is sent as line "e".
			if (!fileContent.endsWith(separate)) {
				fileContent = fileContent + separate;
			}
			lineNum = readLine(serviceName,disPatchType, city, ftpDir, fileName,separate, fileContent,lineNum, fileTime);
		}
		// The success record reports the total number of lines emitted across all blocks.
		printProcessLog("success", ip+":"+port, ftpDir, fileName, lineNum, fileSize, "", 
		        "","complete",fileTime);
	}
	
	private void printProcessLog(String result, String ftp,
			String ftpDir, String fileName, long lineNum, long fileSize,
			String localPath,String hdfsDir,String message,long fileTime){
	    logger.info("Processing file end {}, fileName:{}, lineCount:{}, fileSize:{}, ftp:{}, ftpDir:{}, localDir:{}, hdfsDir:{}, message:{}, fileModifyTime:{}", 
	            result,fileName, lineNum, fileSize, ftp, ftpDir, localPath,"",message,fileTime);
	}
	
	/**
	 * Emits one message per separator occurrence, with the text between separators as data, so
	 * consecutive separators produce empty-string lines. Text after the last separator is not
	 * sent, and both callers pass content ending in a separator. rows counts only this chunk and
	 * is reported with the chunk's character length when the scan ends.
	 */
	private int readLine(String serviceName,String disPatchType, String city,
			String path,String fileName,String separate,
			String fileContent,int lineNum, long fileTime) {

		int begpos = 0;
		int endpos = 0;
		int rows = 0;
		boolean readLineFlag = true;
		String serviceNameAndDispatchType = serviceName + disPatchType;
		while (readLineFlag) {
			if ((endpos = fileContent.indexOf(separate, begpos)) != -1) {
				lineNum++;rows++;
				QueueEntity queueEntity = new QueueEntity();
				queueEntity.setPath(path);
				queueEntity.setFileName(fileName);
				queueEntity.setServiceName(serviceNameAndDispatchType);
				queueEntity.setCity(city);
				queueEntity.setFileTime(fileTime);
				String line = fileContent.substring(begpos, endpos);
				begpos = endpos + separate.length();
				queueEntity.setData(line);
				queueEntity.setLineNum(lineNum);
				grouping.send(queueEntity);
			} else {
				readLineFlag = false;
				if(statistics_info_log){
					try {
						doLogStats(serviceName, com.nokia.sai.stream.core.statistics.enums.ActionEnum.read.name(), rows, fileContent.length());
					} catch(Exception e) {
						logger.error("FTPFileReadService readLine doLogStats error,service="+serviceName, e);
					}
				}
			}
		}
		return lineNum;
	}

	// returns the offset just past the last separator, or 0 if none was found
	private int getLastLineSeparatePlace(byte[] data, byte[] lineSeparateByte){
		// Compares windows from the end backwards one byte at a time; the bound stops before
		// offset 0, so windows start at offsets down to 1. Example: 9 bytes with "\n" at index 7
		// match at i=1 and return 8.
		for(int i = 0 ; i < ( data.length - lineSeparateByte.length); i++){
			byte[] tmpByte = Arrays.copyOfRange(data, data.length-lineSeparateByte.length-i, data.length-i);
			if(Arrays.equals(tmpByte, lineSeparateByte)){
				return data.length-i;
			}
		}
		return 0;
	}
	
	private byte[] getRemainBytes(byte[] data, int lastLineSeparatePlace){
		// The bytes after the last separator form the unfinished line kept for the next read.
		return Arrays.copyOfRange(data, lastLineSeparatePlace, data.length);
	}
	
	private byte[] getNormalBytes(byte[] data, int lastLineSeparatePlace){
		// The kept part ends with the final separator, so every line in it is complete.
		return Arrays.copyOfRange(data, 0, lastLineSeparatePlace);
	}

	/**
	 * Sends one LogStatsEntity with module canal and media ftp; for the read action the same size
	 * value goes under both sizebytes and sizeMB. Errors are only logged, so a failing collector
	 * does not interrupt reading.
	 */
	private void doLogStats(String serviceName, String action,
			Object lines, Object size) {
		LogStatsEntity logStats = null;
		try {
			logStats = new LogStatsEntity();
			logStats.setModule(ModuleEnum.canal.name());
			logStats.setService(serviceName);
			logStats.setAction(action);
			logStats.setMedia(MediaEnum.ftp.name());
			if(ActionEnum.read.name().equals(action)){
				logStats.putDimVal(IndexEnum.rows.name(), lines);
				logStats.putDimVal(IndexEnum.sizebytes.name(), size);
				logStats.putDimVal(IndexEnum.sizeMB.name(), size);
			}
			statCollector.collect(logStats);
		} catch(Exception e) {
			logger.error("FTPFileReadService doLogStats error,serviceName=" + serviceName
					+",action="+action+",LogStatsEntity:"+logStats, e);
		}
	}
}
