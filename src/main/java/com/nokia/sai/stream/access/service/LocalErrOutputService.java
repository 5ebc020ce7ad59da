/*
 * Writes error records to local files under a given directory by delegating to FileOutPutUtil. It
 * passes along two maps that the caller injects and shares: open BufferedWriters keyed by full
 * path, and last-write times. Before each write, a missing directory is created. IOExceptions are
 * printed and never thrown, so callers get no failure signal.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.util.FileOutPutUtil;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class LocalErrOutputService {
    private static final AppLogger logger = AppLoggerFactory.getLogger(LocalErrOutputService.class);
    private HashMap<String, BufferedWriter> errDataOutputMap;
    private HashMap<Integer, Long> lastWriteTimeMap;

    public  LocalErrOutputService(HashMap<String, BufferedWriter> errDataOutputMap, HashMap<Integer, Long> lastWriteTimeMap)
    {
        this.errDataOutputMap = errDataOutputMap;
        this.lastWriteTimeMap = lastWriteTimeMap;
    }
    //错误数据输出本地文件
    public void errorDataOutPut(String data, String errorPath, String fileName)
    {
        File file = null;
        // The directory is created before writing; the mkdirs result is ignored, so a creation
        // failure shows up only as the write's IOException.
        file = new File(errorPath);
        if(!file.exists()) {
            file.mkdirs();
        }
        try {
            // The path is plain concatenation, so errorPath must already end with a separator or
            // the file lands beside the directory.
            FileOutPutUtil.filesWriteToLocal(errorPath+fileName, data, errDataOutputMap, lastWriteTimeMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void closeErrorDataOutPut(boolean isCloseFile)
    {
        try {
            FileOutPutUtil.closeBufferedWriters(errDataOutputMap,lastWriteTimeMap,isCloseFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    //错误数据输出本地文件
    public void errorDataBlockingOutPut(String data, String errorPath, String fileName)
    {
        File file = null;
        file = new File(errorPath);
        if(!file.exists()) {
            file.mkdirs();
        }
        try {
            // Same as errorDataOutPut except for the FileOutPutUtil blocking write variant.
            FileOutPutUtil.filesWriteBlockingToLocal(errorPath+fileName, data, errDataOutputMap, lastWriteTimeMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closeDataOutPutOne(String errorPath,String fileName)
    {
        try {
            // Acts only when a writer is registered under errorPath+fileName; it closes that
            // writer, then drops it from both maps so a later write opens a fresh one.
            if(errDataOutputMap.get(errorPath+fileName) != null) {
                FileOutPutUtil.closeFileWriter(errDataOutputMap.get(errorPath+fileName));
                lastWriteTimeMap.remove(errDataOutputMap.get(errorPath+fileName));
                errDataOutputMap.remove(errorPath+fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
