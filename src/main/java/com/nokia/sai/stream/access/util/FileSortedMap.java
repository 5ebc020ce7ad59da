/*
 * Keeps values in a TreeMap sorted by key and lets threads add an entry or pull off the entry with
 * the smallest or largest key. Both public methods hold one ReentrantLock for their whole run,
 * while the inherited TreeMap methods take no lock. Each method logs a failure and returns null
 * instead of throwing.
 */
package com.nokia.sai.stream.access.util;

import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileSortedMap<K, V> extends TreeMap<K, V> {

    private static final long serialVersionUID = 6776751573909963988L;
    private static final AppLogger logger = AppLoggerFactory.getLogger(FileSortedMap.class);
    /**
     * Taken only by takeDealFile and dealFile.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Removes and returns the value at the first key when type's text is "asc" in any case, and at
     * the last key otherwise; keys {1,5,9} give 1 for "ASC" and 9 for "desc". An empty map gives
     * null, and a null type fails inside the try, is logged and also gives null.
     */
    public V takeDealFile(K type) {
        try {
         	lock.lock();
            if (size() <= 0) {
                return null;
            } else {
                K key = this.lastKey();
                if ("asc".equalsIgnoreCase(type.toString())) {
                    key = this.firstKey();
                }
                return this.remove(key);
            }
        } catch (Exception ex) {
            logger.error("FileSortedMap getDealFile Faild,", ex);
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Op "1" stores the entity under key and returns it; any other op takes out the first or last
     * entry, as takeDealFile does.
     */
    public V dealFile(K type, K op, K key, V accessFileEntity){
        V accessFileEntityDeal = null;
        K keyDeal = null;
        try {
            lock.lock();

            // op matches only when it equals the String "1"; any other op, null included, takes an
            // entry out.
            if ("1".equals(op)){
                try{
                    this.put(key, accessFileEntity);
                    return accessFileEntity;
                }catch (Exception ex) {
                    logger.error("FileSortedMap dealFile error,accessFileEntity=" + accessFileEntity.toString(), ex);
                    return null;
                }
            } else {
                try{
                    if (size() <= 0) {
                        return null;
                    } else {
                        if ("asc".equalsIgnoreCase(type.toString())) {
                            keyDeal = this.firstKey();
                        } else {
                            keyDeal = this.lastKey();
                        }
                        // get then remove under the lock returns the same value a single remove
                        // would.
                        accessFileEntityDeal = this.get(keyDeal);
                        this.remove(keyDeal);
                        return  accessFileEntityDeal;
                    }
                }catch (Exception ex) {
                    logger.error("FileSortedMap dealFile error,keyDeal=" + keyDeal, ex);
                    return null;
                }
            }
        } catch (Exception e) {
            logger.error("FileSortedMap dealFile error, ", e);
            return null;
        } finally {
            lock.unlock();
        }
    }

}
