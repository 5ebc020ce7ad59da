/*
 * Turns each incoming counter into one KPI entity per KPI table it maps to. init groups the
 * configured counter-to-KPI-table mappings by source counter, and for each pair it obtains two
 * pieces of generated method text: a mapping part that copies dims and counts, and a calculate
 * part made of KPI formulas. With online rule update these texts are built from metadata and saved
 * under kpiFormulaCache; otherwise they are read back from those files. prepare makes a formula
 * for every pair, and execute builds a fresh formula entity and copy function per pair for each
 * counter.
 */
package com.nokia.sai.stream.exchange.unit;

import com.nokia.sai.stream.core.config.biz.exchange.CounterKpiInfo;
import com.nokia.sai.stream.core.config.biz.exchange.CounterKpiMappingConfig;
import com.nokia.sai.stream.core.config.biz.exchange.CounterKpiMappingConfigParser;
import com.nokia.sai.stream.core.config.biz.exchange.ExchangeMappingConfig;
import com.nokia.sai.stream.core.config.biz.exchange.ExchangeMappingConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.entity.AbsCopyFunction;
import com.nokia.sai.stream.core.entity.AbsKpiEntityFormula;
import com.nokia.sai.stream.core.entity.CounterEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.unit.FlatUnit;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.interfaces.service.MetaService;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.entity.MetaCounter2KpiEntity;
import com.nokia.sai.stream.core.metadata.entity.MetaCounterExchangeEntity;
import com.nokia.sai.stream.core.metadata.service.MetaServiceImpl;
import com.nokia.sai.stream.core.util.EntityNameCreater;
import com.nokia.sai.stream.core.util.StateUtil;
import com.nokia.sai.stream.exchange.service.KpiEntityFormulaMaker;
import com.nokia.sai.stream.exchange.service.MakeAbsCopyFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counter to Kpi Unit
 */
public class ExchangeUnit extends FlatUnit {

    private static final long serialVersionUID = -6401698645375868496L;

    private static final AppLogger logger = AppLoggerFactory.getLogger(ExchangeUnit.class);

    /**
     * Keyed by generated counter class name, with one entry per KPI table the counter maps to.
     * init replaces any map set through the setter.
     */
    private Map<String, List<CounterKpiInfo>> counterKpiInfoMap;

    public void setCounterKpiInfoMap(Map<String, List<CounterKpiInfo>> counterKpiInfoMap) {
        this.counterKpiInfoMap = counterKpiInfoMap;
    }

