/*
 * Splits compressed files read from HDFS into text lines or XML records and sends each one as a
 * QueueEntity through the grouping. zipFileRead, gzipGzFileRead and gzipTarGzFileRead each open
 * one file. Tar entries are sent on to readers for nested zip, gz, XML or plain text content. The
 * text readers share one chunking scheme: bytes are read 1024 at a time, cut after the last
 * separator, decoded, and split by readLine. Bytes after the last separator are carried in
 * remainBytes and finally sent by readTail. The open streams, the separator and the service,
 * dispatch type and city are held in fields that each read call overwrites.
 */
package com.nokia.sai.stream.access.service;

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

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.hadoop.fs.Path;

/** HDFS file data producer class
 *
 */
public class HdfsCompressFileReadService{
	private static final AppLogger logger =AppLoggerFactory.getLogger(HdfsCompressFileReadService.class);
	/**
	 * Receives every QueueEntity built by readLine and sendXmlFile.
	 */
	private IGrouping grouping;
	//The maximum reading bytes each time
	private int maxReadBits = 1024;
	//The bytes that remains after every cutting
	private byte[] remainBytes = null;
	//The separate char between lines
	private byte[] lineSeparate = null;
	//Zip Stream
	private ZipInputStream zis = null;
	//Gzip Stream
	private GZIPInputStream gzis = null;
	/**
	 * When true, each send batch also reports row and size counts to statCollector through
	 * doLogStats.
	 */
	private boolean statistics_info_log = false;
	private StatCollector statCollector=null;
	/**
	 * The service, dispatch type, city and separator fields are set by the public read methods.
	 * readCSVFile, readXmlFile and readTail read these fields rather than taking parameters, so
	 * they rely on the values from the enclosing read.
	 */
	private String serviceName;
	private String disPatchType;
	private String city;
	private String separate;
	/**
	 * readXmlFile calls this directly, so it must be set with setResolver before any archive
	 * holding XML entries is read.
	 */
	private IXmlResolver resolver = null;

	/**
	 * Supplies the grouping, statistics flag and collector that every send path uses.
	 */
	public HdfsCompressFileReadService(IGrouping grouping, boolean statistics_info_log, StatCollector statCollector){
		this.grouping = grouping;
		this.statistics_info_log = statistics_info_log;
		this.statCollector = statCollector;
	}

	public HdfsCompressFileReadService(){}

	/** Open zip file input stream.
	 * @param filePath
	 * @param fileName
	 * @param lineSeparate
	 */
	private void openZip(HdfsOperator operator, String filePath,String fileName, String lineSeparate) throws IOException, AppException{
		InputStream in = new BufferedInputStream(operator.getInputStreamByPath(new Path(filePath)));
		this.zis =  new ZipInputStream(in);
		// The separator is turned into bytes with the platform default charset. Lines are found by
		// matching raw bytes before decoding, so the separator must encode the same way in the
		// file's charset.
		this.lineSeparate = lineSeparate.getBytes();
	}

	/** Open GZIP file input stream.
	 * @param filePath
	 * @param lineSeparate
	 */
	private void openGzip(HdfsOperator operator, String filePath,String fileName, String lineSeparate) throws IOException, AppException{
		this.gzis =  new GZIPInputStream(new BufferedInputStream(operator.getInputStreamByPath(new Path(filePath))));
		this.lineSeparate = lineSeparate.getBytes();
	}

