package com.nokia.sai.stream.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Returns lines split on any separator string, reading the file one buffer of chars at a time.
 */
public class LineFileReader
{
    private char[] charBuff = null;
    private BufferedReader reader = null;
    /**
     * Starts with one empty element, so the first fill has an empty carry-over at index length
     * (0).
     */
    private String[] LineBuff = new String[]{""};
    private int offset = 0;
    private int length = 0;
    private String lineSeparate = null;
    
    /**
     * bufferSize sets both the char block read per fill and the BufferedReader size.
     */
    public LineFileReader(File file, int bufferSize, String lineSeparate, String encoding)
        throws UnsupportedEncodingException, FileNotFoundException
    {
        charBuff = new char[bufferSize];
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding), bufferSize);
        this.lineSeparate = lineSeparate;
    }
    
    public String readLine()
        throws IOException
    {
        // offset == length means every complete line has been returned. The last element is held
        // back as an unfinished line.
        if (offset == length)
        {
            fill();
        }
        
        // A fill at end of file with nothing carried over changes nothing, so null signals the end.
        if (offset == length)
        {
            return null;
        }
        
        return LineBuff[offset ++];
    }
    
    private void fill()
        throws IOException
    {
        do
        {
            int size = reader.read(charBuff);
            if (size == -1)
            {
                // at end of file a non-empty carried-over segment is returned as the last line
                if (LineBuff[length].length() > 0)
                {
                    LineBuff = new String[]{LineBuff[length], ""};
                    offset = 0;
                    length = 1;
                }
                return;
            }
            // the last, possibly incomplete, segment is carried over to the next read
            String bufferString = new StringBuffer(LineBuff[length]).append(new String(charBuff, 0, size)).toString();
            LineBuff = StringUtil.split(bufferString, lineSeparate);
            
            offset = 0;
            // The last segment is excluded here and prefixed to the next read. For example, carry "ab"
            // + "c\nd\ne" returns "abc" and "d", and keeps "e".
            length = LineBuff.length - 1;
        }
        while (length == 0);
    }
    
    public void close() throws IOException
    {
        if (reader != null)
            reader.close();
    }
}
