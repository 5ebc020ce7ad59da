/*
 * Wraps another Reader and keeps a buffer size, which is 8192 by default or set by the second
 * constructor. close passes through to the wrapped reader.
 */
package com.nokia.sai.stream.core.util;

import java.io.IOException;
import java.io.Reader;

public class LineReader extends Reader {
    private Reader in;
    private int buffer = 8192;

    public LineReader(Reader in) {

        this.in = in;
    }
    
    public LineReader(Reader in,int buffer) {

        this.in = in;
        this.buffer=buffer;
    }

    @Override
    @Deprecated
    public int read(char[] cbuf, int off, int len) throws IOException {
        return 0;
    }

    public String readLine(char split) throws IOException {
        StringBuffer sb=new StringBuffer();
        char c=(char) in.read();
        return sb.toString();
    }

    @Override
    public void close() throws IOException {
    	in.close();
    }
}
