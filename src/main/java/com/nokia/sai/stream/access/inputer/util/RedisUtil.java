/*
 * Keeps FTP scan state in Redis under keys built as prefix:host:port:path. FTPTS holds a timestamp
 * string, FTPCL a JSON-serialized cache list, and FTPFL a hash that maps each file name to
 * "size|modifyTime". Each writer sets an expiry on its key. Every method logs its own errors and
 * returns a default result instead of throwing: null, 0, or the set built so far. The two loaders
 * read FTPFL hashes back into FileDetails, either for one directory and its subdirectories or for
 * every host and path.
 */
package com.nokia.sai.stream.access.inputer.util;

import com.nokia.sai.stream.access.inputer.entity.FileDetails;
import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;
import com.nokia.sai.stream.core.support.redis.RedisOperator;
import com.nokia.sai.stream.core.util.FastJsonSerializer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Redis操作类
 *
 */
public class RedisUtil {
    private static final AppLogger logger = AppLoggerFactory.getLogger(RedisUtil.class);

    /**
     * redis记录时间戳
     */
    public static String putRedisTimestamp(RedisOperator redisOperator, String host, int port, String path, String timeStamp, int expireSeconds) {
        String result = null;
        try {
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append("FTPTS").append(":").append(host).
                    append(":").append(port).append(":").append(path);
            // setEx writes the value and its expiry together, so the key disappears after
            // expireSeconds unless it is written again.
            result = redisOperator.STRINGS.setEx(sb.toString(), expireSeconds, timeStamp);
        } catch (Exception e) {
            logger.error("redis add timestamp error, host={}:{}, path={}", host, port, path, e);
        }
        return result;
    }

    /**
     * redis记录缓存列表
     */
    public static String putRedisFiles4Timestamp(RedisOperator redisOperator, String host, int port, String path, Set<String> fileSet, int expireSeconds) {
        String result = null;
        try {
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append("FTPCL").append(":").append(host).
                    append(":").append(port).append(":").append(path);
            String key = sb.toString();

            // The whole set is stored as one JSON string, so a later write replaces the entire
            // list rather than adding to it.
            FastJsonSerializer<Set> fastJsonSerializer = new FastJsonSerializer<Set>(Set.class);
            String fileSet2Str = fastJsonSerializer.serialize2Str(fileSet);

            result = redisOperator.STRINGS.setEx(key, expireSeconds, fileSet2Str);
        } catch (Exception e) {
            logger.error("redis add cache list error, host={}:{}, path={}, fileSet={}", host, port, path, fileSet, e);
        }
        return result;
    }

    /**
     * redis删除缓存列表
     */
    public static long removeRedisCacheList(RedisOperator redisOperator, String host, int port, String path) {
        long result = 0;
        try {
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append("FTPCL").append(":").append(host).
                    append(":").append(port).append(":").append(path);
            String key = sb.toString();

            if (redisOperator.KEYS.exists(key)) {
                redisOperator.KEYS.del(key);
            }
        } catch (Exception e) {
            logger.error("redis remove cache list error, host={}:{}, path={}", host, port, path, e);
        }
        return result;
    }

    /**
     * 把一个文件保存到文件列表
     */
    public static long putRedisFile(RedisOperator redisOperator, String host, int port, String path, String fileName, long fileSize, long modifyTime, int expireSeconds) {
        long result = 0;
        try {
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append("FTPFL").append(":").append(host).
                    append(":").append(port).append(":").append(path);
            String key = sb.toString();

            // Example: a size of 2048 and a modifyTime of 5000 store "2048|5000" under the file
            // name; a second put for the same name overwrites it.
            result = redisOperator.HASH.hset(key, fileName, fileSize + "|" + modifyTime);
            // The expiry covers the whole hash and is reset on each put, so the list lives
            // expireSeconds past its latest file.
            redisOperator.KEYS.expired(key, expireSeconds);
        } catch (Exception e) {
            logger.error("redis add file error, host={}:{}, path={}, fileName={}", host, port, path, fileName, e);
        }
        return result;
    }

