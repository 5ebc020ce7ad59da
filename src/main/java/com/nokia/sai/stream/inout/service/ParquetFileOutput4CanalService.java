/*
 * Writes the rows of one output file through a supplied ParquetWriter, converting each row to an
 * ArrayWritable of Hadoop Writables. It keeps row and size counters plus a last-update time, so
 * the caller can poll isCloseTime and then close the file. Three write overloads accept a
 * delimited string, an array of raw values with type codes, or an array already made of Writables.
 * The first two log errors and still count the row, while the third throws. Buffering is left to
 * the writer, so close only closes it.
 */
package com.nokia.sai.stream.inout.service;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.StringUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.IOException;

import org.apache.hadoop.hive.ql.io.parquet.writable.BinaryWritable;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Writable;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.io.api.Binary;

public class ParquetFileOutput4CanalService {
    private final AppLogger logger = AppLoggerFactory.getLogger(ParquetFileOutput4CanalService.class);
    private String bizCode;
    private long sliceTime;
    private String fileName;
    private ParquetWriter writer;
    private long timeout;
    private long maxSizes;
    private long updateTime;
    private long currentLines = 0;
    private long currentSize = 0;
    private long startTime;
    private int timeoutModel=0;//0:default timemodel, 1:udpatetime is current time ,no write

    /**
     * In the default model updateTime stays 0 until the first write, so isTimeout measures from
     * zero before then.
     */
    public ParquetFileOutput4CanalService(String bizCode,long sliceTime,String fileName,  ParquetWriter writer, long maxSizes,long timeout) {
        this.writer = writer;
        this.maxSizes = maxSizes;
        this.timeout = timeout;
        this.fileName = fileName;
        this.bizCode = bizCode;
        this.sliceTime = sliceTime;
        this.startTime=TimerUtil.currentTimeMillis/1000L;
    }

    /**
     * With timeoutModel above 0, updateTime is set once here and the write methods never refresh
     * it, so the timeout counts from creation.
     */
    public ParquetFileOutput4CanalService(String bizCode,long sliceTime,String fileName, ParquetWriter writer, long maxSizes,long timeout,int timeoutModel) {
        this(bizCode,sliceTime,fileName,writer,maxSizes,timeout);
        this.timeoutModel=timeoutModel;
        if(this.timeoutModel  > 0){
            this.updateTime = TimerUtil.currentTimeMillis/1000L;
        }
    }

    /**
     * Splits data into fields and converts each by its type code. A null or empty separator falls
     * back to String.split on commas, which drops trailing empty fields, so "a,b," gives two
     * fields and the third Writable stays null. values is sized by types.length, so a line with
     * more fields than types fails on types[i] and the row is skipped.
     */
    public void write(String data, Integer[] types,String splitSeparator) throws AppException {
        Writable[] values;
        int colnum=0,dataType=0;
        Object obj=null;
        String[] parquetData = null;
        try{
                values=new Writable[types.length];
                if("".equals(splitSeparator) || splitSeparator==null) {
                    parquetData = data.split(",");
                }
                else
                {
                    parquetData = StringUtil.split(data,splitSeparator);
                }
                for (int i = 0; i < parquetData.length; i++) {
                    try {
                        // colnum, dataType and obj keep the last column tried, so the outer log
                        // names the failing field.
                        colnum=i;dataType=types[i];obj= parquetData[i];
                        values[i] =dataTransHdfsObj(parquetData[i],types[i]);
                    }catch (Exception e){
                        // The wrapped exception carries the bad value and its type to the outer
                        // catch, which logs it. The row is then not written.
                        throw new AppException("HdfsParquetOutputEntity dataTransHdfsObj error,parquetData="+parquetData[i]+",type="+types[i],e);
                    }
                }


            ArrayWritable value =new ArrayWritable(Writable.class,values);
            writer.write(value);
        }catch (Exception ex) {
            logger.error("HdfsParquetOutputEntity write Exception,data=" + data+" col="+colnum+" colval="+obj+" dataType="+dataType, ex);
        }

        // Counted even when the row failed. currentSize grows by the character count of data, not
        // by encoded bytes.
        currentLines+=1L;
        currentSize+= data.length();
        if(this.timeoutModel == 0){
            this.updateTime = TimerUtil.currentTimeMillis/1000L;
        }

    }

