/*
 * Expands each record of a batch into several records by splitting chosen string attributes on
 * configured delimiters. setParams stores entries named "attribute-key" with the delimiter as
 * value. convert splits each named attribute present in a record. When an entry with key "1"
 * matched, its piece count sets how many copies are made, and copy i takes piece i of every split
 * attribute. Records without a matched key "1" pass through unchanged.
 */
package com.nokia.sai.stream.engine.converter;

import com.nokia.sai.stream.core.entity.BatchXdrEntity;
import com.nokia.sai.stream.core.entity.XdrEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.converter.BaseConverter;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSplitConverter extends BaseConverter {

    private static final AppLogger logger = AppLoggerFactory.getLogger(DataSplitConverter.class);
    /**
     * Parameter name to delimiter, filled by setParams; without setParams before convert, no entry
     * is ever split.
     */
    private Map<String, String> splitMap = new HashMap<>();
    /**
     * Per-record scratch maps, cleared at the start of each record: friSecMap holds split pieces
     * by attribute array index for writing into copies, and mainMap holds the same pieces by the
     * key after the last '-'.
     */
    private Map<Integer, String[]> friSecMap;
    private Map<String, String[]> mainMap;
    private List<XdrEntity> xdrNewList;
    private static final long serialVersionUID = 1L;


    @Override
    public void init() throws AppException {

        logger.info("DataSplitConverter init() start....");
        friSecMap = new HashMap<>();
        mainMap = new HashMap<>();
        xdrNewList = new ArrayList<>();


    }

    @Override
    public void prepare() throws AppException {

        logger.info("DataSplitConverter prepare() start....");

    }

    @Override
    public Object convert(Object data) {

        BatchXdrEntity batchXdr = (BatchXdrEntity) data;
        // A fresh list on every call, so records from an earlier batch never carry into this one.
        xdrNewList = new ArrayList<>();
        List<XdrEntity> xdrList = batchXdr.getXdrList();

        String dataSplitValue = null;
        String[] firstDataSplit = null;

        int dataIndex = 0;

        for (XdrEntity xdr : xdrList) {

            Map<String, Integer> xdrIndexNameMap = xdr.getNameIndexMap();
            friSecMap.clear();
            mainMap.clear();

            for (String paramName : splitMap.keySet()) {

                dataSplitValue = splitMap.get(paramName);
                // Each parameter name must contain '-', otherwise lastIndexOf gives -1 and
                // substring throws; for "apn-1" the attribute is "apn" and the key is "1".
                String name = paramName.substring(0, paramName.lastIndexOf("-"));
                String mainSplit = paramName.substring(paramName.lastIndexOf("-") + 1, paramName.length());

                // Attributes absent from this record's name index are skipped, so a record may
                // match only some entries.
                if (xdrIndexNameMap.containsKey(name)) {

                    dataIndex = xdrIndexNameMap.get(name);

                    String dataXdr = (String) xdr.getAttr(dataIndex);

                    String[] DataSplit = StringUtil.split(dataXdr, dataSplitValue);
                    friSecMap.put(dataIndex, DataSplit);
                    mainMap.put(mainSplit, DataSplit);
                }
            }

            // mainMap用于获取第一个字段的分隔值的个数
            if (mainMap.containsKey("1")) {

                firstDataSplit = mainMap.get("1");

                // A single piece keeps the record as it is; later records in the batch are still
                // expanded.
                if (firstDataSplit.length == 1) {

                    xdrNewList.add(xdr);
                    continue;
                }

                // Example: key "1" on "a;b;c" with ';' yields three copies; a second split
                // attribute holding "x;y" gives the copies x, y and then "" through the catch
                // below.
                for (int i = 0; i < firstDataSplit.length; i++) {

                    // Each copy starts from the original attrs, so unsplit attributes keep their
                    // values and the original array is left unchanged.
                    Object[] datas = xdr.getAttrs().clone();

                    for (int index : friSecMap.keySet()) {
                        try {
                            datas[index] = friSecMap.get(index)[i];
                        } catch (Exception e) {
                            datas[index] = "";
                        }
                    }

                    XdrEntity xdrNew = xdr.cloneXdr();
                    xdrNew.setAttrs(datas);
                    xdrNewList.add(xdrNew);
                    // Runs only when a record expands; the same list object then receives every
                    // later record, so setting it once is enough, and if nothing expands the batch
                    // keeps its original list, which holds the same records in order.
                    batchXdr.setXdrList(xdrNewList);
                }
            } else {

                // Without a key "1" match the record is kept unchanged.
                logger.error("No Fields found..");
                xdrNewList.add(xdr);
            }
        }

        return batchXdr;
    }

    @Override
    public void setParams(List<ParamDefConfig> params) {

        if (params == null || params.size() == 0) {
            return;
        }

        for (ParamDefConfig paramDefConfig : params) {
            String paramValue = paramDefConfig.getParamValue();
            String paramName = paramDefConfig.getParamName();

            // A repeated name overwrites the earlier delimiter.
            splitMap.put(paramName, paramValue);
        }
    }

}
