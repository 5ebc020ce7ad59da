/*
 * Turns each message string into its UTF-8 bytes for the older Kafka producer's Encoder interface;
 * the properties constructor ignores its argument.
 */
package com.nokia.sai.stream.core.support.kafka;

import java.io.UnsupportedEncodingException;

import kafka.serializer.Encoder;
import kafka.utils.VerifiableProperties;

public class StringUtf8Encoder implements Encoder<String> {

    public StringUtf8Encoder(VerifiableProperties props) {
    }

    @Override
    public byte[] toBytes(String message) {
        try {
            return message.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

}
