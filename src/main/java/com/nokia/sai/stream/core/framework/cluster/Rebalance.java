/*
 * Generates the YAML file used to rebalance a Storm topology from the topology and host
 * configuration. main points the application path at conf.rootPath, configures log4j from the
 * config directory there, then writes _rebalance.yaml in the application path and replaces any
 * existing file. getYamlContext takes the worker count and each bolt config's executor number from
 * topology.xml. It splits those configs into spout and bolt parallelism maps by whether they have
 * inputers, and adds the machine list from isolationHosts.xml.
 */
package com.nokia.sai.stream.core.framework.cluster;

import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.config.storm.IsolationHostsConfigParser;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.StormBoltConfig;
import com.nokia.sai.stream.core.framework.config.StormConfig;
import com.nokia.sai.stream.core.framework.config.StormConfigParser;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.util.FileUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.log4j.xml.DOMConfigurator;

public class Rebalance {
    private static final AppLogger logger = AppLoggerFactory.getLogger(Rebalance.class);

    /**
     * 生成rebalance使用yaml配置文件的内容
     */
    private static String getYamlContext() throws Exception {
        StringBuilder sb = Constants.getLocalStringBuilder();

        StormConfig stormConfig = StormConfigParser.getConfig(new File(Constants.TOPOLOGY_PATH + "topology.xml"));
        sb.append(" topology.workers: ").append(stormConfig.getWorkers()).append("\n");
        List<StormBoltConfig> bolts = stormConfig.getBolts();
        // A bolt config with at least one inputer counts as a spout.
        sb.append("\n topology.spout.parallelism: { \n");
        // The separator starts empty so the first entry has no leading comma; configs A (with
        // inputers, 2 executors) and C (with inputers, 3) give "A": 2 and "C": 3 on lines joined
        // by a comma.
        String separator = "";
        for (StormBoltConfig bolt : bolts) {
            if (bolt.getInputers() != null && bolt.getInputers().size() > 0) {
                sb.append(separator).append("    \"")
                        .append(bolt.getName())
                        .append("\": ")
                        .append(bolt.getExecuterNum());
                separator = ",\n";
            }
        }
        sb.append("\n }\n");
        // The bolt map is written only when there are at least two bolt configs, so a single
        // config without inputers appears in neither map; the spout map is always written, even if
        // empty.
        if (bolts.size() > 1) {
            sb.append("\n topology.bolt.parallelism: { \n");
            separator = "";
            for (StormBoltConfig bolt : bolts) {
                if (bolt.getInputers() == null || bolt.getInputers().size() == 0) {
                    sb.append(separator).append("    \"")
                            .append(bolt.getName())
                            .append("\": ")
                            .append(bolt.getExecuterNum());
                    separator = ",\n";
                }
            }
            sb.append("\n }\n");
        }

        List<String> hosts = IsolationHostsConfigParser.getConfig(new File(Constants.CONFIG_PATH + "isolationHosts.xml"));
        // Hosts are joined by commas without quotes, so h1 and h2 give [h1,h2]; with no hosts the
        // key is left out.
        if (hosts != null && hosts.size() > 0) {
            sb.append("\n isolation.scheduler.machines: [");
            int count = 0;
            for (String s : hosts) {
                sb.append(s);
                count++;
                if (count < hosts.size()) {
                    sb.append(",");
                }
            }
            sb.append("]\n");
        }
        return sb.toString();
    }

    /**
     * 创建rebalance使用的yaml文件
     */
    private static void createReblanceYaml(File file) throws Exception {
        // An existing regular file is deleted before writing; a directory at that path is not
        // touched.
        if (file.exists() && file.isFile()) {
            logger.info("rebalance file exists : " + file.getName());
            file.delete();
            logger.info("delete yaml file : " + file.getName());
        }
        // getBytes uses the platform default charset; errors while building the content propagate
        // as they are, while save errors are wrapped with the file name.
        ByteBuffer buffer = ByteBuffer.wrap(getYamlContext().getBytes());
        try {
            FileUtil.saveFile(buffer, file);
        } catch (Exception e) {
            throw new AppException("save file error : " + file.getName(), e);
        }
        logger.info("create yaml file : " + file.getName());
    }


    public static void main(String[] args) throws Exception {
        Constants.initAppPath(GlobalConfig.getConfigs().get("conf.rootPath"));
        // Log4j is configured from APP_PATH, so initAppPath must run first.
        DOMConfigurator.configure(Constants.APP_PATH + "/config/log4j.xml");
        //生成rebalance使用的yaml配置
        File file = new File(Constants.APP_PATH + "/_rebalance.yaml");
        createReblanceYaml(file);
    }
}
