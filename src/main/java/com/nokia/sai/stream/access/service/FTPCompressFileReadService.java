/*
 * Downloads a compressed file over FTP or SFTP, decompresses it (zip, gzip, tar or tar.gz), splits
 * the text into records and hands each record to the grouping as a QueueEntity. A public read
 * method opens the remote stream with openZip or openGzip, which also store the separator bytes in
 * lineSeparate. It wraps the stream in a decompressor and reads it in chunks of maxReadBits bytes.
 * Each chunk is cut after its last separator: the complete lines go through readLine, and the tail
 * is carried into the next chunk until readRemainLine flushes it. Tar entries are routed by name
 * suffix to the nested zip, gz, XML or CSV readers, which all depend on lineSeparate being set by
 * the outer call.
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

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class FTPCompressFileReadService {

	private static final AppLogger logger = AppLoggerFactory.getLogger(FTPCompressFileReadService.class);

	/**
	 * Receives every QueueEntity built here, one per text line or per XML record.
	 */
	private IGrouping grouping;

	/**
	 * Chunk size in bytes for every stream read, and in characters for the Reader overload; the
	 * GZIP buffers are sized at twice this value.
	 */
	private int maxReadBits = Constants.ACCESS_BLOCK;

	/**
	 * Separator as bytes in the platform default charset, used to find cut points in raw chunks.
	 * It is set by openZip or openGzip and cleared in each public reader's finally block. Calls on
	 * one instance share this field, so they must run one at a time.
	 */
	private byte[] lineSeparate = null;

	/**
	 * When false, doLogStats is never called, so statCollector is not touched.
	 */
	private boolean statistics_info_log = false;
	private StatCollector statCollector = null;

	/**
	 * Splits an XML stream into records; it must be set with setResolver before any XML file or
	 * entry is read.
	 */
	private IXmlResolver resolver = null;

	/**
	 * The resolver and the chunk size are not set here; they come from setResolver and
	 * setMaxReadBits.
	 */
	public FTPCompressFileReadService(IGrouping grouping, boolean statistics_info_log, StatCollector statCollector) {
		this.grouping = grouping;
		this.statistics_info_log = statistics_info_log;
		this.statCollector = statCollector;

	}

	/**
	 * Returns the remote stream for fileName, or null after logging an error when the connection
	 * check fails. It throws AppException when a checked connection gives no stream.
	 */
	private InputStream openZip(TpService tpService, String ftpDir, String fileName, String lineSeparate)
			throws IOException, AppException {
		InputStream in = null;
		// Set before any reading, because the chunk loops and readCSVFile search for these bytes
		// rather than for the separate string.
		this.lineSeparate = lineSeparate.getBytes();
		// A non-FTP group is treated as SFTP, so tpService must be the matching subclass or the
		// cast throws ClassCastException.
		if (!tpService.getFtpGroup().isFtp()) {
			SftpService sftpService = (SftpService) tpService;
			if (sftpService.checkSftp()) {
				in = sftpService.getInputStreamByName(ftpDir, fileName);
				if (in == null) {
					throw new AppException("Get inputStream error! ftpDir:" + ftpDir + ",fileName:" + fileName);
				}
			} else {
				// No exception is thrown on this path; the caller receives null.
				logger.error("FTPCompressFileReadService.openZip check sftpService fail.");
			}
		} else {
			FtpService ftpService = (FtpService) tpService;
			if (ftpService.checkFtp()) {
				in = ftpService.getInputStreamByName(ftpDir, fileName);
				if (in == null) {
					throw new AppException("Get inputStream error! ftpDir:" + ftpDir + ",fileName:" + fileName);
				}
			} else {
				logger.error("FTPCompressFileReadService.openZip check ftpService fail.");
			}
		}
		return in;
	}

	/**
	 * Same steps as openZip apart from the log text; it is used for .gz, .tar.gz and plain .tar
	 * files.
	 */
	private InputStream openGzip(TpService tpService, String ftpDir, String fileName, String lineSeparate)
			throws IOException, AppException {
		InputStream in = null;
		this.lineSeparate = lineSeparate.getBytes();
		if (!tpService.getFtpGroup().isFtp()) {
			SftpService sftpService = (SftpService) tpService;
			if (sftpService.checkSftp()) {
				in = sftpService.getInputStreamByName(ftpDir, fileName);
				if (in == null) {
					throw new AppException("Get inputStream error! ftpDir:" + ftpDir + ",fileName:" + fileName);
				}
			} else {
				logger.error("FTPCompressFileReadService.openZip check sftpService fail.");
			}
		} else {
			FtpService ftpService = (FtpService) tpService;
			if (ftpService.checkFtp()) {
				in = ftpService.getInputStreamByName(ftpDir, fileName);
				if (in == null) {
					throw new AppException("Get inputStream error! ftpDir:" + ftpDir + ",fileName:" + fileName);
				}
			} else {
				logger.error("FTPCompressFileReadService.openGzip check ftpService fail.");
			}
		}
		return in;
	}

	/**
	 * Reads every non-directory entry of a remote zip as separator-delimited text. lineNum keeps
	 * counting across entries, so record numbers are unique within the whole zip. IOExceptions are
	 * logged as a failed file and rethrown as AppException.
	 */
	public void zipFileRead(String serviceName, String disPatchType, String city, TpService tpService, String ftpDir,
			String fileName, String separate, String fileEncoding, long fileSize, long fileTime) throws AppException {
		InputStream in = null;
		ZipInputStream zis = null;
		try {
			logger.info("Service {} Start read zip ftp file {}。", serviceName, fileName);
			in = openZip(tpService, ftpDir, fileName, separate);
			// ZipInputStream.read returns only the current entry's bytes and gives -1 at the
			// entry's end, which ends the inner loop for each entry.
			zis = new ZipInputStream(new BufferedInputStream(in));
			ZipEntry zipEntry = null;
			String fileContent = null;
			int lineNum = 0;
			byte[] remainBytes = null;
			// The remainder is cleared after each entry, so a line is never joined across two
			// entries.
			while ((zipEntry = zis.getNextEntry()) != null) {
				if (!zipEntry.isDirectory()) {
					byte[] pureBytes = new byte[maxReadBits];
					byte[] joinHeadBytes = null;
					byte[] cutFootBytes = null;
					int lastLineSeparatePlace = 0;
					int readLength = 0;
					while ((readLength = zis.read(pureBytes, 0, maxReadBits)) != -1) {
						// Takes only the bytes actually read, since the last read of an entry
						// usually fills just part of pureBytes.
						joinHeadBytes = Arrays.copyOfRange(pureBytes, 0, readLength);
						// Prepends the unfinished line from the previous chunk. For example, a
						// remainder "ab" plus a chunk "c\nd" gives "abc\nd".
						if (remainBytes != null) {
							int remainBytesLen = remainBytes.length;
							joinHeadBytes = new byte[remainBytesLen + readLength];
							System.arraycopy(remainBytes, 0, joinHeadBytes, 0, remainBytesLen);
							remainBytes = null;
							System.arraycopy(pureBytes, 0, joinHeadBytes, remainBytesLen, readLength);
							pureBytes = null;
						}
						// For "abc\nd" with separator "\n", the position is 4. The normal part is
						// then "abc\n" and the remainder is "d".
						lastLineSeparatePlace = getLastLineSeparatePlace(joinHeadBytes, lineSeparate);
						cutFootBytes = getNormalBytes(joinHeadBytes, lastLineSeparatePlace);
						remainBytes = getRemainBytes(joinHeadBytes, lastLineSeparatePlace);
						joinHeadBytes = null;
						pureBytes = null;
						pureBytes = new byte[maxReadBits];
						// A chunk with no separator gives position 0 and an empty cutFootBytes.
						// readLine then sends nothing, and the whole buffer stays in remainBytes.
						if (cutFootBytes != null) {
							// An empty or null encoding falls back to the platform default
							// charset.
							if (fileEncoding != null && !"".equals(fileEncoding)) {
								fileContent = new String(cutFootBytes, fileEncoding);
							} else {
								fileContent = new String(cutFootBytes);
							}
							lineNum = readLine(serviceName, disPatchType, city, ftpDir, fileName, separate, fileContent,
									lineNum, fileTime);
						}

					}
					// Sends the last line of the entry even when it has no trailing separator.
					lineNum = readRemainLine(serviceName, disPatchType, city, ftpDir, fileName, separate, fileEncoding,
							remainBytes, lineNum, fileTime);
					remainBytes = null;
				}
			}
		} catch (IOException e) {
			// The log line counts 0 lines, even if some records were already sent before the
			// error.
			printProcessLog("fail", tpService.getFtpGroup().getHost() + ":" + tpService.getFtpGroup().getPort(), ftpDir,
					fileName, 0, fileSize, "", "", e.getMessage(), fileTime);
			throw new AppException("Read zip file error!", e);
		} finally {
			// Cleanup runs only once zis exists. The raw stream is closed and the connection
			// released first, then the entry and the zip stream are closed.
			if (zis != null) {
				try {
					if (in != null) {
						in.close();
						tpService.release();
						in = null;
					}
					zis.closeEntry();
					zis.close();
					// Cleared so that a later call cannot use this file's separator.
					lineSeparate = null;
				} catch (IOException e) {
					throw new AppException("Close zip file error!", e);
				}
			}
		}
	}

	/**
	 * Reads a single gzip-compressed text file with the same chunk-and-carry steps as zipFileRead.
	 * It catches every exception, not only IOException, and rethrows it as AppException.
	 */
	public void gzipGzFileRead(String serviceName, String disPatchType, String city, TpService tpService, String ftpDir,
			String filename, String separate, String fileEncoding, long fileSize, long fileTime) throws AppException {
		InputStream in = null;
		GZIPInputStream gzis = null;
		try {
			logger.info("Service {} Start read gzip ftp file {}", serviceName, filename);
			in = openGzip(tpService, ftpDir, filename, separate);
			// The inflater input buffer is twice the chunk size; GZIPInputStream rejects a size of
			// 0 or less.
			gzis = new GZIPInputStream(in, 2 * maxReadBits);
			String fileContent = null;
			int lineNum = 0;
			byte[] remainBytes = null;
			byte[] pureBytes = new byte[maxReadBits];
			byte[] joinHeadBytes = null;
			byte[] cutFootBytes = null;
			int lastLineSeparatePlace = 0;
			int readLength = 0;
			// read may return fewer than maxReadBits bytes; only -1 ends the loop.
			while ((readLength = gzis.read(pureBytes, 0, maxReadBits)) != -1) {
				joinHeadBytes = Arrays.copyOfRange(pureBytes, 0, readLength);
				if (remainBytes != null) {
					int remainBytesLen = remainBytes.length;
					joinHeadBytes = new byte[remainBytesLen + readLength];
					System.arraycopy(remainBytes, 0, joinHeadBytes, 0, remainBytesLen);
					remainBytes = null;
					System.arraycopy(pureBytes, 0, joinHeadBytes, remainBytesLen, readLength);
					pureBytes = null;
				}
				lastLineSeparatePlace = getLastLineSeparatePlace(joinHeadBytes, lineSeparate);
				cutFootBytes = getNormalBytes(joinHeadBytes, lastLineSeparatePlace);
				remainBytes = getRemainBytes(joinHeadBytes, lastLineSeparatePlace);
				joinHeadBytes = null;
				pureBytes = null;
				pureBytes = new byte[maxReadBits];
				if (cutFootBytes != null) {
					if (fileEncoding != null && !"".equals(fileEncoding)) {
						fileContent = new String(cutFootBytes, fileEncoding);
					} else {
						fileContent = new String(cutFootBytes);
					}
					lineNum = readLine(serviceName, disPatchType, city, ftpDir, filename, separate, fileContent, lineNum,
							fileTime);
				}
			}
			// Flushes the tail after the last separator as one final record.
			lineNum = readRemainLine(serviceName, disPatchType, city, ftpDir, filename, separate, fileEncoding,
					remainBytes, lineNum, fileTime);
		} catch (Exception e) {
			printProcessLog("fail", tpService.getFtpGroup().getHost() + ":" + tpService.getFtpGroup().getPort(), ftpDir,
					filename, 0, fileSize, "", "", e.getMessage(), fileTime);
			throw new AppException("Read gzip file by .gz error!", e);
		} finally {
			// Closing the raw stream and releasing the connection happen before the gzip stream is
			// closed.
			try {
				if (in != null) {
					in.close();
					tpService.release();
					in = null;
				}
				if (gzis != null) {
					gzis.close();
				}
				lineSeparate = null;
			} catch (IOException e) {
				throw new AppException("Close gzip file by .gz error!", e);
			}
		}
	}

	/**
	 * Gunzips a remote tar.gz and reads each tar entry as a separate file, using the nested
	 * readers below. ip and port are taken first so the failure log can use them even if opening
	 * fails.
	 */
	public void gzipTarGzFileRead(String serviceName, String disPatchType, String city, TpService tpService,
			String ftpDir, String filename, String separate, String fileEncoding, long fileSize, long fileTime)
					throws AppException {
		InputStream in = null;
		GZIPInputStream gzis = null;
		ArchiveInputStream ais = null;
		BufferedReader reader = null;
		String subFileName = null;
		TarArchiveEntry entry = null;
		String ip = tpService.getFtpGroup().getHost();
		int port = tpService.getFtpGroup().getPort();
		try {
			logger.info("Service {} Start read tar.gz ftp file {}. ftp:{} ftpDir:{}", serviceName, filename,
					ip + ":" + port, ftpDir);
			in = openGzip(tpService, ftpDir, filename, separate);
			gzis = new GZIPInputStream(in, 2 * maxReadBits);

			// Commons Compress builds a tar reader over the inflated bytes. Its read calls stop at
			// the end of the current entry, which lets the nested readers treat one entry as one
			// file.
			ais = new ArchiveStreamFactory().createArchiveInputStream("tar", gzis);
			while ((entry = (TarArchiveEntry) ais.getNextEntry()) != null) {
				// Names ending in "/" are directory entries and carry no content.
				if (entry.getName().endsWith("/")) {
					continue;
				}
				subFileName = entry.getName();
				logger.info("## processing file: {} .", subFileName);
				// The order of the suffix checks decides the route. "a.xml.gz" ends with ".gz", so
				// it goes to readFileByGz, which then picks the XML branch. "b.csv" matches no
				// suffix and is read as text.
				if (subFileName.endsWith(".zip")) {
					readFileByZip(serviceName, ip, port, ais, fileEncoding, ftpDir, subFileName, disPatchType, city,
							separate, fileSize, fileTime);
				} else if (subFileName.endsWith(".gz")) {
					readFileByGz(serviceName, ip, port, ais, fileEncoding, ftpDir, subFileName, disPatchType, city,
							separate, fileSize, fileTime);
				} else if (subFileName.endsWith(".xml")) {
					readXmlFile(serviceName, ip, port, ais, fileEncoding, ftpDir, subFileName, disPatchType, city,
							fileSize, fileTime);
				} else {
					readCSVFile(serviceName, ip, port, ais, disPatchType, city, fileEncoding, ftpDir, subFileName,
							separate, fileSize, fileTime);
				}
			}
		} catch (Exception e) {
			// The fileSize logged is that of the outer archive, not of the entry that failed.
			printProcessLog("fail", ip + ":" + port, ftpDir, filename, 0, fileSize, "", "", e.getMessage(), fileTime);
			throw new AppException("Read tar.gz file: " + filename + " error!", e);
		} finally {
			// Any close failure becomes an AppException; later streams in the block are then not
			// closed.
			try {
				if (in != null) {
					in.close();
					tpService.release();
					in = null;
				}
				if (gzis != null) {
					gzis.close();
					gzis = null;
				}
				if (reader != null) {
					reader.close();
					reader = null;
				}
				if (ais != null) {
					ais.close();
					ais = null;
				}
				lineSeparate = null;
			} catch (Exception e) {
				throw new AppException("Close tar.gz file by .tar.gz error!", e);
			}
		}
	}

	/**
	 * Untars a plain tar; each entry is read as gzipTarGzFileRead reads it.
	 */
	public void gzipTarFileRead(String serviceName, String disPatchType, String city, TpService tpService, String ftpDir,
			String filename, String separate, String fileEncoding, long fileSize, long fileTime) throws AppException {
		InputStream in = null;
		ArchiveInputStream ais = null;
		BufferedReader reader = null;
		String subFileName = null;
		TarArchiveEntry entry = null;
		String ip = tpService.getFtpGroup().getHost();
		int port = tpService.getFtpGroup().getPort();
		try {
			logger.info("Service {} Start read tar ftp file {}. ftp:{} ftpDir:{}", serviceName, filename,
					ip + ":" + port, ftpDir);
			in = openGzip(tpService, ftpDir, filename, separate);
			// A plain tar: the archive reads the remote stream itself.
			ais = new ArchiveStreamFactory().createArchiveInputStream("tar", in);
			// Entries are routed by the same suffix rules as in gzipTarGzFileRead.
			while ((entry = (TarArchiveEntry) ais.getNextEntry()) != null) {
				if (entry.getName().endsWith("/")) {
					continue;
				}
				subFileName = entry.getName();
				logger.info("## processing file: {} .", subFileName);
				if (subFileName.endsWith(".zip")) {
					readFileByZip(serviceName, ip, port, ais, fileEncoding, ftpDir, subFileName, disPatchType, city,
							separate, fileSize, fileTime);
				} else if (subFileName.endsWith(".gz")) {
					readFileByGz(serviceName, ip, port, ais, fileEncoding, ftpDir, subFileName, disPatchType, city,
							separate, fileSize, fileTime);
				} else if (subFileName.endsWith(".xml")) {
					readXmlFile(serviceName, ip, port, ais, fileEncoding, ftpDir, subFileName, disPatchType, city,
							fileSize, fileTime);
				} else {
					readCSVFile(serviceName, ip, port, ais, disPatchType, city, fileEncoding, ftpDir, subFileName,
							separate, fileSize, fileTime);
				}
			}
		} catch (Exception e) {
			// Failures of nested readers that throw, such as XML parsing, end the whole tar read
			// here. readCSVFile logs its own failures and does not rethrow them.
			printProcessLog("fail", ip + ":" + port, ftpDir, filename, 0, fileSize, "", "", e.getMessage(), fileTime);
			throw new AppException("Read tar file: " + filename + " error!", e);
		} finally {
			try {
				if (in != null) {
					in.close();
					tpService.release();
					in = null;
				}
				if (reader != null) {
					reader.close();
					reader = null;
				}
				if (ais != null) {
					ais.close();
					ais = null;
				}
				lineSeparate = null;
			} catch (Exception e) {
				throw new AppException("Close gzip file by tar error!", e);
			}
		}
	}

	/**
	 * Inflates one gzip entry of an enclosing archive and reads it as XML when its name ends with
	 * ".xml.gz", otherwise as separator-delimited text. The wrapper is left open, because
	 * GZIPInputStream.close would also close the passed stream, which the caller still reads.
	 */
	public void readFileByGz(String serviceName, String ip, int port, InputStream ais, String fileEncoding,
			String ftpDir, String fileName, String disPatchType, String city, String separate, long fileSize,
			long fileTime) throws Exception {
		GZIPInputStream gzis = new GZIPInputStream(ais, 2 * maxReadBits);
		if (fileName.endsWith(".xml.gz")) {
			readXmlFile(serviceName, ip, port, gzis, fileEncoding, ftpDir, fileName, disPatchType, city, fileSize,
					fileTime);
		} else {
			readCSVFile(serviceName, ip, port, gzis, disPatchType, city, fileEncoding, ftpDir, fileName, separate,
					fileSize, fileTime);
		}
	}

	/**
	 * Reads a zip held inside an enclosing archive stream, entry by entry. Each entry is routed by
	 * suffix: .zip recurses, .xml goes to the resolver, and any other name goes to the byte-stream
	 * readCSVFile.
	 */
	public void readFileByZip(String serviceName, String ip, int port, InputStream ais, String fileEncoding,
			String ftpDir, String fileName, String disPatchType, String city, String separate, long fileSize,
			long fileTime) throws Exception {
		// The zip stream is not closed, since that would also close the enclosing archive stream
		// passed in.
		ZipInputStream zis = new ZipInputStream(ais);
		ZipEntry ze;
		while ((ze = zis.getNextEntry()) != null) {
			if (!ze.isDirectory()) {
				logger.info("process sub file:" + ze.getName());
				// Nested zips are read by recursion; each level wraps the parent's stream, which
				// is positioned at the current entry.
				if (ze.getName().endsWith(".zip")) {
					readFileByZip(serviceName, ip, port, zis, fileEncoding, ftpDir, ze.getName(), disPatchType, city,
							separate, fileSize, fileTime);
				} else if (ze.getName().endsWith(".xml")) {
					readXmlFile(serviceName, ip, port, zis, fileEncoding, ftpDir, ze.getName(), disPatchType, city,
							fileSize, fileTime);
				} else {
					readCSVFile(serviceName, ip, port, zis, disPatchType, city, fileEncoding, ftpDir, ze.getName(),
							separate, fileSize, fileTime);
				}
			}
		}
	}

	/**
	 * Parses one XML stream into records with the resolver and sends each record's toString as its
	 * own QueueEntity. The success log counts records, not lines.
	 */
	public void readXmlFile(String serviceName, String ip, int port, InputStream is, String fileEncoding, String ftpDir,
			String fileName, String disPatchType, String city, long fileSize, long fileTime) throws Exception {
		// Throws NullPointerException if setResolver was never called.
		Object[] datas = resolver.readXmlFile(fileName, is);

		// Records are numbered from 1 within this file only; there is no running count across
		// entries.
		int i = 1;
		for (Object data : datas) {
			sendXmlFile(serviceName, disPatchType, city, ftpDir, fileName, data.toString(), i, fileTime);
			i++;
		}

		printProcessLog("success", ip + ":" + port, ftpDir, fileName, datas.length, fileSize, "", "", "complete",
				fileTime);
	}

	/**
	 * Reads one separator-delimited text stream in chunks of maxReadBits, sends every complete
	 * line, and flushes the trailing partial line at the end. It catches every exception itself
	 * and logs it as a failed file, so an enclosing tar loop moves on to the next entry.
	 */
	private void readCSVFile(String serviceName, String ip, int port, InputStream zis, String disPatchType,
			String city, String fileEncoding, String ftpDir, String fileName, String separate, long fileSize,
			long fileTime) throws UnsupportedEncodingException, IOException {

		String fileContent = null;
		int lineNum = 0;
		int pureLength = 0;

		byte[] pureBytes = new byte[maxReadBits];
		byte[] remainBytes = null;
		byte[] joinHeadBytes = null;
		byte[] cutFootBytes = null;
		byte[] transformBytes = null;

		int lastLineSeparatePlace = 0;
		int remainBytesLen = 0;
		try {
			// Reading stops at -1. For an archive stream, that is the end of the current entry.
			while ((pureLength = zis.read(pureBytes, 0, maxReadBits)) != -1) {
				transformBytes = Arrays.copyOfRange(pureBytes, 0, pureLength);
				// An empty remainder is treated the same as none, so the chunk is used as it is.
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
				lastLineSeparatePlace = getLastLineSeparatePlace(joinHeadBytes, lineSeparate);

				// No separator in the joined buffer means a line longer than a chunk. The whole
				// buffer is carried forward and grows until a separator arrives or the stream
				// ends.
				if (lastLineSeparatePlace == 0) {
					remainBytes = joinHeadBytes;
					joinHeadBytes = null;
					continue;
				}
				cutFootBytes = getNormalBytes(joinHeadBytes, lastLineSeparatePlace);
				remainBytes = getRemainBytes(joinHeadBytes, lastLineSeparatePlace);
				joinHeadBytes = null;
				pureBytes = null;
				// A fresh buffer is needed because pureBytes may have been set to null while
				// joining.
				pureBytes = new byte[maxReadBits];
				if (cutFootBytes != null && cutFootBytes.length > 0) {
					if (fileEncoding != null && !"".equals(fileEncoding)) {
						fileContent = new String(cutFootBytes, 0, cutFootBytes.length, fileEncoding);
					} else {
						fileContent = new String(cutFootBytes, 0, cutFootBytes.length);
					}
					lineNum = readLine(serviceName, disPatchType, city, ftpDir, fileName, separate, fileContent, lineNum,
							fileTime);
				}
			}
			// Appends the separator to the remaining bytes so that the final unterminated line is
			// counted and sent.
			lineNum = readRemainLine(serviceName, disPatchType, city, ftpDir, fileName, separate, fileEncoding,
					remainBytes, lineNum, fileTime);
			printProcessLog("success", ip + ":" + port, ftpDir, fileName, lineNum, fileSize, "", "", "complete",
					fileTime);
		} catch (Exception e) {
			// The line count logged includes the records already sent before the error.
			printProcessLog("fail", ip + ":" + port, ftpDir, fileName, lineNum, fileSize, "", "", e.getMessage(),
					fileTime);
		}

	}

	/**
	 * Text variant that reads characters from a Reader and re-encodes them to bytes, so the same
	 * byte-level separator search applies. Only IOException is caught and logged.
	 */
	private void readCSVFile(String serviceName, String ip, int port, Reader reader, String disPatchType, String city,
			String fileEncoding, String ftpDir, String fileName, String separate, long fileSize, long fileTime) {
		byte[] pureBytes = null;
		char[] cha = new char[maxReadBits];
		int pureLength = 0;
		String fileContent = null;
		int lineNum = 0;
		byte[] remainBytes = null;
		byte[] joinHeadBytes = null;
		byte[] cutFootBytes = null;
		int lastLineSeparatePlace = 0;
		try {
			// The loop ends when read returns 0 or -1.
			while ((pureLength = reader.read(cha)) > 0) {
				// fileEncoding is passed straight to getBytes here, so it must name a supported
				// charset.
				pureBytes = (new String(cha, 0, pureLength)).getBytes(fileEncoding);
				if (remainBytes != null && remainBytes.length > 0) {
					int remainBytesLen = remainBytes.length;
					joinHeadBytes = new byte[remainBytesLen + pureBytes.length];
					System.arraycopy(remainBytes, 0, joinHeadBytes, 0, remainBytesLen);
					remainBytes = null;
					System.arraycopy(pureBytes, 0, joinHeadBytes, remainBytesLen, pureBytes.length);
					pureBytes = null;
				} else {
					joinHeadBytes = Arrays.copyOfRange(pureBytes, 0, pureLength);
				}
				lastLineSeparatePlace = getLastLineSeparatePlace(joinHeadBytes, lineSeparate);

				// As in the stream version, the buffer is carried whole until a separator appears.
				if (lastLineSeparatePlace == 0) {
					remainBytes = joinHeadBytes;
					joinHeadBytes = null;
					continue;
				}
				cutFootBytes = getNormalBytes(joinHeadBytes, lastLineSeparatePlace);
				remainBytes = getRemainBytes(joinHeadBytes, lastLineSeparatePlace);
				joinHeadBytes = null;
				if (cutFootBytes != null && cutFootBytes.length > 0) {
					if (fileEncoding != null && !"".equals(fileEncoding)) {
						fileContent = new String(cutFootBytes, 0, cutFootBytes.length, fileEncoding);
					} else {
						fileContent = new String(cutFootBytes, 0, cutFootBytes.length);
					}

					lineNum = readLine(serviceName, disPatchType, city, ftpDir, fileName, separate, fileContent, lineNum,
							fileTime);
				}
			}

			printProcessLog("success", ip + ":" + port, ftpDir, fileName, lineNum, fileSize, "", "", "complete",
					fileTime);
		} catch (IOException e) {
			printProcessLog("fail", ip + ":" + port, ftpDir, fileName, lineNum, fileSize, "", "", e.getMessage(),
					fileTime);
			logger.error("FTPCompressFileReadService readCSVFile error!", e);
		}
	}

	/**
	 * Writes one info line per processed file or entry; result is "success" or "fail" as passed by
	 * the callers.
	 */
	private void printProcessLog(String result, String ftp, String ftpDir, String fileName, long lineNum, long fileSize,
			String localPath, String hdfsDir, String message, long fileTime) {
		logger.info(
				"Processing file end {}, fileName:{}, lineCount:{}, fileSize:{}, ftp:{}, ftpDir:{}, localDir:{}, hdfsDir:{}, message:{}, fileModifyTime:{}",
				result, fileName, lineNum, fileSize, ftp, ftpDir, localPath, "", message, fileTime);
	}

	/**
	 * Wraps one XML record in a QueueEntity and sends it, using the record's index as its line
	 * number.
	 */
	private void sendXmlFile(String serviceName, String disPatchType, String city, String path, String fileName,
			String fileContent, int lineNum, long fileTime) {
		// The queue service name is the plain concatenation of the service name and the dispatch
		// type, with no separator between them.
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
		// Statistics count one row, and the size is the record's length in characters, not bytes.
		// A statistics failure is logged and does not stop the send.
		if (statistics_info_log) {
			try {
				doLogStats(serviceName, ActionEnum.read.name(), 1, fileContent.length());
			} catch (Exception e) {
				logger.error("FTPCompressFileReadService sendXmlFile doLogStats error,service=" + serviceName, e);
			}
		}
	}

	/**
	 * Splits the content on the separator, sends each complete line and returns the updated line count.
	 */
	private int readLine(String serviceName, String disPatchType, String city, String path, String fileName,
			String lineSeparate, String fileContent, int lineNum, long fileTime) {

		int begpos = 0;
		int endpos = 0;

		int rows = 0;
		boolean readLineFlag = true;
		QueueEntity queueEntity = null;
		String serviceNameAndDispatchType = serviceName + disPatchType;

		while (readLineFlag) {
			// Searches with the separator string, not the byte field. For "a,b\nc\n" with "\n", it
			// sends "a,b" as lineNum+1 and "c" as lineNum+2, then stops because no separator
			// follows offset 6.
			if ((endpos = fileContent.indexOf(lineSeparate, begpos)) != -1) {
				lineNum++;
				rows++;
				queueEntity = new QueueEntity();
				queueEntity.setPath(path);
				queueEntity.setFileName(fileName);
				queueEntity.setServiceName(serviceNameAndDispatchType);
				queueEntity.setCity(city);
				queueEntity.setFileTime(fileTime);
				String line = fileContent.substring(begpos, endpos);
				// Skips the whole separator, so separators longer than one character work. Two
				// adjacent separators produce an empty record.
				begpos = endpos + lineSeparate.length();
				queueEntity.setData(line);
				queueEntity.setLineNum(lineNum);
				grouping.send(queueEntity);
			} else {
				// Any text after the last separator is dropped here. The callers pass only content
				// cut at a separator, or a tail with a separator appended.
				readLineFlag = false;
				if (statistics_info_log) {
					try {
						// The size reported is the decoded chunk's character count, including
						// separators.
						doLogStats(serviceName, ActionEnum.read.name(), rows, fileContent.length());
					} catch (Exception e) {
						logger.error("FTPCompressFileReadService readLine doLogStats error,service=" + serviceName, e);
					}
				}
			}

		}

		return lineNum;
	}

	/**
	 * Scans from the end of data toward the start and returns the index just past the last
	 * separator, or 0 if none is found. The last window checked starts at offset 1. For "a\nbc"
	 * with "\n", the windows "c" and "b" fail and "\n" at offset 1 matches, giving 2.
	 */
	private int getLastLineSeparatePlace(byte[] data, byte[] lineSeparateByte) {
		byte[] tmpByte = null;
		for (int i = 0; i < data.length - lineSeparateByte.length; i++) {
			tmpByte = Arrays.copyOfRange(data, data.length - lineSeparateByte.length - i, data.length - i);
			if (Arrays.equals(tmpByte, lineSeparateByte)) {
				return data.length - i;
			}
		}
		// 0 is the no-separator signal. With it, getNormalBytes returns an empty array and
		// getRemainBytes returns a copy of all of data.
		return 0;
	}

	/**
	 * Like the two-argument version, but the scan stops at the window starting at fromIndex minus
	 * the separator length. For "ab\ncd", "\n" and fromIndex 3, windows start at 4, 3 and 2, and
	 * the one at 2 matches, giving 3.
	 */
	private int getLastLineSeparatePlace(byte[] data, byte[] lineSeparateByte, int fromIndex) {
		byte[] tmpByte = null;
		// When data is no longer than the separator, the lower bound becomes 0. At equal lengths,
		// the single comparison is whole data against the separator.
		if (data.length > lineSeparateByte.length)
			fromIndex -= lineSeparateByte.length;
		else
			fromIndex = 0;
		for (int i = 0; i<=data.length-lineSeparateByte.length-fromIndex; i++) {
			tmpByte = Arrays.copyOfRange(data, data.length - lineSeparateByte.length - i, data.length - i);
			if (Arrays.equals(tmpByte, lineSeparateByte)) {
				return data.length - i;
			}
		}
		return 0;
	}

	/**
	 * The bytes after the last separator; these form the unfinished line carried into the next
	 * chunk.
	 */
	private byte[] getRemainBytes(byte[] data, int lastLineSeparatePlace) {
		byte[] remainBytes = Arrays.copyOfRange(data, lastLineSeparatePlace, data.length);
		return remainBytes;
	}

	/**
	 * The bytes up to and including the last separator, so every line in it is complete.
	 */
	private byte[] getNormalBytes(byte[] data, int lastLineSeparatePlace) {
		byte[] normalBytes = Arrays.copyOfRange(data, 0, lastLineSeparatePlace);
		return normalBytes;
	}

	/**
	 * Sends the trailing partial line left at the end of a stream, if any, as one record.
	 */
	private int readRemainLine(String serviceName, String disPatchType, String city, String ftpDir, String fileName,
			String separate, String fileEncoding, byte[] remainBytes, int lineNum, long fileTime)
					throws UnsupportedEncodingException {
		// Nothing is left when the stream ended exactly on a separator.
		if (remainBytes == null || remainBytes.length == 0) {
			return lineNum;
		}
		String fileContent = (fileEncoding != null && !"".equals(fileEncoding))
				? new String(remainBytes, fileEncoding) : new String(remainBytes);
		// Appending the separator makes readLine see one terminated line and count it like any
		// other.
		return readLine(serviceName, disPatchType, city, ftpDir, fileName, separate, fileContent + separate, lineNum,
				fileTime);
	}

	public IXmlResolver getResolver() {
		return resolver;
	}

	/**
	 * Must be called before any XML file or .xml.gz entry is read.
	 */
	public void setResolver(IXmlResolver resolver) {
		this.resolver = resolver;
	}

	public int getMaxReadBits() {
		return maxReadBits;
	}

	/**
	 * Takes effect for the next read call; it should be positive, since the GZIP buffer is twice
	 * this value.
	 */
	public void setMaxReadBits(int maxReadBits) {
		this.maxReadBits = maxReadBits;
	}

	/**
	 * Builds one read-statistics entry and passes it to the collector. Every exception, including
	 * a null collector, is logged and never thrown to the reader.
	 */
	private void doLogStats(String serviceName, String action, Object lines, Object size) {
		LogStatsEntity logStats = null;
		try {
			logStats = new LogStatsEntity();
			logStats.setModule(ModuleEnum.canal.name());
			logStats.setService(serviceName);
			logStats.setAction(action);
			logStats.setMedia(MediaEnum.ftp.name());
			// Dimension values are only added for the read action; other actions send just the
			// module, service, action and media fields.
			if (ActionEnum.read.name().equals(action)) {
				logStats.putDimVal(IndexEnum.rows.name(), lines);
				logStats.putDimVal(IndexEnum.sizebytes.name(), size);
				logStats.putDimVal(IndexEnum.sizeMB.name(), size);
			}

			statCollector.collect(logStats);
		} catch (Exception e) {
			logger.error("FTPCompressFileReadService doLogStats error,serviceName=" + serviceName + ",action=" + action
					+ ",LogStatsEntity:" + logStats, e);
		}
	}

}