    @Override
    public void init() throws AppException {

        ExchangeMappingConfig exchangeMappingConfig = ExchangeMappingConfigParser.getInstance().getConfig();
        // Decides whether method text is built from metadata now or read from files saved by an
        // earlier online run.
        boolean isUpdateRuleOnline = exchangeMappingConfig.isUpdateRuleOnline();

        List<CounterKpiMappingConfig> CounterKpiMappingConfigList = CounterKpiMappingConfigParser.getInstance().getConfig();
        // Maps each source counter to its KPI tables in config order. A counter listed twice for
        // the same table gets two entries.
        Map<String, List<String>> counterFtableMap = new HashMap<String, List<String>>();

        for (CounterKpiMappingConfig counterKpiMappingConfig : CounterKpiMappingConfigList) {
            String srcCounter = counterKpiMappingConfig.getSrcCounter();
            // Creates the table list the first time a source counter is seen.
            if (!counterFtableMap.containsKey(srcCounter)) {
                counterFtableMap.put(srcCounter, new ArrayList<String>());
            }
            counterFtableMap.get(srcCounter).add(counterKpiMappingConfig.getDescKpiTable());
        }

        counterKpiInfoMap = new HashMap<String, List<CounterKpiInfo>>();

        for (String srcCounter : counterFtableMap.keySet()) {
            // Keyed by the class name built from the source counter, so execute can find it from a
            // counter's runtime class.
            String counterName = EntityNameCreater.createrCounterName(srcCounter);
            counterKpiInfoMap.put(counterName, new ArrayList<CounterKpiInfo>());
            List<String> ftableList = counterFtableMap.get(srcCounter);

            if (isUpdateRuleOnline) {// 在线更新
                // Fetched once per source counter, covering all of its tables.
                List<MetaCounterExchangeEntity> counterExchangeEntityList = this.getMetaCounterExchangeEntityList(srcCounter, ftableList);

                Map<String, MetaCounterExchangeEntity> counterExchangeEntityMap = new HashMap<String, MetaCounterExchangeEntity>();
                for (MetaCounterExchangeEntity counterExchangeEntity : counterExchangeEntityList) {
                    // Indexed by table name; if metadata returns two entries for one table, the
                    // later one wins.
                    counterExchangeEntityMap.put(counterExchangeEntity.getfTableName(), counterExchangeEntity);
                }
                // One CounterKpiInfo per table, in the table order from config.
                for (String ftable : ftableList) {
                    CounterKpiInfo counterKpiInfo = new CounterKpiInfo(srcCounter, ftable);
                    // The builders read the metadata entry directly, so each table in ftableList
                    // needs a matching entry.
                    counterKpiInfo.setCounterKpiMappingMethodString(this.getCounterKpiMappingMethodString(srcCounter, ftable, counterExchangeEntityMap.get(ftable)));
                    counterKpiInfo.setCalculateMethodString(this.getCalculateMethodString(srcCounter, ftable, counterExchangeEntityMap.get(ftable)));
                    counterKpiInfoMap.get(counterName).add(counterKpiInfo);
                }
            } else {// 不在线更新
                // Reads the text from kpiFormulaCache files, so a missing file fails init with an
                // AppException.
                for (String ftable : ftableList) {
                    CounterKpiInfo counterKpiInfo = new CounterKpiInfo(srcCounter, ftable);
                    counterKpiInfo.setCounterKpiMappingMethodString(this.getCounterKpiMappingMethodString(srcCounter, ftable));
                    counterKpiInfo.setCalculateMethodString(this.getCalculateMethodString(srcCounter, ftable));
                    counterKpiInfoMap.get(counterName).add(counterKpiInfo);
                }
            }

        }

    }

    /**
     * Makes the KPI formula for every counter/KPI mapping built in init.
     */
    @Override
    public void prepare() throws AppException {
        for (List<CounterKpiInfo> counterKpiInfos : counterKpiInfoMap.values()) {
            for (CounterKpiInfo counterKpiInfo : counterKpiInfos) {
                KpiEntityFormulaMaker.makeKpiFormula(counterKpiInfo);
            }
        }
        // Set only after every formula has been made; if one throws, the flag stays unset.
        StateUtil.set("ExchangePrepared", true);
    }

    @Override
    public Collection<?> execute(Object data) {
        List<CounterEntity> result = new ArrayList<CounterEntity>();
        try {

            CounterEntity counter = (CounterEntity) data;
            // Counter classes with no mapping produce an empty list.
            List<CounterKpiInfo> CounterKpiInfoList = counterKpiInfoMap.get(counter.getClass().getName());
            if (CounterKpiInfoList == null) {
                return result;
            }
            for (CounterKpiInfo counterKpiInfo : CounterKpiInfoList) {
                // A new formula entity is made per mapping and per counter, so the results do not
                // share state.
                AbsKpiEntityFormula kpiEntityFormula = (AbsKpiEntityFormula) KpiEntityFormulaMaker.makeKpiFormula(counterKpiInfo);
                AbsCopyFunction copyFunction = MakeAbsCopyFunction.makeCopyFunction(counterKpiInfo);
                kpiEntityFormula.setCopyFunction(copyFunction);
                kpiEntityFormula.counterKpiMapping(counter);
                result.add(kpiEntityFormula);
            }
        } catch (Exception e) {
            logger.error("Exchange Exception", e);
        }
        return result;
    }

