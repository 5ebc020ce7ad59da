/*
 * Groups file entities under string keys in a sorted concurrent map, where a key is a modify time,
 * a file name, a sharding key or a caller's token, and each put appends to that key's list,
 * creating the list on first use. Readers either copy files out and leave them in place
 * (getFileBeforeTime, getAllFile) or take whole keys out from the lowest or highest end
 * (takeDealFile, takeBatchFile, dealFile), so key order decides which files leave first. Keys
 * compare as strings, so time keys keep numeric order only while they have the same number of
 * digits, for example "999" sorts after "1000". Cleanup drops keys whose lists are empty and time
 * keys older than two days. Most methods log a failure and return null instead of throwing.
 */
package com.nokia.sai.stream.access.util;

import com.nokia.sai.stream.access.entity.AccessHdfsFileEntity;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sorted concurrent map of HDFS files, grouped by key
 */
public class HdfsFileSortedMap extends ConcurrentSkipListMap<String, List<AccessHdfsFileEntity>> {

    private static final long serialVersionUID = 1L;

    private static final AppLogger logger = AppLoggerFactory.getLogger(HdfsFileSortedMap.class);

    /**
     * Two guards are in use: some methods lock on this map's monitor, others on this lock, and the
     * two do not exclude each other. takeBatchFile and getFileBeforeTime hold both, and
     * takeDealFile and dealFile take their lists out under both.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * put File by modifyTime
     */
    public List<AccessHdfsFileEntity> putFileByTime(AccessHdfsFileEntity accessFileEntity) {
        // the outer catch also covers a failure while logging in the inner one
        try {
            try {
                synchronized (this) {
                    // Files with the same modify time share one key: two files modified at time
                    // 5000 both land in the list under "5000".
                    String key = String.valueOf(accessFileEntity.getFileModifyTime());
                    List<AccessHdfsFileEntity> affes;
                    // Check and insert run under the monitor, so two monitor-guarded puts for a
                    // new key cannot each create a list and have one replace the other.
                    if (this.containsKey(key)) {
                        affes = this.get(key);
                        affes.add(accessFileEntity);
                    } else {
                        affes = new ArrayList<>();
                        affes.add(accessFileEntity);
                        this.put(key, affes);
                    }
                    // The list held by the map is returned, not a copy, so later puts and removes
                    // on this key show through it.
                    return affes;
                }
            } catch (Exception ex) {
                logger.error("HdfsFileSortedMap putFile error,AccessHdfsFileEntity=" + accessFileEntity.toString(), ex);
            }
        } catch (Exception e) {
            logger.error("HdfsFileSortedMap putFile error, ", e);
        }
        // Reached only when the body threw, so the caller gets null instead of a list.
        return null;
    }

    /**
     * put File by shardingKey
     *
     * @param shardingKey,which use to file sort
     */
    public List<AccessHdfsFileEntity> putFileBySortKey(String shardingKey, AccessHdfsFileEntity accessFileEntity) {
        try {
            try {
                synchronized (this) {
                    List<AccessHdfsFileEntity> affes;
                    // Same append-or-create step as putFileByTime, keyed by the caller's sharding
                    // key; a null key makes the map throw, which is logged and gives null.
                    if (this.containsKey(shardingKey)) {
                        affes = this.get(shardingKey);
                        affes.add(accessFileEntity);
                    } else {
                        affes = new ArrayList<>();
                        affes.add(accessFileEntity);
                        this.put(shardingKey, affes);
                    }
                    return affes;
                }
            } catch (Exception ex) {
                logger.error("HdfsFileSortedMap putFile error,AccessHdfsFileEntity=" + accessFileEntity.toString(), ex);
            }
        } catch (Exception e) {
            logger.error("HdfsFileSortedMap putFile error, ", e);
        }
        return null;
    }