	/**Read file data by read method to process the data of zip file
	 *
	 * @param serviceName
	 * @param disPatchType
	 * @param city
	 * @param operator
	 * @param filePath
	 * @param lineSeparate
	 * @param fileEncoding
	 * @throws AppException
	 */
	public void zipFileRead(String serviceName, String disPatchType,  String city, HdfsOperator operator, String filePath, String fileName, String lineSeparate,String fileEncoding, long fileSize, long fileTime) throws AppException{
		this.serviceName = serviceName;
		this.disPatchType = disPatchType;
		this.city = city;
		int lineNum =0;
		try{
			logger.info("Start read zip hdfs file:" + fileName);
			openZip(operator, filePath, fileName, lineSeparate);
			ZipEntry zipEntry=null;
			// Entries are read one after another. The tail of each entry with no separator is sent
			// as its last line.
			while ((zipEntry = zis.getNextEntry()) != null) {
				//Skip directory entries
				if (zipEntry.isDirectory()) {
					continue;
				}
				// Each entry starts with an empty carry-over, so no partial line leaks from one
				// entry into the next.
				remainBytes = null;
				byte [] pureBytes = new byte[maxReadBits];
				// Reads chunks of up to 1024 bytes. Only text up to the last separator is emitted, and
				// the rest waits in remainBytes for the next chunk.
				int readLen;
				// ZipInputStream.read returns -1 at the end of the current entry, not the whole
				// archive, so this loop covers one entry.
				while((readLen = zis.read(pureBytes,0,maxReadBits)) !=-1){
					byte [] joinHeadBytes = Arrays.copyOf(pureBytes, readLen);
					// The carried bytes go in front of the new chunk. Example: carry "ab" plus
					// read "c\nd" gives "abc\nd".
					if(remainBytes!=null){
						int remainBytesLen=remainBytes.length;
						joinHeadBytes = new byte[remainBytesLen+readLen];
						System.arraycopy(remainBytes, 0, joinHeadBytes, 0, remainBytesLen);
						remainBytes = null;
						System.arraycopy(pureBytes, 0, joinHeadBytes, remainBytesLen, readLen);
						pureBytes = null;
					}
					// Cutting right after a separator keeps a line, and any multi-byte character
					// in it, from being decoded in two pieces. A line longer than a chunk keeps
					// growing in remainBytes until a separator arrives.
					int lastLineSeparatePlace = getLastLineSeparatePlace(joinHeadBytes,this.lineSeparate);
					byte [] cutFootBytes = getNormalBytes(joinHeadBytes,lastLineSeparatePlace);
					remainBytes = getRemainBytes(joinHeadBytes,lastLineSeparatePlace);
					joinHeadBytes=null;
					pureBytes=null;
					pureBytes = new byte[maxReadBits];
					if(cutFootBytes!=null){
						String fileContent = null;
						// A null or empty encoding falls back to the platform default charset.
						if(fileEncoding == null || "".equals(fileEncoding)){
							fileContent = new String(cutFootBytes);
						}else{
							fileContent = new String(cutFootBytes,fileEncoding);
						}
						// lineNum is passed in and returned, so numbering runs on across chunks
						// and across entries.
						lineNum = readLine(serviceName,disPatchType,city,filePath, fileName, lineSeparate, fileContent, lineNum,fileTime);
					}
				}
				lineNum = readTail(filePath, fileName, lineSeparate, fileEncoding, lineNum, fileTime);
			}
			// One success log covers the whole archive, with lineNum as the total over all
			// entries.
			printProcessLog("success", fileName, lineNum,fileSize,"",filePath,"complete",fileTime);
		}catch(IOException e) {
			// On failure the line count is logged as 0, whatever was already sent.
			printProcessLog("fail", fileName, 0,fileSize,"",filePath,e.getMessage(),fileTime);
			throw new AppException("Read zip file error!", e);
		}finally {
			try {
				if (zis!=null){
					// zis is reset to null after closing, so a later close() call skips it.
					zis.closeEntry();
					zis.close();
					zis = null;
				}
			} catch (IOException e) {
				throw new AppException("Close zip file error!", e);
			}
		}
	}