    /**
     * Offline variant: returns the text that the online variant below saved for this counter and
     * table.
     */
    private String getCounterKpiMappingMethodString(String srcCounter, String fTable) throws AppException {
        return readCache(new File("kpiFormulaCache/counterKpiMapping/" + srcCounter + "-" + fTable + ".formula"));
    }

    /**
     * Builds one statement per line. Dims become copyTimeDim with the slice type or copyDim, and
     * counts become copyCount; for a plain dim with counter index 2 and KPI index 5 the line is
     * this.copyDim(2, 5, counterEntity);. Entries with counter index -1 are skipped, and so are
     * calculated counts, which go to the calculate text instead.
     */
    private String getCounterKpiMappingMethodString(String srcCounter, String fTable, MetaCounterExchangeEntity counterExchangeEntity) throws AppException {
        // Paths are relative to the working directory.
        File counterKpiMappingDir = new File("kpiFormulaCache/counterKpiMapping/");
        if (!counterKpiMappingDir.exists()) {
            if (!counterKpiMappingDir.mkdirs()) {
                logger.error("./kpiFormulaCache/counterKpiMapping/ mkdir error!");
                throw new AppException("./kpiFormulaCache/counterKpiMapping/ mkdir error!");
            }
        }
        StringBuilder sb = Constants.getLocalStringBuilder();
        for (MetaCounter2KpiEntity counter2KpiEntity : counterExchangeEntity.getDimExchangeList()) {
            if (counter2KpiEntity.getCountArrIndex() == -1) {
                continue;
            }
            if (counter2KpiEntity.isSliceTime()) {
                sb.append("this.copyTimeDim(").append(counter2KpiEntity.getCountArrIndex()).append(", ").append(counter2KpiEntity.getKpiArrIndex()).append(", counterEntity").append(", \"")
                    .append(counterExchangeEntity.getSliceType()).append("\");").append("\n");
            } else {
                sb.append("this.copyDim(").append(counter2KpiEntity.getCountArrIndex()).append(", ").append(counter2KpiEntity.getKpiArrIndex()).append(", counterEntity").append(");").append("\n");
            }
        }
        for (MetaCounter2KpiEntity counter2KpiEntity : counterExchangeEntity.getCountExchangeList()) {
            if ((counter2KpiEntity.getCountArrIndex() == -1) || counter2KpiEntity.isCalc()) {
                continue;
            }
            sb.append("this.copyCount(").append(counter2KpiEntity.getCountArrIndex()).append(", ").append(counter2KpiEntity.getKpiArrIndex()).append(", counterEntity").append(");").append("\n");
        }
        String counterKpiMapping = sb.toString();
        // Saved as srcCounter-fTable.formula so that a later offline start can read the same text.
        writeCache(new File("kpiFormulaCache/counterKpiMapping/" + srcCounter + "-" + fTable + ".formula"), counterKpiMapping);
        return sb.toString();
    }

    private String getCalculateMethodString(String srcCounter, String fTable) throws AppException {
        return readCache(new File("kpiFormulaCache/calculate/" + srcCounter + "-" + fTable + ".formula"));
    }

    /**
     * Joins the formulas of the calculated entries, one per line, in the order getSortCalcKpiList
     * returns them. Entries that are not calculated add nothing.
     */
    private String getCalculateMethodString(String srcCounter, String fTable, MetaCounterExchangeEntity counterExchangeEntity) throws AppException {
        File calculateDir = new File("kpiFormulaCache/calculate/");
        if (!calculateDir.exists()) {
            if (!calculateDir.mkdirs()) {
                logger.error("./kpiFormulaCache/calculate/ mkdir error!");
                throw new AppException("./kpiFormulaCache/calculate/ mkdir error!");
            }
        }
        StringBuilder sb = Constants.getLocalStringBuilder();
        for (MetaCounter2KpiEntity counter2KpiEntity : counterExchangeEntity.getSortCalcKpiList()) {
            if (counter2KpiEntity.isCalc()) {
                sb.append(counter2KpiEntity.getFormula()).append("\n");
            }
        }
        String calculate = sb.toString();
        writeCache(new File("kpiFormulaCache/calculate/" + srcCounter + "-" + fTable + ".formula"), calculate);
        return sb.toString();
    }

