/*
 * Converts objects to and from Java serialization bytes with in-memory streams, wrapping stream
 * failures in a checked Exception.
 */
package com.nokia.sai.stream.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializeUtil {
    public static byte[] obj2Bytes(Object obj) throws Exception {
        ByteArrayOutputStream os = null;
        ObjectOutputStream out = null;
        try {
            os = new ByteArrayOutputStream();
            out = new ObjectOutputStream(os);
            out.writeObject(obj);
        } catch (Exception e) {
            throw new Exception("SerializeUtil obj2Bytes error ! ", e);
        } finally {
            // Closing the object stream flushes its buffered data into os, which has to happen
            // before toByteArray below or the returned bytes would be incomplete.
            if (out != null) {
                out.close();
            }
            if (os != null) {
                os.close();
            }
        }

        return os.toByteArray();
    }

    public static Object bytes2Obj(byte[] objBytes) throws Exception {
        ByteArrayInputStream is = null;
        ObjectInputStream in = null;
        // The ObjectInputStream constructor reads the serialization header, so input without a
        // valid one fails here and is rethrown wrapped.
        try {
            is = new ByteArrayInputStream(objBytes);
            in = new ObjectInputStream(is);
        } catch (Exception e) {
            throw new Exception("SerializeUtil bytes2Obj error ! ", e);
        } finally {
            if (in != null) {
                in.close();
            }
            if (is != null) {
                is.close();
            }
        }
        return in.readObject();
    }
}