    /**
     * 把一个文件从文件列表中移除
     */
    public static long removeRedisFile(RedisOperator redisOperator, String host, int port, String path, String fileName) {
        long result = 0;
        try {
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append("FTPFL").append(":").append(host).
                    append(":").append(port).append(":").append(path);

            // Removes one field only; the hash key and its expiry stay as they are.
            result = redisOperator.HASH.hdel(sb.toString(), fileName);
        } catch (Exception e) {
            logger.error("redis remove file error, host={}:{}, path={}, fileName={}", host, port, path, fileName, e);
        }
        return result;
    }

    /**
     * 从redis加载指定目录的文件列表
     */
    public static Set<FileDetails> loadRedisFiles(RedisOperator redisOperator, String host, int port, String path) {
        Set<FileDetails> result = new HashSet<FileDetails>();
        try {
            StringBuilder sb = Constants.getLocalStringBuilder();
            sb.append("FTPFL").append(":").append(host).
                    append(":").append(port).append(":").append(path);
            String pathKey = sb.toString();

            // The trailing * makes this a pattern match, which also returns sibling keys that are
            // filtered out below.
            Set<String> keys = redisOperator.KEYS.keys(pathKey + "*");
            for (String key : keys) {
                // The directory's own key and those of its subdirectories, each tagged with the
                // directory its key names; a sibling such as path + "2" is skipped.
                if (!key.equals(pathKey) && !key.startsWith(pathKey + "/")) {
                    continue;
                }
                // Example: path /in with key FTPFL:host1:21:/in/day1 gives keyPath /in/day1, so
                // each file carries the directory it was stored under.
                String keyPath = path + key.substring(pathKey.length());
                Map<String, String> fileMap = redisOperator.HASH.hgetAll(key);
                for (String fileName : fileMap.keySet()) {
                    // Values are taken from the hgetAll result. A malformed value skips only that file.
                    try {
                        String fileInfo = fileMap.get(fileName);
                        String[] split = fileInfo.split("\\|");
                        // A value without a "|" makes split[1] throw, and the catch turns that
                        // into a skipped entry.
                        result.add(new FileDetails(host, port, keyPath, fileName, Long.parseLong(split[0]), Long.parseLong(split[1])));
                    } catch (RuntimeException e) {
                        logger.error("redis load file error, host={}:{}, path={}, fileName={}", host, port, path, fileName, e);
                    }
                }
            }
        } catch (Exception e) {
            // If the key scan or a hash read fails, the files gathered before the failure are
            // still returned.
            logger.error("redis load files error, host={}:{}, path={}", host, port, path, e);
        }

        return result;
    }

    /**
     * 从redis加载全部文件列表
     */
    public static Set<FileDetails> loadRedisAllFiles(RedisOperator redisOperator) {
        Set<FileDetails> result = new HashSet<FileDetails>();
        try {
            StringBuilder sb = Constants.getLocalStringBuilder();
            // Matches every FTPFL key in the store, across all hosts and paths.
            sb.append("FTPFL").append(":").append("*");

            Set<String> keys = redisOperator.KEYS.keys(sb.toString());
            // Each key is split with a limit of 4, so any ':' inside the path stays in keyArr[3];
            // FTPFL:host1:21:/a:b splits into FTPFL, host1, 21 and /a:b.
            for (String key : keys) {
                // Parts are read by position, so host must not contain ':' or the fields
                // shift.
                String[] keyArr = key.split(":", 4);

                Map<String, String> fileMap = redisOperator.HASH.hgetAll(key);
                for (String fileName : fileMap.keySet()) {
                    // A port that is not an integer, or a malformed value, skips only that entry.
                    try {
                        String fileInfo = fileMap.get(fileName);
                        String[] split = fileInfo.split("\\|");
                        result.add(new FileDetails(keyArr[1], Integer.parseInt(keyArr[2]), keyArr[3], fileName, Long.parseLong(split[0]), Long.parseLong(split[1])));
                    } catch (RuntimeException e) {
                        logger.error("redis load file error, key={}, fileName={}", key, fileName, e);
                    }
                }
            }
        } catch (Exception e) {
            // A failed key scan or hash read ends loading, and the entries collected up to that
            // point are returned.
            logger.error("redis load all files error, ", e);
        }

        return result;
    }
}