    /**
     * put File by fileName
     */
    public List<AccessHdfsFileEntity> putFileByName(AccessHdfsFileEntity accessFileEntity) {
        try {
            try {
                synchronized (this) {
                    // Entities with the same file name collect under one key, and removeFileByName
                    // finds them again through that name.
                    String key = accessFileEntity.getFileName();
                    List<AccessHdfsFileEntity> affes;
                    if (this.containsKey(key)) {
                        affes = this.get(key);
                        affes.add(accessFileEntity);
                    } else {
                        affes = new ArrayList<>();
                        affes.add(accessFileEntity);
                        this.put(key, affes);
                    }
                    return affes;
                }
            } catch (Exception ex) {
                logger.error("HdfsFileSortedMap putFile error,AccessHdfsFileEntity=" + accessFileEntity.toString(), ex);
            }
        } catch (Exception e) {
            logger.error("HdfsFileSortedMap putFile error, ", e);
        }
        return null;
    }

    /**
     * get Files before specified modifytime
     */
    public List<AccessHdfsFileEntity> getFileBeforeTime(Long lastFileTime) {
        // Holds both guards, as takeBatchFile does, so no key goes and no list grows while the
        // files are copied. Every key must parse as a long; a non-numeric key throws
        // NumberFormatException to the caller, since nothing here catches it. A null lastFileTime
        // throws on unboxing. Files are gathered in key order and stay in the map.
        List<AccessHdfsFileEntity> returnFiles = new ArrayList<>();
        lock.lock();
        try {
            synchronized (this) {
                Set<String> fileTimes = this.keySet();
                for (String time : fileTimes) {
                    // Strict less-than: with lastFileTime 5000, key "4999" qualifies and "5000"
                    // does not; keys with empty lists add nothing.
                    if (Long.parseLong(time) < lastFileTime && this.get(time).size() > 0) {
                        // Only references are copied, so the same files come back on the next call
                        // until something removes them.
                        returnFiles.addAll(this.get(time));
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        return returnFiles;
    }

    /**
     * get All Files in Map
     */
    public List<AccessHdfsFileEntity> getAllFile() {
        List<AccessHdfsFileEntity> returnFiles = null;
        try {
            // An empty map gives null, not an empty list.
            if (this.size() <= 0) {
                return null;
            }
            synchronized (this) {
                returnFiles = new ArrayList<>();
                Collection<List<AccessHdfsFileEntity>> fileCollection = this.values();
                // Values come in key order, so the result is ordered by key and then by insertion
                // order within each key.
                for (List<AccessHdfsFileEntity> affes : fileCollection) {
                    returnFiles.addAll(affes);
                }
                return returnFiles;
            }
        } catch (Exception ex) {
            logger.error("HdfsFileSortedMap getBatchFile Faild,", ex);
        }
        return null;
    }

    /**
     * remove file By ModifyTime
     */
    public void removeFileByTime(AccessHdfsFileEntity accessFileEntity) {
        try {
            try {
                synchronized (this) {
                    // The key is rebuilt from the entity's modify time, so a later change to that
                    // time makes the lookup miss the list the entity went into.
                    String key = String.valueOf(accessFileEntity.getFileModifyTime());
                    if (this.containsKey(key)) {
                        List<AccessHdfsFileEntity> affes = this.get(key);
                        // Removal uses the entity's equals and drops the first match only; the key
                        // stays even when its list becomes empty, until clearNullKey runs.
                        if (affes.contains(accessFileEntity)) {
                            affes.remove(accessFileEntity);
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("HdfsFileSortedMap removeFileByTime error,AccessHdfsFileEntity=" + accessFileEntity.toString(), ex);
            }
        } catch (Exception e) {
            logger.error("HdfsFileSortedMap removeFileByTime error, ", e);
        }
    }

    /**
     * remove file By FileName
     */
    public void removeFileByName(AccessHdfsFileEntity accessFileEntity) {
        try {
            try {
                synchronized (this) {
                    // Same lookup as removeFileByTime, keyed by the entity's file name.
                    String key = accessFileEntity.getFileName();
                    if (this.containsKey(key)) {
                        List<AccessHdfsFileEntity> affes = this.get(key);
                        if (affes.contains(accessFileEntity)) {
                            affes.remove(accessFileEntity);
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("HdfsFileSortedMap removeFileByName error,AccessHdfsFileEntity=" + accessFileEntity.toString(), ex);
            }
        } catch (Exception e) {
            logger.error("HdfsFileSortedMap removeFileByName error, ", e);
        }
    }

    /**
     * Remove TimeOut Key (48 hours no processing)
     */
    public void clearTimeOutKey() {
        try {
            try {
                // An empty map skips the monitor and the scan entirely.
                if (this.size() > 0) {
                    synchronized (this) {
                        Iterator<String> it = this.keySet().iterator();
                        while (it.hasNext()) {
                            String key = it.next();
                            // The key is read as milliseconds and its age in seconds is checked
                            // against 172800: a key "0" is removed, a key 100000 seconds old
                            // stays. A key that does not parse as a number throws, which ends the
                            // scan with the keys after it left in place.
                            if ((System.currentTimeMillis() - Long.parseLong(key)) / 1000 > 2 * 24 * 60 * 60) {
                                it.remove();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("HdfsFileSortedMap removeFile error", ex);
            }
        } catch (Exception e) {
            logger.error("HdfsFileSortedMap removeFile error, ", e);
        }
    }

    /**
     * Clear Null Key
     */
    public void clearNullKey() {
        try {
            try {
                if (this.size() > 0) {
                    synchronized (this) {
                        Iterator<String> it = this.keySet().iterator();
                        while (it.hasNext()) {
                            String key = it.next();
                            // Removes keys whose lists are empty, such as those left by the two
                            // remove methods; removing through the key set's iterator removes the
                            // whole entry from the map.
                            if (this.get(key).size() == 0) {
                                it.remove();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("HdfsFileSortedMap removeFile error", ex);
            }
        } catch (Exception e) {
            logger.error("HdfsFileSortedMap removeFile error, ", e);
        }
    }

    /**
     * get and Remove one File
     *
     * @param type "asc" takes the first key, anything else the last
     */
    public List<AccessHdfsFileEntity> takeDealFile(String type) {
        try {
            // The early null return for an empty map still passes through the finally that
            // unlocks.
            lock.lock();
            if (this.size() <= 0) {
                return null;
            }
            // The value assigned here is replaced in both branches below.
            String key = this.lastKey();
            if ("asc".equalsIgnoreCase(type)) {
                key = this.firstKey();
            } else {
                key = this.lastKey();
            }
            // The whole key is removed and its list returned, so every file under the chosen key
            // leaves at once.
            synchronized (this) { return this.remove(key); }
        } catch (Exception ex) {
            logger.error("HdfsFileSortedMap getDealFile Faild,", ex);
        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * Appends to the list under fileToken, creating it first, while holding the lock but not the
     * monitor; returns the list held by the map, or null after a logged failure.
     */
    public List<AccessHdfsFileEntity> putFile(String fileToken, AccessHdfsFileEntity accessFileEntity) {
        try {
            try {
                lock.lock();
                try {
                    List<AccessHdfsFileEntity> affes;
                    if (this.containsKey(fileToken)) {
                        affes = this.get(fileToken);
                        affes.add(accessFileEntity);
                    } else {
                        affes = new ArrayList<>();
                        affes.add(accessFileEntity);
                        this.put(fileToken, affes);
                    }
                    return affes;
                } catch (Exception ex) {
                    logger.error("HdfsFileSortedMap putFile error,AccessHdfsFileEntity=" + accessFileEntity.toString(), ex);
                }
            } catch (Exception e) {
                logger.error("HdfsFileSortedMap putFile error, ", e);
            }
        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * Removes up to batch keys from the low end when type is "asc" in any case, or from the high
     * end otherwise, and returns all their files; an empty map gives null and a null type throws
     * at toString, which is logged and gives null.
     */
    public List<AccessHdfsFileEntity> takeBatchFile(String type, int batch) {
        List<AccessHdfsFileEntity> returnFiles = null;
        List<String> returnKeys = null;
        try {
            lock.lock();
            if (this.size() <= 0) {
                return null;
            }
            synchronized (this) {
                returnFiles = new ArrayList<>();
                List<String> keyList = new ArrayList<>();
                // A snapshot of the keys in ascending order, so the map can be changed while the
                // chosen keys are removed one by one.
                keyList.addAll(this.keySet());
                if ("asc".equalsIgnoreCase(type.toString())) {
                    // With keys a, b, c, d, e and batch 2 this takes a and b, the other branch d
                    // and e; a batch at or above the key count takes every key. A batch of 0 gives
                    // an empty list, and a negative batch makes subList throw, which is logged and
                    // gives null.
                    returnKeys = keyList.subList(0, keyList.size() >= batch ? batch : keyList.size());
                } else {
                    returnKeys = keyList.subList(keyList.size() >= batch ? (keyList.size() - batch) : 0, keyList.size());
                }
                for (String key : returnKeys) {
                    returnFiles.addAll(this.remove(key));
                }
                // Files come back in ascending key order even when taken from the high end, since
                // the chosen keys keep their snapshot order.
                return returnFiles;
            }
        } catch (Exception ex) {
            logger.error("HdfsFileSortedMap getBatchFile Faild,", ex);
        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * @param opt               : operate type : put,get
     * @param sortType          : order by asc or desc
     * @param fileToken         : key used on put
     * @param accessFileEntity  : file added on put
     * @param batch             : number of keys taken on get; 0 or less takes a single key
     */
    public List<AccessHdfsFileEntity> dealFile(String opt, String sortType, String fileToken,
                                               AccessHdfsFileEntity accessFileEntity, int batch) {
        List<String> returnKeys = null;
        try {
            lock.lock();
            // A null opt throws here; the outer catch logs it and null is returned.
            if (opt.equalsIgnoreCase("put")) {
                try {
                    List<AccessHdfsFileEntity> affes;
                    // This branch holds only the lock, as putFile does, and returns the list held
                    // by the map for fileToken.
                    if (this.containsKey(fileToken)) {
                        affes = this.get(fileToken);
                        affes.add(accessFileEntity);
                    } else {
                        affes = new ArrayList<>();
                        affes.add(accessFileEntity);
                        this.put(fileToken, affes);
                    }
                    return affes;
                } catch (Exception ex) {
                    logger.error("HdfsFileSortedMap dealFile put error,AccessHdfsFileEntity=" + accessFileEntity.toString(), ex);
                }
            } else if (opt.equalsIgnoreCase("get")) {
                // Holds this monitor as well, as takeBatchFile does, so no monitor-guarded method
                // removes a copied key meanwhile. An empty map gives null.
                synchronized (this) {
                    if (this.size() > 0) {
                        List<AccessHdfsFileEntity> affes;
                        // A batch above 0 takes that many keys from the chosen end, as in
                        // takeBatchFile. Otherwise only the single first or last key is removed.
                        if (batch > 0) {
                            affes = new ArrayList<>();
                            List<String> keyList = new ArrayList<>();
                            keyList.addAll(this.keySet());
                            if ("asc".equalsIgnoreCase(sortType)) {
                                // batch is above 0 here, so neither sublist bound can go out of
                                // range, unlike in takeBatchFile.
                                returnKeys = keyList.subList(0, keyList.size() >= batch ? batch : keyList.size());
                            } else {
                                returnKeys = keyList.subList(keyList.size() >= batch ? (keyList.size() - batch) : 0, keyList.size());
                            }
                            for (String fileK : returnKeys) {
                                affes.addAll(this.remove(fileK));
                            }
                        } else {
                            String fileK;
                            if ("asc".equalsIgnoreCase(sortType)) {
                                fileK = this.firstKey();
                            } else {
                                fileK = this.lastKey();
                            }
                            // The key's own list is returned, not a copy, and its entry is gone
                            // from the map.
                            affes = this.remove(fileK);
                        }
                        return affes;
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("HdfsFileSortedMap dealFile get error, ", ex);
        } finally {
            lock.unlock();
        }
        // Reached for an opt other than put or get, for get on an empty map, and after any logged
        // failure.
        return null;
    }

}
