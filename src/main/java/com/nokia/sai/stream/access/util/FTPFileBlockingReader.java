/*
 * Reads a remote file over FTP or SFTP in blocks of at most Constants.ACCESS_BLOCK bytes. Each
 * block is handed back cut after its last line separator, so callers get whole lines. The trailing
 * partial line is kept in remainBytes and prepended to the next read. open must run before
 * readBlock, and close closes the stream and releases the TpService.
 */
package com.nokia.sai.stream.access.util;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.ftp.FtpService;
import com.nokia.sai.stream.core.support.ftp.SftpService;
import com.nokia.sai.stream.core.support.ftp.TpService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class FTPFileBlockingReader {
	private static final AppLogger logger = AppLoggerFactory.getLogger(FTPFileBlockingReader.class);

	private InputStream ftpInputStream;
	private ByteBuffer byteBuffer = null;

	private TpService tpService;

	private int maxReadBits = Constants.ACCESS_BLOCK;
	/**
	 * Bytes after the last separator of the previous block; null or empty when none are pending.
	 */
	private byte [] remainBytes = null;
	private byte [] lineSeparate = null;
	/**
	 * Scratch buffer for one read; it is reset at the end of every readBlock.
	 */
	private ByteArrayOutputStream byteStream = new ByteArrayOutputStream(maxReadBits);

	public void open(TpService tpService, String ftpDir, String ftpFileName, String lineSeparate) throws IOException {
		logger.info("FTPFileBlockingReader.open()");

		this.tpService = tpService;
		// getBytes uses the platform default charset, so the separator bytes depend on that
		// charset.
		this.lineSeparate = lineSeparate.getBytes();

		// On a failed FTP check or a null stream the method only logs and returns. ftpInputStream
		// then keeps its earlier value and remainBytes is not cleared.
		if(tpService.getFtpGroup().isFtp()){
			FtpService ftpService = (FtpService) tpService;
			if(!ftpService.checkFtp()) {
				logger.error("FTPFileBlockingReader check FTP connect fail!");
				return;
			}
			ftpInputStream = ftpService.getInputStreamByName(ftpDir, ftpFileName);
			if(ftpInputStream == null) {
				logger.error("FTPFileBlockingReader open ftp inputStream fail!");
				return;
			}
		}else{
			SftpService sftpService = (SftpService) tpService;
			ftpInputStream = sftpService.getInputStreamByName(ftpDir, ftpFileName);
			if(ftpInputStream == null) {
				logger.error("FTPFileBlockingReader open sftp inputstream fail!");
				return;
			}
		}

		this.remainBytes = null;
	}

	public byte[] readBlock() throws IOException {

		int pureLimit = 0; byte [] pureBytes = new byte [maxReadBits];
		// A single read may return fewer than maxReadBits bytes. At end of stream it returns -1,
		// which is turned into 0 below so the copy adds nothing.
		if((pureLimit = ftpInputStream.read(pureBytes, 0, maxReadBits)) != -1) {
			byteStream.write(pureBytes,0,pureLimit);
		}

		if(pureLimit == -1) {
			pureLimit = 0;
		}

		byte[] joinHeadBytes = byteStream.toByteArray();
		// Prepends the carried bytes. Example with separator "\n": carried "ab" and read "c\nde"
		// join to "abc\nde". The last separator ends at offset 4, so "abc\n" is returned and "de"
		// is carried.
		if(this.remainBytes != null && this.remainBytes.length > 0) {

			int remainBytesLen = this.remainBytes.length;
			joinHeadBytes = new byte [remainBytesLen + pureLimit];
			System.arraycopy(this.remainBytes, 0, joinHeadBytes, 0, remainBytesLen);
			this.remainBytes = null;
			System.arraycopy(pureBytes, 0, joinHeadBytes, remainBytesLen, pureLimit);
			pureBytes = null;
		}

		// When no separator is found the place is 0, so an empty array is returned and all bytes
		// are carried. After end of stream no bytes are added, so bytes after the final separator
		// stay in remainBytes and each call returns an empty array.
		int lastLineSeparatePlace = getLastLineSeparatePlace(joinHeadBytes, lineSeparate);
		byte [] cutFootBytes = getNormalBytes(joinHeadBytes, lastLineSeparatePlace);
		this.remainBytes = getRemainBytes(joinHeadBytes, lastLineSeparatePlace);

		joinHeadBytes = null;
		this.byteStream.reset();
		return cutFootBytes;
	}

	public void close() throws IOException {

		try {
			if(this.ftpInputStream != null) {
				this.ftpInputStream.close();
			}
		} finally {
			this.ftpInputStream = null;

			// The service is released after its stream is closed, even if closing fails.
			this.tpService.release();
			this.lineSeparate = null;
		}
	}

	/**
	 * Slides a window the length of the separator from the end of data toward the start and
	 * returns the offset just past the first match, which is the last separator. Windows start at
	 * offsets from data.length minus that length down to 1. A match only at offset 0, no match, or
	 * data shorter than the separator all yield 0.
	 */
	private int getLastLineSeparatePlace(byte[] data, byte[] lineSeparateByte) {

		for(int i=0; i<data.length - lineSeparateByte.length; i++) {

			byte [] tmpByte = Arrays.copyOfRange(data, data.length-lineSeparateByte.length-i, data.length-i);
			if(Arrays.equals(tmpByte, lineSeparateByte)) {

				return data.length-i;
			}
		}

		return 0;
	}

	private byte[] getRemainBytes(byte[] data,int lastLineSeparatePlace) {

		return Arrays.copyOfRange(data, lastLineSeparatePlace, data.length);
	}

	private byte[] getNormalBytes(byte[] data,int lastLineSeparatePlace) {

		return Arrays.copyOfRange(data, 0, lastLineSeparatePlace);
	}

	public static void main(String[] args) throws IOException {
		FTPFileBlockingReader fr = new FTPFileBlockingReader();

		String first = new String(fr.readBlock());
		System.out.println(first.substring(first.length()-10, first.length()));

		System.out.println(new String(fr.readBlock()).substring(0,10));

		fr.close();

	}
}
