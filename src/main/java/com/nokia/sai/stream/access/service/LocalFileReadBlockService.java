/*
 * Reads a file in blocks through FileBlockingReader and wraps each non-empty block, with the
 * service name, in a FileBlockEntity. init must be called first to open the file. After that,
 * callers call execute repeatedly until it returns null, which happens once the reader yields no
 * data. At that point the reader is closed.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.FileBlockEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.FileBlockingReader;

import java.io.File;
import java.io.IOException;

//适用于大文件读取
public class LocalFileReadBlockService {
    private static final AppLogger logger = AppLoggerFactory.getLogger(LocalFileReadBlockService.class);
    private FileBlockingReader fileBlockingReader = new FileBlockingReader();
    private String serviceName;

    public void init(String serviceName, File file, String lineSplit, int maxReadBits, int maxCheckBlockBit)
            throws AppException {
        try {
            fileBlockingReader.open(file,lineSplit,maxReadBits, maxCheckBlockBit);
            this.serviceName = serviceName;
        }catch (IOException e) {
            throw new AppException("LocalFileReadBlockService init Exeception!", e);
        }

    }
    //有数据返回，没有返回null
    public FileBlockEntity execute() throws AppException
    {
        try {
            byte[] dataArr = fileBlockingReader.readBlock();
            // A null or zero-length block is treated as end of data rather than as an empty
            // result.
            if(dataArr != null && dataArr.length >0) {
                FileBlockEntity fileBlockEntity = new FileBlockEntity();
                fileBlockEntity.setDataArr(dataArr);
                fileBlockEntity.setServiceName(serviceName);
                return fileBlockEntity;
            }else{
                try {
                    // A close failure is only logged, so end of data still returns null instead of
                    // an exception.
                    fileBlockingReader.close();
                }catch (Exception e){
                    logger.error("close fileBlockingReader Exeception!",  e);
                }
            }
        }catch (IOException e)
        {
            // Read errors are wrapped in AppException; a reader that fails this way is not closed
            // here.
            throw new AppException("File input Exeception!", e);
        }
        return null;
    }
    public void close() throws IOException
    {
        fileBlockingReader.close();
    }
}
