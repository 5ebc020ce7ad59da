/*
 * Writes a CounterEntity as one line of text. It uses either the "sliceTime|dims`^counts" form
 * that CounterDeserializer reads back or, through writeObjectDefine, plain columns joined by a
 * configured separator. setOutputConfigs must be called before writeObject, which looks up the
 * null replacement by the counter's class name.
 */
package com.nokia.sai.stream.core.shuffle;

import com.clearspring.analytics.stream.cardinality.ICardinality;
import com.nokia.sai.stream.core.config.biz.outputer.FileOutputerConfig;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.interfaces.ISerializer;

import java.util.Map;

public class CounterSerializer implements ISerializer<CounterEntity> {

    /**
     * Keyed by counter class name; writeObject needs an entry for the class of every counter it
     * writes.
     */
    private Map<String, FileOutputerConfig> outputConfigs;

    public void setOutputConfigs(Map<String, FileOutputerConfig> outputConfigs) {
        this.outputConfigs = outputConfigs;
    }

    @Override
    public String writeObject(CounterEntity counter) {
        if (counter == null) {
            return null;
        }
        String className = counter.getClass().getName();
        StringBuilder sb = Constants.getLocalStringBuilder();
        // Example: slice time 900, dims ["eth0", null] and counts [5, null] with null replacement
        // "N" give "900|eth0`^`^5`^N".
        sb.append(counter.getSliceTime()).append("|");
        dims2Str(sb, counter.getDims());
        String nullCharReplace = outputConfigs.get(className).getNullCharReplace();
        counts2Str(sb, counter.getCounts(), nullCharReplace);
        return sb.toString();
    }
    
    
    /**
     * Writes no slice time prefix. restoreSliceTime2Dims runs before the dims are read, so its
     * effect on them appears in the output. Null values become empty columns here, with no
     * replacement.
     */
    public String writeObjectDefine(CounterEntity counter,FileOutputerConfig output) {
        if (counter == null) {
            return null;
        }
        StringBuilder sb = Constants.getLocalStringBuilder();
        counter.restoreSliceTime2Dims();
        dims2StrDefine(sb, counter.getDims(),output.getKafkaColSplitChar());
        counts2StrDefine(sb, counter.getCounts(), output.getKafkaColSplitChar());
        return sb.toString();
    }
    
    

    private StringBuilder counts2StrDefine(StringBuilder sb, Object[] counts, String kafkaColSplitChar) {
        if (counts == null) {
            return sb;
        }
        int i=0;
        int len = counts.length;
        for (Object value : counts) {
            if (value != null) {
                sb.append(value);
            } 
            if (i<len-1) sb.append(kafkaColSplitChar);
            i++;
        }
        return sb;
    }

    private StringBuilder dims2StrDefine(StringBuilder sb, Object[] dims, String kafkaColSplitChar) {
        if (dims == null) {
            return sb;
        }
        for (Object value : dims) {
            if (value != null) {
                sb.append(value);
            }
            // Every dim, including the last, is followed by the separator, which also divides the
            // last dim from the first count.
            sb.append(kafkaColSplitChar);
        }
        return sb;
    }
    
    

    private StringBuilder dims2Str(StringBuilder sb, Object[] dims) {
        if (dims == null) {
            return sb;
        }
        for (Object value : dims) {
            if (value != null) {
                sb.append(value);
            }
            // The trailing separator after the last dim lets the reader find the first count at
            // index dimArrLength.
            sb.append("`^");
        }
        return sb;
    }

    private StringBuilder counts2Str(StringBuilder sb, Object[] counts, String nullCharReplace) {
        if (counts == null) {
            return sb;
        }
        int i=0;
        int len = counts.length;
        for (Object value : counts) {
            if (value != null) {
                // cardinality estimators are written as "L*" followed by their estimate
                if (value instanceof ICardinality) {
                    value = "L*" + ((ICardinality) value).cardinality();
                }
                sb.append(value);
            } else if (nullCharReplace != null) {
                sb.append(nullCharReplace);
            }
            // Counts are joined without a trailing separator, so the line ends with the last
            // count.
            if(i<len-1)sb.append("`^");
            i++;
        }
        return sb;
    }

}
