/*
 * Base deserializer that splits "versionId@payload" text and accepts input only when the version
 * id is a key of the version-to-code map given at construction. Subclasses use that map to find
 * the destination code for a version.
 */
package com.nokia.sai.stream.core.shuffle;

import com.nokia.sai.stream.core.entity.KeyValueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.IDeserializer;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DefaultDeserializer implements IDeserializer {

    protected Map<Integer, String> ver2BizCodeMap = null;

    public DefaultDeserializer(Map<Integer, String> verSchemaMap) {
        ver2BizCodeMap = verSchemaMap;
    }

    /**
     * True only for version ids present in the map; subclasses return null for the others.
     */
    public boolean filter(int verId) {
        if (ver2BizCodeMap.containsKey(verId)) {
            return true;
        }
        return false;
    }

    // input is "versionId@payload"
    @Override
    public KeyValueEntity<Integer, String> readString(String input) throws AppException {
        if (input == null) {
            return null;
        }
        // Splits at the first "@", so "3@a@b" gives key 3 and value "a@b". Input without "@" makes
        // substring throw, and a non-numeric prefix makes parseInt throw.
        int verIndex = input.indexOf("@");
        Integer key = Integer.parseInt(input.substring(0, verIndex));
        String value = input.substring(verIndex + "@".length());
        return new KeyValueEntity<Integer, String>(key, value);
    }

    @Override
    public KeyValueEntity<Integer, List<String>> readStringList(String input) throws AppException {
        KeyValueEntity<Integer, String> tmp = readString(input);
        // Records in the payload are separated by "~^".
        String[] value = StringUtil.split(tmp.getValue(), "~^");
        return new KeyValueEntity<Integer, List<String>>(tmp.getKey(), Arrays.asList(value));

    }

    @Override
    public List<?> readObjectList(String input) throws AppException {
        return null;
    }

}
