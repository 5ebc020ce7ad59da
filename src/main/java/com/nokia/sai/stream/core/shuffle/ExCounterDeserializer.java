/*
 * Splits a batch into raw records without parsing their fields, pairing each record with the
 * destination code mapped to the batch's version. Callers can later split a record into fields
 * with readLineSplitArr.
 */
package com.nokia.sai.stream.core.shuffle;

import com.nokia.sai.stream.core.entity.KeyValueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExCounterDeserializer extends DefaultDeserializer {

    public ExCounterDeserializer(Map<Integer, String> verSchemaMap) {
        super(verSchemaMap);
    }

    @Override
    public List<KeyValueEntity<String,String>> readObjectList(String input) throws AppException{
        KeyValueEntity<Integer, String> keyValueEntity = readString(input);
        if (filter((int) keyValueEntity.getKey())) {
            return readObjectList(keyValueEntity);
        } else {
            return null;
        }
    }

    public List<KeyValueEntity<String,String>> readObjectList(KeyValueEntity<Integer, String> keyValueEntity) throws AppException {
        if (keyValueEntity == null) {
            return null;
        }
        List<KeyValueEntity<String,String>> result = new ArrayList<KeyValueEntity<String,String>>();
        String destCode = ver2BizCodeMap.get(keyValueEntity.getKey());
        String[] objStrs = StringUtil.split(keyValueEntity.getValue(), "~^");
        for (String objStr : objStrs) {
            // The record text is kept unparsed as the value, keyed by the destination code.
            KeyValueEntity<String,String> exCounter = new KeyValueEntity<String,String>(destCode,objStr);
            result.add(exCounter);
        }
        return result;
    }

    /**
     * Splits one record on "`^", the field separator CounterSerializer writes.
     */
    public String[] readLineSplitArr(String objStr) {
        return StringUtil.split(objStr, "`^");
    }
}
