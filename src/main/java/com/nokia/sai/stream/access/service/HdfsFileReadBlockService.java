package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.FileBlockEntity;
import com.nokia.sai.stream.access.util.HdfsFileBlockingReader;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.hdfs.HdfsOperator;

import java.io.IOException;

/**
 * HDFS file data producer class
 *
 */
public class HdfsFileReadBlockService{
	private static final AppLogger logger= AppLoggerFactory.getLogger(HdfsFileReadBlockService.class);
	/**
	 * One reader per service instance, so each instance reads one file at a time.
	 */
	private HdfsFileBlockingReader fileBlockingReader = new HdfsFileBlockingReader();
	private String serviceName;

	/** Open file input stream.
	 * @param serviceName
	 * @param poerator
	 * @param filePath
	 * @param fileName
	 * @param lineSplit
	 */
	public void init(String serviceName, HdfsOperator poerator, String filePath, String fileName, String lineSplit) throws AppException{
		try {
			logger.info("HdfsFileReadBlockService.init()...");
			fileBlockingReader.open(poerator, filePath, fileName, lineSplit);
			// Set only after open succeeds.
			this.serviceName=serviceName;
		} catch(IOException e){
			throw new AppException("HdfsFileReadBlockService init Exeception!",e);
		}
	}

	/**Read file data by read method to process the data of file
	 * @throws AppException
	 */
	public FileBlockEntity execute() throws AppException{
		byte [] dataArr = null;
		try {
			dataArr = fileBlockingReader.readBlock();
			// A null or empty block means end of data. The reader is closed and null is returned.
			if(dataArr == null || dataArr.length == 0 ){
				try {
					fileBlockingReader.close();
				} catch (Exception e) {
					logger.error("close fileBlockingReader Exeception!",e);
				}
				return null;
			}
		} catch (IOException e) {
			// The reader is closed and the read error is passed on to the caller.
			logger.error("File input Exeception!"+e);
			try {
				fileBlockingReader.close();
			} catch (Exception ce) {
				logger.error("close fileBlockingReader Exeception!",ce);
			}
			throw new AppException("File input Exeception!",e);
		}
		FileBlockEntity fileBlockEntity = new FileBlockEntity();
		fileBlockEntity.setDataArr(dataArr);
		fileBlockEntity.setServiceName(serviceName);
		return fileBlockEntity;
	}
}
