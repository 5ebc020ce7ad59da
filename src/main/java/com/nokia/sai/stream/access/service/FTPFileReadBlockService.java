/*
 * Reads a file from an FTP service block by block and tags each block with the data source's
 * service name. init opens the blocking reader and must be called before execute. Each execute
 * call then returns the next block until the reader yields nothing, at which point the reader is
 * closed and null is returned.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.FileBlockEntity;
import com.nokia.sai.stream.access.util.FTPFileBlockingReader;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.ftp.TpService;

import java.io.IOException;

public class FTPFileReadBlockService {
	private static final AppLogger logger = AppLoggerFactory.getLogger(FTPFileReadBlockService.class);
	/**
	 * One reader per instance, opened by init and closed by execute at end of data or on a read
	 * failure.
	 */
	private FTPFileBlockingReader fileBlockingReader = new FTPFileBlockingReader();
	
	//每个数据源对应一个FTPFileReadBlockService
	private String serviceName;
	
	public void init(String serviceName, TpService tpService,String ftpDir, String fileName,String lineSplit) throws AppException {
		try {
			logger.info("FTPFileReadBlockService.init()...");
			fileBlockingReader.open(tpService, ftpDir, fileName, lineSplit);
			// Set only after open succeeds, so a failed init leaves the name unset.
			this.serviceName = serviceName;
		} catch (IOException e) {
			throw new AppException("FTPFileReadBlockService init Exeception!", e);
		}
	}

	/**
	 * Returns the next block tagged with the service name. A null or empty block means the end:
	 * the reader is closed and null is returned. A read IOException closes the reader and is
	 * thrown as an AppException.
	 */
	public FileBlockEntity execute() throws AppException {
		try {
			byte[] dataArr = fileBlockingReader.readBlock();
			
			if (dataArr != null && dataArr.length != 0) {	
				FileBlockEntity fileBlockEntity = new FileBlockEntity();
				fileBlockEntity.setDataArr(dataArr);
				fileBlockEntity.setServiceName(serviceName);
				return fileBlockEntity;
			} else {
				try {
					fileBlockingReader.close();
				} catch (Exception e) {
					logger.error("close fileBlockingReader Exeception!", e);
				}
				return null;
			}
		} catch (IOException e) {
			// Close errors are logged and swallowed on both the end path and the failure path, so
			// the caller still gets the original outcome.
			logger.error("File input Exeception!" + e);
			try {
				fileBlockingReader.close();
			} catch (Exception ce) {
				logger.error("close fileBlockingReader Exeception!", ce);
			}
			throw new AppException("File input Exeception!", e);
		}		
	}
}
