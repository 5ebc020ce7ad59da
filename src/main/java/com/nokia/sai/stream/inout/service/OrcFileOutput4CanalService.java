/*
 * Buffers typed rows into an ORC vectorized batch and hands each full batch to the supplied ORC
 * Writer, counting rows and caller-reported sizes for one output file. The caller calls write once
 * per row. It polls isCloseTime with the current time in seconds to learn when the file has passed
 * maxSizes or gone idle past timeout. Finally it calls close once, which flushes the partial batch
 * before closing the writer.
 */
package com.nokia.sai.stream.inout.service;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.TimerUtil;

import java.io.IOException;

import org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.DoubleColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.LongColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.orc.Writer;

public class OrcFileOutput4CanalService {
    private final AppLogger logger = AppLoggerFactory.getLogger(OrcFileOutput4CanalService.class);
    private String bizCode;
    private long sliceTime;
    private String fileName;
    private Writer writer;
    private VectorizedRowBatch batch;
    /**
     * Capacity of the batch created in the constructor, so rows reach the writer in groups of 100.
     */
    private static final int batchSize = 100;
    private long timeout;
    private long maxSizes;
    private long updateTime;
    private long currentLines = 0;
    private long currentSize = 0;
    private long startTime;
    private int timeoutModel=0;//0:default timemodel, 1:udpatetime is current time ,no write

    /**
     * In the default model updateTime stays 0 until the first write, so before then isTimeout
     * measures from zero.
     */
    public OrcFileOutput4CanalService(String bizCode,long sliceTime,String fileName,  Writer writer, long maxSizes,long timeout) {
        this.writer = writer;
        this.batch = writer.getSchema().createRowBatch(batchSize);
        this.maxSizes = maxSizes;
        this.timeout = timeout;
        this.fileName = fileName;
        this.bizCode = bizCode;
        this.sliceTime = sliceTime;
        this.startTime=TimerUtil.currentTimeMillis/ 1000L;
    }

    /**
     * With timeoutModel above 0, updateTime is set once here and write never refreshes it, so the
     * timeout counts from creation rather than from the last write.
     */
    public OrcFileOutput4CanalService(String bizCode,long sliceTime,String fileName,  Writer writer, long maxSizes,long timeout,int timeoutModel) {
        this(bizCode,sliceTime,fileName,writer,maxSizes,timeout);
        this.timeoutModel=timeoutModel;
        if(this.timeoutModel  > 0){
            this.updateTime = TimerUtil.currentTimeMillis/ 1000L;
        }
    }


    /**
     * Fills slot batch.size column by column, with datas, types and batch.cols aligned by index,
     * so types needs at least datas.length entries. A null value becomes an empty string, which
     * Long.parseLong and Double.parseDouble reject, so that row throws. Any exception is only
     * logged, and the row and size counters are not advanced.
     */
    public void write(Object[] datas, Integer[] types,int dataSize) throws AppException {
        int dataType;
        String data;
        int rowIndex;
        try {
            // The row counts in the batch only once all its columns are filled. If a parse fails
            // partway, the next row overwrites the slot.
            rowIndex = batch.size;
            for (int i = 0; i < datas.length; i++) {
                dataType = types[i];
                data = datas[i] == null ? null : datas[i].toString();
                if(data ==null){
                    data = "";
                }
                // 1: long column, 2: double column, otherwise bytes
                if (dataType == 1) {
                    ((LongColumnVector) batch.cols[i]).vector[rowIndex] = Long.parseLong(data);
                } else if (dataType == 2) {
                    ((DoubleColumnVector) batch.cols[i]).vector[rowIndex] = Double.parseDouble(data);
                } else {
                    ((BytesColumnVector) batch.cols[i]).setVal(rowIndex, data.getBytes("UTF8"));
                }
            }
            // Runs only after every column succeeded. For example, the 100th row makes size 100,
            // which equals getMaxSize, so the batch is written and reset to size 0.
            batch.size++;
            currentLines+=1L;
            currentSize+=dataSize;
            if (batch.size >= batch.getMaxSize()) {
                writer.addRowBatch(batch);
                batch.reset();
            }
        }catch (Exception e) {
            logger.error("write orc error, ", e);
        }

        // This sits outside the try, so in the default model even a failed row refreshes
        // updateTime.
        if(this.timeoutModel == 0){
            this.updateTime = TimerUtil.currentTimeMillis/ 1000L;
        }


    }

    /**
     * Pending rows are added before closing; closing the writer alone would drop up to 99 buffered
     * rows.
     */
    public void close() throws AppException {
        try {
            if (batch.size > 0) {
                writer.addRowBatch(batch);
                batch.reset();
            }
            writer.close();
        }catch (IOException ex) {
            throw new AppException("close IOException", ex);
        }
    }

    /**
     * currentTime must use the same seconds scale as updateTime. For example, with updateTime 1000
     * and timeout 300, this returns true from currentTime 1300.
     */
    public boolean isTimeout(long currentTime){
        return  currentTime - updateTime >= timeout;
    }
    /**
     * A maxSizes of 0 disables the size limit. Otherwise, with maxSizes 1000, this trips once the
     * summed dataSize reaches 1000.
     */
    public boolean isSizeOut(){
        return this.maxSizes!=0&&currentSize >= maxSizes ;
    }
    /**
     * When either limit is reached, logs the file statistics, multiplying startTime and
     * currentTime back to milliseconds for date formatting.
     */
    public boolean isCloseTime(long currentTime){
        if (isTimeout(currentTime) || isSizeOut()) {
            logger.info("msg=" + this.fileName + " isCloseTime" + ",timeout=" + (currentTime - updateTime) + ",outputrows=" + currentLines + "outputsizes=" + currentSize
                    +",starttime="+DateTimeUtil.day14_format.get().format(startTime*1000L)+",endtime="+DateTimeUtil.day14_format.get().format(currentTime*1000L)+",spendtime="+(currentTime-startTime));
            return true;
        }
        return false;
    }


    public String getBizCode() {
        return bizCode;
    }

    public long getSliceTime() {
        return sliceTime;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getCurrentLines() {
        return currentLines;
    }


    public long getCurrentSize() {
        return currentSize;
    }

    public long getStartTime() {
        return startTime;
    }
}
