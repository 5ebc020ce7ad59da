/*
 * Expands each record of a batch into several records by splitting configured string attributes on
 * one shared delimiter. setParams stores every parameter: the one named "dataSprit" holds the
 * delimiter, and each other one maps a key to an attribute name. convert splits each named
 * attribute found in a record. If the entry keyed "1" matched, its piece count sets how many
 * copies are made, with copy i taking piece i of each split attribute; other records pass through
 * unchanged.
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

public class DataSpritConverter extends BaseConverter {

    private static final AppLogger logger = AppLoggerFactory.getLogger(DataSpritConverter.class);
    /**
     * Holds the "dataSprit" delimiter plus key-to-attribute-name entries; setParams must fill it
     * before convert.
     */
    private Map<String,String> spritMap = new HashMap<>();
    /**
     * Per-record scratch maps, cleared for each record: pieces by attribute array index for
     * writing copies, and pieces by parameter key for finding key "1".
     */
    private Map<Integer, String[]> friSecMap;
    private Map<String, String[]> mainMap;
    private List<XdrEntity> xdrNewList;
    private static final long serialVersionUID = 1L;


    @Override
    public void init() throws AppException
    {

        logger.info("DataSpritConverter init() start....");
        friSecMap = new HashMap<>();
        mainMap = new HashMap<>();
        xdrNewList = new ArrayList<>();


    }

    @Override
    public void prepare() throws AppException
    {

        logger.info("DataSpritConverter prepare() start....");

    }
    @Override
    public Object convert(Object data) {

        BatchXdrEntity batchXdr = (BatchXdrEntity)data;
        xdrNewList = new ArrayList<>();
        List<XdrEntity> xdrList = batchXdr.getXdrList();

        // The delimiter is read before the loop, so it is known whatever order the HashMap yields
        // keys in; with no "dataSprit" entry it stays null.
        String dataSpritValue = spritMap.get("dataSprit");
        String[] firstDataSprit = null;

        int dataIndex = 0;

        for (XdrEntity xdr : xdrList) {

            Map<String, Integer> xdrIndexNameMap = xdr.getNameIndexMap();
            friSecMap.clear();
            mainMap.clear();

            for (String paramName : spritMap.keySet()) {

                // The delimiter entry is not an attribute mapping, so it never takes part in
                // splitting.
                if (paramName.equals("dataSprit")) {

                    dataSpritValue = spritMap.get(paramName);
                    continue;
                }


                String value = spritMap.get(paramName);

                // Here the parameter value is the attribute name and the parameter name is the
                // key, unlike DataSplitConverter, which packs both into the name.
                if (xdrIndexNameMap.containsKey(value)) {

                    dataIndex = xdrIndexNameMap.get(value);

                    String dataXdr = (String) xdr.getAttr(dataIndex);

                    String [] DataSprit = StringUtil.split(dataXdr, dataSpritValue);
                    friSecMap.put(dataIndex,DataSprit);
                    mainMap.put(paramName, DataSprit);
                }
            }

            // mainMap用于获取第一个字段的分隔值的个数
            if (mainMap.containsKey("1")) {

                firstDataSprit = mainMap.get("1");

                // A single piece keeps the record as it is.
                if (firstDataSprit.length == 1) {

                    xdrNewList.add(xdr);
                    continue;
                }

                // Example: entries "1"->"imsi" and "2"->"apn", with imsi "a,b" and apn "x" split
                // on ',', give two copies: (a, x) and (b, "").
                for (int i = 0; i < firstDataSprit.length; i++) {

                    Object[] datas = xdr.getAttrs().clone();

                    for (int index : friSecMap.keySet()) {
                        try {
                            // An attribute with fewer pieces than the key "1" attribute runs out
                            // of range and gets an empty string.
                            datas[index] = friSecMap.get(index)[i];
                        } catch (Exception e) {
                            datas[index] = "";
                        }
                    }

                    XdrEntity xdrNew = xdr.cloneXdr();
                    xdrNew.setAttrs(datas);
                    xdrNewList.add(xdrNew);
                    // Runs only when a record expands; later records go into the same list object,
                    // and if nothing expands the batch keeps its original list with the same
                    // records.
                    batchXdr.setXdrList(xdrNewList);
                }
            } else {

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

            // A repeated name overwrites the earlier value.
            spritMap.put(paramName,paramValue);
        }
    }

}
