/*
 * Reads an HDFS file in chunks of up to Constants.ACCESS_BLOCK bytes and hands back whole lines
 * only. Each readBlock returns the bytes up to and including the last line separator and keeps the
 * trailing partial line in remainBytes, to be joined to the next chunk. open sets the separator
 * and stream before any read, and close ends them. Once the stream is exhausted, one call returns
 * the leftover tail, possibly empty, and later calls return empty arrays.
 */
package com.nokia.sai.stream.access.util;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.hdfs.HdfsOperator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.hadoop.fs.Path;

public class HdfsFileBlockingReader {
    private static final AppLogger logger = AppLoggerFactory.getLogger(HdfsFileBlockingReader.class);
    private ByteBuffer byteBuffer = null;
    private int maxReadBits = Constants.ACCESS_BLOCK;
    private byte[] remainBytes = null;
    private byte[] lineSeparate = null; 
    private InputStream inputStream; 
    
    private ByteArrayOutputStream byteStream = new ByteArrayOutputStream(maxReadBits);

    public void open(HdfsOperator operator, String filePath, String fileName, String lineSeparate) throws IOException, AppException {
        logger.info("HdfsFileBlockingReader.open()");

        // getBytes uses the platform default charset, so the separator bytes match the file's only
        // when both share that encoding.
        this.lineSeparate = lineSeparate.getBytes();

        inputStream = operator.getInputStreamByPath(new Path(filePath));
        // On a null stream it logs and returns early, leaving remainBytes from any earlier file as
        // it was.
        if(inputStream == null) {
            logger.error("HdfsFileBlockingReader open hdfs inputstream fail!");
            return;
        }
        remainBytes = null;
    }

    public byte[] readBlock() throws IOException {
        int pureLimit = -1;
        byte[] pureBytes = new byte[maxReadBits];
        // read may return fewer than maxReadBits bytes, and pureLimit records how many arrived.
        if((pureLimit = inputStream.read(pureBytes, 0, maxReadBits)) != -1) {
            byteStream.write(pureBytes, 0, pureLimit);
        }
        
        // At end of stream a carried-over tail is returned once as the last block; without one,
        // the call goes on with an empty chunk and yields an empty array.
        if(pureLimit == -1){
            pureLimit = 0;
            if(remainBytes != null){
                byte[] lastBytes = remainBytes;
                remainBytes = null;
                return lastBytes;
            }
        }

        byte[] joinHeadBytes = byteStream.toByteArray();

        // prepend the incomplete line left over from the previous block
        if(remainBytes != null){
            int remainBytesLen = remainBytes.length;
            joinHeadBytes = new byte[remainBytesLen + pureLimit];
            System.arraycopy(remainBytes, 0, joinHeadBytes, 0, remainBytesLen);
            remainBytes = null;
            System.arraycopy(pureBytes, 0, joinHeadBytes, remainBytesLen, pureLimit);
            pureBytes = null;
        }

        int lastLineSeparatePlace = getLastLineSeparatePlace(joinHeadBytes, lineSeparate);
        byte[] cutFootBytes = getNormalBytes(joinHeadBytes, lastLineSeparatePlace);
        remainBytes = getRemainBytes(joinHeadBytes, lastLineSeparatePlace);
        joinHeadBytes = null;
        // byteStream only stages one read, so it is emptied for the next call.
        byteStream.reset();
        return cutFootBytes;

    }

    public void close() throws IOException {
        inputStream.close();
        lineSeparate = null;
    }

    // returns the index just after the last separator, or 0 if none is found
    private int getLastLineSeparatePlace(byte[] data, byte[] lineSeparateByte){
        // Scans back from the end, testing the window that ends i bytes before it: for "ab\ncd"
        // and "\n", i=0 and i=1 miss and i=2 hits, returning 3, so "ab\n" is returned and "cd"
        // kept. With no separator the result is 0, the block comes back empty and the whole chunk
        // waits, so a line longer than a chunk builds up across calls.
        for(int i = 0; i <= (data.length - lineSeparateByte.length); i ++ ){
            byte[] tmpByte = Arrays.copyOfRange(data, data.length - lineSeparateByte.length - i, data.length - i);
            if(Arrays.equals(tmpByte, lineSeparateByte)){
                return data.length - i;
            }
        }
        return 0;
    }

    private byte[] getRemainBytes(byte[] data, int lastLineSeparatePlace){
        return Arrays.copyOfRange(data, lastLineSeparatePlace, data.length);
    }

    private byte[] getNormalBytes(byte[] data, int lastLineSeparatePlace){
        return Arrays.copyOfRange(data, 0, lastLineSeparatePlace);
    }

    /**
     * Reads two blocks and prints the last ten characters of the first and the first ten of the
     * second, showing where the first block was cut.
     */
    public static void main(String[] args) throws IOException {
        HdfsFileBlockingReader fr = new HdfsFileBlockingReader();

        String first = new String(fr.readBlock());
        System.out.println(first.substring(first.length() - 10, first.length()));
        System.out.println(new String(fr.readBlock()).substring(0, 10));
        fr.close();
    }
}