	/**Read file data by read method to process the data of gzip file
	 *
	 * @param serviceName
	 * @param disPatchType
	 * @param city
	 * @param operator
	 * @param filePath
	 * @param fileName
	 * @param lineSeparate
	 * @param fileEncoding
	 * @throws AppException
	 */
	public void gzipGzFileRead(String serviceName, String disPatchType,  String city, HdfsOperator operator, String filePath, String fileName, String lineSeparate,String fileEncoding, long fileSize, long fileTime) throws AppException{
		this.serviceName = serviceName;
		this.disPatchType = disPatchType;
		this.city = city;
		int lineNum =0;
		try{
			logger.info("Start read gzip hdfs file:" + fileName);
			openGzip(operator, filePath, fileName, lineSeparate);
			// A .gz file is a single stream, so the carry-over is cleared once and readTail runs
			// once at the end.
			remainBytes = null;
			byte [] pureBytes = new byte[maxReadBits];
			int readLen;
			while((readLen = gzis.read(pureBytes,0,maxReadBits)) !=-1){
				byte [] joinHeadBytes = Arrays.copyOf(pureBytes, readLen);
				if(remainBytes!=null){
					int remainBytesLen=remainBytes.length;
					joinHeadBytes = new byte[remainBytesLen+readLen];
					System.arraycopy(remainBytes, 0, joinHeadBytes, 0, remainBytesLen);
					remainBytes = null;
					System.arraycopy(pureBytes, 0, joinHeadBytes, remainBytesLen, readLen);
					pureBytes = null;
				}
				int lastLineSeparatePlace = getLastLineSeparatePlace(joinHeadBytes,this.lineSeparate);
				byte [] cutFootBytes = getNormalBytes(joinHeadBytes,lastLineSeparatePlace);
				remainBytes = getRemainBytes(joinHeadBytes,lastLineSeparatePlace);
				joinHeadBytes=null;
				pureBytes=null;
				pureBytes = new byte[maxReadBits];
				if(cutFootBytes!=null){
					String fileContent = null;
					if(fileEncoding == null || "".equals(fileEncoding)){
						fileContent = new String(cutFootBytes);
					}else{
						fileContent = new String(cutFootBytes,fileEncoding);
					}
					lineNum = readLine(serviceName,disPatchType,city,filePath, fileName, lineSeparate, fileContent, lineNum,fileTime);
				}
			}
			lineNum = readTail(filePath, fileName, lineSeparate, fileEncoding, lineNum, fileTime);
			printProcessLog("success", fileName, lineNum,fileSize,"",filePath,"complete",fileTime);
		}catch (Exception e) {
			printProcessLog("fail", fileName, 0,fileSize,"",filePath,e.getMessage(),fileTime);
			throw new AppException("Read gzip file by .gz error!", e);
		}finally {
			try {
				if (gzis!=null){
					gzis.close();
				}
			} catch (IOException e) {
				throw new AppException("Close gzip file by .gz error!", e);
			}
		}
	}

	/**Read file data by read method to process the data of gzip file by the type of .tar.gz
	 *
	 * @param serviceName
	 * @param disPatchType
	 * @param city
	 * @param operator
	 * @param filePath
	 * @param fileName
	 * @param lineSeparate
	 * @param fileEncoding
	 * @throws AppException
	 */
	public void gzipTarGzFileRead(String serviceName, String disPatchType,  String city,HdfsOperator operator, String filePath, String fileName, String lineSeparate,String fileEncoding, long fileSize, long fileTime) throws AppException{
		this.serviceName = serviceName;
		this.disPatchType = disPatchType;
		this.city = city;
		// readCSVFile and readTail split on this String field, which only this method sets.
		this.separate = lineSeparate;
		ArchiveInputStream ais = null;
		try{
			logger.info("Start read gzip hdfs file:" + fileName);
			openGzip(operator, filePath, fileName, lineSeparate);
			// The tar reader wraps the gzip stream. Each entry's content is then read from ais
			// until that entry ends, so the nested readers below consume ais directly.
			ais = new ArchiveStreamFactory().createArchiveInputStream(ArchiveStreamFactory.TAR, gzis);
			TarArchiveEntry entry=null;
			while ((entry = (TarArchiveEntry) ais.getNextEntry())!=null) {
				// Tar directory entries end in "/" and hold no content.
				if(entry.getName().endsWith("/")){
					continue;
				}
				if(entry.getName().endsWith(".zip")){
					readFileByZip(ais, fileEncoding, filePath,entry.getName(), fileSize, fileTime);
					continue;
				}
				if(entry.getName().endsWith(".gz")){
					readFileByGz(ais, fileEncoding,filePath, entry.getName(), fileSize, fileTime);
					continue;
				}
				if(entry.getName().endsWith(".xml")){
					readXmlFile(ais,  filePath, entry.getName(), fileSize, fileTime);
					continue;
				}
				// Any entry not ending in .zip, .gz or .xml is read as separator-delimited text.
				// Each entry logs its own success line, and no success line is logged for the
				// archive as a whole.
				readCSVFile(ais, fileEncoding,filePath, entry.getName(), fileSize, fileTime);
			}
		}catch (Exception e) {
			printProcessLog("fail", fileName, 0,fileSize,"",filePath,e.getMessage(),fileTime);
			throw new AppException("Read gzip file by .tar.gz error!", e);
		}finally {
			try {
				if (gzis!=null){
					gzis.close();
				}
			} catch (IOException e) {
				throw new AppException("Close gzip file by .tar.gz error!", e);
			}
		}
	}

