/*
 * Groups FTP file entities into lists under string keys, either file names or modification times
 * in milliseconds, in a ConcurrentSkipListMap that keeps keys in ascending text order. The put
 * methods append to a key's list or start one. The take methods remove whole keys from the low end
 * for "asc" and from the high end otherwise, and getAllFile and getFileBeforeTime copy entries
 * without removing them. clearTimeOutKey and clearNullKey prune old or emptied keys, and the two
 * remove methods empty lists but keep their keys. Keys compare as text, so time keys sort
 * numerically only while they have the same number of digits.
 */
package com.nokia.sai.stream.access.util;

import com.nokia.sai.stream.access.entity.AccessFtpFileEntity;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FtpFileSortedMap extends ConcurrentSkipListMap <String, List<AccessFtpFileEntity>>{
	
	private static final long serialVersionUID = 1L;
	private static final AppLogger logger = AppLoggerFactory.getLogger(FtpFileSortedMap.class);
	/**
	 * Guards putFile, takeDealFile, takeBatchFile, dealFile and getFileBeforeTime against each
	 * other. The other methods use synchronized(this), which takeBatchFile, takeDealFile, dealFile
	 * and getFileBeforeTime also hold while they take or copy lists.
	 */
	private final Lock lock = new ReentrantLock();
	
	/**
	 * Appends under the monitor only, not the lock, and returns the very list held in the map, so
	 * changes a caller makes to it appear in the map. A null key makes the skip-list map throw
	 * NullPointerException, which is logged and turned into null.
	 */
	public List<AccessFtpFileEntity> putFileBySortKey(String key, AccessFtpFileEntity accessFileEntity){
		List<AccessFtpFileEntity> affes;
        try {
        	synchronized (this) {
        		
        		// containsKey and get sit in one synchronized block, so no other monitor holder
        		// can remove the key between them.
        		if(this.containsKey(key)){
                	affes = this.get(key);
                	affes.add(accessFileEntity);
                } else {
                	affes = new ArrayList<AccessFtpFileEntity>();
                	affes.add(accessFileEntity);
                    this.put(key, affes);
                }
        		
			}
        	
            return affes;
        } catch (Exception ex) {
            logger.error("FtpFileSortedMap putFile error,AccessFtpFileEntity=" + accessFileEntity.toString(), ex);
            return null;
        }
	}
	
	public List<AccessFtpFileEntity> putFileByTime(AccessFtpFileEntity accessFileEntity){
		List<AccessFtpFileEntity> affes;
        try {
        	synchronized (this) {
        		// Same steps as putFileBySortKey, with the key taken from the modification time; a
        		// time of 1000 files under "1000".
        		String key = String.valueOf(accessFileEntity.getFileModifyTime());
        		if(this.containsKey(key)){
                	affes = this.get(key);
                	affes.add(accessFileEntity);
                } else {
                	affes = new ArrayList<AccessFtpFileEntity>();
                	affes.add(accessFileEntity);
                    this.put(key, affes);
                }
			}
        	
            return affes;
        } catch (Exception ex) {
            logger.error("FtpFileSortedMap putFile error,AccessFtpFileEntity=" + accessFileEntity.toString(), ex);
            return null;
        }
	}
	
	public List<AccessFtpFileEntity> putFileByName(AccessFtpFileEntity accessFileEntity){
		List<AccessFtpFileEntity> affes;
        try {
        	synchronized (this) {
        		// Keyed by file name, so two entities with one name share a list.
        		String key = accessFileEntity.getFtpFileName();
        		if(this.containsKey(key)){
                	affes = this.get(key);
                	affes.add(accessFileEntity);
                } else {
                	affes = new ArrayList<AccessFtpFileEntity>();
                	affes.add(accessFileEntity);
                    this.put(key, affes);
                }
			}
        	
            return affes;
        } catch (Exception ex) {
            logger.error("FtpFileSortedMap putFile error,AccessFtpFileEntity=" + accessFileEntity.toString(), ex);
            return null;
        }
	}
	
    public  List<AccessFtpFileEntity> getAllFile(){
        List<AccessFtpFileEntity> returnFiles = null;
 
        try {
        	// Emptiness is checked before taking the monitor, and an empty map gives null, not an
        	// empty list. Lists are flattened in key order, each keeping its insertion order:
        	// "a"->[x,y] and "b"->[z] give [x,y,z].
        	if (this.size() <= 0) {
                return null;
            }
        	synchronized (this) {
        		returnFiles = new ArrayList<AccessFtpFileEntity>();
        		for (List<AccessFtpFileEntity> affes : this.values()) {
        			returnFiles.addAll(affes);
        		}
        		return returnFiles;
			}
        } catch (Exception ex) {
            logger.error("FtpFileSortedMap getBatchFile Faild,", ex);
            return null;
        }
    }
    
    /**
     * Removes this very entity but keeps the key even when its list becomes empty;
     * clearNullKey drops such keys.
     */
    public void removeFileByTime(AccessFtpFileEntity accessFileEntity){
        try {
        	synchronized (this) {
        		String key = String.valueOf(accessFileEntity.getFileModifyTime());
        		if(this.containsKey(key)){
        			List<AccessFtpFileEntity> affes = this.get(key);
        			// By identity: the entities inherit DirCell.equals, so the files of one
        			// directory are all equal, and contains/remove would take another file.
        			Iterator<AccessFtpFileEntity> it = affes.iterator();
        			while(it.hasNext()){
        				// The loop goes on past a match, so every reference to this same object in
        				// the list is removed.
        				if(it.next() == accessFileEntity){
        					it.remove();
        				}
        			}
        		} 
			}       	
        } catch (Exception ex) {
            logger.error("FtpFileSortedMap removeFileByTime error,AccessFtpFileEntity="+accessFileEntity.toString(), ex);
        }
    }
    
    public void removeFileByName(AccessFtpFileEntity accessFileEntity){
        try {
            synchronized (this) {
            	String key = accessFileEntity.getFtpFileName();
        		if(this.containsKey(key)){
        			List<AccessFtpFileEntity> affes = this.get(key);
        			// By identity, for the same reason as removeFileByTime.
        			Iterator<AccessFtpFileEntity> it = affes.iterator();
        			while(it.hasNext()){
        				if(it.next() == accessFileEntity){
        					it.remove();
        				}
        			}
        		}
			}       	
        } catch (Exception ex) {
            logger.error("FtpFileSortedMap removeFileByName error,AccessFtpFileEntity="+accessFileEntity.toString(), ex);
        }
    }
    
    public void clearTimeOutKey(){
        try {
        	if (this.size() > 0) {
                synchronized (this) {
                	Iterator<String> it= this.keySet().iterator();
                    while(it.hasNext()){
                    	String key =it.next();
                    	// keys are modification times in millis; drop those older than two days
                    	if((System.currentTimeMillis() - Long.parseLong(key))/1000 >172800){
                    		it.remove();
                    	}
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("FtpFileSortedMap removeFile error", ex);
        }
    }
    
    public void clearNullKey(){
        try {
        	if (this.size() > 0) {
                synchronized (this) {
                	Iterator<String> it= this.keySet().iterator();
                    while(it.hasNext()){
                    	String key =it.next();
                    	// Drops the keys whose lists removeFileByTime or removeFileByName emptied.
                    	if(this.get(key).size() == 0){
                    		it.remove();
                    	}
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("FtpFileSortedMap removeFile error", ex);
        }
    }
	
	
    public List<AccessFtpFileEntity> takeDealFile(String type) {
        try {
            lock.lock();
            if (this.size() <= 0) {
                return null;
            } else {
                String key;
                // A null type is unequal to "asc" and takes the last key. If a monitor-only method
                // empties the map after the size check, firstKey or lastKey throws and null is
                // returned.
                if ("asc".equalsIgnoreCase(type)) {
                    key = this.firstKey().toString();
                } else {
                    key = this.lastKey().toString();
                }
                // Returns the removed key's whole list, the same object the put methods handed
                // out.
                synchronized (this) { return this.remove(key); }
            }
        } catch (Exception ex) {
            logger.error("FtpFileSortedMap getDealFile Faild,", ex);
            return null;
        } finally {
            lock.unlock();
        }
    }

	public List<AccessFtpFileEntity> putFile(String key, AccessFtpFileEntity accessFileEntity)
    {
		List<AccessFtpFileEntity> affes;
        try {
            // Holds both the lock and the monitor, so it is ordered against every other method of
            // the map; FtpFileCacheUtil files entities through here.
            lock.lock();
            synchronized (this) {
        	if(this.containsKey(key)){
            	affes = this.get(key);
            	affes.add(accessFileEntity);
            } else {
            	affes = new ArrayList<AccessFtpFileEntity>();
            	affes.add(accessFileEntity);
                this.put(key, affes);
            }
            }
            return affes;
        } catch (Exception ex) {
            logger.error("FtpFileSortedMap putFile error,AccessFtpFileEntity=" + accessFileEntity.toString(), ex);
            return null;
        } finally {
            lock.unlock();
        }
    }
	
    public List<AccessFtpFileEntity> takeBatchFile(String type, int batch) {
        List<AccessFtpFileEntity> returnFiles = null;
 
        try {
            lock.lock();
            if (this.size() <= 0) {
                return null;
            } else {
                returnFiles = new ArrayList<AccessFtpFileEntity>();
                List<String> returnKeys = null;
                
                List<String> keyList = new ArrayList<String>();
                // Keys are copied in ascending order so that subList can pick them by position.
                keyList.addAll(this.keySet());
                
                // With keys k1..k5 and batch 2, "asc" takes k1,k2 and any other type takes k4,k5,
                // with files returned in ascending key order either way. A batch at or above the
                // key count takes every key, batch 0 returns an empty list, and a negative batch
                // or a null type throws and gives null.
                if ("asc".equalsIgnoreCase(type.toString())) {                	
                    returnKeys = keyList.subList(0, keyList.size() >= batch ? batch : keyList.size());
                } else {
                    returnKeys = keyList.subList(keyList.size() >= batch ? keyList.size() - batch : 0, keyList.size());
                }
                
                for(String key:returnKeys){
                	synchronized (this) { returnFiles.addAll(this.remove(key)); }
                }
                return returnFiles;
            }

        } catch (Exception ex) {
            logger.error("FtpFileSortedMap getBatchFile Faild,", ex);
            return null;
        } finally {
            lock.unlock();
        }
    }
    
    public List<AccessFtpFileEntity> getFileBeforeTime(Long lastFileTime){
    	List<AccessFtpFileEntity> returnFiles = new ArrayList<AccessFtpFileEntity>();
    	// Both guards, as takeBatchFile holds them: no key goes and no list grows during the copy.
    	lock.lock();
    	try {
    		synchronized (this) {
    			for(String time:keySet()){
    				// Keys are parsed as longs and compared numerically, strictly before
    				// lastFileTime, and every key is visited. Entries are copied, not removed. A
    				// non-numeric key or a null lastFileTime throws to the caller, because this
    				// method has no catch.
    				if(Long.parseLong(time) < lastFileTime){
    					if(this.get(time).size() >0){
    						returnFiles.addAll(this.get(time));
    					}

    				}
    			}
    		}
    	} finally {
    		lock.unlock();
    	}
    	return returnFiles;
    }

    /**
     * "put" files the entity like putFile. "get" with batch > 0 acts as takeBatchFile; with batch
     * <= 0 it removes one key's list as takeDealFile does. Any other opt, or "get" on an empty map,
     * returns null.
     */
    public List<AccessFtpFileEntity> dealFile(String opt, String sortType, String key, AccessFtpFileEntity accessFileEntity,int batch) {
        List<AccessFtpFileEntity> returnFiles = null;
        String fileK;
        List<AccessFtpFileEntity> affes;
		try {
			lock.lock();
			// opt is matched without regard to case, and a null opt throws inside the try and
			// gives null. The "put" branch holds only the lock, not the monitor, and returns the
			// live list.
			if (opt.equalsIgnoreCase("put")) {
				try {
	                if(this.containsKey(key)){
	                	affes = this.get(key);
	                	affes.add(accessFileEntity);
	                } else {
	                	affes = new ArrayList<AccessFtpFileEntity>();
	                	affes.add(accessFileEntity);
	                    this.put(key, affes);
	                }
	                return affes;
				} catch (Exception ex) {
					logger.error("FtpFileSortedMap dealFile put error,AccessFtpFileEntity="+ accessFileEntity.toString(), ex);
					return null;
				}
			} else if (opt.equalsIgnoreCase("get")) {
				List<String> returnKeys = null;
				// Under this monitor too, so no monitor-guarded method removes a copied key meanwhile.
				synchronized (this) {
					if (this.size() > 0){
						// The key snapshot, the selection and the removal all run under one hold
						// of both guards, unlike takeBatchFile, which takes the monitor once per
						// key. Positions follow the same rules as takeBatchFile.
						if(batch > 0){
							returnFiles = new ArrayList<AccessFtpFileEntity>();	                
			                List<String> keyList = new ArrayList<String>();
			                keyList.addAll(this.keySet());
		                
			                if ("asc".equalsIgnoreCase(sortType)) {                	
			                    returnKeys = keyList.subList(0, keyList.size() >= batch ? batch : keyList.size());
			                } else {
			                    returnKeys = keyList.subList(keyList.size() >= batch ? keyList.size() - batch : 0, keyList.size());
			                }
		                
			                for(String k:returnKeys){
			                	returnFiles.addAll(this.remove(k));
			                }
			                return returnFiles;
						}else{
							// A null sortType takes the last key, as in takeDealFile.
							if ("asc".equalsIgnoreCase(sortType)) {
		                        fileK = firstKey();
		                    } else {
		                        fileK = lastKey();
		                    }	
							affes = this.remove(fileK);
			                return affes;
						}		
		            } else {
		                return null;
		            }
				}
	    	
			}else{
				return null;
			}
		} catch (Exception e) {
			logger.error("FtpFileSortedMap dealFile get error, ", e); 
			return null;
		}finally {
		    lock.unlock();
		}
     
    }
}
