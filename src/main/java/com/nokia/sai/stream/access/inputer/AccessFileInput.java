/*
 * Starts file collection for one service. init reads the serviceName parameter, fetches the
 * datasource metadata for that code, takes the service's input configuration from the access
 * business config, and reads the statistics.info.log flag. open starts work only when some
 * returned datasource code, trimmed, equals serviceName. It then starts a SendSortResultThread and
 * a ScanFileThread, both given the same FileSortedMap, and registers each as a message handler.
 * init must run before open, because open reads inputConfig and the metadata list.
 */
package com.nokia.sai.stream.access.inputer;

import com.nokia.sai.stream.access.entity.AccessFileEntity;
import com.nokia.sai.stream.access.util.FileSortedMap;
import com.nokia.sai.stream.core.config.biz.access.AccessConfigParser;
import com.nokia.sai.stream.core.config.biz.access.InputEntity;
import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.inputer.IInputer;
import com.nokia.sai.stream.core.framework.message.MessageService;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.metadata.MetaDataResource;
import com.nokia.sai.stream.core.metadata.entity.MetaDatasourceEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccessFileInput implements IInputer {

    private static final AppLogger logger = AppLoggerFactory.getLogger(AccessFileInput.class);
    private static final long serialVersionUID = 6994386216621229201L;
    private List<IGrouping> groupings;
    private List<ParamDefConfig> params;
    protected volatile int msgType = 0;
    private String serviceName;
    private boolean startFlag = false;
    private List<MetaDatasourceEntity> list;
    private InputEntity inputConfig;
    /**
     * This map is the only state the two threads in open share: the scan thread gets it with the
     * input config, and the send thread gets it with the groupings. The reference is never
     * reassigned in this class.
     */
    private volatile FileSortedMap<String, AccessFileEntity> afSortedMap = new FileSortedMap<String, AccessFileEntity>();

    private boolean statistics_info_log = false;

    public AccessFileInput() {
    }

    public void open() throws AppException {
        logger.info("AccessFileInput open");
        /*
         * 只有元数据中存在与serviceName相同的datasourceCode时才启动采集
         */
        if (list != null && list.size() > 0) {
            for (MetaDatasourceEntity datasourceEntity : list) {
                // Only the datasource code is trimmed, so a serviceName with surrounding spaces
                // cannot match. The loop goes on after a match, which only sets the flag again.
                if (datasourceEntity.getDatasourceCode().trim().equals(serviceName)) {
                    startFlag = true;
                }
            }
        }


        // When no datasource matched, open returns without starting a thread and without logging.
        if (startFlag) {
            SendSortResultThread sendSortResultThread = new SendSortResultThread(inputConfig, groupings, afSortedMap);
            Thread t1 = new Thread(sendSortResultThread, "SendSortResultThread-" + inputConfig.getServiceName());
            t1.start();
            MessageService.getInstance().addMessageHandler(sendSortResultThread);
            ScanFileThread scanThread = new ScanFileThread(inputConfig, afSortedMap, statistics_info_log);
            Thread t2 = new Thread(scanThread, "ScanFileThread-" + inputConfig.getServiceName());
            t2.start();
            MessageService.getInstance().addMessageHandler(scanThread);
        }
    }

    public void close() throws AppException {
    }

    public void setGroupings(List<IGrouping> iGroupings) {
        this.groupings = iGroupings;
    }

    public void setParams(List<ParamDefConfig> params) {
        this.params = params;
    }

    public void init() throws AppException {
        if (params != null) {
            for (ParamDefConfig param : params) {
                if (param.getParamName().trim().equals("serviceName")) {
                    // There is no break, so when several params are named serviceName the last one
                    // wins. If none is, serviceName stays null and the set below holds a single
                    // null.
                    this.serviceName = param.getParamValue();
                }
            }
        }


        try {
            Set<String> set = new HashSet<String>();
            set.add(serviceName);
            // Any exception from the metadata lookup is wrapped in an AppException, which ends
            // init before the input config is read.
            list = MetaDataResource.getMetaService().getMetaDatasourceEntity(set);
        } catch (Exception e) {
            throw new AppException("AccessFileInput get datasourceService ws err!", e);
        }
        /*
         * 取业务配置中该serviceName对应的输入配置
         */
        try {
            inputConfig = AccessConfigParser.getInstance().getInputConfigMap().get(serviceName);
            if (inputConfig == null) {
                // The bare Exception only routes a missing config entry into the catch below, so
                // it is reported with the serviceName.
                throw new Exception();
            }
        } catch (Exception e) {
            throw new AppException("AccessFileInput get biz config error,serviceName:" + serviceName, e);
        }


        try {
            if (GlobalConfig.getConfigByKey("statistics.info.log") != null) {
                // Boolean.valueOf gives true only for "true", ignoring case; any other value sets
                // the flag to false.
                statistics_info_log = Boolean.valueOf(GlobalConfig.getConfigByKey("statistics.info.log"));
            }
        } catch (Exception e) {
            throw new AppException("AccessFileInput get statistics.info.log error!", e);
        }
    }

    public void reset() throws AppException {
    }

}
