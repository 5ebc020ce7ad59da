/*
 * Splits raw "key`value" strings into key/value pairs and checks keys against a
 * version-to-business-code map given at construction; readStringList further splits the value on
 * CRLF.
 */
package com.nokia.sai.stream.engine.service;

import com.nokia.sai.stream.core.entity.KeyValueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BlendDefaultDeserializer {
    protected Map<String, String> ver2BizCodeMap = null;

    public BlendDefaultDeserializer(Map<String, String> verSchemaMap) {
        this.ver2BizCodeMap = verSchemaMap;
    }

    /**
     * True only when the entity's key is one of the map's keys.
     */
    public boolean filter(KeyValueEntity<String, String> keyValueEntity) {
        if (this.ver2BizCodeMap.containsKey(keyValueEntity.getKey())) {
            return true;
        }

        return false;
    }

    public KeyValueEntity<String, String> readString(String input) throws AppException {
        if (input == null) {
            return null;
        }
        // Only the first backtick separates, e.g. "v1`a`b" gives key "v1" and value "a`b"; the
        // input must contain a backtick.
        int verIndex = input.indexOf("`");

        String key = input.substring(0, verIndex);
        String value = input.substring(verIndex + "`".length());

        return new KeyValueEntity<String, String>(key, value);
    }

    public KeyValueEntity<String, List<String>> readStringList(String input) throws AppException {
        KeyValueEntity<String, String> tmp = readString(input);

        // The value is split on CRLF through StringUtil, while the key is kept unchanged.
        String[] value = StringUtil.split(tmp.getValue(), "\r\n");

        return new KeyValueEntity<String, List<String>>(tmp.getKey(), Arrays.asList(value));
    }

    public List<?> readObjectList(String input) throws AppException {
        return null;
    }

}
