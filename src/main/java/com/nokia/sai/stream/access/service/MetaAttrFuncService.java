/*
 * Turns each DataFileEntity into a MetaAttrFuncEntity and appends it to the list for its service
 * name in the injected attrFuncMap, then returns that same map. The function string picks the
 * handling. "NOMETA" adds the entity as is. "KEY" attaches a key oid found for the matching type-5
 * attribute. "ODM" attaches the ODM oid and column for the matching type-4 attribute. Any other
 * value is loaded as a DataFilterAdapter class. Database lookups go through one NormalDBOperator
 * per call.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.entity.MetaAttrFuncEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.entity.DataFileEntity;
import com.nokia.sai.stream.core.metadata.entity.DataSourceAttrEntity;
import com.nokia.sai.stream.core.metadata.entity.DatasourceOdmMap;
import com.nokia.sai.stream.core.interfaces.service.DataFilterAdapter;
import com.jalrorio.bighead.roe.meta.webservice.entity.WebServiceEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MetaAttrFuncService {
    private static final AppLogger logger = AppLoggerFactory.getLogger(MetaAttrFuncService.class);
    /**
     * Source attributes keyed by service name; a service with no entry skips the KEY and ODM
     * lookups.
     */
    private HashMap<String, List<DataSourceAttrEntity>> dataSourceAttrMap;
    /**
     * Shared result map; repeated calls keep appending, so entries from earlier calls stay.
     */
    private HashMap<String, List<MetaAttrFuncEntity>> attrFuncMap;
    private WebServiceEntity webServiceE;

    public MetaAttrFuncService(HashMap<String, List<DataSourceAttrEntity>> dataSourceAttrMap,
                               HashMap<String, List<MetaAttrFuncEntity>> attrFuncMap, WebServiceEntity webServiceE){
        this.dataSourceAttrMap = dataSourceAttrMap;
        this.attrFuncMap = attrFuncMap;
        this.webServiceE = webServiceE;
    }
    public HashMap<String, List<MetaAttrFuncEntity>> getMetaAttrFuncBySql(List<DataFileEntity> dataFiles)
            throws AppException
    {
        DataFilterAdapter adapter;
        String adapterString;
        String extPars,serviceName;
        NormalDBOperator normalDBOperator = new NormalDBOperator();
        for(DataFileEntity dataFile : dataFiles)
        {
            logger.info(dataFile.getServiceName()+" "+ dataFile.getColumnY()+" "+ dataFile.getFunction());
            serviceName = dataFile.getServiceName();
            // The list is created lazily so that entries of one service collect in the order of
            // dataFiles.
            if(!attrFuncMap.containsKey(serviceName))
            {
                attrFuncMap.put(serviceName, new ArrayList<MetaAttrFuncEntity>());
            }
            List<MetaAttrFuncEntity> array = attrFuncMap.get(serviceName);
            MetaAttrFuncEntity attrFunctionE = new MetaAttrFuncEntity();
            attrFunctionE.setColumnX(dataFile.getColumnX());
            attrFunctionE.setColumnY(dataFile.getColumnY());
            attrFunctionE.setFunction(dataFile.getFunction());
            attrFunctionE.setExtPars(dataFile.getExtPars());

            adapterString = attrFunctionE.getFunction();//适配器
            extPars = dataFile.getExtPars();//扩展参数
            List<DataSourceAttrEntity> dataSourceAttrList = dataSourceAttrMap.get(serviceName);
            // Switching on a null function string throws NullPointerException before any branch
            // runs.
            switch (adapterString)
            {
                case "NOMETA":
                    array.add(attrFunctionE);
                    logger.info("serviceName:"+serviceName+" adpter:"+adapterString);
                    break;
                case "KEY":
                    if(dataSourceAttrList != null){
                        int n = dataSourceAttrList.size();
                        for(int i=0;i<n;i++){
                            DataSourceAttrEntity dataSourceAttrE = dataSourceAttrList.get(i);
                            // An attribute matches when its field type is 5 and its field number
                            // equals the entity's columnY.
                            if(dataSourceAttrE.getFieldType() == 5
                                 &&attrFunctionE.getColumnY() == dataSourceAttrE.getFieldNumber()){
                                logger.info("KEY:"+serviceName+" "+dataSourceAttrE.getFieldNumber()+" "+dataSourceAttrE.getFieldType()+" "+dataSourceAttrE.getOid());
                                List<String> keyOids = normalDBOperator.getMetaDataSourceKeyMapOid(dataSourceAttrE.getOid());
                                if(keyOids != null && keyOids.size() > 0){
                                    // Only the first key oid returned is used; when none is found,
                                    // keyOid stays unset but the entity is still added.
                                    attrFunctionE.setKeyOid(keyOids.get(0));
                                }else {
                                    logger.error("serviceName:"+serviceName+" adpter:"+adapterString+" getMetaDataSourceKeyMapOid is null,dataSoureAttrOid:"+dataSourceAttrE.getOid());
                                }
                                // This break leaves the attribute loop only, ending the search at
                                // the first matching attribute.
                                break;
                            }
                        }
                    }
                    array.add(attrFunctionE);
                    logger.info("KEY DETAIL:"+serviceName+" keyOid:"+attrFunctionE.getKeyOid());
                    break;
                case "ODM":
                    //需查询odm，告诉下游字段位置信息
                    if(dataSourceAttrList != null) {
                        int n = dataSourceAttrList.size();
                        long metaOdmOid,metaOdmCol;
                        for (int i = 0; i < n; i++) {
                            DataSourceAttrEntity dataSourceAttrE = dataSourceAttrList.get(i);
                            if (dataSourceAttrE.getFieldType() == 4
                                && attrFunctionE.getColumnY() == dataSourceAttrE.getFieldNumber()) {
                                logger.info("ODM:"+serviceName+" "+dataSourceAttrE.getFieldNumber()+" "+dataSourceAttrE.getFieldType()+" "+dataSourceAttrE.getOid());
                                List<DatasourceOdmMap> metaSourceOdmList = normalDBOperator.getMetaDatasourceOdmMap(dataSourceAttrE.getOid());
                                // Unlike KEY, the loop stops only after a successful lookup; a
                                // matching attribute without a mapping lets the scan go on to
                                // later attributes.
                                if(metaSourceOdmList != null && metaSourceOdmList.size() > 0) {
                                    DatasourceOdmMap metaSourceOdm = metaSourceOdmList.get(0);
                                    metaOdmCol = metaSourceOdm.getOdmColIndex();
                                    metaOdmOid = metaSourceOdm.getDatasourceOdmOid();
                                    logger.info("ODM DETAIL:"+serviceName+" "+metaOdmCol+" "+metaOdmOid);
                                    attrFunctionE.setOdmOid(String.valueOf(metaOdmOid));
                                    // The long column index goes through its text form to int; a
                                    // value outside int range, such as 3000000000, throws
                                    // NumberFormatException out of this method.
                                    attrFunctionE.setOdmCol(Integer.parseInt(String.valueOf(metaOdmCol)));
                                    break;
                                } else {
                                    logger.error("serviceName:"+serviceName+" adpter:"+adapterString+" getMetaDataSourceKeyMapOid is null,dataSoureAttrOid:"+dataSourceAttrE.getOid());
                                }
                            }
                        }
                    }
                    array.add(attrFunctionE);
                    break;
                default:
                    //1.定位类(实例)
                    try {
                        // adapterString must be a fully qualified class name with a public no-arg
                        // constructor. Any failure here, including in init, aborts the whole call
                        // via AppException, and entries added earlier remain in attrFuncMap.
                        adapter = (DataFilterAdapter)Class.forName(adapterString).newInstance();
                        //2.初始化参数
                        adapter.init(extPars);
                        if(adapter.isWsFlag()){
                            adapter.setWebServiceEntity(webServiceE);
                        }
                        //3.设置索引号
                        if(adapter.isIndexsFlag()){
                            // If no index numbers are found, the failure is only logged; the
                            // adapter is still attached without indexes.
                            int[] extIndexSubs = normalDBOperator.getExcounterSubNums(serviceName,extPars);
                            if(extIndexSubs == null)
                            {
                                logger.error("serviceName:"+serviceName+" adpter:"+adapterString+",excounter:"+extPars+" getExcounterSubNums is null!");
                            }else{
                                adapter.setIndexs(extIndexSubs);
                                logger.info("serviceName:"+serviceName+" adpter:"+adapterString+",excounter:"+extPars+" getExcounterSubNums's size :"+extIndexSubs.length);
                            }
                        }else {
                            logger.info("serviceName:"+serviceName+" adpter:"+adapterString);
                        }
                    }catch (Exception e){
                        throw new AppException(adapterString+ " cast to DataFilterAdapter error!", e);
                    }

                    // Only this branch sets an adapter; the NOMETA, KEY and ODM entities carry
                    // none.
                    attrFunctionE.setAdapter(adapter);
                    array.add(attrFunctionE);
                    break;
            }//end switch
        }
        logger.info("dataSourceAttrFunc config ok");
        return attrFuncMap;
    }
}
