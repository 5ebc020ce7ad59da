/*
 * Represents one parsed record: the raw line, its report time and an attribute array whose
 * positions come from a name-to-index map supplied from metadata. Attributes are written and read
 * either by name, which goes through the map, or directly by index, and typed getters cast the
 * stored object. toString lays attributes out in the order an output definition lists them, and
 * cloneXdr gives a copy with its own attribute array.
 */
package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.IXdr;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.entity.MetaCounterOutEntity;
import com.nokia.sai.stream.core.util.DateTimeUtil;
import com.nokia.sai.stream.core.util.HashUtil;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class XdrEntity extends SliceData implements IXdr {

    private static final long serialVersionUID = -7299524613813664865L;


    private static final AppLogger logger = AppLoggerFactory.getLogger(XdrEntity.class);

    /**
     * 原始行数据
     */
    private String srcLine;
    /**
     * 上报时间，原始数据中的reporttime
     */
    private long reportTime;

    /**
     * Must be sized to cover every index in nameIndexMap; it is not allocated here.
     */
    private Object[] attrs;

    // 通过metadata设置
    private Map<String, Integer> nameIndexMap;

    public Map<String, Integer> getNameIndexMap() {
        return nameIndexMap;
    }

    public void setNameIndexMap(Map<String, Integer> nameIndexMap) {
        this.nameIndexMap = nameIndexMap;
    }

    public String getSrcLine() {
        return srcLine;
    }

    public void setSrcLine(String srcLine) {
        this.srcLine = srcLine;
    }

    public Object[] getAttrs() {
        return attrs;
    }

    public void setAttrs(Object[] attrs) {
        this.attrs = attrs;
    }

    public long getReportTime() {
        return reportTime;
    }

    public void setReportTime(long reportTime) {
        this.reportTime = reportTime;
    }

    public void setReportTimeDate(Date reportTime) {
        // Stores the number produced by formatting the date with DateTimeUtil.long_minute_format,
        // which initSlice then rounds.
        this.reportTime = Long.parseLong(DateTimeUtil.long_minute_format.get().format(reportTime));
    }

    /**
     * A key missing from the map is logged together with the whole map, and returning the null
     * Integer then throws NullPointerException on unboxing, so callers only ever receive valid
     * indexes.
     */
    private int getAttrIndex(String key) {
        Integer index = nameIndexMap.get(key);
        if (index == null) {
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append("XdrEntity getAttrIndex from nameIndexMap is null, key = ").append(key)
                    .append("; nameIndexMap is [").append(nameIndexMap).append("]")
                    .append("; please check meta data config ...");
            logger.error(sb.toString());
        }
        return index;
    }

    /**
     * 增加XDR属性值,属性名根据输入的metadata确定下标
     *
     * @param key
     * @param value
     */
    public void addAttr(String key, Object value) {
        int index = getAttrIndex(key);
        attrs[index] = value;
    }

    public Object getAttr(int index) {
        return attrs[index];
    }

    public Object getAttr(String key) {
        int index = getAttrIndex(key);
        return attrs[index];
    }

    public String getAttr2String(String key) {
        Object attr = getAttr(key);
        if (attr != null) {
            return attr.toString();
        }
        return null;
    }

    public String getAttr2String(int key) {
        Object attr = attrs[key];
        if (attr != null) {
            return attr.toString();
        }
        return null;
    }

    public void debugAttr(int key) {
        Object attr = attrs[key];
        if (attr != null) {
            logger.info("debugAttr:" + attr);
        } else {
            logger.info("debugAttr:null");
        }
    }

    /**
     * The stored object must already be a Long; an Integer or String throws ClassCastException
     * rather than being converted.
     */
    public Long getAttr2Long(String key) {
        Object attr = getAttr(key);
        if (attr != null) {
            return (Long) attr;
        }
        return null;
    }

    public Long getAttr2Long(int key) {
        Object attr = attrs[key];
        if (attr != null) {
            return (Long) attr;
        }
        return null;
    }

    /**
     * Same rule as the Long getters: only a stored Double is returned.
     */
    public Double getAttr2Double(String key) {
        Object attr = getAttr(key);
        if (attr != null) {
            return (Double) attr;
        }
        return null;
    }

    public Double getAttr2Double(int key) {
        Object attr = attrs[key];
        if (attr != null) {
            return (Double) attr;
        }
        return null;
    }

    public Date getAttr2Date(String key) {
        Object attr = getAttr(key);
        if (attr != null) {
            return (Date) attr;
        }
        return null;
    }

    public Date getAttr2Date(int key) {
        Object attr = attrs[key];
        if (attr != null) {
            return (Date) attr;
        }
        return null;
    }


    @Override
    public String toString(MetaCounterOutEntity counterOutEntity, String splitChar, String lineChar, String nullCharReplace, NumberFormat decimalsDigitNumberFormat, boolean isDecimals, int decimalsDigit) {
        // Looks up each name in counterOutEntity's order, writes nullCharReplace for null values,
        // puts splitChar between fields and lineChar once at the end; order [a,b] with a=1,
        // b=null, ',' and '-' gives "1,-" followed by lineChar.
        StringBuilder sb = Constants.getLocalStringBuilder();
        List<String> attrOrderList = counterOutEntity.getAttrOrderList();
        int listSize = attrOrderList.size();
        for (int i = 0; i < listSize; i++) {
            String key = attrOrderList.get(i);
            Object value = getAttr(key);
            sb.append(value == null ? nullCharReplace : value);
            if (i < (listSize - 1)) {
                sb.append(splitChar);
            }
        }
        sb.append(lineChar);
        return sb.toString();
    }


    public XdrEntity cloneXdr() {
        try {
            // SliceData is Cloneable, so this shallow copy also carries srcLine, reportTime, the
            // slice fields and the same nameIndexMap.
            XdrEntity cloneXdr = (XdrEntity) super.clone();
            // A fresh array keeps writes on the clone from reaching this record, though the
            // element objects themselves are shared.
            int attrLen = attrs.length;
            Object[] newAttrs = new Object[attrLen];
            for (int i = 0; i < attrLen; i++) {
                newAttrs[i] = attrs[i];
            }
            cloneXdr.setAttrs(newAttrs);
            return cloneXdr;
        } catch (Exception e) {
            logger.error("XdrEntity cloneXdr error! ", e);
        }
        // Reached only after a failure has been logged, so callers must handle null.
        return null;
    }

    /**
     * Writes by position with no name lookup, so index must lie within attrs.
     */
    public void addCount(int index, Object value) {
        attrs[index] = value;
    }

    public void addCountHashValue(int index, Object value) {
        // Strings are replaced by their HashUtil.mixHash value; any other value, including null,
        // is stored unchanged.
        if (value instanceof String) {
            attrs[index] = HashUtil.mixHash((String) value);
        } else {
            attrs[index] = value;
        }
    }

}
