/*
 * Turns a "key`lines" string into one pair per CRLF-separated line, where each pair's key is the
 * business code mapped from the original key. Input whose key is absent from the map yields null
 * rather than an empty list.
 */
package com.nokia.sai.stream.engine.service;

import com.nokia.sai.stream.core.entity.KeyValueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BlendExCounterDeserializer extends BlendDefaultDeserializer {

    public BlendExCounterDeserializer(Map<String, String> verSchemaMap) {
        super(verSchemaMap);
    }

    @Override
    public List<KeyValueEntity<String, String>> readObjectList(String input) throws AppException {
        KeyValueEntity<String, String> keyValueEntity = this.readString(input);

        if (this.filter(keyValueEntity) == true) {
            return readObjectList(keyValueEntity);
        }

        return null;
    }

    /**
     * For key "v1" mapped to "B" and value "a\r\nb", the result is [(B, a), (B, b)], given that
     * the split yields "a" and "b"; a key missing from the map gives pairs with a null key.
     */
    public List<KeyValueEntity<String, String>> readObjectList(KeyValueEntity<String, String> keyValueEntity) throws AppException {
        if (keyValueEntity == null) {
            return null;
        }

        List<KeyValueEntity<String, String>> result = new ArrayList<KeyValueEntity<String, String>>();
        String destCode = ver2BizCodeMap.get(keyValueEntity.getKey());
        String[] objStrs = StringUtil.split(keyValueEntity.getValue(), "\r\n");
        for (String objStr : objStrs) {
            KeyValueEntity<String, String> exCounter = new KeyValueEntity<String, String>(destCode, objStr);
            result.add(exCounter);
        }

        return result;
    }

    /**
     * Separate helper that cuts one line into comma-delimited fields; the list methods here do not
     * call it.
     */
    public String[] readLineSplitArr(String objStr) {
        return StringUtil.split(objStr, ",");
    }

}