	/** Read GZIP file
	 * @param fileEncoding
	 * @param ais
	 * @throws Exception
	 */
	public void readFileByGz(InputStream ais, String fileEncoding,
			String filePath,String fileName,long fileSize, long fileTime ) throws Exception {
		// This wrapper is not closed. Closing a GZIPInputStream also closes the stream it wraps,
		// which here is the shared archive stream.
		GZIPInputStream gzis = new GZIPInputStream(ais);
		// Only names ending in "xml.gz" go to the XML resolver. Any other .gz entry is read as
		// text lines.
		if(fileName.endsWith("xml.gz")){
			readXmlFile(gzis,  filePath,fileName,fileSize,fileTime);
		}else{
			readCSVFile(gzis, fileEncoding, filePath,fileName,fileSize,fileTime);
		}
	}

	/** Read Zip file
	 * @param fileEncoding
	 * @param ais
	 * @throws Exception
	 */
	public void readFileByZip(InputStream ais, String fileEncoding, String filePath,String fileName,long fileSize, long fileTime) throws Exception {
		// Nested zip entries call this method again on the inner stream, so zips inside zips are
		// followed to any depth. Entries ending in .gz are read as text here, not decompressed.
		ZipInputStream zis = new ZipInputStream(ais);
		ZipEntry ze = null;
		while ((ze = zis.getNextEntry()) != null) {
		    if(!ze.isDirectory()){
		    	 if(ze.getName().endsWith(".zip")){
		    		 readFileByZip(zis, fileEncoding, filePath,ze.getName(),fileSize,fileTime);
		    		 continue;
		    	 }
		    	 if(ze.getName().endsWith(".xml")){
		    		 readXmlFile(zis, filePath,ze.getName(),fileSize,fileTime);
		    		 continue;
		    	 }
		         readCSVFile(zis, fileEncoding,filePath, ze.getName(), fileSize, fileTime);
		    }
		}
	}

	public void readXmlFile(InputStream is, String filePath,String fileName,long fileSize, long fileTime) throws Exception {
		// The resolver turns the whole entry into an array of records. Each record's toString() is
		// sent as one message, and the record count is logged as the line count.
		Object[] datas = resolver.readXmlFile(fileName, is);
		for(Object data : datas){
			sendXmlFile(serviceName, disPatchType, city,filePath, fileName, data.toString(), fileTime);
		}
		printProcessLog("success", fileName, datas.length,fileSize,"",filePath,"complete",fileTime);
	}

