/*
 * Loads every data-source key row from the database through NormalDBOperator, groups the rows by
 * their oid and builds one KeyEntity per row, holding an AES Cipher set up for encryption. The
 * finished map then replaces StaticGlobalControl.keyMap in a single assignment. A static lock
 * makes reloads from any instance run one at a time. A row whose cipher cannot be built is logged
 * and skipped, while the rest of the load continues.
 */
package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.access.common.StaticGlobalControl;
import com.nokia.sai.stream.access.entity.KeyEntity;
import com.nokia.sai.stream.core.entity.MetaDataSourceKeyVoEntity;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LoadDataSourceKeyService {
	private static final AppLogger logger = AppLoggerFactory.getLogger(LoadDataSourceKeyService.class);
	//只允许单线程操作
	private static final Lock lock = new ReentrantLock();

	public void loadMetaDataSourceKey() throws AppException{
		lock.lock();
		try {
			logger.info("Load KEY start...");
			NormalDBOperator normalDBOperator = new NormalDBOperator();
			List<MetaDataSourceKeyVoEntity> keyVoList = normalDBOperator.getMetaDataSourceKeyInfo();
			//key: data_source  vaule:key
			Map<String,List<KeyEntity>> tmpKeyMap = new HashMap<>();
			if(keyVoList.size() > 0){
				for(MetaDataSourceKeyVoEntity keyVo : keyVoList){
					// The oid becomes the String map key through concatenation, so numeric and
					// textual oids with the same text share one list.
					String keyOid = keyVo.getOid()+"";
					// The list is created before getKeyEntity is tried, so an oid whose keys all
					// fail still appears in the map, with an empty list.
					if(!tmpKeyMap.containsKey(keyOid)){
						List<KeyEntity> keyList = new ArrayList<KeyEntity>();
						tmpKeyMap.put(keyOid, keyList);
					}
					try {
						KeyEntity key = getKeyEntity(keyVo);
						tmpKeyMap.get(keyOid).add(key);
					}catch (Exception e){
						logger.error("LoadDataSourceKeyService  getKeyEntity error,MetaDataSourceKeyVoEntity:"+keyVo.toString(), e);
					}
				}
			}
			synchronized(StaticGlobalControl.keyMap){
				// The whole map is replaced instead of being mutated in place, so the new entries
				// are complete before the field points at them.
				StaticGlobalControl.keyMap = tmpKeyMap;
				for(String oid : tmpKeyMap.keySet()){
					List<KeyEntity> list = tmpKeyMap.get(oid);
					logger.info("Load KEY oid:"+oid+",size:"+list.size());
				}
			}
			logger.info("Load KEY success...");
		}catch (Exception e){
			// Any failure, including the database read, surfaces as AppException; the finally
			// block still releases the lock.
			throw new AppException("LoadDataSourceKeyService loadMetaDataSourceKey error,", e);
		}finally {
			lock.unlock();
		}
	}
	private KeyEntity getKeyEntity(MetaDataSourceKeyVoEntity keyVo) throws Exception {
		KeyEntity keyEntity = new KeyEntity();
		keyEntity.setKey(keyVo.getKeyStr());
		keyEntity.setMinTime(keyVo.getKeyTime().getTime());
		// The stored key string is decrypted by AESencrp first, and the result is what becomes the
		// AES key material.
		String passwordDec = AESencrp.decrypt(keyVo.getKeyStr());
		Key securekey = getSecretKey(passwordDec);
		Cipher cipher = Cipher.getInstance("AES");
		//初始化为加密模式的密码器
		cipher.init(Cipher.ENCRYPT_MODE, securekey );
		keyEntity.setCipher(cipher);
		return keyEntity;
	}
	/**
	 * Normalises the key text to exactly 16 characters: null becomes sixteen '|' characters,
	 * longer text keeps its first 16, and shorter text is padded with '|'. For example, "abc"
	 * becomes "abc" followed by thirteen '|' characters. With a single-byte default charset this
	 * gives a 128-bit AES key.
	 */
	private Key getSecretKey(String key) throws Exception {
		if(key == null){
			key = "||||||||||||||||";
		}
		if(key.length() > 16){
			key = key.substring(0,16);
		}
		int size = 16 - key.length();
		for(int i=0;i<size;i++){
			key+="|";
		}
		Key keySpec = new SecretKeySpec(key.getBytes(), "AES");
		return keySpec;
	}
}