    /**
     * Overwrites the file with the text as UTF-8. Write and close failures both surface as
     * AppException.
     */
    private void writeCache(File file, String cache) throws AppException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(cache.getBytes("utf-8"));
        } catch (IOException e) {
            throw new AppException("writeCache error!", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    throw new AppException("writeCache error!", e);
                }
            }
        }
    }

    /**
     * Reads the file into a buffer sized from its length and decodes it as UTF-8. Any IOException,
     * including a missing file, becomes an AppException.
     */
    private String readCache(File file) throws AppException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] cache = new byte[(int) file.length()];
            fis.read(cache);
            return new String(cache, "utf-8");
        } catch (IOException e) {
            throw new AppException("writeCache error!", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    throw new AppException("writeCache error!", e);
                }
            }
        }
    }

    private List<MetaCounterExchangeEntity> getMetaCounterExchangeEntityList(String destCode, List<String> fTableNameList) throws AppException {
        // A new metadata service is created on each call.
        MetaService metaService = new MetaServiceImpl();

        List<MetaCounterExchangeEntity> counterExchangeEntityList = metaService.getCounter2ExchangeInfo(destCode, fTableNameList);

        return counterExchangeEntityList;
    }

    /**
     * Builds a fixed metadata entry for one table with slice type "H". It has three dims mapping
     * counter indexes 0, 1 and 2 to the same KPI indexes, two counts mapping 0 and 1, and a
     * calculated count whose formula sets count 3 to the sum of counts 0 and 1. Passed to the
     * builders above, the calculated count adds only that formula line to the calculate text and
     * nothing to the mapping text.
     */
    private List<MetaCounterExchangeEntity> testCounterExchange4SBone(String destCode, List<String> fTableNameList) {
        List<MetaCounterExchangeEntity> counterExchangeEntityList = new ArrayList<MetaCounterExchangeEntity>();

        MetaCounterExchangeEntity counterExchangeEntity = new MetaCounterExchangeEntity();

        counterExchangeEntityList.add(counterExchangeEntity);

        counterExchangeEntity.setfTableName("F_LTE_SOCII_HTTP_CELL_15M_H");
        counterExchangeEntity.setSliceType("H");

        List<MetaCounter2KpiEntity> dimList = new ArrayList<MetaCounter2KpiEntity>();
        List<MetaCounter2KpiEntity> countList = new ArrayList<MetaCounter2KpiEntity>();

        counterExchangeEntity.setCountExchangeList(countList);
        counterExchangeEntity.setDimExchangeList(dimList);

        MetaCounter2KpiEntity dim0 = new MetaCounter2KpiEntity();
        MetaCounter2KpiEntity dim1 = new MetaCounter2KpiEntity();
        MetaCounter2KpiEntity dim2 = new MetaCounter2KpiEntity();

        dimList.add(dim0);
        dimList.add(dim1);
        dimList.add(dim2);

        dim0.setCountArrIndex(0);
        dim0.setKpiArrIndex(0);
        dim1.setCountArrIndex(1);
        dim1.setKpiArrIndex(1);
        dim2.setCountArrIndex(2);
        dim2.setKpiArrIndex(2);

        MetaCounter2KpiEntity count0 = new MetaCounter2KpiEntity();
        MetaCounter2KpiEntity count1 = new MetaCounter2KpiEntity();
        MetaCounter2KpiEntity count2 = new MetaCounter2KpiEntity();

        countList.add(count0);
        countList.add(count1);
        countList.add(count2);

        count0.setCountArrIndex(0);
        count0.setKpiArrIndex(0);
        count1.setCountArrIndex(1);
        count1.setKpiArrIndex(1);

        String aggCount = "setCountValue(3, getCountIntValue(0) + getCountIntValue(1), \"S\");";

        count2.setCalc(true);
        count2.setFormula(aggCount);

        return counterExchangeEntityList;
    }

}