	/**
	 * Uses the lineSeparate byte field for cutting and the separate String field for splitting, so
	 * both must come from the same separator. gzipTarGzFileRead sets both.
	 */
	public void readCSVFile(InputStream zis, String fileEncoding, String filePath,
			String fileName,long fileSize, long fileTime) throws UnsupportedEncodingException,
			IOException {
		int lineNum = 0;
		remainBytes = null;
		byte [] pureBytes = new byte[maxReadBits];
		int readLen;
		while((readLen = zis.read(pureBytes,0,maxReadBits)) !=-1){
			byte [] joinHeadBytes = Arrays.copyOf(pureBytes, readLen);
			if(remainBytes!=null){
				int remainBytesLen=remainBytes.length;
				joinHeadBytes = new byte[remainBytesLen+readLen];
				System.arraycopy(remainBytes, 0, joinHeadBytes, 0, remainBytesLen);
				remainBytes = null;
				System.arraycopy(pureBytes, 0, joinHeadBytes, remainBytesLen, readLen);
				pureBytes = null;
			}
			int lastLineSeparatePlace = getLastLineSeparatePlace(joinHeadBytes,lineSeparate);
			byte [] cutFootBytes = getNormalBytes(joinHeadBytes,lastLineSeparatePlace);
			remainBytes = getRemainBytes(joinHeadBytes,lastLineSeparatePlace);
			joinHeadBytes=null;
			pureBytes=null;
			pureBytes = new byte[maxReadBits];
			if(cutFootBytes!=null){
				String fileContent = null;
				if(fileEncoding == null || "".equals(fileEncoding)){
					fileContent = new String(cutFootBytes);
				}else{
					fileContent = new String(cutFootBytes,fileEncoding);
				}
				lineNum = readLine(serviceName, disPatchType, city,filePath, fileName, separate, fileContent, lineNum,fileTime);
			}
		}
		lineNum = readTail(filePath, fileName, separate, fileEncoding, lineNum, fileTime);
		// Logs one success line for each text entry, with that entry's own line count starting
		// from 0.
		printProcessLog("success", fileName, lineNum,fileSize,"",filePath,"complete",fileTime);
	}

	private void printProcessLog(String result,String fileName,long lineNum ,long fileSize,String localPath,String hdfsDir,String message, long fileTime){
		// The ftp and ftpDir slots are always logged as empty strings, and hdfsDir carries the
		// file path.
		logger.info("Processing file end {}, fileName:{}, lineCount:{}, fileSize:{}, ftp:{}, ftpDir:{}, localDir:{}, hdfsDir:{}, message:{}, fileModifyTime:{}",result,fileName,lineNum,fileSize,"","",localPath,hdfsDir,message,fileTime);
	}
	/** Write content to queue
	 * @param serviceName
	 * @param disPatchType
	 * @param city
	 * @param path
	 * @param fileName
	 * @param fileContent
	 */
	private void sendXmlFile(String serviceName, String disPatchType,String city, String path,String fileName,String fileContent,long fileTime) {
		// The two values are joined with no delimiter. Example: "svc" and "A" give "svcA".
		String serviceNameAndDispatchType = serviceName + disPatchType;
		QueueEntity queueEntity = new QueueEntity();
		queueEntity.setPath(path);
		queueEntity.setFileName(fileName);
		queueEntity.setServiceName(serviceNameAndDispatchType);
		queueEntity.setCity(city);
		queueEntity.setData(fileContent);
		// An XML record is sent as a single unit, so its line number is always 1.
		queueEntity.setLineNum(1);
		queueEntity.setFileTime(fileTime);
		grouping.send(queueEntity);
		if(statistics_info_log) {
			try {
				// A statistics failure is caught and logged, so the record still counts as sent.
				doLogStats(serviceName,ActionEnum.read.name(),1,fileContent.length());
			}catch(Exception e){
				logger.error("HDFSCompressFileReadService sendXmlFile doLogStats error,service="+serviceName,e);
			}
		}
	}

    /**
     * Closes whichever top-level stream is still referenced and clears the separator bytes. A
     * later read sets the bytes again through openZip or openGzip.
     */
    public void close() throws IOException{
    	if(zis!=null){
    		zis.closeEntry();
    		zis.close();
    	}
    	if(gzis!=null){
    		gzis.close();
    	}
    	lineSeparate = null;
    }

	// The bytes after the last separator of an entry or file are its last line.
	private int readTail(String filePath, String fileName, String separate, String fileEncoding, int lineNum, long fileTime) throws UnsupportedEncodingException {
		// The field is cleared before sending, so a second call on the same data sends nothing.
		byte[] tail = remainBytes;
		remainBytes = null;
		if (tail == null || tail.length == 0) {
			return lineNum;
		}
		String fileContent = (fileEncoding == null || "".equals(fileEncoding)) ? new String(tail) : new String(tail, fileEncoding);
		// Appending the separator lets readLine emit the tail as one full line. Example: tail
		// "abc" with "\n" becomes "abc\n", and the line "abc" is sent with the next line number.
		return readLine(serviceName, disPatchType, city, filePath, fileName, separate, fileContent + separate, lineNum, fileTime);
	}