    /**
     * Applies the same conversion to values that are already split. A Long or Double in datas is
     * wrapped without parsing. Errors are logged, and the row is still counted with the caller's
     * dataSize.
     */
    public void write(Object[] datas, Integer[] types,int dataSize) throws AppException {
        Writable[] values;
        int colnum=0,dataType=0;
        Object obj=null;

        try{
            values=new Writable[types.length];
            for(int i=0;i<datas.length;i++){
                colnum=i;dataType=types[i];obj=datas[i];
                values[i] =dataTransHdfsObj(datas[i],dataType);
            }
            ArrayWritable value =new ArrayWritable(Writable.class,values);
            writer.write(value);
        }catch (Exception ex) {
            logger.error("HdfsParquetOutputEntity write Exception col="+colnum+" colval="+obj+" dataType="+dataType, ex);
        }

        currentLines+=1L;
        currentSize+=dataSize;
        if(this.timeoutModel == 0){
            this.updateTime = TimerUtil.currentTimeMillis/1000L;
        }
    }

    /**
     * values must be a runtime Writable array, otherwise the cast throws. Unlike the other
     * overloads, failures are rethrown as AppException and the counters stay unchanged.
     */
    public void write(Object[] values, int dataSize) throws AppException {
        try{
            ArrayWritable value =new ArrayWritable(Writable.class,(Writable[])values);
            writer.write(value);
        }catch (Exception ex) {
            throw new AppException("HdfsParquetOutputEntity write error,", ex);
        }
        currentLines+=1L;
        currentSize+=dataSize;
        if(this.timeoutModel == 0){
            this.updateTime = TimerUtil.currentTimeMillis/1000L;
        }
    }


    // 1: long, 2: double, otherwise binary; empty or "null" values map to null
    private Writable dataTransHdfsObj(Object obj,int datatype ){


        // The empty and "null" checks use equals against strings, so only String values match
        // them; a Long or Double moves on to its typed branch.
        if (obj == null || obj.equals("") || obj.equals("null")) {
            return null;
        }else if (datatype ==  1) {
            if (obj instanceof Long) {
                return new LongWritable((Long) obj);
            } else {
                return new  LongWritable(Long.parseLong(obj.toString()));
            }
        } else if (datatype ==  2) {
            if (obj instanceof Double) {
                return new DoubleWritable((Double) obj);
            } else {
                return new  DoubleWritable(Double.parseDouble(obj.toString()));
            }
        }else  {
            // Any type code other than 1 or 2 casts the value to String, so a non-String object
            // here throws ClassCastException, which the write methods catch.
            return new BinaryWritable(Binary.fromString((String) obj));

        }

    }

    /**
     * ParquetWriter.close writes the remaining rows and the file footer. An IOException is
     * rethrown rather than logged.
     */
    public void close() throws AppException {

        try {
            writer.close();
        } catch (IOException e) {
            throw new AppException("HdfsOutputEntity close IOException", e);
        }
    }

    /**
     * currentTime must use the same seconds scale as updateTime. For example, with updateTime 1000
     * and timeout 300, this returns true from 1300.
     */
    public boolean isTimeout(long currentTime){
        return  currentTime - updateTime >= timeout;
    }
    public boolean isSizeOut(){
        // A maxSizes of 0 disables the size limit. Otherwise the check trips once currentSize
        // reaches maxSizes.
        return this.maxSizes!=0&&currentSize >= maxSizes ;
    }
    public boolean isCloseTime(long currentTime){
        // Logs the file statistics, multiplying startTime and currentTime by 1000 so the day14
        // format receives milliseconds.
        if (isTimeout(currentTime) || isSizeOut()) {
            logger.info("msg=" + this.fileName + " isCloseTime" + ",timeout=" + (currentTime - updateTime) + ",outputrows=" + currentLines + "outputsizes=" + currentSize
                    +",starttime="+DateTimeUtil.day14_format.get().format(startTime*1000L)+",endtime="+DateTimeUtil.day14_format.get().format(currentTime*1000L)+",spendtime="+(currentTime-startTime));
            return true;
        }
        return false;
    }


    public long getCurrentLines() {
        return currentLines;
    }

    public String getFileName() {
        return fileName;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public String getBizCode() {
        return bizCode;
    }

    public long getSliceTime() {
        return sliceTime;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getStartTime() {
        return startTime;
    }
}
