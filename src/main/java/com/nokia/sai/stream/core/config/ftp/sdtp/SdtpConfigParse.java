/*
 * Turns sdtpConfig.xml into a map from service name to its list of SdtpConfig groups, using
 * XStream over a Dom4J parser. getConfig reads the file under the configured config path once and
 * caches the map in a volatile static field shared by all callers, using double-checked locking so
 * only one thread parses. reloadConfig parses the same file under a root directory the caller
 * gives and returns a fresh map without touching that cache. Both methods register identical
 * aliases, so the XML layout must match in both.
 */
package com.nokia.sai.stream.core.config.ftp.sdtp;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SDTP configuration parse
 */
public class SdtpConfigParse {

    private static final AppLogger logger = AppLoggerFactory.getLogger(SdtpConfigParse.class);
    private static final Lock lock = new ReentrantLock();
    /**
     * Null until the first successful getConfig. It is volatile so that a map published under the
     * lock is seen fully by the unlocked fast path.
     */
    private static volatile Map<String, List<SdtpConfig>> sdtpConfigs;

    @SuppressWarnings("unchecked")
    public static Map<String, List<SdtpConfig>> getConfig() throws AppException {
        // Fast path: once the map is loaded, calls return it without locking.
        if (sdtpConfigs != null) {
            return sdtpConfigs;
        }
        lock.lock();
        // Re-check after acquiring the lock, because another thread may have finished loading
        // while this one waited. The unlock has to happen here, since the try/finally that
        // releases the lock starts further down.
        if (sdtpConfigs != null) {
            lock.unlock();
            return sdtpConfigs;
        }
        File file = new File(Constants.CONFIG_PATH + "commons/sdtpConfig.xml");
        FileInputStream input = null;
        try {
            XStream xstream = new XStream(new Dom4JDriver());
            input = new FileInputStream(file);

            // The root <sdtps> becomes a Map, and each <sdtp> becomes one entry keyed by a
            // <serviceName> string, whose value is a <groups> List of <group> SdtpConfig objects.
            xstream.alias("sdtps", Map.class);
            xstream.alias("serviceName", String.class);
            xstream.alias("sdtp", Map.Entry.class);
            xstream.alias("groups", List.class);
            xstream.alias("group", SdtpConfig.class);
            sdtpConfigs = (Map<String, List<SdtpConfig>>) xstream.fromXML(input);
        } catch (FileNotFoundException e) {
            // Only a file that cannot be opened is wrapped into AppException. The cache stays
            // null, so a later call tries again.
            throw new AppException("Translate sdtpConfig.xml config file error :", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("", e);
                }
            }
            // Unlocking in finally means the lock is not left held when parsing throws.
            lock.unlock();
        }
        logger.info("Read config ftpConfig.xml file success : " + file);
        return sdtpConfigs;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, List<SdtpConfig>> reloadConfig(String rootPath) throws AppException {
        File file = new File(rootPath + "/config/commons/sdtpConfig.xml");
        FileInputStream input = null;
        // The result is local, so a reload never replaces the map cached by getConfig.
        Map<String, List<SdtpConfig>> sdtpConfigMap = null;
        try {
            XStream xstream = new XStream(new Dom4JDriver());
            input = new FileInputStream(file);

            xstream.alias("sdtps", Map.class);
            xstream.alias("serviceName", String.class);
            xstream.alias("sdtp", Map.Entry.class);
            xstream.alias("groups", List.class);
            xstream.alias("group", SdtpConfig.class);
            sdtpConfigMap = (Map<String, List<SdtpConfig>>) xstream.fromXML(input);
        } catch (FileNotFoundException e) {
            throw new AppException("Translate sdtpConfig.xml config file error :" + file, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.error("", e);
                }
            }
        }
        logger.info("Read config sdtpConfig.xml file success : " + file);

        return sdtpConfigMap;

    }

    public static void main(String[] args) throws AppException {
        Map<String, List<SdtpConfig>> map = getConfig();
        for (String key : map.keySet()) {
            List<SdtpConfig> sdtp = map.get(key);
            for (int i = 0; i < sdtp.size(); i++) {
                System.out.println(key + "-----" + sdtp.get(i).getHost());
                System.out.println(key + "-----" + sdtp.get(i).getPassword());
            }
        }
    }
}