	/**
	 * Sends one QueueEntity per separator found, from begpos up to that separator. Example:
	 * "x\ny\n" with "\n" sends "x" and then "y" with lineNum+1 and lineNum+2, then finds no
	 * further separator and stops. Text after the last separator is not sent; callers cut their
	 * input so that none is left.
	 */
	private int readLine(String serviceName, String disPatchType,String city, String path,String fileName, String lineSeparate,
			String fileContent, int lineNum,long fileTime) {
		int begpos = 0;
		int endpos = 0;
		int rows =0;
		boolean readLineFlag = true;
		String serviceNameAndDispatchType = serviceName + disPatchType;
		while (readLineFlag) {
			endpos = fileContent.indexOf(lineSeparate, begpos);
			if (endpos != -1) {
				lineNum++;
				rows++;
				QueueEntity queueEntity = new QueueEntity();
				queueEntity.setPath(path);
				queueEntity.setFileName(fileName);
				queueEntity.setServiceName(serviceNameAndDispatchType);
				queueEntity.setCity(city);
				queueEntity.setFileTime(fileTime);

				String line = fileContent.substring(begpos, endpos);
				begpos = endpos + lineSeparate.length();
				queueEntity.setData(line);
				queueEntity.setLineNum(lineNum);
				grouping.send(queueEntity);

			} else {
				readLineFlag = false;
				if(statistics_info_log) {
					try{
						// Statistics are reported once per call, with the row count and the length
						// of the decoded text in characters.
						doLogStats(serviceName,ActionEnum.read.name(),rows,fileContent.length());
					}catch(Exception e){
						logger.error("HDFSCompressFileReadService readLine doLogStats error,service="+serviceName,e);
					}
				}
			}
		}
		return lineNum;
	}
	/**
	 * Scans backward for the last full match of the separator and returns the index just past it,
	 * or 0 when there is none. Example: "a\nbc" with "\n" checks "c", then "b", then matches "\n"
	 * at index 1, and returns 2.
	 */
	private int getLastLineSeparatePlace(byte [] data,byte[] lineSeparateByte){
		for (int i = 0; i < data.length-lineSeparateByte.length; i++) {
			byte [] tmpByte = Arrays.copyOfRange(data, data.length-lineSeparateByte.length-i, data.length-i);
			if (Arrays.equals(tmpByte, lineSeparateByte)){
				return data.length-i;
			}
		}
		return 0;
	}

	/**
	 * Everything after the cut point. When the cut point is 0, this is the whole chunk, which is
	 * carried into the next read.
	 */
	private byte[] getRemainBytes(byte [] data,int lastLineSeparatePlace){
		return Arrays.copyOfRange(data, lastLineSeparatePlace, data.length);
	}
	/**
	 * Everything before the cut point, which ends in a separator. When the cut point is 0, this is
	 * an empty array, which readLine turns into no lines.
	 */
	private byte[] getNormalBytes(byte [] data,int lastLineSeparatePlace){
		return Arrays.copyOfRange(data, 0, lastLineSeparatePlace);
	}

	public IXmlResolver getResolver() {
		return resolver;
	}

	public void setResolver(IXmlResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * Builds one statistics record tagged with the module and media names. Row and size values are
	 * added only for read actions. Any failure is logged here and not rethrown.
	 */
	private void doLogStats(String serviceName,String action,Object lines, Object size) {
		LogStatsEntity logStats = null;
		try {
			logStats =new LogStatsEntity();
			logStats.setModule(ModuleEnum.canal.name());
			logStats.setService(serviceName);
			logStats.setAction(action);
			logStats.setMedia(MediaEnum.hdfs.name());
			if (ActionEnum.read.name().equals(action)) {
				logStats.putDimVal(IndexEnum.rows.name(), lines);
				logStats.putDimVal(IndexEnum.sizebytes.name(), size);
				logStats.putDimVal(IndexEnum.sizeMB.name(), size);
			}
			statCollector.collect(logStats);
		} catch (Exception e) {
			logger.error("HDFSCompressFileReadService doLogStats error,serviceName="+serviceName+",action="+action,e);
		}
	}
}
