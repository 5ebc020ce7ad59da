/*
 * Turns serialized counter batches back into CounterEntity objects. Input is either text of the
 * form "versionId@records" or cached key/value pairs already split into slice time, dims and
 * counts. Both paths first check the version id against the map held by DefaultDeserializer and
 * return null for unknown versions. They then build one entity per record of the destination code
 * mapped to that version. The text path parses each field by the per-position type codes in the
 * counter metadata; a field that fails to parse is logged and left null instead of ending the
 * batch.
 */
package com.nokia.sai.stream.core.shuffle;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.entity.KeyValueEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.MetaCounterResourceEntity;
import com.nokia.sai.stream.core.shuffle.entity.CacheKeyEntity;
import com.nokia.sai.stream.core.util.JavassistUtil;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CounterDeserializer extends DefaultDeserializer {

    private static final AppLogger logger = AppLoggerFactory.getLogger(CounterDeserializer.class);

    public CounterDeserializer(Map<Integer, String> verSchemaMap) {
        super(verSchemaMap);
    }

    @Override
    public List<CounterEntity> readObjectList(String input) throws AppException {
        KeyValueEntity<Integer, String> keyValueEntity = readString(input);
        if (filter((int) keyValueEntity.getKey())) {
            return readCounterList(keyValueEntity);
        } else {
            return null;
        }
    }

    /**
     * Same version check as readObjectList, but for input already held as cache entries, so no
     * text parsing takes place.
     */
    public List<CounterEntity> deserializeObjectList(KeyValueEntity<Integer, List<KeyValueEntity<CacheKeyEntity, Object[]>>> input) throws AppException {
        if (filter((int) input.getKey())) {
            return deserializeCounterList(input);
        } else {
            return null;
        }
    }

    public List<CounterEntity> readCounterList(KeyValueEntity<Integer, String> keyValueEntity) throws AppException {
        if (keyValueEntity == null) {
            return null;
        }
        List<CounterEntity> result = new ArrayList<CounterEntity>();
        // Every record in one batch shares this destination code, so every entity built below is
        // of the same class.
        String destCode = ver2BizCodeMap.get(keyValueEntity.getKey());
        // objects are separated by "~^", each one is "sliceTime|field`^field`^..."
        String[] objStrs = StringUtil.split(keyValueEntity.getValue(), "~^");
        MetaCounterResourceEntity metaResource = null;
        for (String objStr : objStrs) {
            CounterEntity oCounterEntity = JavassistUtil.getCounterInstance(destCode);
            // Metadata is looked up once, from the first entity's class name, and reused for the
            // rest of the batch since all entities share that class.
            if (metaResource == null) {
                metaResource = MetaDataResource.getMetaCounterResourceMap().get(oCounterEntity.getClass().getName());
            }
            oCounterEntity.setSliceType(metaResource.getSliceType());
            // Each record must contain "|". Without it indexOf returns -1 and substring throws,
            // which ends the whole batch.
            int sliceTimePlace = objStr.indexOf("|");

            String sliceTimeStr = objStr.substring(0, sliceTimePlace);
            objStr = objStr.substring(sliceTimePlace + "|".length());
            // Dims and counts share one field array: dims take the first positions and counts
            // follow. For "900|eth0`^5`^2.5" with one String dim and Long and Double counts,
            // sliceTime is 900, dims become ["eth0"] and counts become [5L, 2.5].
            String[] fieldStrs = StringUtil.split(objStr, "`^");
            oCounterEntity.setSliceTime(Long.parseLong(sliceTimeStr));
            oCounterEntity.setDims(str2Dims(metaResource, fieldStrs));
            oCounterEntity.setCounts(str2Counts(metaResource, fieldStrs));
            result.add(oCounterEntity);
        }
        return result;
    }

    public List<CounterEntity> deserializeCounterList(KeyValueEntity<Integer, List<KeyValueEntity<CacheKeyEntity, Object[]>>> keyValueEntity) throws AppException {
        if (keyValueEntity == null) {
            return null;
        }
        List<CounterEntity> result = new ArrayList<CounterEntity>();
        String destCode = ver2BizCodeMap.get(keyValueEntity.getKey());
        MetaCounterResourceEntity metaResource = null;
        // Each cache key already carries the parsed slice time and dims, and its value is the
        // counts array, so entries go onto the entity without type conversion.
        for (KeyValueEntity<CacheKeyEntity, Object[]> keyValue : keyValueEntity.getValue()) {
            CounterEntity oCounterEntity = JavassistUtil.getCounterInstance(destCode);
            if (metaResource == null) {
                metaResource = MetaDataResource.getMetaCounterResourceMap().get(oCounterEntity.getClass().getName());
            }
            oCounterEntity.setSliceType(metaResource.getSliceType());
            CacheKeyEntity cacheKey = keyValue.getKey();
            oCounterEntity.setSliceTime(cacheKey.getSliceTime());
            oCounterEntity.setDims(cacheKey.getDims());
            oCounterEntity.setCounts(keyValue.getValue());
            result.add(oCounterEntity);
        }
        return result;
    }

    // type codes: 0 Long, 1 Double, 2 Integer, 3 Float, anything else kept as String
    private Object[] str2Dims(MetaCounterResourceEntity metaResource, String[] fields) {
        // The array length comes from the dim type codes, not from fields, so the trailing count
        // fields are not read here.
        if (fields == null)
            return null;
        int arrLength = metaResource.getDimTypes().length;
        Object[] dims = new Object[arrLength];
        for (int i = 0; i < arrLength; i++) {
            try {
                // An empty field leaves its slot null, matching the serializer writing nothing for
                // a null dim.
                if (!"".equals(fields[i])) {
                    if (metaResource.getDimTypes()[i] == 2) {
                        dims[i] = Integer.valueOf(fields[i]);
                    } else if (metaResource.getDimTypes()[i] == 0) {
                        dims[i] = Long.valueOf(fields[i]);
                    } else if (metaResource.getDimTypes()[i] == 1) {
                        dims[i] = Double.valueOf(fields[i]);
                    } else if (metaResource.getDimTypes()[i] == 3) {
                        dims[i] = Float.valueOf(fields[i]);
                    } else {
                        dims[i] = fields[i];
                    }
                }
            } catch (Exception e) {
                // A parse failure, or a field array shorter than the metadata expects, is logged
                // with the dim code and expected type. The slot stays null and the loop goes on
                // with the next dim.
                String key = getDimCodeByIndex(metaResource, i);
                // The bounds check keeps the logging step from failing again when the exception
                // came from a missing field.
                String badField = i < fields.length ? fields[i] : "";
                StringBuilder sb = Constants.getLocalStringBuilder();
                sb.append("CounterDeserializer str2Dims error ! destCode = ").append(metaResource.getDestCode()).append(", dimCode = ").append(key)
                .append(", metaDataType = ").append(getDataTypeStrByNum(metaResource, metaResource.getDimTypes()[i]))
                .append(", currentDataType = ").append(badField.getClass().getSimpleName())
                .append(", value = " + badField).append("; ");
                logger.error(sb.toString(), e);
            }
        }
        return dims;
    }

    private Object[] str2Counts(MetaCounterResourceEntity metaResource, String[] fields) {
        if (fields == null)
            return null;
        int arrLength = metaResource.getCountTypes().length;
        Object[] counts = new Object[arrLength];
        for (int i = 0; i < arrLength; i++) {
            try {
                // Count fields start right after the dims, so with three dims the first count is
                // read from fields[3].
                String field = fields[metaResource.getDimArrLength() + i];
                if (!"".equals(field)) {
                    // aggregation type 11: cardinalities are written with the "L*" prefix
                    if (metaResource.getCountAggrs()[i].getAggrType() == 11) {
                        // A prefixed value becomes the Long estimate, so "L*42" gives 42L, while
                        // an unprefixed one is kept as the raw String. This check runs before the
                        // type codes, so it takes precedence over them.
                        if (field.startsWith("L*")) {
                            counts[i] = Long.valueOf(field.substring("L*".length()));
                        } else {
                            counts[i] = field;
                        }
                    } else if (metaResource.getCountTypes()[i] == 2) {
                        counts[i] = Integer.valueOf(field);
                    } else if (metaResource.getCountTypes()[i] == 0) {
                        counts[i] = Long.valueOf(field);
                    } else if (metaResource.getCountTypes()[i] == 1) {
                        counts[i] = Double.valueOf(field);
                    } else if (metaResource.getCountTypes()[i] == 3) {
                        counts[i] = Float.valueOf(field);
                    } else {
                        counts[i] = field;
                    }
                }
            } catch (Exception e) {
                // As in str2Dims, a bad or missing count field is logged and left null and parsing
                // continues. The field index is recomputed because field is not in scope in the
                // catch block.
                String key = getCounterCodeByIndex(metaResource, i);
                int fieldIndex = metaResource.getDimArrLength() + i;
                String badField = fieldIndex < fields.length ? fields[fieldIndex] : "";
                StringBuilder sb = Constants.getLocalStringBuilder();
                sb.append("CounterDeserializer str2Counts error ! destCode = ").append(metaResource.getDestCode()).append(", counterCode = ").append(key)
                .append(", metaDataType = ").append(getDataTypeStrByNum(metaResource, metaResource.getCountTypes()[i]))
                .append(", currentDataType = ").append(badField.getClass().getSimpleName())
                .append(", value = " + badField).append("; ");
                logger.error(sb.toString(), e);
            }
        }
        return counts;
    }

    /**
     * Maps a dim position back to its code by scanning the dim index map. Returns the first
     * matching key in iteration order, or null when no entry has that position. Used only to label
     * error messages.
     */
    private String getDimCodeByIndex(MetaCounterResourceEntity metaResource, int i) {
        String code = null;

        Iterator<Map.Entry<String, Integer>> it = metaResource.getDimIndexMap().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            Integer value = entry.getValue();
            if (i == value.intValue()) {
                code = entry.getKey();
                break;
            }
        }
        return code;
    }

    /**
     * Same reverse lookup over the count index map, used to label count parse errors.
     */
    private String getCounterCodeByIndex(MetaCounterResourceEntity metaResource, int i) {
        String code = null;

        Iterator<Map.Entry<String, Integer>> it = metaResource.getCountIndexMap().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            Integer value = entry.getValue();
            if (i == value.intValue()) {
                code = entry.getKey();
                break;
            }
        }
        return code;
    }

    /**
     * Names a type code for log text. Code 4 is reported as String, and any code outside 0 to 4 as
     * Other.
     */
    private String getDataTypeStrByNum(MetaCounterResourceEntity metaResource, short i) {
        if (i == 2) {
            return "Integer";
        } else if (i == 0) {
            return "Long";
        } else if (i == 1) {
            return "Double";
        } else if (i == 3) {
            return "Float";
        } else if (i == 4) {
            return "String";
        } else {
            return "Other";
        }
    }
}
