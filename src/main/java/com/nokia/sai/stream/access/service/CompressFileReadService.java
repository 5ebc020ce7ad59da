/*
 * Reads zip, gzip, tar and tar.gz files, including zip and gz members nested inside archives. It
 * splits their bytes into lines on a given separator and sends each line, or each parsed XML
 * element, to the IGrouping as a QueueEntity. Data is read in chunks of maxReadBits bytes, and the
 * bytes after the last separator are carried into the next chunk. The complete part is decoded and
 * split by readLine, and once the stream ends readTail sends whatever followed the final
 * separator. A carried remainder longer than maxCheckBlockBit stops that file and logs it as
 * failed. Each file ends with a printProcessLog line and, when statistics are on, counts sent
 * through doLogStats; the stream fields and remainBytes are instance state, so calls on one
 * instance share them.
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
import com.nokia.sai.stream.core.statistics.enums.StatsIDEnum;
import com.nokia.sai.stream.core.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class CompressFileReadService {
	private static final AppLogger logger = AppLoggerFactory.getLogger(CompressFileReadService.class);
	/**
	 * Receives every QueueEntity built by readLine and sendXmlFile; only the three-argument
	 * constructor sets it, the no-argument constructor leaves it null.
	 */
	private IGrouping grouping;
	// zip,gz最大读取字节
	private int maxReadBits = Constants.ACCESS_BLOCK;
	// 上次读取剩余字节
	private byte[] remainBytes = null;
	/**
	 * Opened by openZip and used only by zipFileRead, which closes it in its finally block.
	 */
	private ZipInputStream zis = null;
	/**
	 * Opened by openGzip and shared by gzipFileRead and gzipTarGzFileRead, which each close it
	 * when done.
	 */
	private GZIPInputStream gzis = null;
	/**
	 * When true, doLogStats runs after chunks, XML elements and whole files, and it calls
	 * statCollector, so a collector must be supplied as well.
	 */
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;
	
	/**
	 * Used by readXmlFile to turn an XML stream into an array of elements; it must be set with
	 * setResolver before any XML member is read.
	 */
	private IXmlResolver resolver = null;//xml文件处理类
	
	/**最大检查块的bit数**/
	private int maxCheckBlockBit = 10*maxReadBits;//最大读取限制
	
	public CompressFileReadService(IGrouping grouping, boolean statistics_info_log, StatCollector statCollector) {
		this.grouping = grouping;
		this.statistics_info_log = statistics_info_log;
		this.statCollector = statCollector;
	}
	
	public CompressFileReadService() {}

	/**
	 * The buffered file stream becomes the source of zis; closing zis later also closes the file.
	 */
	private void openZip(File file) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		zis = new ZipInputStream(in);
	}

	/**
	 * GZIPInputStream reads and checks the gzip header in its constructor, so a bad header throws
	 * here; the file stream is closed first so the handle is not left open, then the error goes on
	 * to the caller.
	 */
	private void openGzip(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			gzis = new GZIPInputStream(in, 2 * maxReadBits);
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}

	public static void main(String[] args) throws Exception {
	}

	/**
	 * Reads every non-directory entry of a zip file as separator-delimited text and sends its
	 * lines; an I/O error is logged as a failure and rethrown as AppException.
	 */
	public void zipFileRead(String serviceName,String disPatchType, String city, String fileName, File dataFile, String lineSeparate, String fileEncoding, long fileSize, String fromPath, long fileTime) throws AppException {
		ZipEntry zipEntry;
		try {
			logger.info("CompressFileReadService{} {} Start read zip file {}.path:{}",Thread.currentThread().getId(),serviceName,fileName,dataFile.getAbsolutePath());
			openZip(dataFile);
			// The separator is turned into bytes with the platform default charset and searched
			// for in the raw bytes before any decoding.
			byte[] lineSeparateBytes = lineSeparate.getBytes();
			int remainBytesLen = 0;
			// Declared outside the entry loop, so once one entry overruns maxCheckBlockBit the
			// flag stays false for the later entries of the same archive.
			boolean readComplete = true;
			while ((zipEntry = zis.getNextEntry()) != null) {
				if (!zipEntry.isDirectory()) {
					// Clearing the carried bytes per entry keeps the unfinished last line of one
					// entry from being joined to the first bytes of the next.
					remainBytes = null;
					byte[] pureBytes = new byte[maxReadBits];
					int pureLength = 0;
					long lineNum = 0;
					// 本次读取到的字节
					while ((pureLength = zis.read(pureBytes)) > 0) {
						byte[] joinHeadBytes;
						// remainBytes is an instance field, cleared at the start of each entry.
						// Bytes after the last separator are put in front of the next chunk read.
						if (remainBytes != null&& remainBytes.length > 0) {
							remainBytesLen = remainBytes.length;
							joinHeadBytes = new byte[remainBytesLen + pureLength];
							// 连接上次已读文件放入文件缓冲字节
							System.arraycopy(remainBytes, 0, joinHeadBytes, 0,
									remainBytesLen);
							remainBytes = null;
							System.arraycopy(pureBytes, 0, joinHeadBytes,
									remainBytesLen, pureLength);
						} else {
							remainBytesLen = 0;
							joinHeadBytes = Arrays.copyOfRange(pureBytes, 0,pureLength);
						}
						// Only the tail of the joined buffer needs searching: the carried part
						// held no separator, so the search stops a separator length before its
						// end, which still finds a separator split across the two reads.
						int lastLineSeparatePlace = getLastLineSeparatePlace(
								joinHeadBytes, lineSeparateBytes,
								remainBytesLen);
						// Zero means no separator in the new bytes; a match always returns at
						// least the separator length, so zero never stands for a real position.
						if (lastLineSeparatePlace != 0) {
							byte[] cutFootBytes = getNormalBytes(
									joinHeadBytes, lastLineSeparatePlace);
							remainBytes = getRemainBytes(joinHeadBytes,
									lastLineSeparatePlace);
							joinHeadBytes = null;
							// cutFootBytes ends with a separator, so readLine sends every line in
							// it and nothing is left over in the decoded text.
							if (cutFootBytes != null && cutFootBytes.length > 0) {
								String fileContent = null;
								if (fileEncoding != null
										&& !"".equals(fileEncoding)) {
									fileContent = new String(cutFootBytes,
											fileEncoding);
								} else {
									fileContent = new String(cutFootBytes);
								}
								lineNum = readLine(serviceName, disPatchType,
										city, fromPath, fileName, lineSeparate,
										fileContent, lineNum, fileTime);
							}
						} else {
							// With no separator the whole joined buffer is carried, so the
							// remainder grows by one chunk per read until a separator appears.
							remainBytes = joinHeadBytes;
							joinHeadBytes = null;
							// A read shorter than the buffer that still finds no separator is only
							// warned about; reading goes on.
							if (pureLength < maxReadBits){
							    logger.warn("read zip file not found line Separater, please check ! serviceName={},lineSeparate={},lineNum={},file={}",serviceName,StringUtil.convertBytes2HexString(lineSeparateBytes),lineNum,dataFile.getName());
							}
							//关键点：检查块长度是否已超限
							if (remainBytes.length > maxCheckBlockBit){
							    // The break leaves only this entry's read loop; the entry loop
							    // then moves on, and this entry's remainder is dropped without
							    // readTail.
							    readComplete=false;
							    logger.warn("Read compress file not found line Separater by maxCheckBlockBit {}, now stop reading...serviceName={},lineSeparate={},lineNum={},file={}", maxCheckBlockBit,serviceName,StringUtil.convertBytes2HexString(lineSeparateBytes),lineNum,fileName);
							    break;
							}
						}
					}
					// Logged once per entry, with the size of the whole archive file rather than
					// of the entry.
					if (statistics_info_log) {
						doLogStats(serviceName,ActionEnum.deal.name(),null,dataFile.length());
					}
					if (readComplete){
						// The last line of an entry may have no trailing separator; readTail sends
						// it so it is not lost.
						lineNum = readTail(serviceName, disPatchType, city, fromPath, fileName, lineSeparate, remainBytes, fileEncoding, lineNum, fileTime);
						remainBytes = null;
						printProcessLog("success", fromPath, fileName, lineNum,fileSize, dataFile.getAbsolutePath(), "","complete", fileTime);
					}else{
						printProcessLog("fail", fromPath, fileName, lineNum,fileSize, dataFile.getAbsolutePath(), "","Read compress file not found line Separater by maxCheckBlockBit:"+maxCheckBlockBit, fileTime);
					}
				}
			}
		} catch (IOException e) {
			// Only IOException is caught here; the line count is logged as zero because the
			// failure may come from any entry.
			printProcessLog("fail", fromPath, fileName, 0, fileSize,dataFile.getAbsolutePath(), "", e.getMessage(), fileTime);
			throw new AppException("Read zip file error! file=" + dataFile.getName(), e);
		} finally {
			try {
				// closeEntry is tried first and close runs in the finally even if closeEntry
				// throws, so the file is released either way.
				if (zis != null) {
					try {
						zis.closeEntry();
					} finally {
						zis.close();
					}
				}
			} catch (IOException e) {
				logger.error("close zip file stream error ! file=" + dataFile.getName(), e);
			}
		}
	}

	/**
	 * Same chunking as zipFileRead over a single gzip stream; any exception, not only IOException,
	 * is logged as a failure and rethrown as AppException.
	 */
	public void gzipFileRead(String serviceName,String disPatchType, String city, String fileName, File dataFile, String lineSeparate, String fileEncoding, long fileSize, String fromPath, long fileTime) throws AppException{
		try {
			logger.info("CompressFileReadService{} {} Start read gzip file {}.path:{}",Thread.currentThread().getId(),serviceName,fileName,dataFile.getAbsolutePath());
			openGzip(dataFile);
			remainBytes = null;
			byte[] pureBytes = new byte[maxReadBits];
			int pureLength = 0;
			long lineNum = 0;
			byte[] lineSeparateBytes = lineSeparate.getBytes();
			int remainBytesLen = 0;
			boolean readComplete = true;
			// GZIPInputStream.read returns -1 at the end of the data, which ends the loop.
			while ((pureLength = gzis.read(pureBytes)) > 0) {
				byte[] joinHeadBytes;
				if (remainBytes != null && remainBytes.length > 0) {
					remainBytesLen = remainBytes.length;
					joinHeadBytes = new byte[remainBytesLen + pureLength];
					System.arraycopy(remainBytes, 0, joinHeadBytes, 0, remainBytesLen);
					remainBytes = null;
					System.arraycopy(pureBytes, 0, joinHeadBytes, remainBytesLen, pureLength);
				} else {
					remainBytesLen = 0;
					joinHeadBytes = Arrays.copyOfRange(pureBytes, 0, pureLength);
				}
				int lastLineSeparatePlace = getLastLineSeparatePlace(joinHeadBytes, lineSeparateBytes, remainBytesLen);
				if (lastLineSeparatePlace != 0) {
					byte[] cutFootBytes = getNormalBytes(joinHeadBytes, lastLineSeparatePlace);
					remainBytes = getRemainBytes(joinHeadBytes, lastLineSeparatePlace);
					joinHeadBytes = null;
					if (cutFootBytes != null && cutFootBytes.length > 0) {
						String fileContent = null;
						if (fileEncoding != null && !"".equals(fileEncoding)) {
							fileContent = new String(cutFootBytes,fileEncoding);
						} else {
							fileContent = new String(cutFootBytes);
						}
						lineNum = readLine(serviceName, disPatchType, city,fromPath, fileName, lineSeparate, fileContent,lineNum, fileTime);
					}
				} else {
					remainBytes = joinHeadBytes;
					joinHeadBytes = null;
					if (pureLength < maxReadBits){
					    logger.warn("read zip file not found line Separater, please check ! serviceName={},lineSeparate={},lineNum={},file={}",serviceName,StringUtil.convertBytes2HexString(lineSeparateBytes),lineNum,dataFile.getName());
					}
					//关键点：检查块长度是否已超限
					if (remainBytes.length > maxCheckBlockBit){
					    readComplete=false;
					    logger.warn("Read compress file not found line Separater by maxCheckBlockBit {}, now stop reading...serviceName={},lineSeparate={},lineNum={},file={}", maxCheckBlockBit,serviceName,StringUtil.convertBytes2HexString(lineSeparateBytes),lineNum,fileName);
                        break;
					}
				}
			}
			// Only a completed read sends the tail; after an overrun the remainder is dropped and
			// the file is logged as failed with the count reached so far.
			if (readComplete){
				lineNum = readTail(serviceName, disPatchType, city, fromPath, fileName, lineSeparate, remainBytes, fileEncoding, lineNum, fileTime);
				remainBytes = null;
				printProcessLog("success", fromPath, fileName, lineNum, fileSize,dataFile.getAbsolutePath(), "", "complete", fileTime);
			}else{
				printProcessLog("fail", fromPath, fileName, lineNum, fileSize,dataFile.getAbsolutePath(), "","Read compress file not found line Separater by maxCheckBlockBit:"+maxCheckBlockBit, fileTime);
			}
			// Statistics come after the process log here, with the compressed file size as the
			// byte count.
			if (statistics_info_log) {
				doLogStats(serviceName,ActionEnum.deal.name(),null,dataFile.length());
			}
		} catch (Exception e) {
			printProcessLog("fail", fromPath, fileName, 0, fileSize,dataFile.getAbsolutePath(), "", e.getMessage(), fileTime);
			throw new AppException("Read gzip file  error! file=" + dataFile.getName(), e);
		} finally {
			try {
				if (gzis != null) {
					gzis.close();
				}
			} catch (IOException e) {
				logger.error("close gzip file stream error ! file=" + dataFile.getName(), e);
			}
		}
	}
	
	/**
	 * <p>Title:gzipTarGzFileRead</p>
	 * <p>Description: .tar.gz文件处理 ：遍历zip,gz,tar文件中的文件,过滤掉“/”结尾的目录。如果一个压缩文件中有多个文件，则这些文件的格式必须都为csv（或其他），不能混合处理,文件分别调用readCSVFile,account为null</p>
	 * @param fileName
	 * @param dataFile
	 * @param separate
	 * @param fileEncoding
	 * @throws AppException 
	 */
	public void gzipTarGzFileRead(String serviceName,String disPatchType , String city, String fileName, File dataFile, String separate, String fileEncoding, long fileSize, String fromPath, long fileTime) throws AppException {
		// Unpacks a tar stream carried inside gzip and hands each member to a reader chosen by its
		// name suffix.
		ArchiveInputStream ais = null;
		BufferedReader reader = null;
		String subFileName = null;
		TarArchiveEntry entry = null;
		String localPath = dataFile.getAbsolutePath();// 本地文件path
		try {
			logger.info("CompressFileReadService{} {} Start read tar.gz file {}.path:{}",Thread.currentThread().getId(),serviceName,fileName,localPath);
			// openGzip puts the decompressed stream in the gzis field, and the tar reader below
			// reads from it.
			openGzip(dataFile);
			ais = new ArchiveStreamFactory().createArchiveInputStream(ArchiveStreamFactory.TAR, gzis);
			while ((entry = (TarArchiveEntry) ais.getNextEntry()) != null) {
				// Tar directory entries end with a slash and carry no content.
				if (entry.getName().endsWith("/")) {
					continue;
				} else {
					subFileName = entry.getName();
					logger.info("## CompressFileReadService{} processing file: {} .", Thread.currentThread().getId(),subFileName);
					// The suffix decides the reader: .zip and .gz members are unpacked again, .xml
					// goes to the resolver, and every other name is read as delimited text with
					// separate.
					if (subFileName.endsWith(".zip")) {
						readFileByZip(serviceName, ais, fileEncoding, subFileName, disPatchType, city, separate, fileSize, fromPath, localPath, fileTime);
					} else if (subFileName.endsWith(".gz")) {
						readFileByGz(serviceName, ais, fileEncoding, subFileName, disPatchType, city, separate, fileSize, fromPath, localPath, fileTime);
					} else if (subFileName.endsWith(".xml")) {
						readXmlFile(serviceName, ais, fileEncoding, subFileName, disPatchType, city, fileSize, fromPath, localPath, fileTime);
					} else {
						readCSVFile(serviceName,ais, disPatchType, city, fileEncoding, subFileName, separate, fileSize, fromPath, localPath, fileTime);
					}
				}
			}
		} catch (Exception e) {
			printProcessLog("fail", fromPath, fileName, 0, fileSize, localPath, "", e.getMessage(), fileTime);
			throw new AppException("CompressFileReadService"+Thread.currentThread().getId()+" Read tar.gz file: " + fileName + " error!", e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
					reader = null;
				}
				if (ais != null) {
					ais.close();
					ais = null;
				}
				// gzis is set to null after closing, so a later call on this instance cannot reuse
				// a closed stream.
				if (gzis != null) {
					gzis.close();
					gzis = null;
				}
			} catch (Exception e) {
				// A failure while closing is rethrown as AppException from the finally block.
				throw new AppException("CompressFileReadService"+Thread.currentThread().getId()+" Close gzip file by .tar.gz error!", e);
			}
		}
	}

	/**
	 *<p> 将 .tar 文件解压</p>
	 * 
	 * @param fileName
	 * @param dataFile
	 * @param separate
	 * @param fileEncoding
	 * @throws AppException
	 */
	public void gzipTarFileRead(String serviceName,String disPatchType, String city, String fileName, File dataFile,String separate, String fileEncoding, long fileSize, String fromPath, long fileTime) throws AppException {
		// Same member handling as gzipTarGzFileRead, for a tar file that is not gzip-compressed.
		ArchiveInputStream ais = null;
		BufferedReader reader = null;
		String subFileName = null;
		TarArchiveEntry entry = null;
		String localPath = dataFile.getAbsolutePath();// 本地文件path
		try {
			logger.info("CompressFileReadService{} {} Start read tar file {}.path:{}",Thread.currentThread().getId(),serviceName,fileName,localPath);
			// A plain tar: the archive reads the file itself, and closing it closes the file.
			ais = new ArchiveStreamFactory().createArchiveInputStream(ArchiveStreamFactory.TAR, new BufferedInputStream(new FileInputStream(dataFile)));
			while ((entry = (TarArchiveEntry) ais.getNextEntry()) != null) {
				if (entry.getName().endsWith("/")) {
					continue;
				} else {
					subFileName = entry.getName();
					logger.info("## CompressFileReadService{} processing file: {} .", Thread.currentThread().getId(),subFileName);
					if (subFileName.endsWith(".zip")) {
						readFileByZip(serviceName, ais, fileEncoding, subFileName, disPatchType, city, separate, fileSize, fromPath, localPath, fileTime);
					} else if (subFileName.endsWith(".gz")) {
						readFileByGz(serviceName, ais, fileEncoding, subFileName, disPatchType, city, separate, fileSize, fromPath, localPath, fileTime);
					} else if (subFileName.endsWith(".xml")) {
						readXmlFile(serviceName, ais, fileEncoding, subFileName, disPatchType, city, fileSize, fromPath, localPath, fileTime);
					} else {
						readCSVFile(serviceName,ais, disPatchType, city, fileEncoding, subFileName, separate, fileSize, fromPath, localPath, fileTime);
					}
				}
			}
		} catch (Exception e) {
			printProcessLog("fail", fromPath, fileName, 0, fileSize, localPath, "", e.getMessage(), fileTime);
			throw new AppException("Read tar file: " + fileName + " error!", e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
					reader = null;
				}
				if (ais != null) {
					ais.close();
					ais = null;
				}
				// gzis is not opened by this method; it is closed here only if an earlier gzip
				// read on this instance left it set.
				if (gzis != null) {
					gzis.close();
					gzis = null;
				}
			} catch (Exception e) {
				throw new AppException("CompressFileReadService"+Thread.currentThread().getId()+" Close gzip file by tar error!", e);
			}
		}
	}

	/**
	 * <p>Title:readFileByGz</p>
	 * <p>Description: 读取.gz文件</p>
	 * @param fileName
	 * @param ais
	 * @param fileEncoding
	 * @param disPatchType 
	 * @param city 
	 * @param separate 
	 * @throws Exception
	 */
	public void readFileByGz(String serviceName,InputStream ais, String fileEncoding, String fileName, String disPatchType, String city, String separate, long fileSize, String fromPath, String localPath, long fileTime) throws Exception {
		// 读取 .gz 文件
		GZIPInputStream gzis = new GZIPInputStream(ais, 2 * maxReadBits);
		// The GZIPInputStream is not closed, so the enclosing archive stream stays open for its
		// next entry; names ending .xml.gz go to the XML resolver and all other .gz names to
		// readCSVFile.
		if (fileName.endsWith(".xml.gz")) {
			readXmlFile(serviceName, gzis, fileEncoding, fileName, disPatchType, city, fileSize, fromPath, localPath, fileTime);
		} else {
			readCSVFile(serviceName, gzis, disPatchType, city, fileEncoding, fileName, separate, fileSize, fromPath, localPath, fileTime);
		}
	}

	/**
	 *<p> @Title:readFileByZip</p>
	 *<p> @Description:读取.zip文件</p>
	 * @param fileName
	 * @param ais
	 * @param fileEncoding
	 * @param disPatchType 
	 * @param city 
	 * @param separate 
	 * @throws Exception
	 */
	public void readFileByZip(String serviceName,InputStream ais, String fileEncoding, String fileName, String disPatchType, String city, String separate, long fileSize, String fromPath, String localPath, long fileTime) throws Exception {
		// 解压.zip文件，并调用 readCSVFile方法读取文件
		ZipInputStream zis = new ZipInputStream(ais);
		// The ZipInputStream is not closed either, since closing it would close the outer archive
		// it reads from.
		ZipEntry ze;
		// Inside a zip, .zip, .gz and .xml names are told apart; any other member goes to
		// readCSVFile.
		while ((ze = zis.getNextEntry()) != null) {
			// Each entry's data is read from zis itself, which returns -1 at the end of the
			// current entry, so one member cannot read into the next.
			if (!ze.isDirectory()) {
				logger.info("process sub file:"+ze.getName());
				if (ze.getName().endsWith(".zip")) {
					// Nested zip members are unpacked by recursion, using the current entry of zis
					// as the new source.
					readFileByZip(serviceName, zis, fileEncoding, ze.getName(), disPatchType, city, separate, fileSize, fromPath, localPath, fileTime);
				}else if (ze.getName().endsWith(".gz")) {
					readFileByGz(serviceName, zis, fileEncoding, ze.getName(), disPatchType, city, separate, fileSize, fromPath, localPath, fileTime);
				}else if (ze.getName().endsWith(".xml")) {
					readXmlFile(serviceName, zis, fileEncoding, ze.getName(), disPatchType, city, fileSize, fromPath, localPath, fileTime);
				}else {
					readCSVFile(serviceName,zis, disPatchType, city, fileEncoding, ze.getName(), separate, fileSize, fromPath, localPath, fileTime);
				}
			}
		}
	}
	
	/**
	 * <p>Title:readXmlFile</p>
	 * <p>Description: 读取xml文件，并发送给消息队列</p>
	 * @param serviceName
	 * @param is
	 * @param disPatchType
	 * @param city
	 * @param fileEncoding
	 * @param fileName
	 */
	public void readXmlFile(String serviceName, InputStream is, String fileEncoding, String fileName, String disPatchType, String city, long fileSize, String fromPath, String localPath, long fileTime) throws Exception {
		// Errors from parsing or sending are logged as a failure for this member and not rethrown,
		// so an archive loop goes on to its next entry.
		try {
			/*解析xml*/
			Object[] data = resolver.readXmlFile(fileName,is);
			int i =1;
			for(Object datas : data){
				sendXmlFile(serviceName,disPatchType,city,fromPath,fileName,datas.toString(),i,fileTime);
				i++;
			}
			// The success log counts elements, not text lines.
			printProcessLog("success", fromPath, fileName, data.length, fileSize, localPath, "", "complete", fileTime);
		} catch (Exception e) {
			printProcessLog("fail", fromPath, fileName, 0, fileSize, localPath, "", e.getMessage(), fileTime);
		}
	}
	
	/**
	 * <p>Title:readCSVFile</p>
	 * @param serviceName
	 * @param zis
	 * @param city 
	 * @param fileEncoding
	 * @throws IOException 
	 * @throws UnsupportedEncodingException 
	 */
	public void readCSVFile(String serviceName,InputStream zis, String disPatchType, String city, String fileEncoding, String fileName, String separate, long fileSize, String fromPath, String localPath, long fileTime) throws UnsupportedEncodingException, IOException {
		// Uses a local remainBytes that hides the field, so nested readers keep their carried
		// bytes apart from zipFileRead and gzipFileRead.
		long lineNum = 0;
		int pureLength = 0;
		byte[] pureBytes = new byte[maxReadBits];
		byte[] remainBytes = null;
		byte[] lineSeparateBytes = separate.getBytes();
		byte[] transformBytes = null;
		int remainBytesLen = 0;
		boolean readComplete = true;
		try {
			// The stream is never closed here, because it is an archive entry or a wrapper over
			// one; -1 marks the end of that entry.
			while ((pureLength = zis.read(pureBytes, 0, maxReadBits)) != -1) {
				// The bytes read are searched for the separator as they are and decoded in
				// fileEncoding below.
				transformBytes = Arrays.copyOfRange(pureBytes, 0, pureLength);
				// This first value is always replaced by a copy in one of the two branches below.
				byte[] joinHeadBytes = pureBytes;
				if (remainBytes != null && remainBytes.length > 0) {
					remainBytesLen = remainBytes.length;
					joinHeadBytes = new byte[remainBytesLen + pureLength];
					System.arraycopy(remainBytes, 0, joinHeadBytes, 0, remainBytesLen);
					remainBytes = null;
					System.arraycopy(transformBytes, 0, joinHeadBytes, remainBytesLen, pureLength);
					transformBytes = null;
				} else {
					remainBytesLen = 0;
					joinHeadBytes = Arrays.copyOfRange(transformBytes, 0, pureLength);
				}
				// Same search as in zipFileRead: a zero result means the joined bytes hold no
				// separator.
				int lastLineSeparatePlace = getLastLineSeparatePlace(joinHeadBytes, lineSeparateBytes, remainBytesLen);
				if (lastLineSeparatePlace != 0) {
					byte[] cutFootBytes = getNormalBytes(joinHeadBytes, lastLineSeparatePlace);
					remainBytes = getRemainBytes(joinHeadBytes, lastLineSeparatePlace);
					joinHeadBytes = null;
					// A new buffer is allocated after each cut.
					pureBytes=null;
					pureBytes = new byte[maxReadBits];
					if (cutFootBytes != null && cutFootBytes.length > 0) {
						String fileContent = null;
						if (fileEncoding != null && !"".equals(fileEncoding)) {
							fileContent = new String(cutFootBytes, 0, cutFootBytes.length, fileEncoding);
						} else {
							fileContent = new String(cutFootBytes, 0, cutFootBytes.length);
						}
						lineNum = readLine(serviceName, disPatchType, city, fromPath, fileName, separate, fileContent, lineNum, fileTime);
					}
				} else {
					remainBytes = joinHeadBytes;
					joinHeadBytes = null;
					//关键点：检查块长度是否已超限
					if (remainBytes.length > maxCheckBlockBit){
					    // The overrun ends this member only; after the break the failure is logged
					    // with the label "by sub file fail".
					    readComplete=false;
					    logger.warn("CompressFileReadService{} Read compress file not found line Separater by maxCheckBlockBit {}, now stop reading...serviceName={},lineSeparate={},lineNum={},file={}",Thread.currentThread().getId(), maxCheckBlockBit,serviceName,StringUtil.convertBytes2HexString(lineSeparateBytes),lineNum,fileName);
                        break;
					}
				}
			}
			// A member that ends without a trailing separator still has its last line sent through
			// readTail.
			if (readComplete){
				lineNum = readTail(serviceName, disPatchType, city, fromPath, fileName, separate, remainBytes, fileEncoding, lineNum, fileTime);
				remainBytes = null;
				printProcessLog("success", fromPath, fileName, lineNum, fileSize, localPath, "", "complete", fileTime);
			}else{
				printProcessLog("by sub file fail", fromPath, fileName, lineNum, fileSize, localPath, "", "Read compress file not found line Separater by maxCheckBlockBit:"+maxCheckBlockBit, fileTime);
			}
		} catch (Exception e) {
			printProcessLog("fail", fromPath, fileName, lineNum, fileSize, localPath, "", e.getMessage(), fileTime);
		}
	}

	/**
	 * Writes one summary log line per file or member, with the result label, line count, sizes and
	 * source path.
	 */
	private void printProcessLog(String result, String fromPath, String fileName, long lineNum, long fileSize,String localPath, String hdfsDir, String message, long fileTime) {
		String[] path = null;
		if (fromPath != null && !"".equals(fromPath)) {
			if (!"".equals(fromPath)) {
				// fromPath is split on the vertical bar, and its first two parts are logged as the
				// source host and the source directory, so it must hold at least two parts.
				path = StringUtil.split(fromPath, "|");
			}
			logger.info("CompressFileReadService{} Processing file end {}, fileName:{}, lineCount:{}, fileSize:{}, ftp:{}, ftpDir:{}, localDir:{}, hdfsDir:{}, message:{}, fileModifyTime:{}",Thread.currentThread().getId(), result, fileName, lineNum, fileSize, path[0], path[1], localPath, "", message, fileTime);
		} else {
			logger.info("CompressFileReadService{} Processing file end {}, fileName:{}, lineCount:{}, fileSize:{}, ftp:{}, ftpDir:{}, localDir:{}, hdfsDir:{}, message:{}, fileModifyTime:{}",Thread.currentThread().getId(), result, fileName, lineNum, fileSize, "", "", localPath, "", message, fileTime);
		}
	}
	
	/**
	 * <p>Title:sendXmlFile</p>
	 * <p>Description:将读取到的xml发送到消息队列</p>
	 * @param serviceName
	 * @param disPatchType
	 * @param city
	 * @param fromPath 
	 * @param fileName 
	 * @param fileContent
	 */
	private void sendXmlFile(String serviceName, String disPatchType, String city, String fromPath, String fileName, String fileContent, int lineNum, long fileTime) {
		// The service name and dispatch type are joined with no separator, the same way readLine
		// joins them.
		String serviceNameAndDispatchType = serviceName + disPatchType;
		QueueEntity queueEntity = new QueueEntity();
		queueEntity.setFileName(fileName);
		queueEntity.setServiceName(serviceNameAndDispatchType);
		queueEntity.setCity(city);
		queueEntity.setData(fileContent);
		queueEntity.setLineNum(lineNum);
		queueEntity.setPath(fromPath);
		queueEntity.setFileTime(fileTime);
		// One QueueEntity is sent per XML element, with the element's toString text as its data.
		grouping.send(queueEntity);
		if (statistics_info_log) {
			try {
				// Each element counts as one row, and its size is its length in characters.
				doLogStats(serviceName,ActionEnum.read.name(),1,fileContent.length());
			} catch (Exception e) {
				logger.error("CompressFileReadService sendXmlFile doLogStats error,service="+serviceName, e);
			}
		}
	}

	/**
	 * Splits decoded text on lineSeparate and sends each piece, continuing numbering from lineNum
	 * and returning the new count. For content "a\nb\n" and separator "\n", it sends "a" as line
	 * lineNum+1 and "b" as lineNum+2, and the search from offset 4 then returns -1. Text after the
	 * last separator is not sent, and an empty piece between two separators is sent as an empty
	 * line.
	 */
	private long readLine(String serviceName,String disPatchType,String city,String fromPath,String fileName ,String lineSeparate, String fileContent, long lineNum, long fileTime) {
		int begpos = 0;  
		int endpos = 0;
		int rows =0;
		boolean readLine_flag = true;
		String serviceNameAndDispatchType = serviceName+disPatchType;
		while (readLine_flag) {
			endpos = fileContent.indexOf(lineSeparate, begpos);
			if (endpos != -1) {
				lineNum++;
				rows++;
				QueueEntity queueEntity = new QueueEntity();
				queueEntity.setFileName(fileName);
				queueEntity.setServiceName(serviceNameAndDispatchType);
				queueEntity.setCity(city);
				queueEntity.setPath(fromPath);
				queueEntity.setFileTime(fileTime);
				String line = fileContent.substring(begpos, endpos);
				// Skipping the whole separator length lets multi-character separators such as
				// "\r\n" split correctly.
				begpos = endpos + lineSeparate.length();
				queueEntity.setData(line);
				queueEntity.setLineNum(lineNum);
				grouping.send(queueEntity);
			} else {
				readLine_flag = false;
				// Statistics are logged once per call, with the rows sent here and the character
				// length of the whole text.
				if (statistics_info_log) {
					try {
						doLogStats(serviceName,ActionEnum.read.name(),rows,fileContent.length());
					} catch (Exception e) {
						logger.error("CompressFileReadService readLine doLogStats error,service="+serviceName, e);
					}
				}
			}
		}
		return lineNum;
	}

   /**
    * Two-argument form: scans the whole buffer from its end, with no start offset, and returns the
    * offset just past the last match or 0.
    */
   private int getLastLineSeparatePlace(byte[] data, byte[] lineSeparateByte) {
		for (int i = 0; i < data.length - lineSeparateByte.length; i++) {
			byte[] tmpByte = Arrays.copyOfRange(data, data.length-lineSeparateByte.length - i, data.length-i);
			if (Arrays.equals(tmpByte, lineSeparateByte)) {
				return data.length - i;
			}
		}
		return 0;
	}

	/**
	 * Returns the offset just past the last separator in data, or 0 if none is found. For data
	 * "ab\ncd" with separator "\n" and fromIndex 0, i=0 checks 'd', i=1 checks 'c' and i=2
	 * matches, so it returns 3: "ab\n" is complete and "cd" is carried.
	 */
	private int getLastLineSeparatePlace(byte[] data, byte[] lineSeparateByte,int fromIndex) {
		// fromIndex is the length of the carried prefix; it is moved back by one separator length
		// so a separator split across the old and new bytes is still tested. Example: a carried
		// length of 2 and a separator of 1 give 1.
		if (data.length>lineSeparateByte.length && fromIndex >= lineSeparateByte.length){
		    fromIndex = fromIndex - lineSeparateByte.length;
		}else{
		    fromIndex=0;
		}
		// i stops where the window would start at fromIndex, so the carried bytes, already known
		// to hold no separator, are not scanned again.
		for (int i = 0; i <= data.length - lineSeparateByte.length-fromIndex; i++) {
			byte[] tmpByte = Arrays.copyOfRange(data, data.length-lineSeparateByte.length - i, data.length-i);
			if (Arrays.equals(tmpByte, lineSeparateByte)) {
				return data.length - i;
			}
		}
		return 0;
	}
	/**
	 * Bytes from the cut point to the end form the unfinished line carried into the next read.
	 */
	private byte[] getRemainBytes(byte[] data, int lastLineSeparatePlace) {
		return Arrays.copyOfRange(data, lastLineSeparatePlace, data.length);
	}

	public IXmlResolver getResolver() {
		return resolver;
	}

	public void setResolver(IXmlResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * This affects only buffers allocated afterwards; maxCheckBlockBit was fixed from the starting
	 * value when the object was built and must be changed through its own setter.
	 */
	public void setMaxReadBits(int maxReadBits) {
		this.maxReadBits = maxReadBits;
	}
	
	/**
	 * A carried remainder longer than this, in bytes, stops reading of the current file or member.
	 */
	public void setMaxCheckBlockBit(int maxCheckBlockBit) {
        this.maxCheckBlockBit = maxCheckBlockBit;
    }

	/**
	 * Bytes up to and including the last separator, which readLine can split completely.
	 */
	private byte[] getNormalBytes(byte[] data, int lastLineSeparatePlace) {
		return Arrays.copyOfRange(data, 0, lastLineSeparatePlace);
	}

	/**
	 * Sends the bytes left after the last separator as one final line. Appending the separator
	 * lets readLine cut it: tail "cd" with separator "\n" becomes "cd\n", which is sent as line
	 * lineNum+1. A null or empty tail sends nothing.
	 */
	private long readTail(String serviceName, String disPatchType, String city, String fromPath, String fileName, String lineSeparate, byte[] tail, String fileEncoding, long lineNum, long fileTime) throws UnsupportedEncodingException {
		if (tail == null || tail.length == 0) {
			return lineNum;
		}
		String fileContent;
		if (fileEncoding != null && !"".equals(fileEncoding)) {
			fileContent = new String(tail, fileEncoding);
		} else {
			fileContent = new String(tail);
		}
		return readLine(serviceName, disPatchType, city, fromPath, fileName, lineSeparate, fileContent + lineSeparate, lineNum, fileTime);
	}
	
	/**
	 * Adds counts to the StatCollector under a key of service and action joined by "`^". A read
	 * action adds rows and a deal action adds one file; the byte size is added in both cases.
	 * Every key in the returned map is split back into service and action and sent as a
	 * LogStatsEntity. The "in" statistics are then cleared, and any error is logged and not
	 * thrown.
	 */
	private void doLogStats(String serviceName,String action,Object lines,Object size){
		 try {
			StringBuilder sb = Constants.getLocalStringBuilder();
		    sb.append(serviceName).append("`^").append(action);
		    String dimKey = sb.toString();
			Map<String, Map<String, Object>> map = null;
			if (ActionEnum.read.name().equals(action)){
				map = statCollector.doCollect(StatsIDEnum.in.name(), dimKey, IndexEnum.rows.name(), lines);
			}else if (ActionEnum.deal.name().equals(action)){
				map = statCollector.doCollect(StatsIDEnum.in.name(), dimKey, IndexEnum.files.name(), 1L);
			}
			// If the action is neither read nor deal, the map comes from the size call, so size is
			// still recorded.
			if (map == null){
				map = statCollector.doCollect(StatsIDEnum.in.name(), dimKey, IndexEnum.sizebytes.name(), size);
			}else{
				statCollector.doCollect(StatsIDEnum.in.name(), dimKey, IndexEnum.sizebytes.name(), size);
			}
			if (map != null && !map.isEmpty()) {
				for (String dim : map.keySet()) {
					String[] dims = StringUtil.split(dim, "`^");
					if (dims.length == 2) {
						Object rows = map.get(dim).get(IndexEnum.rows.name());
						Object files = map.get(dim).get(IndexEnum.files.name());
						Object sizebytes = map.get(dim).get(IndexEnum.sizebytes.name());
						LogStatsEntity logStats = new LogStatsEntity();
						logStats.setModule(ModuleEnum.canal.name());
						logStats.setService(dims[0]);
						logStats.setAction(dims[1]);
						logStats.setMedia(MediaEnum.local.name());
						if (ActionEnum.read.name().equals(action)){
							logStats.putDimVal(IndexEnum.rows.name(), rows);
						}else if (ActionEnum.deal.name().equals(action)){
							logStats.putDimVal(IndexEnum.files.name(), files);
						}
						logStats.putDimVal(IndexEnum.sizebytes.name(), sizebytes);
						// sizeMB gets the same value as sizebytes.
						logStats.putDimVal(IndexEnum.sizeMB.name(), sizebytes);
						statCollector.collect(logStats);
					}else{
						logger.error("CompressFileReadService doLogStats error,dimVal="+dim+",the dimVals is not match service,action!");
					}
				}
				statCollector.clearByKey(StatsIDEnum.in.name());
			}
		} catch (Exception e) {
			logger.error("CompressFileReadService doLogStats error,serviceName="+serviceName+",action="+action, e);
		}
	}
}
